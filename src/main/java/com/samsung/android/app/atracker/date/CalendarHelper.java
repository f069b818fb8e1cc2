/*
 * Date arithmetic over a wrapped Calendar, with week boundaries set by a static sundayFirst flag
 * shared by every instance. Many methods rewrite the helper's calendar as a side effect:
 * getWeekStartMillis and getWeekEndMillis replace it with a fresh default Calendar, and the month
 * methods set its time. So getYear, getMonth, getDayOfMonth and getDateFields report whatever the
 * last call left behind. isSameWeek and isSameMonth rely on this, setting a time and then reading
 * the fields in sequence. Some helpers work on private Calendar copies and leave the field alone.
 */
package com.samsung.android.app.atracker.date;

import com.samsung.android.app.atracker.common.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarHelper {
    private static final String logTag = "[ActivityTracker][" + CalendarHelper.class.getSimpleName() + "]";

    /**
     * The working calendar. The week methods replace it, so a Calendar passed to the second
     * constructor is only used until one of them runs.
     */
    Calendar calendar;

    /**
     * Static, so changing it affects every instance. The week methods read it on each call instead
     * of relying on the first day set at construction.
     */
    private static boolean sundayFirst = true;

    /**
     * Applies the flag as it stands now; a later setSundayFirst does not update this calendar,
     * though the week methods check the flag again.
     */
    public CalendarHelper() {
        calendar = Calendar.getInstance();
        if ( sundayFirst )
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        else
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * Keeps the given Calendar itself, so setting its first day of week also changes the caller's
     * object.
     */
    public CalendarHelper(Calendar cal) {
        calendar = cal;
        if ( sundayFirst )
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        else
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    public static void setSundayFirst(boolean enable) {
        sundayFirst = enable;
    }

    public static boolean isSundayFirst() {
        return sundayFirst;
    }

    /**
     * Adds a month, which clamps the day to the target month's length, then steps back a day. The
     * 15th gives the 14th of the next month, while the 31st followed by a 28-day month clamps to
     * the 28th and then gives the 27th.
     */
    public long getDayBeforeNextMonth(long time) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);
        now.add(Calendar.MONTH, 1);
        now.add(Calendar.DATE, -1);
        return now.getTimeInMillis();
    }

    /**
     * Each WEEK_OF_MONTH step adds seven days, keeping the wall-clock time in the default zone.
     */
    public long addWeek(long timeInMillis) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(timeInMillis);
        start.add(Calendar.WEEK_OF_MONTH, 1);
        return start.getTimeInMillis();
    }

    /**
     * Two week steps, so fourteen days later at the same wall-clock time.
     */
    public long plusTwoWeeks(long timeInMillis) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(timeInMillis);
        start.add(Calendar.WEEK_OF_MONTH, 2);
        return start.getTimeInMillis();
    }

    /**
     * Reads the working calendar as year, month counted from 1, and day of month, in that order.
     * Equal lists mean the same calendar day whatever the time.
     */
    public ArrayList<Integer> getDateFields() {
        ArrayList<Integer> dateSaver = new ArrayList<Integer>();
        dateSaver.add(getYear());
        dateSaver.add(getMonth());
        dateSaver.add(getDayOfMonth());
        return dateSaver;
    }

    /**
     * Changes the working calendar in place. isReverse true moves a positive shift backward, and a
     * day past the target month's length is clamped.
     */
    public void shiftMonth(int shift, boolean isReverse) {

        if (isReverse) {
            calendar.add(Calendar.MONTH, -shift);
        } else {
            calendar.add(Calendar.MONTH, shift);

        }
    }

    /**
     * Moves the working calendar to the 1st of the same month, keeping the time of day, so two
     * results are equal only when month and time of day both match.
     */
    public long getFirstDayOfMonthMillis(long dateMillis) {

        calendar.setTimeInMillis(dateMillis);
        calendar.set(getYear(), getMonth() - 1, 1);

        AppLogger.logDebug(logTag, "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth() + " - " + getDayOfMonth() + " Millis = " + getTimeInMillis());
        return calendar.getTimeInMillis();
    }

    /**
     * True when both instants resolve to the same week-start day under the current sundayFirst
     * setting.
     */
    public boolean isSameWeek(long dateFromDB, long curDate) {
        long baseTime;
        long compareTime;
        if ( sundayFirst ) {
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
        }

        //dateFromDB 기준으로 time 설정
        this.setTimeMillis(dateFromDB);
        // baseList and compareList are only logged; the result compares the dates of baseTime and compareTime.
        ArrayList<Integer> baseList = getDateFields();
        // Week starts keep the input's time of day, so the two starts are compared below as
        // calendar days, not as millisecond values.
        baseTime = getWeekStartMillis(dateFromDB);


        //curDate 기준으로 time 설정
        this.setTimeMillis(curDate);
        ArrayList<Integer> compareList = getDateFields();
        compareTime = getWeekStartMillis(curDate);


        // The week methods replaced the working calendar, so setting its time here and reading the
        // fields gives each week start's calendar day.
        this.setTimeMillis(baseTime);
        ArrayList<Integer> standardFirstDay_base = getDateFields();

        this.setTimeMillis(compareTime);
        ArrayList<Integer> standardFirstDay_compare = getDateFields();


        //LOG
        AppLogger.logDebug(logTag, "baseList : " + baseList.get(0) + " - " + baseList.get(1) + " - " + baseList.get(2));
        AppLogger.logDebug(logTag, "compareList : " + compareList.get(0) + " - " + compareList.get(1) + " - " + compareList.get(2));
        AppLogger.logDebug(logTag, "standardFristDay_base      : " + standardFirstDay_base.get(0) + " - " + standardFirstDay_base.get(1) + " - " + standardFirstDay_base.get(2));
        AppLogger.logDebug(logTag, "standardFristDay_compare : " + standardFirstDay_compare.get(0) + " - " + standardFirstDay_compare.get(1) + " - " + standardFirstDay_compare.get(2));


        // With sundayFirst on, a Wednesday and the Saturday after it resolve to the same Sunday,
        // while the next Sunday starts a new week.
        if (standardFirstDay_base.equals(standardFirstDay_compare)) {
            AppLogger.logVerbose(logTag, "Same Week !!!");
            return true;
        }
        AppLogger.logVerbose(logTag, "Not Same Week !!!");
        return false;
    }

    /**
     * Tells whether curDate falls in the month that dateFromDB's week counts toward, where a week
     * counts toward the month holding its last day. The range runs from the start of the month's
     * first, possibly partial, week to the end of its last full week. A trailing partial week is
     * left to the next month.
     */
    public boolean isSameMonth(long dateFromDB, long curDate) {
        long standardFirstDay;
        long standardEndDay;
        if ( sundayFirst )
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        else
            calendar.setFirstDayOfWeek(Calendar.MONDAY);

        // Both sides keep dateFromDB's time of day, so equality means the week end lies in the
        // same month as dateFromDB.
        if ( this.getFirstDayOfMonthMillis(dateFromDB) == this.getFirstDayOfMonthMillis(this.getWeekEndMillis(dateFromDB)) ) {
            standardFirstDay = this.getFirstDayOfMonthMillis(dateFromDB);
            standardEndDay = this.getLastDayOfMonthMillis(dateFromDB);

            // A month that starts mid-week pulls in the earlier days of that week: with Sunday
            // first, a month beginning on a Wednesday starts its range on the preceding Sunday.
            if ( standardFirstDay != this.getWeekStartMillis(standardFirstDay) ) {
                standardFirstDay = this.getWeekStartMillis(standardFirstDay);
            }

            // If the last day is not a week end, the range stops at the day before that final
            // week's start, so with Sunday first a month ending on a Wednesday ends its range on
            // the Saturday before.
            if ( standardEndDay != this.getWeekEndMillis(standardEndDay) ) {
                standardEndDay = this.getWeekStartMillis(standardEndDay);
                Date tmpDate = new Date(standardEndDay);
                tmpDate.setDate(tmpDate.getDate() - 1);
                standardEndDay = tmpDate.getTime();
            }

        } else {
            // dateFromDB's week runs into the next month, so the range starts at that week and
            // runs to the end of the next month, trimmed the same way.
            standardFirstDay = this.getWeekStartMillis(dateFromDB);
            standardEndDay = this.getLastDayOfMonthMillis(this.getWeekEndMillis(dateFromDB));


            if ( standardEndDay != this.getWeekEndMillis(standardEndDay) ) {

                standardEndDay = this.getWeekStartMillis(standardEndDay);

                Date tmpDate = new Date(standardEndDay);
                tmpDate.setDate(tmpDate.getDate() - 1);
                standardEndDay = tmpDate.getTime();
            }
        }

        //dateFromDB 기준으로 time 설정
        this.setTimeMillis(dateFromDB);
        ArrayList<Integer> baseList = getDateFields();

        //curDate 기준으로 time 설정
        this.setTimeMillis(curDate);
        ArrayList<Integer> compareList = getDateFields();

        this.setTimeMillis(standardFirstDay);
        ArrayList<Integer> standardFirstDay_list = getDateFields();
        
        this.setTimeMillis(standardEndDay);
        ArrayList<Integer> standardLastDay_list = getDateFields();


        AppLogger.logDebug(logTag, "Original Time : " + baseList.get(0) + " - " + baseList.get(1) + " - " + baseList.get(2));
        AppLogger.logDebug(logTag, "DataBase Time : " + compareList.get(0) + " - " + compareList.get(1) + " - " + compareList.get(2));
        AppLogger.logDebug(logTag, "Standard FirstDay : " + standardFirstDay_list.get(0) + " - " + standardFirstDay_list.get(1) + " - " + standardFirstDay_list.get(2));
        AppLogger.logDebug(logTag, "Standard LastDay : " + standardLastDay_list.get(0) + " - " + standardLastDay_list.get(1) + " - " + standardLastDay_list.get(2));

        /*
         * dateFromDB Month 기준으로 체크
         * curDate가 startDate, endDate 사이에 있는지 판단 
         */
        if (dayKey(compareList) >= dayKey(standardFirstDay_list) && dayKey(compareList) <= dayKey(standardLastDay_list)) {
            AppLogger.logVerbose(logTag, "Same Month!!!");
            return true;
        }

        AppLogger.logVerbose(logTag, "Not Same Month !!!");
        return false;
    }

    /**
     * Packs year, month and day into one sortable int, year*10000 + month*100 + day. Month and day
     * stay below 100, which keeps the order, so day 7 of month 3 adds 307 to the year's base.
     */
    private static int dayKey(ArrayList<Integer> fields) {
        return fields.get(0) * 10000 + fields.get(1) * 100 + fields.get(2);
    }

    /**
     * Keeps the year, month and time of day and moves to the month's actual last day, so February
     * gives 29 in leap years. The working calendar is left on that day.
     */
    public long getLastDayOfMonthMillis(long dateMillis) {

        calendar.setTimeInMillis(dateMillis);
        calendar.set(getYear(), getMonth() - 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        AppLogger.logDebug(logTag, "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth() + " - " + getDayOfMonth() + " Millis = " + getTimeInMillis());

        return calendar.getTimeInMillis();
    }

    /**
     * Moves within the week to Saturday when weeks start on Sunday, and otherwise to Sunday,
     * keeping the time of day. The working calendar is replaced by this result.
     */
    public long getWeekEndMillis(long dateMillis) {
        Calendar tempCal = Calendar.getInstance();
        if ( sundayFirst ) {
            tempCal.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            tempCal.setFirstDayOfWeek(Calendar.MONDAY);
        }
        tempCal.setTimeInMillis(dateMillis);
        if ( sundayFirst ) {
            tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else {
            tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }

        this.calendar = tempCal;
        AppLogger.logDebug(logTag, "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth() + " - " + getDayOfMonth() + " Millis = " + getTimeInMillis());
        return this.getTimeInMillis();

    }

    /**
     * Moves to the week's first day under sundayFirst, keeping the time of day, and replaces the
     * working calendar with the result.
     */
    public long getWeekStartMillis(long dateMillis) {
        Calendar tempCal = Calendar.getInstance();
        tempCal.setFirstDayOfWeek(sundayFirst? Calendar.SUNDAY: Calendar.MONDAY);
        tempCal.setTimeInMillis(dateMillis);
        tempCal.set(Calendar.DAY_OF_WEEK, tempCal.getFirstDayOfWeek());

        this.calendar = tempCal;
        AppLogger.logDebug(logTag, "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth() + " - " + getDayOfMonth() + " Millis = " + getTimeInMillis());
        return this.getTimeInMillis();
    }

    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Counted from 1, unlike Calendar.MONTH.
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public void setTimeMillis(long timeMills) {
        calendar.setTimeInMillis(timeMills);
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    /**
     * Moves the working calendar back a month, then uses Date in the default zone to set the last
     * day of that month at 23:59:59. Only day, hour, minute and second are set.
     */
    public long getPreviousMonthEndMillis(long mills) {
        setTimeMillis(mills);
        AppLogger.logVerbose(logTag, "This month = " + calendar.get(Calendar.MONTH));
        shiftMonth(1, true);
        AppLogger.logDebug(logTag, "Previous Month = " + getDateFields());

        Date date = new Date(calendar.getTimeInMillis());
        date.setDate(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        return date.getTime();
    }

    /**
     * Moves the working calendar forward a month, then takes day 1 at 00:00:00. Because the day is
     * reset afterwards, clamping during the month shift has no effect.
     */
    public long getNextMonthStartMillis(long mills) {
        setTimeMillis(mills);
        shiftMonth(1, false);

        Date date = new Date(calendar.getTimeInMillis());
        date.setDate(1);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date.getTime();
    }

    /**
     * Works on a copy, so the working calendar is untouched, and adding days keeps the wall-clock
     * time.
     */
    public long getPreviousDayMillis(long curMills) {
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(curMills);

        temp.add(Calendar.DAY_OF_MONTH, -1);

        return temp.getTimeInMillis();
    }

    public long getNextDayMillis(long curMills) {
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(curMills);

        temp.add(Calendar.DAY_OF_MONTH, 1);

        return temp.getTimeInMillis();
    }


    /**
     * Takes the week start from getWeekStartMillis with hour, minute and second set to zero; like
     * that method, it replaces the working calendar.
     */
    public long getWeekStartMidnight(long mills) {
        long mills00 = getWeekStartMillis(mills);
        Date date = new Date(mills00);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);

        return date.getTime();
    }

}
