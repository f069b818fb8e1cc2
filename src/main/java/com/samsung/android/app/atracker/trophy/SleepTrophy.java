/*
 * Judges one day's sleep against daily, weekly and monthly goals and stores the trophy events it
 * earns. The calls must come in order. startDay resets every counter, opens the stored-trophy
 * cursor and reads the day's date and minutes into dayInfo. processRecords sets sleepDate, minute
 * and the time format, loads week and month totals through loadSleepData, and then walks the
 * trophy cursor to count earlier events and flag ones already earned. checkTrophies compares those
 * totals with the goals and calls the save methods. Each save method writes one SleepEvent through
 * saveEvent and passes the new count (old count + 1) to ATrackerMain.showGoalSuccess.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SleepTrophy {

    public static final String TAG = "[ActivityTracker][" + SleepTrophy.class.getSimpleName() + "]";

    private TrackerDatabase dbHelper;
    public Context context;
    private long sleepDate;
    private long minute;
    public long goalSleep;
    private DateFormat dateFormat;
    private DaySleepInfo dayInfo;
    public Cursor sleepCursor;
    public Cursor setInfoCursor;
    public Cursor recordCursor;
    public long lastTime = 0;

    /**
     * True once a "sleep_1" event already exists for sleepDate; checkTrophies then returns before
     * any later daily checks.
     */
    public boolean dailyGoalMet = false;
    public boolean dailyFlagH = false;
    /**
     * Counts of stored events of each type from processRecords, reset to 0 by startDay; the save
     * methods report count + 1 as the new total.
     */
    public int sleep1Count = 0;
    public int sleep3Count = 0;
    public int sleep6Count = 0;
    public int sleep4Count = 0;
    public int sleep7Count = 0;
    public int sleep8Count = 0;
    public int sleep5Count = 0;
    public boolean sleep9Met = false;
    /**
     * Set only when a "sleep_10" event already exists for exactly the start of sleepDate; it
     * blocks another one that day.
     */
    public boolean sleep10Pending = false;
    public int sleep11Count = 0;
    /**
     * True when today's failure event already exists, when startDay found no sleep row, or once
     * saveFailSleep runs; it keeps saveFailSleep from running again.
     */
    public boolean sleepFailed = false;
    public int sleep9Count = 0;
    public int sleep10Count = 0;

    public SleepEvent lastEvent;
    public ArrayList<SleepEvent> weekEvents = null;
    public ArrayList<SleepEvent> monthEvents = null;

    public boolean weekGoalOn = false;
    public boolean weekGoalMet = false;
    public long weekGoalDate;
    public long weekGoalEnd;
    public int weekGoalMinutes;
    public long weekSleepMinutes;
    public boolean monthGoalOn = false;
    public boolean monthGoalMet = false;
    public long monthGoalDate;
    public long monthStart;
    public long monthEnd;
    public int monthGoalMinutes;
    public long monthSleepMinutes;

    /**
     * Shares one database helper through BandConnectionManager: the first instance creates it and
     * registers it there, and later instances reuse the registered one.
     */
    public SleepTrophy(Context c) {
        context = c;
        AppLogger.logVerbose(TAG, "SleepTrophy");
        if (BandConnectionManager.getTrackerDatabase() == null) {
            dbHelper = TrackerDatabase.getInstance(context);
            BandConnectionManager.setTrackerDatabase(dbHelper);
        } else {
            dbHelper = BandConnectionManager.getTrackerDatabase();
        }
    }

    /**
     * Goal text is "H:MM", but only the part before ':' is used, so "56:00" gives 56 * 60 = 3360
     * minutes and "56:30" also gives 3360. The week ends 6 * 86,400,000 = 518,400,000 ms after
     * weekGoalDate. The total adds column 6 of each sleep row whose column-1 date lies between the
     * start of the goal day and the start of today, walking from the last row to the first.
     */
    private void loadWeekGoal() {
        weekGoalOn = PreferenceHelper.getBoolean(context, "week_goal_switch");

        if (weekGoalOn) {
            String strGoal = PreferenceHelper.getString(context, "week_goal_sleep");
            weekGoalDate = PreferenceHelper.getLong(context, "week_goal_date");
            weekSleepMinutes = 0;
            weekGoalMet = false;

            if ((strGoal.length() == 0) || TextUtils.isEmpty(strGoal) || strGoal.equals("null")) {
                strGoal = "56:00";
            }
            weekGoalMinutes = (Integer.valueOf(
                    strGoal.substring(0, strGoal.indexOf(":")))) * 60;

            // six days after the week start
            weekGoalEnd = weekGoalDate + 518400000L;

            long week = DateUtils.startOfDay(weekGoalDate);
            if (sleepCursor != null ) {
                sleepCursor.moveToLast();
                do {
                    if (week <= DateUtils.fromMillis(sleepCursor.getLong(1))) {
                        if ((DateUtils.startOfDay(Calendar.getInstance().getTimeInMillis())
                                >= DateUtils.fromMillis(sleepCursor.getLong(1)))) {
                            weekSleepMinutes += sleepCursor.getLong(6);
                        }
                    }
                } while (sleepCursor.moveToPrevious());
            }
        }
    }

    /**
     * Same hour-only parse as the week goal, so the default "240:00" gives 14400 minutes. monthEnd
     * comes from CalendarHelper.getDayBeforeNextMonth(monthStart). Rows count from the start of
     * monthStart up to noon of today, not its start as in the week sum.
     */
    private void loadMonthGoal() {
        monthGoalOn = PreferenceHelper.getBoolean(context, "month_goal_switch");

        if (monthGoalOn) {
            String strGoal = PreferenceHelper.getString(context, "month_goal_sleep");

            monthGoalDate = PreferenceHelper.getLong(context, "month_goal_date");
            monthGoalMinutes = 0;
            monthSleepMinutes = 0;

            if ((strGoal.length() == 0) || (TextUtils.isEmpty(strGoal))
                    || strGoal.equals("null")) {
                strGoal = "240:00";
            }
            monthGoalMinutes = (Integer.valueOf(strGoal.substring(0,
                    strGoal.indexOf(":"))))
                    * 60;
            monthGoalMet = false;
            monthStart = monthGoalDate;
            CalendarHelper c = new CalendarHelper();
            monthEnd = c.getDayBeforeNextMonth(monthStart);

            long month = DateUtils.startOfDay(monthStart);

            if (sleepCursor != null) {
                sleepCursor.moveToLast();
                do {
                    if (month <= DateUtils.fromMillis(sleepCursor.getLong(1))) {
                        if ((DateUtils.noonOf(Calendar.getInstance().getTimeInMillis())
                                >= DateUtils.fromMillis(sleepCursor.getLong(1)))) {
                            monthSleepMinutes += sleepCursor.getLong(6);
                        }
                    }
                } while (sleepCursor.moveToPrevious());
            }
        }
    }

    /**
     * Needs dateFormat, which processRecords builds from a string resource. The result is hours *
     * 60 + minutes; for example "07:30", if it matches the format, gives 450. On a ParseException
     * it falls back to 480.
     */
    public int parseGoalMinutes(String time) {
        int minute = 0;
        try {
            Date date = dateFormat.parse(time);
            minute = date.getHours() * 60 + date.getMinutes();
        } catch (ParseException e) {
            e.printStackTrace();
            minute = 480;

        }
        return minute;
    }

    /**
     * Closes the previous cursor before querying again, so repeated calls do not keep old cursors
     * open. The week and month loaders both walk this same cursor from its last row, so their
     * order does not change either total.
     */
    public void loadSleepData() {
        if (this.sleepCursor != null) {
            this.sleepCursor.close();
            this.sleepCursor = null;
        }

        // get SleepRecords in this term
        this.sleepCursor = dbHelper.queryTodaySleeps();

        loadWeekGoal();
        loadMonthGoal();

        AppLogger.logDebug(TAG, "MonthGoalSleep ::" + monthGoalMinutes);
        AppLogger.logDebug(TAG, "ThisMonthGoal ::" + monthGoalMet);
        AppLogger.logDebug(TAG, "MonthCurrentSleep ::" + monthSleepMinutes);

        AppLogger.logDebug(TAG, "WeekGoalSleep ::" + weekGoalMinutes);
        AppLogger.logDebug(TAG, "ThisWeekGoal ::" + weekGoalMet);
        AppLogger.logDebug(TAG, "WeekCurrentSleep ::" + weekSleepMinutes);
    }

    /**
     * Every counter and flag goes back to its default, so counts from an earlier day cannot block
     * or repeat today's trophies. recordCursor stays open until processRecords closes it.
     */
    public void startDay(DaySleepInfo new_day) {
        // reset trophy data
        sleepFailed = false;
        goalSleep = 0;
        dailyFlagH = false;
        dailyGoalMet = false;
        sleep1Count = 0;
        sleep3Count = 0;
        sleep6Count = 0;
        sleep4Count = 0;
        sleep7Count = 0;
        sleep8Count = 0;
        sleep5Count = 0;
        sleep11Count = 0;
        sleep9Count = 0;
        sleep10Count = 0;
        sleep9Met = false;
        sleep10Pending = false;
        this.dayInfo = new DaySleepInfo();
        this.recordCursor = dbHelper.queryTrophies();
        this.setInfoCursor = dbHelper.queryTodaySleepsUntil(new_day.getDate());

        // Only the first row is read: column 1 is the date and column 6 the minutes. With no
        // cursor the day counts as already failed, so checkTrophies will not save a failure event.
        if (this.setInfoCursor != null) {
            setInfoCursor.moveToFirst();
            this.dayInfo.setDate(setInfoCursor.getLong(1));
            this.dayInfo.setMinute(setInfoCursor.getLong(6));
            // Done with the cursor
            setInfoCursor.close();
            setInfoCursor = null;

            AppLogger.logDebug(TAG, "Setinfo minute ::" + minute);
            AppLogger.logDebug(TAG, "Setinfo Date ::" + DateUtils.formatFullDate(dayInfo.getDate()));
        } else {
            this.sleepFailed = true;
        }
    }

    /**
     * Every save method in this class assigns lastEvent to the same event it passes here, so both
     * inserts describe that event. lastEvent is then cleared.
     */
    public void saveEvent(SleepEvent event) {
        EventRecord record = new EventRecord(event);
        dbHelper.insertTrophy(lastEvent);
        dbHelper.insertRecentTrophy(record);
        lastEvent = null;
    }

    /**
     * The goal for the start of sleepDate comes from the database first, then from the
     * "home_goal_sleep" preference. The text "null" sets 480 directly, and since goalSleep is then
     * non-zero, parsing is skipped. startDay zeroes goalSleep, and a value set later is kept for
     * the rest of the day. Example: goal "08:00" gives 480, so a sleepTime of 450 returns false.
     */
    public boolean isTodayGoalReached(long sleepTime) {

        String goalStr = null;

        if (this.dbHelper.getGoalString(DateUtils.startOfDay(sleepDate)) == null) {
            goalStr = PreferenceHelper.getString(this.context, "home_goal_sleep");
            if (goalStr.equals("null")) {
                goalSleep = 480;
            }
        } else {
            goalStr = this.dbHelper.getGoalString(DateUtils.startOfDay(sleepDate));
        }

        if ((this.goalSleep == 0) && (goalStr != null)) {
            goalSleep = parseGoalMinutes(goalStr);
        }
        AppLogger.logDebug(TAG, "getTodayGoal mSleep ::" + goalSleep
                + "   time ::" + sleepTime);
        return (goalSleep <= sleepTime);
    }

    /**
     * Must follow startDay, because it reads dayInfo and consumes recordCursor. Each trophy row
     * holds a date in column 1 and a type in column 2.
     */
    public void processRecords() {

        this.sleepDate = DateUtils.fromMillis(this.dayInfo.getDate());
        this.minute = this.dayInfo.getMinute();
        this.dateFormat = new SimpleDateFormat(
                context.getResources().getString(R.string.act_common_date_hh_mm));

        loadSleepData();

        if (recordCursor != null) {
            // date, event_type
            recordCursor.moveToFirst();
            do {
                // A failure event on the same day as sleepDate marks the day failed; every failure
                // event, on any day, adds to the count.
                if ("sleep_11".equals(this.recordCursor.getString(2))) {
                    if (DateUtils.isSameDay(sleepDate, recordCursor.getLong(1))) {
                        this.sleepFailed = true;
                    }
                    this.sleep11Count++;
                }

                if (weekGoalOn) {
                    AppLogger.logDebug(TAG, "WeekStart ::" + DateUtils.formatFullDate(weekGoalDate));
                    AppLogger.logDebug(TAG, "WeekEnd ::" + DateUtils.formatFullDate(weekGoalEnd));

                    // A "sleep_4" inside the current goal week, with both ends inclusive at day
                    // start, means the week trophy was already given.
                    if ((DateUtils.startOfDay(weekGoalDate) <= recordCursor.getLong(1))
                            && (DateUtils.startOfDay(weekGoalEnd) >= recordCursor.getLong(1))) {
                        if ("sleep_4".equals(this.recordCursor.getString(2))) {
                            weekGoalMet = true;
                        }
                    }
                }

                if (monthGoalOn) {
                    AppLogger.logDebug(TAG, "MonthStart ::" + DateUtils.formatFullDate(monthStart));
                    AppLogger.logDebug(TAG, "MonthEnd ::" + DateUtils.formatFullDate(monthEnd));

                    if ((DateUtils.startOfDay(monthStart) <= recordCursor.getLong(1))
                            && (DateUtils.startOfDay(monthEnd) >= recordCursor.getLong(1))) {
                        if ("sleep_7".equals(this.recordCursor.getString(2))) {
                            monthGoalMet = true;
                        }
                    }
                }

                if ("sleep_1".equals(this.recordCursor.getString(2))) {
                    if (DateUtils.isSameDay(sleepDate, recordCursor.getLong(1))) {
                        this.dailyGoalMet = true;
                    }
                    this.sleep1Count++;
                }
                if ("sleep_3".equals(this.recordCursor.getString(2))) {
                    this.sleep3Count++;
                }
                if ("sleep_4".equals(this.recordCursor.getString(2))) {
                    this.sleep4Count++;
                }
                if ("sleep_7".equals(this.recordCursor.getString(2))) {
                    this.sleep7Count++;
                }
                if ("sleep_6".equals(this.recordCursor.getString(2))) {
                    this.sleep6Count++;
                }

                // Needs an exact match with the start of the day rather than isSameDay.
                if ("sleep_9".equals(this.recordCursor.getString(2))) {
                    if (DateUtils.startOfDay(sleepDate) == recordCursor.getLong(1)) {
                        this.sleep9Met = true;
                    }
                    this.sleep9Count++;
                }
                // Unlike the other types, only events on this exact day add to sleep10Count.
                if ("sleep_10".equals(this.recordCursor.getString(2))) {
                    if (DateUtils.startOfDay(sleepDate) == recordCursor.getLong(1)) {
                        this.sleep10Count++;
                        this.sleep10Pending = true;
                    }
                }

            } while (recordCursor.moveToNext());

            // Done with the cursor
            recordCursor.close();
            recordCursor = null;

            AppLogger.logDebug(TAG, "FailSleep ::" + sleepFailed);
            AppLogger.logDebug(TAG, "TodaySleepGoal ::" + dailyGoalMet);
        }
    }

    /**
     * The week and month trophies also need their preference badge flags to be true. The save
     * methods set those flags to false, and nothing in this class sets them back to true. Integer
     * division means "at least the goal": 3400 / 3360 = 1 passes, 3300 / 3360 = 0 fails.
     */
    public void checkTrophies() {
        AppLogger.logDebug(TAG, "setTrophy minute ::" + minute);
        AppLogger.logDebug(TAG, "setTrophy sleepDate ::" + DateUtils.formatFullDate(sleepDate));

        boolean metSWeekGoalBadge = PreferenceHelper.getBoolean(context, "week_sleep_goal");
        boolean metSMonthGoalBadge = PreferenceHelper.getBoolean(context, "month_sleep_goal");

        if (weekGoalOn && metSWeekGoalBadge) {
            if ((weekGoalMinutes != 0) && (weekSleepMinutes != 0)
                    && (weekSleepMinutes / weekGoalMinutes >= 1)) {
                if (!weekGoalMet) {
                    // A "sleep_6" is saved when sleep4Count is a multiple of 4 and that multiple
                    // exceeds sleep6Count. For example, 4 earlier week trophies and 0 "sleep_6"
                    // events saves one, while 0 and 0 does not.
                    if (((sleep4Count % 4) == 0)
                        && ((sleep4Count / 4) > sleep6Count)) {
                            saveSixEvent();
                    }
                    saveWeekGoal();
                }
            }
        }

        if (monthGoalOn && metSMonthGoalBadge) {
            if (((monthSleepMinutes != 0) && (monthGoalMinutes != 0))
                    && ((monthSleepMinutes / monthGoalMinutes) >= 1)) {
                if (!monthGoalMet) {
                    saveMonthGoal();
                }
            }
        }

        // If today's goal is already met, the method returns here, so the 600- and 720-minute
        // checks below are skipped too.
        if (isTodayGoalReached(minute)) {
            if (dailyGoalMet) {
                return;
            }
            // 29, 59 and so on mean this "sleep_1" will be the 30th, 60th and so on, so "sleep_3"
            // is saved first.
            if ((sleep1Count % 30) == 29) {
                saveSleepThirdEvent();
            }
            saveSleepAchieved();
        } else if ((!sleepFailed) && (BandConnectionManager.peekInstance().isConnected())) {
            saveFailSleep();
        }

        // More than 600 minutes (10 hours) earns "sleep_9", and more than 720 earns "sleep_10";
        // 730 minutes earns both unless already recorded.
        if ((minute > 600) && (sleep9Met != true)) {
            saveNineEvent();
        }
        if ((minute > 720) && (sleep10Pending != true)) {
            saveKoalaSleep();
        }
    }

    public void saveSleepAchieved() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_1");

        saveEvent(lastEvent);
        ATrackerMain.getInstance().showGoalSuccess("sleep_1", sleep1Count + 1);
    }

    public void saveSleepThirdEvent() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_3");
        saveEvent(lastEvent);
        ATrackerMain.getInstance().showGoalSuccess("sleep_3", sleep3Count + 1);
    }

    public void saveWeekGoal() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_4");
        saveEvent(lastEvent);

        ATrackerMain.getInstance().showGoalSuccess("sleep_4", sleep4Count + 1);
        PreferenceHelper.putBoolean(context, "week_sleep_goal", false);
    }

    public void saveSixEvent() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_6");
        saveEvent(lastEvent);
        ATrackerMain.getInstance().showGoalSuccess("sleep_6", sleep6Count + 1);
    }

    /**
     * Also sets monthGoalMet, so a repeated checkTrophies call in the same run does not save a
     * second month trophy.
     */
    public void saveMonthGoal() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_7");
        saveEvent(lastEvent);

        ATrackerMain.getInstance().showGoalSuccess("sleep_7", sleep7Count + 1);
        monthGoalMet = true;
        PreferenceHelper.putBoolean(context, "month_sleep_goal", false);
    }

    public void saveNineEvent() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_9");
        saveEvent(lastEvent);

        ATrackerMain.getInstance().showGoalSuccess("sleep_9", sleep9Count + 1);
    }

    public void saveKoalaSleep() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_10");
        saveEvent(lastEvent);
        AppLogger.logDebug(TAG, "koalaSleep - " + DateUtils.formatFullDate(DateUtils.startOfDay(sleepDate)));
        ATrackerMain.getInstance().showGoalSuccess("sleep_10", sleep10Count + 1);
    }

    /**
     * Sets sleepFailed afterwards, so a second check in the same run does not record the failure
     * again.
     */
    public void saveFailSleep() {
        lastEvent = new SleepEvent();
        lastEvent.setDate(DateUtils.startOfDay(sleepDate));
        lastEvent.setType("sleep_11");
        saveEvent(lastEvent);
        AppLogger.logDebug(TAG, "FailSleepGoal - " + DateUtils.formatFullDate(DateUtils.startOfDay(sleepDate)));

        ATrackerMain.getInstance().showGoalSuccess("sleep_11", sleep11Count + 1);
        sleepFailed = true;
    }
}
