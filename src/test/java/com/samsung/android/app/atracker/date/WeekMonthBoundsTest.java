package com.samsung.android.app.atracker.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Rules the week and month graphs and the history groups rest on: a week runs Sunday to Saturday
 * or Monday to Sunday, also across a year's end; a month's days and the weeks it groups follow
 * the week setting.
 */
@RunWith(RobolectricTestRunner.class)
public class WeekMonthBoundsTest {

    private static long day(int year, int month, int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth, hour, 0, 0);
        return c.getTimeInMillis();
    }

    private static String show(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd EEE HH", Locale.US).format(millis);
    }

    private static String week(long millis) {
        CalendarHelper helper = new CalendarHelper();
        return show(helper.getWeekStartMillis(millis)) + " .. " + show(helper.getWeekEndMillis(millis));
    }

    @After
    public void sundayFirstAgain() {
        CalendarHelper.setSundayFirst(true);
    }

    @Test
    public void weeksFollowTheFirstWeekdayAcrossMonthsAndYears() {
        CalendarHelper.setSundayFirst(true);
        assertEquals("2026-11-01 Sun 09 .. 2026-11-07 Sat 09", week(day(2026, 11, 1, 9)));
        assertEquals("2026-12-27 Sun 09 .. 2027-01-02 Sat 09", week(day(2026, 12, 31, 9)));
        assertEquals("2026-12-27 Sun 00 .. 2027-01-02 Sat 00", week(day(2027, 1, 2, 0)));
        CalendarHelper helper = new CalendarHelper();
        assertFalse(helper.isSameWeek(day(2026, 11, 7, 0), day(2026, 11, 8, 0)));
        assertTrue(helper.isSameWeek(day(2026, 12, 31, 0), day(2027, 1, 2, 0)));

        CalendarHelper.setSundayFirst(false);
        assertEquals("2026-10-26 Mon 09 .. 2026-11-01 Sun 09", week(day(2026, 11, 1, 9)));
        assertEquals("2026-12-28 Mon 09 .. 2027-01-03 Sun 09", week(day(2026, 12, 31, 9)));
        assertEquals("2026-12-28 Mon 00 .. 2027-01-03 Sun 00", week(day(2027, 1, 3, 0)));
        helper = new CalendarHelper();
        assertTrue(helper.isSameWeek(day(2026, 11, 7, 0), day(2026, 11, 8, 0)));
        assertFalse(helper.isSameWeek(day(2026, 11, 8, 0), day(2026, 11, 9, 0)));
        assertTrue(helper.isSameWeek(day(2026, 12, 28, 0), day(2027, 1, 3, 0)));
    }

    @Test
    public void monthsSpanTheirDaysAndGroupTheWeeksEndingInThem() {
        CalendarHelper helper = new CalendarHelper();
        assertEquals("2028-02-01 Tue 09", show(helper.getFirstDayOfMonthMillis(day(2028, 2, 17, 9))));
        assertEquals("2028-02-29 Tue 09", show(helper.getLastDayOfMonthMillis(day(2028, 2, 17, 9))));
        assertEquals("2027-02-28 Sun 09", show(helper.getLastDayOfMonthMillis(day(2027, 2, 17, 9))));

        // With Sunday first, the week of 29 November ends in December.
        CalendarHelper.setSundayFirst(true);
        helper = new CalendarHelper();
        assertTrue(helper.isSameMonth(day(2026, 11, 1, 0), day(2026, 11, 28, 0)));
        assertFalse(helper.isSameMonth(day(2026, 11, 6, 0), day(2026, 11, 29, 0)));
        assertTrue(helper.isSameMonth(day(2026, 11, 29, 0), day(2026, 12, 26, 0)));
        // A week that ends in its own month is grouped with the whole month, days before it too.
        assertTrue(helper.isSameMonth(day(2026, 11, 20, 0), day(2026, 11, 3, 0)));

        // With Monday first, the week of 26 October ends on 1 November, 30 November starts
        // December's first week and 28 December January's.
        CalendarHelper.setSundayFirst(false);
        helper = new CalendarHelper();
        assertTrue(helper.isSameMonth(day(2026, 10, 27, 0), day(2026, 11, 29, 0)));
        assertFalse(helper.isSameMonth(day(2026, 11, 6, 0), day(2026, 11, 30, 0)));
        assertTrue(helper.isSameMonth(day(2026, 11, 30, 0), day(2026, 12, 27, 0)));
        assertFalse(helper.isSameMonth(day(2026, 11, 30, 0), day(2026, 12, 28, 0)));
    }

    @Test
    public void theTimeOfDayDoesNotSplitAWeekOrAMonth() {
        CalendarHelper.setSundayFirst(true);
        CalendarHelper helper = new CalendarHelper();
        // Monday morning and Wednesday evening of the week that starts on Sunday 8 November.
        assertTrue(helper.isSameWeek(day(2026, 11, 9, 9), day(2026, 11, 11, 18)));
        // 1 November in the morning and 28 November, the last day of November's weeks, in the
        // evening.
        assertTrue(helper.isSameMonth(day(2026, 11, 1, 9), day(2026, 11, 28, 18)));
    }
}
