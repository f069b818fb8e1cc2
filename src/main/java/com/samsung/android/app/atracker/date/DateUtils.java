/*
 * Date and time helpers for the tracker, all static and all working in the device's default time
 * zone and locale. They turn epoch milliseconds into day, hour and half-day boundaries, compare
 * two instants by calendar fields, count days between instants, and format times as text. The 12-
 * or 24-hour choice comes from the system "time_12_24" setting. The comparison methods each build
 * a new CalendarHelper and store it in the shared static field before reading year, month and day
 * from it, so those fields reflect whatever instant was set last.
 */
package com.samsung.android.app.atracker.date;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.samsung.android.app.atracker.common.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Shared by every comparison method and by nextHalfDayBoundary; each call replaces it with a
     * fresh helper, then sets two instants on it in turn.
     */
    static CalendarHelper calendarHelper;
    /**
     * Log tag, built from the class name so that it follows renames.
     */
    public static final  String         TAG = "[ActivityTracker][" + DateUtils.class.getSimpleName() + "]";

    /**
     * Week numbering follows CalendarHelper.isSundayFirst for the first day of the week; the
     * locale's minimal days in the first week still affects which week a month's first days fall
     * in.
     */
    public static int getWeekOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        if(CalendarHelper.isSundayFirst())
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        else
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        calendar.get(Calendar.WEEK_OF_MONTH);
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }

     public static boolean isWithinValidRange(int i) {
         // Both bounds are inclusive, so a value equal to either constant counts as valid.
         return i <= AppConstants.baseLimit && i >= AppConstants.baseSteps;
     }

     public static boolean isWithinTimeWindow(long value) {
         // The constants are multiplied by 60 before comparing, and both ends are inclusive.
         return value <= AppConstants.baseHours * 60 && value >= AppConstants.baseCount * 60;
     }

     /**
      * Splits a minute count with integer division, so 135 gives first 2 and second 15.
      */
     public static IntPair toTimeOfDay(int minutes) {
         IntPair intPair = new IntPair();
         intPair.setFirst(minutes / 60);
         intPair.setSecond(minutes % 60);
         return intPair;

     }

     /**
      * Takes numeric strings for year, month and day, with the month 1-based; "3" becomes Calendar
      * index 2. A non-numeric string throws NumberFormatException. The result is local midnight of
      * that date.
      */
     public static long parseDateMillis(String str, String str2, String str3) {
         Calendar instance = Calendar.getInstance();
         instance.set(Calendar.YEAR, Integer.valueOf(str).intValue());
         instance.set(Calendar.MONTH, Integer.valueOf(str2).intValue() - 1);
         instance.set(Calendar.DAY_OF_MONTH, Integer.valueOf(str3).intValue());
         instance.set(Calendar.HOUR_OF_DAY, 0);
         instance.set(Calendar.MINUTE, 0);
         instance.set(Calendar.SECOND, 0);
         instance.set(Calendar.MILLISECOND, 0);
         return instance.getTimeInMillis();
     }

     @SuppressLint({"SimpleDateFormat"})
     public static String formatTimeForSetting(long millis, Context context) {
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");
         SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
         // Any setting value other than "12" gives the 24-hour form, so 19:05 shows as "19:05"
         // rather than "07:05 PM".
         if (getTimeFormatSetting(context).equals("12"))
             return simpleDateFormat.format(Long.valueOf(millis));
         return simpleDateFormat2.format(Long.valueOf(millis));
     }

     public static String getTimeFormatSetting(Context context) {
         String string = Settings.System.getString(context.getContentResolver(), "time_12_24");
         // An unset system value is treated as 12-hour.
         if (string == null) {
             return "12";
         }
         return string;
     }

     /**
      * Replaces every colon in str with str2 and appends str3, so "12:30" with "h" and "m" gives
      * "12h30m". Any exception, such as a null str, returns str unchanged, which is null in that
      * case.
      */
     public static String replaceColon(Context context, String str, String str2, String str3) {
         try {
             StringBuilder sb = new StringBuilder();
             String sb2 = sb.append(str.toString().replace(":", str2)).append(str3).toString();
             return sb2;
         } catch (Exception e) {
             return str;
         }
     }

     @SuppressLint({"SimpleDateFormat"})
     public static String formatDate(Date date, String format) {
         Calendar instance = Calendar.getInstance();
         instance.setTime(date);
         return new SimpleDateFormat(format).format(instance.getTime());
     }

     /**
      * Equal only when year, month and day of month all match in the default zone, so 23:59 and
      * 00:01 on the next day give false.
      */
     public static boolean isSameDay(long startTime, long endTime) {
         calendarHelper = new CalendarHelper(Calendar.getInstance());
         calendarHelper.setTimeMillis(startTime);
         int year = calendarHelper.getYear();
         int month = calendarHelper.getMonth();
         int day = calendarHelper.getDayOfMonth();

         calendarHelper.setTimeMillis(endTime);
         int year2 = calendarHelper.getYear();
         int month2 = calendarHelper.getMonth();
         int day2 = calendarHelper.getDayOfMonth();
         boolean sameDay = year == year2 && month == month2 && day == day2;
         return sameDay;
     }

     /**
      * Same test as isSameDay, with the second instant taken from endDate; a null endDate throws
      * NullPointerException.
      */
     public static boolean isSameDayAsDate(long startTime, Date endDate) {
         calendarHelper = new CalendarHelper(Calendar.getInstance());
         calendarHelper.setTimeMillis(startTime);
         int year = calendarHelper.getYear();
         int month = calendarHelper.getMonth();
         int day = calendarHelper.getDayOfMonth();

         calendarHelper.setTimeMillis(endDate.getTime());
         int year2 = calendarHelper.getYear();
         int month2 = calendarHelper.getMonth();
         int day2 = calendarHelper.getDayOfMonth();
         boolean sameDay = year == year2 && month == month2 && day == day2;
         return sameDay;
     }

     /**
      * Reads only year and month: true when startTime's year is smaller, or the years match and
      * its month is smaller.
      */
     public static boolean isEarlierDay(long startTime, long endTime) {
         calendarHelper = new CalendarHelper(Calendar.getInstance());
         calendarHelper.setTimeMillis(startTime);
         int month = calendarHelper.getMonth();
         int year = calendarHelper.getYear();

         calendarHelper.setTimeMillis(endTime);
         int month2 = calendarHelper.getMonth();
         int year2 = calendarHelper.getYear();
         if(year < year2){
             return true;
         }else if(year == year2 && month < month2){
             return true;
         }else {
             return false;
         }
     }

     /**
      * Mirror of isEarlierDay, using year first and then month, with greater-than comparisons.
      */
     public static boolean isLaterDay(long startTime, long endTime) {
         calendarHelper = new CalendarHelper(Calendar.getInstance());
         calendarHelper.setTimeMillis(startTime);
         int month = calendarHelper.getMonth();
         int year = calendarHelper.getYear();

         calendarHelper.setTimeMillis(endTime);
         int month2 = calendarHelper.getMonth();
         int year2 = calendarHelper.getYear();
         if(year > year2){
             return true;
         }else if(year == year2 && month > month2){
             return true;
         }else {
             return false;
         }
     }

     /**
      * True only when both instants share a year and startTime's month is not before endTime's;
      * different years always give false.
      */
     public static boolean isSameDayOrAfter(long startTime, long endTime) {
         calendarHelper = new CalendarHelper(Calendar.getInstance());
         calendarHelper.setTimeMillis(startTime);
         int month = calendarHelper.getMonth();
         int year = calendarHelper.getYear();

         calendarHelper.setTimeMillis(endTime);
         int month2 = calendarHelper.getMonth();
         int year2 = calendarHelper.getYear();
         if(year == year2 && month >= month2){
             return true;
         }else {
             return false;
         }
     }

     /**
      * True only within the same year, when startTime's month is not after endTime's.
      */
     public static boolean isSameDayOrBefore(long startTime, long endTime) {
         calendarHelper = new CalendarHelper(Calendar.getInstance());
         calendarHelper.setTimeMillis(startTime);
         int month = calendarHelper.getMonth();
         int year = calendarHelper.getYear();

         calendarHelper.setTimeMillis(endTime);
         int month2 = calendarHelper.getMonth();
         int year2 = calendarHelper.getYear();
         if(year == year2 && month <= month2){
             return true;
         }else {
             return false;
         }
     }

     /**
      * Inclusive count. Within one year it is the end calendar's day of year minus the start
      * calendar's, plus 1. Across a year boundary it adds the days left in the start calendar's
      * year to the end calendar's day of year, plus 1: start on day 364 of 365 and end on day 2
      * gives 1 + 2 + 1 = 4.
      */
     public static int daysBetween(long startDate, long endDate) {
         Calendar start = Calendar.getInstance();
         Calendar end = Calendar.getInstance();

         end.setTimeInMillis(endDate);
         start.setTimeInMillis(startDate);

         // Despite the names, startYear and startDay are read from the end calendar and endYear
         // and endDay from the start calendar.
         int startYear = end.get(Calendar.YEAR);
         int endYear = start.get(Calendar.YEAR);

         int startDay = end.get(Calendar.DAY_OF_YEAR);
         int endDay = start.get(Calendar.DAY_OF_YEAR);

         if (startYear != endYear) {
             int lastDayOfYear = start.getActualMaximum(Calendar.DAY_OF_YEAR);
             int d2d = (lastDayOfYear - endDay) + startDay;
             return d2d + 1;
         } else {
             int d2d = startDay - endDay;
             return d2d + 1;
         }
     }

     /**
      * Works on a copy, so the argument is left unchanged; adding a month clamps the day, so the
      * 31st moves to the next month's last day. The copy comes from getInstance, so it takes the
      * default zone rather than the argument's.
      */
     public static GregorianCalendar nextMonth(GregorianCalendar gregorianCalendar) {
         GregorianCalendar gregorianCalendar2 = (GregorianCalendar) GregorianCalendar.getInstance();
         gregorianCalendar2.setTime(gregorianCalendar.getTime());
         gregorianCalendar2.add(Calendar.MONTH, 1);
         return gregorianCalendar2;
     }

     public static GregorianCalendar previousMonth(GregorianCalendar gregorianCalendar) {
         GregorianCalendar gregorianCalendar2 = (GregorianCalendar) GregorianCalendar.getInstance();
         gregorianCalendar2.setTime(gregorianCalendar.getTime());
         gregorianCalendar2.add(Calendar.MONTH, -1);
         return gregorianCalendar2;
     }

     /**
      * Long-returning variant of getWeekOfMonth(Date), with the same first-day-of-week rule.
      */
     public static long getWeekOfMonth(long time) {
         Calendar calendar = Calendar.getInstance();
         if(CalendarHelper.isSundayFirst())
             calendar.setFirstDayOfWeek(Calendar.SUNDAY);
         else
             calendar.setFirstDayOfWeek(Calendar.MONDAY);
         calendar.setTimeInMillis(time);
         int weekNumber = calendar.get(Calendar.WEEK_OF_MONTH);

         return weekNumber;
     }

     public static long startOfDay(long time) {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(time);
         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MILLISECOND, 0);
         return calendar.getTimeInMillis();
     }

     public static long noonOf(long dateMillis) {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(dateMillis);
         calendar.set(Calendar.HOUR_OF_DAY, 12);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MILLISECOND, 0);
         long noon = calendar.getTimeInMillis();
         return noon;
     }

     /**
      * The deprecated Date setters leave milliseconds untouched, so the final divide and multiply
      * by 1000 drops them.
      */
     public static long noonOfSeconds(long time) {
         Date date = new Date(time);
         date.setHours(12);
         date.setMinutes(0);
         date.setSeconds(0);
         time = date.getTime();
         return (time / 1000) * 1000;
     }

     /**
      * Gives 11:59:59.000 of the same local day, whatever the hour of the input.
      */
     public static long lastSecondBeforeNoon(long midnightMillis) {
         Date date = new Date(midnightMillis);
         date.setHours(11);
         date.setMinutes(59);
         date.setSeconds(59);
         midnightMillis = date.getTime();
         return (midnightMillis / 1000) * 1000;
     }

     /**
      * Unlike the other Date-based helpers, this one does not truncate, so the input's
      * milliseconds carry into the result.
      */
     public static long endOfDay(long dateMillis) {
         Date date = new Date(dateMillis);
         date.setHours(23);
         date.setMinutes(59);
         date.setSeconds(59);
         return date.getTime();
     }

     public static long startOfHour(long hourMillis) {
         Date date = new Date(hourMillis);
         date.setMinutes(0);
         date.setSeconds(0);
         hourMillis = date.getTime();
         return (hourMillis / 1000) * 1000;
     }

     public static long endOfHour(long hourMillis) {
         Date date = new Date(hourMillis);
         date.setMinutes(59);
         date.setSeconds(59);
         hourMillis = date.getTime();
         return (hourMillis / 1000) * 1000;
     }

     /**
      * The afternoon moves to the next day before snapping: 14:00 gives the next day's 11:59:59,
      * while 09:00 gives the same day's 11:59:59.
      */
     public static long endOfHalfDay(long timeMillis) {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(timeMillis);
         int hour = calendar.get(Calendar.HOUR_OF_DAY);
         if (hour >= 12) {
             calendar.add(Calendar.DATE, 1);
         }
         timeMillis = calendar.getTimeInMillis();
         return lastSecondBeforeNoon(timeMillis);
     }

     /**
      * The result comes entirely from CalendarHelper.getPreviousDayMillis on a helper built from
      * the default calendar, and it also replaces the shared field.
      */
     public static long nextHalfDayBoundary(long epoch) {
         calendarHelper = new CalendarHelper(Calendar.getInstance());
         return calendarHelper.getPreviousDayMillis(epoch);
     }

     /**
      * 125 gives "02:05". A negative input prints a minus sign inside the minutes part, and more
      * than 99 hours widens the hour field.
      */
     public static String formatDuration(long minutes) {
         long hh = minutes / 60;
         long mm = minutes % 60;

         return String.format("%02d:%02d", hh, mm);
     }

     @SuppressLint({"SimpleDateFormat"})
     public static String formatHourMinute12(long timeMillis) {
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
         return simpleDateFormat.format(Long.valueOf(timeMillis));
     }

     @SuppressLint({"SimpleDateFormat"})
     public static String formatAmPm(long timeMillis) {
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("aa");
         return simpleDateFormat.format(Long.valueOf(timeMillis));
     }

     public static String formatFullDate(long millis) {
         // Month abbreviation and zone name follow the default locale and time zone.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm z");
         String s = sdf.format(millis);
         return s;
     }

     /**
      * Compares the current local date with the local date of dateMillis by year, month and day of
      * month.
      */
     public static boolean isToday(long dateMillis) {
         Calendar calendar = Calendar.getInstance();
         long timeInMillis = calendar.getTimeInMillis();
         Date date1 = new Date(timeInMillis);
         Date date2 = new Date(dateMillis);
         date1.setHours(0);
         date1.setMinutes(0);
         date1.setSeconds(0);
         date2.setHours(0);
         date2.setMinutes(0);
         date2.setSeconds(0);
         if (date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() && date1.getDate() == date2.getDate()) {
             return true;
         }
         return false;
     }

     /**
      * Returns its input unchanged; toMillis does the same.
      */
     public static long fromMillis(long timeMillis) {
         return timeMillis;
     }

     public static long toMillis(long timeMillis) {
         return timeMillis;
     }

     /**
      * Subtracts the default zone's offset at that instant, daylight saving included; with a +2 h
      * offset it subtracts 7,200,000 ms.
      */
     public static long toUtcMillis(long timeMillis) {
         TimeZone tz = TimeZone.getDefault();
         int offset = tz.getOffset(timeMillis);
         return timeMillis - offset;
     }

     /**
      * Inverse of toUtcMillis, but the offset is looked up at the input instant, so a round trip
      * near a daylight-saving change can differ by the shift.
      */
     public static long toLocalMillis(long timeMillis) {
         TimeZone tz = TimeZone.getDefault();
         int offset = tz.getOffset(timeMillis);
         return timeMillis + offset;
     }

}
