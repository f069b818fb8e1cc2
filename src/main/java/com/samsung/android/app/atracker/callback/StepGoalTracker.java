/*
 * Turns pedometer readings into walking_* achievement records. The records cover a daily home step
 * goal, weekly and monthly step goals and distance milestones. Each one is saved through
 * TrackerDatabase and announced through ATrackerMain.showGoalSuccess. The constructor runs
 * initialize, which picks up the shared database, sums past steps for the active week and month
 * goals, and counts and flags the records already stored. parseStepPacket then decodes each packet
 * and hands its three values to onStepUpdate, which tests the goals against those counters and
 * flags. loadDay checks one day's rows and can record walking_1 and walking_3, or walking_13 when
 * the day ends up with neither walking_1 nor walking_13.
 */
package com.samsung.android.app.atracker.callback;

import android.content.Context;
import android.database.Cursor;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.EventRecord;
import com.samsung.android.app.atracker.trophy.SleepEvent;
import com.samsung.android.app.atracker.trophy.StepRecord2;

import java.util.ArrayList;
import java.util.Calendar;

public class StepGoalTracker {
    private static final String TAG = "[ActivityTracker]["
            + StepGoalTracker.class.getSimpleName() + "]";
    /**
     * Set once a walking_9 record is found in initialize or granted by addWalking9Record;
     * onStepUpdate grants that record only while this is false, and the walking_10 and walking_11
     * flags below work the same way.
     */
    public boolean hasWalking9Record = false;
    public boolean hasWalking10Record = false;
    public boolean hasWalking11Record = false;
    // EACH 20KM
    public boolean hasWalking12Today = false;
    /**
     * Number of walking_12 records counted in initialize plus those granted since; onStepUpdate
     * grants another while currentDistance / 20000 exceeds it.
     */
    public int walking12Count = 0;
    public Context context;
    public TrackerDatabase database;
    public Cursor dayCursor; // cursor_day
    public Cursor allRecordCursor;
    public Cursor historyCursor;
    public SleepEvent currentRecord;
    public EventRecord recordEntry;
    /**
     * Live distance: dbDistance plus ten times the walk value of the latest packet, tested against
     * the distance thresholds in onStepUpdate.
     */
    public long currentDistance = 0;
    /**
     * Sum of column 3 of the day rows read by loadDay; zeroed in initialize and at the start of
     * each loadDay.
     */
    public long dbDistance = 0;
    /**
     * Overwritten by every isHomeGoalReached call, so a value set through setHomeGoalStep lasts
     * only until the next goal check.
     */
    public long homeGoalStep;
    public long dbCalorie = 0;
    public boolean unusedFlag = false;
    /**
     * True once walking_1 is stored for the current date, either found by initialize or granted in
     * onStepUpdate; only initialize clears it.
     */
    public boolean hasWalking1Today = false;
    /**
     * This and the next four counters hold the stored walking_1, walking_3, walking_6, walking_4
     * and walking_7 totals, counted in initialize and raised by the matching add methods; they
     * drive the every-30th and every-4th bonus rules.
     */
    public int walking1Count = 0;
    public int walking3Count = 0;
    public int walking6Count = 0;
    public int walking4Count = 0;
    public int walking7Count = 0;
    public CalendarHelper dateCalc;
    public ArrayList<SleepEvent> pendingRecords = null;
    public ArrayList<SleepEvent> completedRecords = null;
    /**
     * Set true only at the end of initialize, and only when the trophy query returned a cursor.
     */
    public boolean parserInitialized;
    public long weekGoalStep;
    /**
     * Start of the week goal period from preferences; weekStart copies it and weekEnd lies six
     * days later.
     */
    public long weekGoalDate;
    /**
     * Steps made from the week start up to the day before now; onStepUpdate adds the live step
     * value to it.
     */
    public long weekCurrentStep;
    public long monthCurrentStep;
    public long monthGoalStep;
    public long monthGoalDate;
    /**
     * Set by loadDay once the checked day has walking_1 or walking_13, stored or just granted; if
     * it stays false, loadDay grants walking_13.
     */
    public boolean dayProcessed = false;
    /**
     * Counts walking_13 records; only the constructor zeroes it, and each loadDay adds to it.
     */
    public int walking13Count = 0;
    public long weekStart;
    public long weekEnd;
    public long monthStart;
    public long monthEnd;
    /**
     * Date of the first row of the last day cursor, after DateUtils.fromMillis; walking_13 records
     * are dated at the start of this day.
     */
    private long lastRecordTime = 0;
    public boolean weekGoalEnabled = false;
    /**
     * Set in initialize when a walking_4 falls inside the week range; it blocks a weekly grant in
     * onStepUpdate. monthGoalReached does the same for walking_7 and the month range.
     */
    public boolean weekGoalReached = false;
    public boolean monthGoalEnabled = false;
    public boolean monthGoalReached = false;

    /**
     * The walking_9 to walking_13 fields and the distance are zeroed before initialize because
     * initialize only counts upward and sets these flags to true.
     */
    public StepGoalTracker(Context context) {
        this.context = context;
        this.walking13Count = 0;
        this.dayProcessed = false;
        this.lastRecordTime = 0;
        this.hasWalking9Record = false;
        this.hasWalking10Record = false;
        this.hasWalking11Record = false;
        this.walking12Count = 0;
        this.currentDistance = 0;
        initialize();
    }

    /**
     * Reads the week goal from preferences and, when it is on, sums column 2 of historyCursor for
     * rows dated from the start of weekStart's day up to dateCalc.getPreviousDayMillis of now; the
     * live step value is added later in onStepUpdate. historyCursor and dateCalc must be set
     * first, as initialize does.
     */
    public void loadWeekGoal() {
        weekGoalEnabled = PreferenceHelper.getBoolean(context,
                "week_goal_switch");
        if (weekGoalEnabled) {
            weekGoalStep = PreferenceHelper.getLong(context,
                    "week_goal_step");
            weekGoalDate = PreferenceHelper.getLong(context,
                    "week_goal_date");
            Calendar localCalendar = Calendar.getInstance();
            this.weekStart = weekGoalDate;
            // 6 * 86400000 is 518,400,000 ms, six days, which still fits in an int before widening
            // to long.
            this.weekEnd = weekGoalDate + 6 * 86400000;
            AppLogger.logDebug(TAG,
                    "WeekStart::" + DateUtils
                            .formatFullDate(weekGoalDate));
            AppLogger.logDebug(TAG,
                    "WeekEnd::" + DateUtils.formatFullDate(weekGoalDate));
            // Reset before summing so that a repeat call does not add the history twice.
            weekCurrentStep = 0;
            weekGoalReached = false;
            long startWeek1 = DateUtils.startOfDay(weekStart);
            AppLogger.logDebug(TAG, "WeekGoalStartDate::" + DateUtils
                    .formatFullDate(weekGoalDate));
            if (historyCursor != null) {
                historyCursor.moveToFirst();
                do {
                    if (startWeek1 <= DateUtils.fromMillis(historyCursor.getLong(1))
                            && dateCalc.getPreviousDayMillis(localCalendar.getTimeInMillis()) >= DateUtils.fromMillis(
                            historyCursor.getLong(1))) {

                        weekCurrentStep = weekCurrentStep + historyCursor.getLong(2);
                        AppLogger.logDebug(TAG,
                                "WeekCurrentStep::"
                                        + weekCurrentStep);
                        AppLogger.logDebug(TAG,
                                "TodayAllCursor.getLong(1)::"
                                        + DateUtils.formatFullDate(historyCursor
                                        .getLong(1)));
                        AppLogger.logDebug(TAG,
                                "StartWeekDate::" + DateUtils
                                        .formatFullDate(startWeek1));
                        AppLogger.logDebug(TAG,
                                "WeekEnd::"
                                        + DateUtils.formatFullDate(dateCalc
                                        .getPreviousDayMillis(localCalendar.getTimeInMillis())));
                    }
                    // The cursor is walked from first to last, newest first (date DESC), so the walk
                    // stops at the first row before the week start.
                    if (startWeek1 > DateUtils.fromMillis(historyCursor
                            .getLong(1))) {
                        break;
                    }
                }
                while (historyCursor.moveToNext());
            }
        }
    }


    /**
     * Handles one decoded packet: stepval is tested against the home, week and month goals, and
     * walkval times ten is added to dbDistance for the distance milestones. The three values are
     * also copied into static fields of ATrackerMain. Each add method it calls uses
     * ATrackerMain.getInstance(), which parseStepPacket checks before calling.
     */
    public void onStepUpdate(int stepval, int runval, int walkval) {
        ATrackerMain.walkStep = walkval * 10;
        ATrackerMain.jogStep=runval;
        ATrackerMain.homeStep=stepval;
        // Example: dbDistance 8500 and walkval 160 give 8500 + 1600 = 10100, which passes the 1000
        // and 10000 tests below but not the 42190 one.
        currentDistance = dbDistance + walkval * 10;

        //week steps
        boolean weekCheck = PreferenceHelper.getBoolean(context, "week_pedo_goal");
        boolean monthCheck = PreferenceHelper.getBoolean(context, "month_pedo_goal");
        // Goals below AppConstants.weekBaseSteps earn nothing here. The test is strictly greater:
        // with 40000 steps in history and a goal of 50000, stepval must reach 10001.
        if (weekGoalEnabled && weekCheck && weekGoalStep >= AppConstants.weekBaseSteps) {
            if ((weekCurrentStep + stepval) > weekGoalStep && !weekGoalReached) {
                //week goal achive;
                AppLogger.logDebug(TAG, "mStep ::" + stepval);
                AppLogger.logDebug(TAG, "WeekCurrentStep ::" + weekCurrentStep);
                AppLogger.logDebug(TAG, "WeekGoalStep ::" + weekGoalStep);
                AppLogger.logDebug(TAG, "ThisWeekGoal ::" + weekGoalReached);
                    // walking_6 comes with the 5th, 9th, 13th walking_4: with walking4Count 4 and
                    // walking6Count 0, 4 % 4 is 0 and 4 / 4 = 1 exceeds 0, so walking_6 is added
                    // before the fifth walking_4; with walking4Count 0 the quotient 0 does not
                    // exceed 0.
                    if (this.walking4Count % 4 == 0) {
                        if ((this.walking4Count / 4) > this.walking6Count) {
                            addWalking6Record();
                        }
                    }
                    addWalking4Record();
                }
            }


        // Same test as the week goal, using AppConstants.monthBaseSteps and the month totals, with
        // no bonus tier.
        if (monthGoalEnabled && monthCheck && monthGoalStep >= AppConstants.monthBaseSteps) {
            if ((monthCurrentStep + stepval) > monthGoalStep && !monthGoalReached) {
                //month goal achive;
                AppLogger.logVerbose(TAG, "mStep ::" + stepval);
                AppLogger.logVerbose(TAG, "MonthCurrentStep ::" + monthCurrentStep);
                AppLogger.logVerbose(TAG, "MonthGoalStep ::" + monthGoalStep);
                AppLogger.logVerbose(TAG, "ThisMonthGoal ::" + monthGoalReached);
                    addWalking7Record();
                }
            }

        // DISTANCE
        if ((currentDistance / 1000) >= 1 && !hasWalking9Record) {
            addWalking9Record();
        }
        if ((currentDistance / 10000) >= 1 && !hasWalking10Record) {
            addWalking10Record();
        }
        if ((currentDistance / 42190) >= 1 && !this.hasWalking11Record) {
            addWalking11Record();
        }
        // walking_12 repeats at each multiple of 20000: with currentDistance 40500 and
        // walking12Count 1, 40500 / 20000 = 2 exceeds 1, so one more is granted. Only one is
        // granted per call, even when the quotient is ahead by more. Below 20000 the quotient is 0
        // and grants nothing.
        if (currentDistance > 19990) {
            if ((currentDistance / 20000) > this.walking12Count) {
                addWalking12Record();


            }

        }

        //Home goal
        if (!hasWalking1Today) {
            if (isHomeGoalReached(stepval)) {
                if ((walking1Count % 30) == 29) {
                    addWalking3Record();
                }
                addWalking1Record();
                hasWalking1Today = true;
            }
        }
    }

    public void setHomeGoalStep(long steps) {
        this.homeGoalStep = steps;
    }

    /**
     * Checks the day given by today.getDate(). It reads that day's rows through
     * queryTodayPedosBefore and grants walking_1 (with walking_3 on every 30th) if the first row's
     * step count meets the goal and none is stored. It then reloads dbDistance and dbCalorie from
     * the rows and grants walking_13 if the day still has neither record. The trophy cursor it
     * opens is not closed here; the next loadDay closes it first.
     */
    public void loadDay(StepRecord2 today) {
        // Closes the trophy cursor left open by the previous loadDay before replacing it.
        if (this.allRecordCursor != null) {
            this.allRecordCursor.close();
            this.allRecordCursor = null;
        }
        dbDistance = 0;
        dbCalorie = 0;

        this.dayCursor = database.queryTodayPedosBefore(today
                .getDate());
        this.allRecordCursor = database.queryTrophies();

        if (this.dayCursor != null) {
            this.dayCursor.moveToFirst();
            // Only the first row sets lastRecordTime and the checked step count, so the row order
            // from queryTodayPedosBefore decides which record counts.
            this.lastRecordTime = DateUtils.fromMillis(this.dayCursor
                    .getLong(1));
            if (ATrackerMain.getInstance() != null) {
                int stepval = this.dayCursor.getInt(2);
                boolean day_walking1RecordExists = false;

                // Without a trophy cursor the stored walking_1 lookup is skipped and the flag
                // stays false.
                if (this.allRecordCursor != null) {
                    day_walking1RecordExists = database.hasTrophyOnDate(DateUtils
                            .startOfDay(this.lastRecordTime), "walking_1");
                }
                // isHomeGoalReached looks up the goal for the current date, not for
                // lastRecordTime's day.
                if (isHomeGoalReached(stepval)) {
                    if (!day_walking1RecordExists) {
                        // Same every-30th rule as onStepUpdate, but both records are dated at the
                        // start of lastRecordTime's day.
                        if ((walking1Count % 30) == 29) {
                            this.currentRecord = new SleepEvent();
                            this.currentRecord.setDate(DateUtils
                                    .startOfDay(this.lastRecordTime));
                            this.currentRecord
                                    .setType("walking_3");
                            saveRecord(this.currentRecord);
                            this.walking3Count++;
                            ATrackerMain
                                    .getInstance()
                                    .showGoalSuccess(
                                            "walking_3",
                                            this.walking3Count);
                        }

                        this.currentRecord = new SleepEvent();
                        this.currentRecord.setDate(DateUtils
                                .startOfDay(this.lastRecordTime));
                        this.currentRecord
                                .setType("walking_1");
                        saveRecord(this.currentRecord);
                        this.walking1Count++;

                        ATrackerMain
                                .getInstance()
                                .showGoalSuccess(
                                        "walking_1",
                                        this.walking1Count);
                        this.dayProcessed = true;
                    }
                }
            }
            // dayProcessed is recomputed from the stored records after any grant above; when the
            // trophy cursor is null, it keeps the value from the grant branch or from an earlier
            // call.
            if (this.allRecordCursor != null) {
                if (database
                        .hasTrophyOnDate(DateUtils
                                        .startOfDay(this.lastRecordTime),
                                "walking_1")) {
                    this.dayProcessed = true;
                } else {
                    this.dayProcessed = database
                            .hasTrophyOnDate(
                                    DateUtils
                                            .startOfDay(this.lastRecordTime),
                                    "walking_13");
                }

                // Walks the trophy rows from last to first and counts walking_13 records dated at
                // or before lastRecordTime, adding to whatever walking13Count already holds.
                this.allRecordCursor.moveToLast();
                do {
                    if ("walking_13".equals(this.allRecordCursor
                            .getString(2))
                            && this.allRecordCursor.getLong(1) <= this.lastRecordTime) {

                        this.walking13Count++;
                    }
                }
                while (this.allRecordCursor.moveToPrevious());

                // Sums distance (column 3) and calories (column 4) over every day row; this runs
                // only when the trophy cursor exists, otherwise both stay 0.
                this.dayCursor.moveToFirst();
                do {
                    dbDistance = dbDistance + dayCursor.getLong(3);
                    dbCalorie = dbCalorie + dayCursor.getLong(4);

                } while (dayCursor.moveToNext());
            }

            this.dayCursor.close();
            this.dayCursor = null;
        } else {
            // A day with no rows counts as processed, so no walking_13 is granted for it.
            this.dayProcessed = true;
        }

        // The right side is evaluated only when dayProcessed is false, and then
        // BandConnectionManager.peekInstance() must return an instance; its skipMissedGoalTrophy
        // flag suppresses the walking_13 grant.
        if (!this.dayProcessed && !BandConnectionManager.peekInstance().skipMissedGoalTrophy) {
            addWalking13Record();

        }
    }

    /**
     * Writes the event twice: wrapped in an EventRecord to the recent-trophy store, then unchanged
     * to the trophy store. Both fields are cleared afterwards, so currentRecord does not keep a
     * saved event.
     */
    public void saveRecord(SleepEvent event) {

        this.recordEntry = new EventRecord(event);
        this.database.insertRecentTrophy(this.recordEntry);
        this.database.insertTrophy(event);
        this.currentRecord = null;
        this.recordEntry = null;
    }

    /**
     * Expects at least seven bytes: bytes 0–2 hold the step value, 3–4 the run value and 5–6 the
     * walk value. Any further bytes are ignored, and shorter packets are only logged.
     */
    public void parseStepPacket(byte[] values) {
        if (values.length < 7) {
            AppLogger.logVerbose(TAG, "idtval.length<7");
        } else {

            // Each field is copied into the tail of a zeroed four-byte array: a 3-byte field goes
            // to indices 1–3 and a 2-byte field to indices 2–3, before ByteTimeUtil.bytesToInt32
            // converts it.
            byte[] stepval32bit = {0x00, 0x00, 0x00, 0x00};
            byte[] runval32bit = {0x00, 0x00, 0x00, 0x00};
            byte[] walkingval32bit = {0x00, 0x00, 0x00, 0x00};

            System.arraycopy(values, 0, stepval32bit, 1, 3);
            System.arraycopy(values, 3, runval32bit, 2, 2);
            System.arraycopy(values, 5, walkingval32bit, 2, 2);
            // The goal checks end in ATrackerMain.getInstance().showGoalSuccess, so packets are
            // dropped while no instance exists.
            if (ATrackerMain.getInstance() != null) {
                onStepUpdate(ByteTimeUtil.bytesToInt32(stepval32bit),
                        ByteTimeUtil.bytesToInt32(runval32bit),
                        ByteTimeUtil.bytesToInt32(walkingval32bit));
            }
        }
    }

    /**
     * Looks up the goal stored for the start of the current day. A result of -1 means none, and
     * the home_goal_step preference is used instead, with 0 replaced by 10000. The comparison is
     * inclusive: with a goal of 10000, stepval 10000 passes. homeGoalStep keeps the resolved goal.
     */
    public boolean
    isHomeGoalReached(int stepval) {
        Calendar localCalendar = Calendar.getInstance();

        long afromdate = database.getGoalStep(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        if (afromdate == -1) {
            this.homeGoalStep = PreferenceHelper.getInt(context, "home_goal_step");
            if (this.homeGoalStep == 0) {
                this.homeGoalStep = 10000;
            }
        } else {
            this.homeGoalStep = database.getGoalStep(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        }
        return homeGoalStep <= stepval;


    }

    /**
     * Same as loadWeekGoal for the month: monthEnd comes from
     * dateCalc.getDayBeforeNextMonth(monthStart), and monthCurrentStep sums column 2 over rows in
     * the same date window. The walk runs from the last row back to the first without stopping
     * early, so every row is examined.
     */
    public void loadMonthGoal() {
        monthGoalEnabled = PreferenceHelper.getBoolean(context,
                "month_goal_switch");
        if (monthGoalEnabled) {
            monthGoalStep = PreferenceHelper.getLong(context,
                    "month_goal_step");
            monthGoalDate = PreferenceHelper.getLong(context,
                    "month_goal_date");
            Calendar localCalendar = Calendar.getInstance();
            this.monthStart = monthGoalDate;
            this.monthEnd = dateCalc.getDayBeforeNextMonth(monthStart);
            AppLogger.logDebug(TAG,
                    "MonthStart::" + DateUtils
                            .formatFullDate(monthStart));
            AppLogger.logDebug(TAG,
                    "MonthEnd::" + DateUtils.formatFullDate(monthEnd));
            monthCurrentStep = 0;
            monthGoalReached = false;
            long startMnth = DateUtils.startOfDay(monthStart);
            if (historyCursor != null) {
                historyCursor.moveToLast();
                do {
                    if (startMnth <= DateUtils.fromMillis(historyCursor.getLong(1))
                            && dateCalc.getPreviousDayMillis(localCalendar.getTimeInMillis()) >= DateUtils.fromMillis(
                            historyCursor.getLong(1))) {

                        monthCurrentStep = monthCurrentStep + historyCursor.getLong(2);
                    }
                }
                while (historyCursor.moveToPrevious());
            }
        }
    }


    /**
     * Dated at the start of lastRecordTime's day, so loadDay must have set that time first. The
     * popup shows walking13Count + 1 while the field itself is left for loadDay's counting.
     * Setting dayProcessed keeps loadDay from granting again.
     */
    public void addWalking13Record() {
        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils
                .startOfDay(this.lastRecordTime));
        this.currentRecord
                .setType("walking_13");
        saveRecord(this.currentRecord);
        ATrackerMain.getInstance().showGoalSuccess("walking_13",
                this.walking13Count + 1);
        this.dayProcessed = true;
    }

    /**
     * Prepares all tracking state: gets the database, opens the trophy and history cursors, loads
     * the week and month goals from the history, then scans every stored record once. The scan
     * sets the reached flags, the distance flags, today's flags and the per-type counts. The
     * history cursor is closed before returning, and the trophy cursor too when it exists.
     */
    public final void initialize() {

        // The database is shared through BandConnectionManager: when none is registered, the
        // instance obtained here is registered, and later trackers reuse it.
        if (BandConnectionManager.getTrackerDatabase() == null) {
            this.database = TrackerDatabase.getInstance(this.context);
            BandConnectionManager.setTrackerDatabase(this.database);
        } else {
            this.database = BandConnectionManager.getTrackerDatabase();
        }
        Calendar localCalendar = Calendar.getInstance();
        this.dateCalc = new CalendarHelper();
        this.allRecordCursor = database.queryTrophies();
        this.historyCursor = database.queryTodayPedos();
        // Counters restart at zero because the scan below counts up from the stored rows.
        this.hasWalking1Today = false;
        this.walking1Count = 0;
        this.walking3Count = 0;
        this.walking6Count = 0;
        this.walking4Count = 0;
        this.walking7Count = 0;
        this.dbDistance = 0;
        this.dbCalorie = 0;
        this.parserInitialized = false;
        // Runs after dateCalc and historyCursor are set and the counters reset, since both goal
        // loaders read historyCursor and call dateCalc.
        loadWeekGoal();
        loadMonthGoal();

        if (allRecordCursor != null) {
            allRecordCursor.moveToFirst();
            do {
                // Week & Month Goal Reached Notification
                if (weekGoalEnabled) {
                    AppLogger.logDebug(TAG,
                            "WeekStart ::" + DateUtils
                                    .formatFullDate(this.weekStart));
                    AppLogger.logDebug(TAG,
                            "WeekEnd ::" + DateUtils
                                    .formatFullDate(this.weekEnd));
                    // A walking_4 dated between the starts of weekStart's and weekEnd's days means
                    // the current week goal was already met.
                    if (DateUtils.startOfDay(weekStart) <= (allRecordCursor
                            .getLong(1))
                            && DateUtils.startOfDay(weekEnd) >= (allRecordCursor
                            .getLong(1))) {
                        if ("walking_4".equals(allRecordCursor.getString(2))) {
                            weekGoalReached = true;
                        }
                    }
                }
                if (monthGoalEnabled) {
                    AppLogger.logDebug(TAG,
                            "MonthStart ::" + DateUtils
                                    .formatFullDate(this.monthStart));
                    AppLogger.logDebug(TAG,
                            "MonthEnd ::" + DateUtils
                                    .formatFullDate(this.monthEnd));
                    if (DateUtils.startOfDay(monthStart) <= (allRecordCursor
                            .getLong(1))
                            && DateUtils.startOfDay(monthEnd) >= (allRecordCursor
                            .getLong(1))) {
                        if ("walking_7".equals(allRecordCursor.getString(2))) {
                            monthGoalReached = true;
                        }
                    }
                }//end
                // Body check
                if ("walking_12".equals(allRecordCursor.getString(2))) {
                    walking12Count++;
                }
                if ("walking_9".equals(allRecordCursor.getString(2))) {
                    hasWalking9Record = true;
                }
                if ("walking_10".equals(allRecordCursor.getString(2))) {
                    hasWalking10Record = true;
                }
                if ("walking_11".equals(allRecordCursor.getString(2))) {
                    hasWalking11Record = true;
                }

                //Home check
                if (DateUtils.isSameDay(localCalendar.getTimeInMillis(),
                        allRecordCursor.getLong(1))) {

                    if ("walking_1".equals(allRecordCursor.getString(2))) {
                        this.hasWalking1Today = true;
                    }
                    if ("walking_12".equals(allRecordCursor.getString(2))) {
                        this.hasWalking12Today = true;
                    }
                }
                //Home
                if ("walking_1".equals(allRecordCursor.getString(2))) {
                    this.walking1Count++;
                }
                if ("walking_3".equals(allRecordCursor.getString(2))) {
                    this.walking3Count++;
                }
                if ("walking_4".equals(allRecordCursor.getString(2))) {
                    this.walking4Count++;
                }
                if ("walking_7".equals(allRecordCursor.getString(2))) {
                    this.walking7Count++;
                }
                if ("walking_6".equals(allRecordCursor.getString(2))) {
                    this.walking6Count++;
                }
            } while (allRecordCursor.moveToNext());
            allRecordCursor.close();
            allRecordCursor = null;
            // historyCursor is closed again after this block, so it is released even when the
            // trophy cursor was null.
            if (historyCursor != null) {
                historyCursor.close();
                historyCursor = null;
            }
            this.parserInitialized = true;

            AppLogger.logVerbose(TAG, "TrophyParser Init");
            AppLogger.logDebug(TAG,
                    "TrophyParser WeekCurrentStep::"
                            + weekCurrentStep);
            AppLogger.logDebug(TAG,
                    "TrophyParser MonthCurrentStep::"
                            + monthCurrentStep);
            AppLogger.logDebug(TAG,
                    "TrophyParser WeekGoalStep::" + weekGoalStep);
            AppLogger.logDebug(TAG,
                    "TrophyParser MonthCurrentStep::" + monthGoalStep);
            AppLogger.logDebug(TAG,
                    "TrophyParser isWeekGoal::" + weekGoalEnabled);
            AppLogger.logDebug(TAG,
                    "TrophyParser isMonthGoal::" + monthGoalEnabled);
            AppLogger.logDebug(TAG,
                    "TrophyParser ThisWeekGoal::" + weekGoalReached);
            AppLogger.logDebug(TAG,
                    "TrophyParser ThisMonthGoal::" + monthGoalReached);
        }
        if (historyCursor != null) {
            historyCursor.close();
            historyCursor = null;
        }
    }

    /**
     * Dated at the start of the current day; the popup value is walking12Count * 20 after the
     * increment, for example 40 for the second record.
     */
    public void addWalking12Record() {
        Calendar localCalendar = Calendar.getInstance();
        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_12");
        saveRecord(this.currentRecord);
        this.walking12Count++;
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_12",
                        this.walking12Count * 20);
    }

    /**
     * Grants the one-time walking_11 record for today and sets hasWalking11Record so that
     * onStepUpdate does not grant it again; the popup value is 0.
     */
    public void addWalking11Record() {
        AppLogger.logDebug(TAG, "CurrentDistance ::" + currentDistance);
        AppLogger.logDebug(TAG, "DbDistance ::" + dbDistance);
        Calendar localCalendar = Calendar.getInstance();
        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_11");
        saveRecord(this.currentRecord);
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_11",
                        0);
        this.hasWalking11Record = true;
    }

    /**
     * Same steps as addWalking11Record, for walking_10 and hasWalking10Record.
     */
    public void addWalking10Record() {
        AppLogger.logDebug(TAG, "CurrentDistance ::" + currentDistance);
        AppLogger.logDebug(TAG, "DbDistance ::" + dbDistance);
        Calendar localCalendar = Calendar.getInstance();

        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_10");
        saveRecord(this.currentRecord);
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_10",
                        0);
        this.hasWalking10Record = true;

    }

    /**
     * Same steps as addWalking11Record, for walking_9 and hasWalking9Record.
     */
    public void addWalking9Record() {
        AppLogger.logDebug(TAG, "CurrentDistance ::" + currentDistance);
        AppLogger.logDebug(TAG, "DbDistance ::" + dbDistance);
        Calendar localCalendar = Calendar.getInstance();

        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_9");
        saveRecord(this.currentRecord);
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_9",
                        0);
        this.hasWalking9Record = true;
    }

    /**
     * Clears month_pedo_goal after saving, which keeps onStepUpdate from granting the monthly
     * record again; monthGoalReached is left unchanged.
     */
    public void addWalking7Record() {
        Calendar localCalendar = Calendar.getInstance();

        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_7");
        saveRecord(this.currentRecord);
        this.walking7Count++;
        PreferenceHelper.putBoolean(
                context, "month_pedo_goal", false);
        ATrackerMain.getInstance().showGoalSuccess("walking_7",
                this.walking7Count);

    }

    /**
     * Only raises walking1Count; the caller sets hasWalking1Today and decides beforehand whether
     * walking_3 is due.
     */
    public void addWalking1Record() {
        Calendar localCalendar = Calendar.getInstance();

        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_1");
        saveRecord(this.currentRecord);
        this.walking1Count++;
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_1",
                        this.walking1Count);
    }

    /**
     * Called from onStepUpdate just before addWalking4Record when the every-fourth rule holds.
     */
    public void addWalking6Record() {
        Calendar localCalendar = Calendar.getInstance();

        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_6");
        saveRecord(this.currentRecord);
        this.walking6Count++;
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_6",
                        this.walking6Count);

    }

    /**
     * week_pedo_goal is cleared after the popup; that flag, not weekGoalReached, blocks a repeat
     * in onStepUpdate.
     */
    public void addWalking4Record() {
        Calendar localCalendar = Calendar.getInstance();

        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_4");
        saveRecord(this.currentRecord);
        this.walking4Count++;
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_4",
                        this.walking4Count);
        PreferenceHelper.putBoolean(
                context, "week_pedo_goal", false);
    }

    /**
     * Called just before addWalking1Record when walking1Count % 30 is 29, so walking3Count rises
     * once per 30 walking_1 records.
     */
    public void addWalking3Record() {
        Calendar localCalendar = Calendar.getInstance();

        this.currentRecord = new SleepEvent();
        this.currentRecord.setDate(DateUtils.startOfDay(localCalendar.getTimeInMillis()));
        this.currentRecord
                .setType("walking_3");
        saveRecord(this.currentRecord);
        this.walking3Count++;
        ATrackerMain
                .getInstance()
                .showGoalSuccess(
                        "walking_3",
                        this.walking3Count);
    }

}
