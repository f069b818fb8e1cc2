/*
 * Seeds twelve identical nights into the tracker database, opens the sleep record from the side
 * menu and follows its arrow into the history activity, where a night's row and the month rows are
 * read back as text. Picking the seeded month hands the history activity's result back to the main
 * activity, whose sleep record must then show the month's totals and its per-week averages. The
 * Robolectric main looper is idled after each click that posts work, and the app's static
 * singletons are dropped after the test.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Rules of the sleep minutes shown as hours and minutes: a history row per night and per month,
 * and a month's totals of over 100 hours with its per-week averages.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimeTextTest {

    /** The app keeps its band manager and database in statics; each test starts and ends without them. */
    @After
    public void dropAppSingletons() {
        TestApp.reset();
    }

    /**
     * Robolectric lays out no list rows by itself, so populateItems first builds the child views
     * from the adapter; each row's count text is then joined with ", ", which gives "" for an
     * empty list.
     */
    private static String rows(ListView list) {
        shadowOf(list).populateItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(SleepLogTest.text(list.getChildAt(i), R.id.history_list_count));
        }
        return sb.toString();
    }

    @Test
    public void nightAndMonthMinutesReadAsHoursAndMinutes() throws Exception {
        ATrackerMain main = TestApp.startSetUp(null);
        // Twelve nights, the 3rd to the 14th of the month before last: 11 minutes to fall asleep
        // and 11 to get up, 495 asleep and 35 awake, so 13 other minutes and 8 h 50 m a night.
        String[] night = {SleepLogTest.run('2', 5) + SleepLogTest.run('3', 10) + SleepLogTest.run('1', 45),
                SleepLogTest.run('1', 60), SleepLogTest.run('1', 60), SleepLogTest.run('1', 60),
                SleepLogTest.run('1', 60), SleepLogTest.run('1', 60),
                SleepLogTest.run('1', 45) + SleepLogTest.run('3', 15), SleepLogTest.run('1', 60),
                SleepLogTest.run('1', 45) + SleepLogTest.run('3', 10) + SleepLogTest.run('2', 5)};
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -2);
        for (int day = 3; day <= 14; day++) {
            month.set(Calendar.DAY_OF_MONTH, day);
            // Dividing by a day's milliseconds and rounding instead of truncating keeps the count
            // whole across a daylight-saving change, where one day in the span lasts 23 or 25
            // hours, so for example 11.96 days rounds to 12.
            int daysAgo = Math.round((TestApp.at(0, 0, 0) - month.getTimeInMillis()) / 86400000f);
            SleepLogTest.seedNight(BandConnectionManager.getTrackerDatabase(), daysAgo, night);
        }

        main.findViewById(R.id.drawr_list_sleep_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup).getView();
        root.findViewById(R.id.sleep_arrow_right).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        History_graph_activity history = Robolectric.buildActivity(History_graph_activity.class, request).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_day_list);
        // The last row of the day list must read a single night's 8 h 50 m.
        assertEquals("08h 50m", SleepLogTest.text(list.getChildAt(list.getChildCount() - 1), R.id.history_list_count));
        history.findViewById(R.id.tab_month).performClick();
        // Twelve nights of 530 minutes make 6360 minutes, the 106 h of the second month row; the
        // first row is a month with no seeded nights.
        assertEquals("00h 00m, 106h 00m", rows(list));
        shadowOf(list).performItemClick(1);
        // The history activity's own result intent goes back as RESULT_OK, which is how the main
        // activity learns which month was picked.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The loop left the calendar on the 14th; moving it to the 1st makes DAY_OF_WEEK the
        // weekday the month starts on.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Number of Sunday-first weeks the month spans: a 31-day month starting on a Saturday
        // gives (6 + 31 + 6) / 7 = 6, and one starting on a Sunday gives (0 + 31 + 6) / 7 = 5.
        int weeks = (month.get(Calendar.DAY_OF_WEEK) - 1 + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        assertEquals("106:00", SleepLogTest.shownTotal(root, "106:00"));
        // Each total is twelve nights times the per-night minutes: 12 × 495 = 5940 = 99 h, 12 × 35
        // = 420 = 7 h and 12 × 13 = 156 = 2 h 36 m.
        assertEquals("99h 00m", SleepLogTest.text(root, R.id.sleep_deep));
        assertEquals("07h 00m", SleepLogTest.text(root, R.id.sleep_snooze));
        assertEquals("02h 36m", SleepLogTest.text(root, R.id.sleep_other));
        // These two are per-week averages, not totals: 12 × 11 = 132 minutes divided by the week
        // count with integer division, so 5 weeks show 26 minutes.
        assertEquals(String.format("00h %02dm", 132 / weeks), SleepLogTest.text(root, R.id.sleep_light));
        assertEquals(String.format("00h %02dm", 132 / weeks), SleepLogTest.text(root, R.id.sleep_to));
    }
}
