package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.StepRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Rules of the activity log's graph points with Monday as the first weekday: quarter-hour rows
 * summed into two-hour points (bounds inclusive, rows without steps left out), daily totals placed
 * Monday to Sunday, week sums as month points, and today's quarter-hour row added when missing.
 */
@RunWith(RobolectricTestRunner.class)
public class StepGraphPointsTest {

    /** The app keeps its band manager and database in statics; each test starts and ends without them. */
    @After
    public void dropAppSingletons() {
        TestApp.reset();
    }

    /** What the history screen returns for a chosen day and tab. */
    private static void showFromHistory(ATrackerMain main, View log, long date, int period) {
        log.findViewById(R.id.walking_arrow_right).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        Intent result = new Intent(request);
        result.putExtra("DATE", date);
        result.putExtra("DAY_PERIOD", period);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void pointsSumTheirQuarterHoursDaysAndWeeks() throws Exception {
        TestApp.setUp(null).getSharedPreferences("Information", 0).edit().putBoolean("week_unit", false).commit();
        ATrackerMain main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        TrackerDatabase db = BandConnectionManager.getTrackerDatabase();
        // The Wednesday of the week (Monday to Sunday) two weeks ago, d days back.
        int d = 14 + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 - 2;
        Calendar wednesday = Calendar.getInstance();
        wednesday.setTimeInMillis(TestApp.at(d, 0, 0));
        ActivityLogTest.seedDay(db, d + 2, new int[][] {{9, 0, 500}});
        // 00:00 and 01:45 make the first point, 02:00 the second, 23:45 the last; the noon row
        // has calories but no steps; the next midnight belongs to Thursday.
        ActivityLogTest.seedDay(db, d, new int[][] {{0, 0, 10}, {1, 45, 20}, {2, 0, 40}, {23, 45, 50}});
        db.insertPedometer(new StepRecord(TestApp.at(d, 12, 0), 0, 0, 9, 0));
        ActivityLogTest.seedDay(db, d - 1, new int[][] {{0, 0, 70}});
        ActivityLogTest.seedDay(db, d - 3, new int[][] {});
        ActivityLogTest.seedDay(db, d - 4, new int[][] {{18, 0, 900}});

        main.findViewById(R.id.drawr_list_activity_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View log = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup).getView();
        View graph = log.findViewById(R.id.walking_imageView1);

        // Opening the log stored a row for the current quarter hour of today, which had none.
        Cursor today = db.query24HourPedometers(System.currentTimeMillis());
        assertNotNull(today);
        today.moveToFirst();
        long quarter = today.getLong(1);
        today.close();
        assertEquals(0, (quarter + TimeZone.getDefault().getOffset(quarter)) % (15 * 60000L));
        assertTrue(System.currentTimeMillis() - quarter < 15 * 60000L);

        showFromHistory(main, log, TestApp.at(d, 0, 0), 0);
        assertEquals("30 40 0 0 0 0 0 0 0 0 0 50", ActivityLogTest.bars(graph));
        assertEquals("5", ((TextView) log.findViewById(R.id.jogging_calorie_tv)).getText().toString());

        showFromHistory(main, log, TestApp.at(d, 0, 0), 1);
        assertEquals("500 0 120 70 0 0 900", ActivityLogTest.bars(graph));
        assertEquals("79", ((TextView) log.findViewById(R.id.jogging_calorie_tv)).getText().toString());

        showFromHistory(main, log, TestApp.at(d, 0, 0), 2);
        Calendar first = (Calendar) wednesday.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int lead = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int weeks = (lead + first.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        int index = (lead + wednesday.get(Calendar.DAY_OF_MONTH) - 1) / 7;
        StringBuilder month = new StringBuilder();
        for (int i = 0; i < weeks; i++) {
            month.append(i == 0 ? "" : " ").append(i == index ? "1590" : "0");
        }
        assertEquals(month.toString(), ActivityLogTest.bars(graph));
    }
}
