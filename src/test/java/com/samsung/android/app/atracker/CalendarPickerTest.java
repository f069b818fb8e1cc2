/*
 * Drives the date picker end to end under Robolectric. Each test seeds records, opens a log screen
 * from the drawer and clicks its date field. It then builds the picker activity from the intent
 * that click started, clicks grid cells, and hands the picker's result back to the main activity.
 * The helpers find a cell by its "yyyy-MM-dd" item, read the month title, and check a cell's mark
 * image; marks can be read only after populateItems has laid out the grid's children. Records are
 * placed relative to today, so the months and cells the grid shows depend on the day the test
 * runs.
 */
package com.samsung.android.app.atracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.fragment.ActivityLogTest;
import com.samsung.android.app.atracker.fragment.SleepLogTest;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The calendar picker opened from the activity log (type 1) and sleep log (type 2) dates: it marks
 * the days with records, returns a picked one to the log, and refuses days without records and
 * months before the first record or after today.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarPickerTest {

    /** The app keeps its band manager and database in statics; each test starts and ends without them. */
    @After
    public void dropAppSingletons() {
        TestApp.reset();
    }

    /**
     * Matches the string each adapter item holds, so formatting a millis value gives the exact
     * item to search for.
     */
    private static final SimpleDateFormat CELL = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Scans the adapter for the item equal to the day's formatted date. The grid also shows
     * leading and trailing days of the neighbouring months, so those days can be found too. A day
     * outside the shown span fails the test with an AssertionError rather than returning -1.
     */
    private static int cell(GridView grid, long day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (CELL.format(day).equals(grid.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no cell for " + CELL.format(day));
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.calendar_title)).getText().toString();
    }

    private static String month(long day) {
        return android.text.format.DateFormat.format("MMMM yyyy", day).toString();
    }

    /**
     * Reads the laid-out child at that position, so populateItems must have run for the month now
     * shown. A cell counts as marked when its first_img view is visible.
     */
    private static boolean marked(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.first_img).getVisibility() == View.VISIBLE;
    }

    /** Opens the picker the log started from its date button. */
    private static CustomCalendarView openPicker(ATrackerMain main, View log, int dateButton, int type) {
        log.findViewById(dateButton).performClick();
        // Robolectric records the started intent instead of launching it; the type extra is 1 when
        // the activity log opens the picker and 2 when the sleep log does.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(type, request.getIntExtra("custom_calendar_type_step_sleep", 0));
        // The picker is built from that very intent, so it sees the same extras the log sent.
        CustomCalendarView picker = Robolectric.buildActivity(CustomCalendarView.class, request).setup().get();
        shadowOf((GridView) picker.findViewById(R.id.calendar_grid)).populateItems();
        return picker;
    }

    private static void returnPick(ATrackerMain main, CustomCalendarView picker) {
        // The pick must already have finished the picker before its result is forwarded.
        assertTrue(picker.isFinishing());
        // Takes the log's request for a result and delivers the picker's result code and intent
        // against it, which reaches the main activity as an activity result. Idling 1 s lets
        // posted work run before the log's views are read.
        Intent last = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(last, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void activityLogDatePicksOnlyRecordedDaysWithinTheRecordedMonths() throws Exception {
        ATrackerMain main = TestApp.startSetUp(null);
        TrackerDatabase db = BandConnectionManager.getTrackerDatabase();
        // The record 40 days back sets the earliest month the picker allows; the second record
        // sits in today's month. The gap puts the first record one or two months before today's.
        long first = TestApp.at(40, 0, 0);
        ActivityLogTest.seedDay(db, 40, new int[][] {{7, 0, 1000}});
        ActivityLogTest.seedDay(db, 0, new int[][] {{10, 0, 320}});
        main.findViewById(R.id.drawr_list_activity_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View log = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup).getView();

        CustomCalendarView picker = openPicker(main, log, R.id.jogging_date, 1);
        GridView grid = (GridView) picker.findViewById(R.id.calendar_grid);
        long today = TestApp.at(0, 0, 0);
        // The picker opens on today's month.
        assertEquals(month(today), title(picker));
        // No month after today's.
        assertFalse(picker.findViewById(R.id.next_calendar_layout).isEnabled());
        // The grid's trailing cell for the first day of the next month is clicked; no month after
        // today's is allowed, so the title must stay the same.
        int nextMonthCell = cell(grid, new com.samsung.android.app.atracker.date.CalendarHelper().getNextMonthStartMillis(today));
        shadowOf(grid).performItemClick(nextMonthCell);
        assertEquals(month(today), title(picker));
        // A day of this month without records is refused with a toast.
        long empty = CELL.format(today).endsWith("-01") ? TestApp.at(-1, 0, 0) : TestApp.at(1, 0, 0);
        shadowOf(grid).performItemClick(cell(grid, empty));
        assertFalse(picker.isFinishing());
        assertEquals(main.getString(R.string.act_tpop_no_data_this_date), ShadowToast.getTextOfLatestToast());

        // Back to the first recorded month, where going further back is refused.
        while (picker.findViewById(R.id.perv_calendar_layout).isEnabled()) {
            picker.findViewById(R.id.perv_calendar_layout).performClick();
        }
        assertEquals(month(first), title(picker));
        // Going back a month redraws the grid, so it is laid out again before marks are read.
        shadowOf(grid).populateItems();
        assertTrue(marked(grid, cell(grid, first)));
        // If the grid does not start on the 1st, its first cell is a day of the previous month;
        // clicking it must not leave the earliest allowed month.
        if (!String.valueOf(grid.getAdapter().getItem(0)).endsWith("-01")) {
            // a previous month's day ahead of the 1st
            shadowOf(grid).performItemClick(0);
            assertEquals(month(first), title(picker));
        }
        shadowOf(grid).performItemClick(cell(grid, first));
        // at() returns midnight, so the returned millis equal first exactly.
        assertEquals(first, shadowOf(picker).getResultIntent().getLongExtra("custom_calendar_date", 0));
        assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra("custom_calendar_page", -1));
        returnPick(main, picker);

        SimpleDateFormat day = new SimpleDateFormat(main.getString(R.string.act_common_date_yyyy_mm_dd_eee));
        assertEquals(day.format(first), ((TextView) log.findViewById(R.id.jogging_date)).getText().toString());
        // Only the picked day's activity shows: the seeded 1000 is present and today's 320 is not.
        assertEquals("0 0 0 1000 0 0 0 0 0 0 0 0", ActivityLogTest.bars(log.findViewById(R.id.walking_imageView1)));
    }

    @Test
    public void sleepLogDatePicksARecordedNight() throws Exception {
        ATrackerMain main = TestApp.startSetUp(null);
        // One night three days back, with runs of '1' totalling 90 minutes and one run of '3'
        // lasting 30 minutes.
        SleepLogTest.seedNight(BandConnectionManager.getTrackerDatabase(), 3,
                SleepLogTest.run('1', 60), SleepLogTest.run('1', 30) + SleepLogTest.run('3', 30));
        main.findViewById(R.id.drawr_list_sleep_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View log = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup).getView();

        CustomCalendarView picker = openPicker(main, log, R.id.sleep_date, 2);
        GridView grid = (GridView) picker.findViewById(R.id.calendar_grid);
        long night = TestApp.at(3, 0, 0);
        // Steps back month by month until the title shows the night's month, laying the grid out
        // again each time so its cells can be read.
        while (!month(night).equals(title(picker))) {
            picker.findViewById(R.id.perv_calendar_layout).performClick();
            shadowOf(grid).populateItems();
        }
        assertTrue(marked(grid, cell(grid, night)));
        shadowOf(grid).performItemClick(cell(grid, night));
        assertEquals(night, shadowOf(picker).getResultIntent().getLongExtra("custom_calendar_date", 0));
        returnPick(main, picker);

        SimpleDateFormat day = new SimpleDateFormat(main.getString(R.string.act_common_date_yyyy_mm_dd_eee));
        assertEquals(day.format(night), ((TextView) log.findViewById(R.id.sleep_date)).getText().toString());
        // The 90 minutes of '1' runs show as deep sleep and the 30 minutes of '3' as snooze.
        assertEquals("01h 30m", ((TextView) log.findViewById(R.id.sleep_deep)).getText().toString());
        assertEquals("00h 30m", ((TextView) log.findViewById(R.id.sleep_snooze)).getText().toString());
    }
}
