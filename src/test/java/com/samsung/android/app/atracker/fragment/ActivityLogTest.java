/*
 * Checks that the activity log builds its graphs from stored step rows and carries them to the
 * history and full-size screens. Each test seeds the database with seedDay, opens the log from the
 * side menu and reads the bars back through the tags on the graph's bar row. The test also pages
 * with synthetic touches and feeds the history screen's result back to the main activity. It
 * compares the week and month graphs against strings that slots and points compute from the
 * calendar.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.graph.ActivityRecord;
import com.samsung.android.app.atracker.graph.FullSizeStreamGraph;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.StepRecord;
import com.samsung.android.app.atracker.trophy.StepRecord2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * J8: the activity log draws its day, week and month graphs from the pedometer and today_pedo
 * rows, hands the history screen its request and opens the full-size graph with the same points.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {

    /** The app keeps its band manager and database in statics; each test starts and ends without them. */
    @After
    public void dropAppSingletons() {
        // JUnit runs this after every test, even a failing one, so the next test never sees the
        // previous test's band manager or database.
        TestApp.reset();
    }


    /** Quarter-hour pedometer rows {hour, minute, steps} (7 m and 1/20 kcal a step) and their day total. */
    public static void seedDay(TrackerDatabase db, int daysAgo, int[][] rows) {
        // Each row gets distance steps*7 and calories steps/20 with integer division, and the day
        // row applies the same rules to the total; rows {0:30, 20} and {10:00, 300} give 320
        // steps, 2240 m and 16 kcal.
        int steps = 0;
        for (int[] r : rows) {
            db.insertPedometer(new StepRecord(TestApp.at(daysAgo, r[0], r[1]), r[2], r[2] * 7, r[2] / 20, 1));
            steps += r[2];
        }
        StepRecord2 day = new StepRecord2();
        day.setDate(TestApp.at(daysAgo, 0, 0));
        day.setStep(steps);
        day.setDistance(steps * 7);
        day.setCalorie(steps / 20);
        db.insertTodayPedo(day);
    }

    /** The bar row of a graph: the child whose slots carry "Line Graph i value" tags. */
    static ViewGroup barRow(View graph) {
        // Only direct children are searched and the first match wins; String.valueOf turns a
        // missing tag into "null", which is skipped rather than throwing.
        ViewGroup g = (ViewGroup) graph;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ViewGroup && ((ViewGroup) c).getChildCount() > 0
                    && String.valueOf(((ViewGroup) c).getChildAt(0).getTag()).startsWith("Line Graph")) {
                return (ViewGroup) c;
            }
        }
        // An AssertionError makes the calling test fail with this message instead of a null
        // pointer later.
        throw new AssertionError("graph has no bars");
    }

    /**
     * Joins, in slot order and separated by single spaces, the text after the last space of each
     * slot's tag, so a twelve-slot day graph reads like "20 0 0 0 0 300 0 0 0 0 0 0".
     */
    public static String bars(View graph) {
        ViewGroup row = barRow(graph);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            String tag = (String) row.getChildAt(i).getTag();
            sb.append(i == 0 ? "" : " ").append(tag.substring(tag.lastIndexOf(' ') + 1));
        }
        return sb.toString();
    }

    /**
     * Sends DOWN at fromX, up to four evenly spaced MOVEs and UP at toX over 50 ms at y 40, then
     * runs the looper for a second; from 100 to 400 the moves land at 175, 250, 325 and 400, and
     * with equal ends no move is sent, which makes a tap.
     */
    static void touch(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 40, 0));
        for (int i = 1; i <= 4 && fromX != toX; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, 40, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 40, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Shares the full-size graph, comes back from the chooser and leaves again while its bars
     * are still drawing.
     */
    static void shareAndLeaveWhileDrawing(ActivityController<? extends Activity> shown) {
        // The storage grant is made before the share item is chosen; the next started activity
        // must then be the system chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shown.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(shown.get()).getNextStartedActivity().getAction());
        // Pause, resume, pause stands for leaving to the chooser, coming back and leaving again
        // while the bars animate.
        shown.pause().resume().pause();
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Picks the oldest row of a tab of the history screen started with request; returns its result. */
    private static Intent pickHistory(Intent request, int tab) {
        // Switches to the given tab and clicks the list's last position; the screen must finish
        // with RESULT_OK, and its result intent is what the main activity receives.
        History_graph_activity history = Robolectric.buildActivity(History_graph_activity.class, request).setup().get();
        history.findViewById(tab).performClick();
        ListView list = (ListView) history.findViewById(R.id.history_day_list);
        // populateItems makes the list build its row views so the click below has a row to hit.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        return shadowOf(history).getResultIntent();
    }

    /** Position of a day in its week, and of its week in the month graph, with Sunday first. */
    private static int[] slots(long day) {
        // Weekday runs 0 for Sunday to 6 for Saturday whatever the locale's first day; weeks is
        // the number of Sunday-first rows the month spans. For a 31-day month starting on a
        // Wednesday, offset is 3, weeks is (3+31+6)/7 = 5, and the 15th sits in row (3+15-1)/7 =
        // 2.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        int weekday = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        Calendar first = (Calendar) c.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int offset = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int weeks = (offset + c.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        return new int[] {weekday, (offset + c.get(Calendar.DAY_OF_MONTH) - 1) / 7, weeks};
    }

    /**
     * Every slot is "0" but the one at index; points(7, 3, "1000") gives "0 0 0 1000 0 0 0".
     */
    private static String points(int size, int index, String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(i == 0 ? "" : " ").append(i == index ? value : "0");
        }
        return sb.toString();
    }

    @Test
    public void activityLogGraphsComeFromStoredSteps() throws Exception {
        // Stored before the main activity starts; the history request later has to carry this 320
        // back as CURRENTSTREAM_STEP.
        PreferenceHelper.put(TestApp.setUp(null), "home_step", 320);
        ATrackerMain main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        TrackerDatabase db = BandConnectionManager.getTrackerDatabase();
        // Forty days back gives the oldest row in every history tab, which pickHistory picks;
        // yesterday has no rows, so a swipe back from today skips it.
        seedDay(db, 40, new int[][] {{7, 0, 1000}});
        seedDay(db, 2, new int[][] {{8, 0, 100}, {8, 15, 200}, {9, 45, 50}, {13, 0, 400}});
        seedDay(db, 0, new int[][] {{0, 30, 20}, {10, 0, 300}});

        main.findViewById(R.id.drawr_list_activity_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActivityLogFragment log = (ActivityLogFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
        View root = log.getView();
        View graph = root.findViewById(R.id.walking_imageView1);
        // Today, in two-hour points: 00:30 in the first, 10:00 in the sixth.
        assertEquals("20 0 0 0 0 300 0 0 0 0 0 0", bars(graph));
        assertEquals("16", text(root, R.id.jogging_calorie_tv));

        // A swipe to the right pages back to the day before with records.
        touch(barRow(graph), 100, 400);
        // Two-hour slots: 08:00, 08:15 and 09:45 fall in slot 4 with 100+200+50 = 350, and 13:00
        // in slot 6 with 400.
        assertEquals("0 0 0 0 350 0 400 0 0 0 0 0", bars(graph));
        // 750 steps give 750/20 = 37 kcal and 750*7 = 5250 m, shown as 5.25.
        assertEquals("37", text(root, R.id.jogging_calorie_tv));
        assertEquals("5.25", text(root, R.id.jogging_distance_tv));
        // The step counter animates on its own thread; waiting up to 3 s and then idling the
        // looper lets the three digit views settle on 750.
        log.stepAnimator.join(3000);
        ShadowLooper.idleMainLooper();
        assertEquals("750", text(root, R.id.activity_log_value4) + text(root, R.id.activity_log_value5)
                + text(root, R.id.activity_log_value6));

        // The arrow opens the step history; its week and month rows switch the graph style.
        root.findViewById(R.id.walking_arrow_right).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(History_graph_activity.class.getName(), request.getComponent().getClassName());
        assertEquals(1000, request.getIntExtra("ACTION", 0));
        assertEquals(0, request.getIntExtra("TABINDEX", -1));
        assertEquals(320, request.getLongExtra("CURRENTSTREAM_STEP", 0));
        // The graph after the week pick puts the 1000 steps at that day's weekday; after the month
        // pick it puts them in that day's week row out of slot[2] rows.
        int[] slot = slots(TestApp.at(40, 0, 0));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, pickHistory(request, R.id.tab_week));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(points(7, slot[0], "1000"), bars(graph));

        root.findViewById(R.id.walking_arrow_right).performClick();
        request = shadowOf(main).getNextStartedActivity();
        // The second request asks for TABINDEX 1, following the week graph shown after the first
        // pick.
        assertEquals(1, request.getIntExtra("TABINDEX", -1));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, pickHistory(request, R.id.tab_month));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(points(slot[2], slot[1], "1000"), bars(graph));

        // A tap opens the full-size graph with the same points and style.
        touch(barRow(graph), 100, 100);
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullSizeStreamGraph.class.getName(), full.getComponent().getClassName());
        assertEquals(2, full.getIntExtra("INTENT_FULL_SCREEN_GRAPH_STYLE", -1));
        ArrayList<ActivityRecord> sent = full.getParcelableArrayListExtra("INTENT_FULL_SCREEN_GRAPH");
        // One record per week row of the month, with the seeded day's 1000 steps in its own row.
        assertEquals(slot[2], sent.size());
        assertEquals(1000, sent.get(slot[1]).step);
        ActivityController<FullSizeStreamGraph> shown = Robolectric.buildActivity(FullSizeStreamGraph.class, full).setup();
        assertEquals(points(slot[2], slot[1], "1000"), bars(shown.get().findViewById(R.id.fullsizeGraph)));
        shareAndLeaveWhileDrawing(shown);
    }
}
