/*
 * Checks the history screen, History_graph_activity, against rows seeded straight into the app's
 * database. startSetUpApp gives a set-up main activity whose live count today is 320. daysAgo
 * turns a week and weekday into a day offset for the ActivityLogTest seed helpers. rows lays out
 * the list and turns it into comparable text. One test starts history from the activity log and
 * follows the chosen day's result back to the log. The other two start it from the challenge
 * screen and check the ChallengeLogFragment it shows for a chosen trial. TestApp.reset runs after
 * each test.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.GoalRecord;
import com.samsung.android.app.atracker.trophy.TrialRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * J10: the history screen lists the step days and weeks and the finished challenges from the
 * database; a chosen step day goes back to the activity log, a chosen challenge opens its log.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** The app keeps its band manager and database in statics; each test starts and ends without them. */
    @After
    public void dropAppSingletons() {
        TestApp.reset();
    }

    /** A set-up app whose live count today is 320 steps. */
    private static ATrackerMain startSetUpApp() {
        // The preference is written before the activity is built, so the screens read 320 as
        // today's live count.
        PreferenceHelper.put(TestApp.setUp(null), "home_step", 320);
        return Robolectric.buildActivity(ATrackerMain.class).setup().get();
    }

    /** Days back to the given weekday (Calendar.SUNDAY...) of the week a number of weeks ago. */
    private static int daysAgo(int weeksAgo, int weekday) {
        Calendar c = Calendar.getInstance();
        // Weeks count from Sunday, since Calendar.SUNDAY is 1. On a Thursday (5), daysAgo(3,
        // MONDAY) gives 21 + 5 − 2 = 24. For weeksAgo 0 and a later weekday the result is
        // negative, and the tests only use 3 and 5 weeks.
        return weeksAgo * 7 + c.get(Calendar.DAY_OF_WEEK) - weekday;
    }

    private static String row(ListView list, int i, int id) {
        return String.valueOf(((TextView) list.getChildAt(i).findViewById(id)).getText());
    }

    private static String rows(ListView list) {
        // populateItems creates the list's child views, which getChildAt needs. That is why rows
        // is also called just before each performItemClick.
        shadowOf(list).populateItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes its count text plus "*" when the trophy is visible, and the rows
            // are joined with ", ".
            sb.append(i == 0 ? "" : ", ").append(row(list, i, R.id.history_list_count));
            sb.append(list.getChildAt(i).findViewById(R.id.history_list_trophy).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return sb.toString();
    }

    @Test
    public void stepHistoryListsStoredDaysAndWeeksAndReturnsTheChosenDay() throws Exception {
        ATrackerMain main = startSetUpApp();
        TrackerDatabase db = BandConnectionManager.getTrackerDatabase();
        int monday = daysAgo(3, Calendar.MONDAY);
        int wednesday = daysAgo(3, Calendar.WEDNESDAY);
        ActivityLogTest.seedDay(db, daysAgo(5, Calendar.FRIDAY), new int[][] {{7, 0, 1000}});
        ActivityLogTest.seedDay(db, monday, new int[][] {{9, 0, 150}});
        ActivityLogTest.seedDay(db, wednesday, new int[][] {{8, 0, 200}, {8, 15, 400}});
        ActivityLogTest.seedDay(db, 0, new int[][] {{10, 0, 320}});
        // Wednesday's 200 and 400 add up to 600, which is above the 500 goal stored for that day,
        // so its row gets the trophy.
        db.insertGoal(new GoalRecord(TestApp.at(wednesday, 0, 0), 500, "08:00"));

        main.findViewById(R.id.drawr_list_activity_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View log = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup).getView();
        log.findViewById(R.id.walking_arrow_right).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        History_graph_activity history = Robolectric.buildActivity(History_graph_activity.class, request).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_day_list);

        // Newest first; today carries the live count; a met goal shows the trophy.
        assertEquals("320, 600*, 150, 1000", rows(list));
        SimpleDateFormat day = new SimpleDateFormat(main.getString(R.string.act_common_date_yyyy_mm_dd_eee));
        assertEquals(day.format(TestApp.at(wednesday, 0, 0)), row(list, 1, R.id.history_list_date));
        history.findViewById(R.id.tab_week).performClick();
        // Rows are summed per Sunday-to-Saturday week. Monday and Wednesday share a week, which
        // gives 150 + 600 = 750, next to today's 320 and the lone 1000.
        assertEquals("320, 750, 1000", rows(list));
        history.findViewById(R.id.tab_day).performClick();
        rows(list);
        // After switching back to days, row 1 is again Wednesday with 600 steps.
        shadowOf(list).performItemClick(1);

        Intent result = shadowOf(history).getResultIntent();
        assertEquals(TestApp.at(wednesday, 0, 0), result.getLongExtra("DATE", 0));
        assertEquals(600, result.getLongExtra("STEP", 0));
        assertEquals(4200, result.getLongExtra("DISTANCE", 0));
        assertEquals(30, result.getLongExtra("CALORIE", 0));
        assertEquals(0, result.getIntExtra("DAY_PERIOD", -1));
        // EXTRA_STEP carries today's live count of 320 alongside the chosen day's totals.
        assertEquals(320, result.getLongExtra("EXTRA_STEP", 0));
        // The result is handed back to the main activity by hand, since Robolectric does not
        // return results on its own.
        shadowOf(main).receiveResult(request, shadowOf(history).getResultCode(), result);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(day.format(TestApp.at(wednesday, 0, 0)),
                ((TextView) log.findViewById(R.id.jogging_date)).getText().toString());
        assertEquals("0 0 0 0 600 0 0 0 0 0 0 0", ActivityLogTest.bars(log.findViewById(R.id.walking_imageView1)));
    }

    @Test
    public void challengeHistoryListsTrialsAndOpensTheChosenLog() throws Exception {
        ATrackerMain main = startSetUpApp();
        TrackerDatabase db = BandConnectionManager.getTrackerDatabase();
        // A 30-minute challenge walked for 20 minutes, and a later 2 km one that reached 2.5 km.
        long[][] trials = {{TestApp.at(6, 18, 0), 1, 1800, 1200, 1500, 1100, 60},
                {TestApp.at(3, 7, 30), 2, 2000, 1500, 3000, 2500, 120}};
        for (long[] t : trials) {
            TrialRecord trial = new TrialRecord();
            trial.setDate(t[0]);
            trial.setTarget((int) t[1]);
            trial.setTargetStart((int) t[2]);
            trial.setTime(t[3]);
            trial.setStep(t[4]);
            trial.setDistance(t[5]);
            trial.setCalorie(t[6]);
            db.insertTrial(trial);
        }

        main.findViewById(R.id.drawr_list_challenge).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.history_image).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(1001, request.getIntExtra("ACTION", 0));
        History_graph_activity history = Robolectric.buildActivity(History_graph_activity.class, request).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_day_list);
        // The trial from 3 days ago is listed before the one from 6 days ago, and both show the
        // trophy.
        assertEquals("2.0 km*, 00:30:00*", rows(list));

        // Row 1 is the older 30-minute trial, and its arguments must repeat the stored record.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        Fragment shown = history.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof ChallengeLogFragment);
        Bundle args = shown.getArguments();
        assertEquals(Activity.RESULT_OK, args.getInt("RESULT"));
        assertEquals(trials[0][0], args.getLong("DATE"));
        assertEquals(1200, args.getLong("TIME"));
        assertEquals(1100, args.getLong("DISTANCE"));
        assertEquals(60, args.getLong("CALORIE"));
        assertEquals(1500, args.getLong("STEP"));
        assertEquals(1800, args.getInt("TARGETVALUE"));
        assertEquals(1, args.getInt("TARGETSTATE"));
        View view = shown.getView();
        assertEquals("1500", ((TextView) view.findViewById(R.id.log_step_tv)).getText().toString());
        assertEquals("00:20:00", ((TextView) view.findViewById(R.id.log_time_tv)).getText().toString());
        // Distances are shown in kilometres, so 1100 m reads 1.10. The target of 1800 s reads
        // 00:30 on the next line.
        assertEquals("1.10", ((TextView) view.findViewById(R.id.log_distance_tv)).getText().toString());
        assertEquals("00:30", ((TextView) view.findViewById(R.id.log_step_textview)).getText().toString());
    }

    @Test
    public void shortDistanceChallengeLogShowsTheWalkedDistance() throws Exception {
        ATrackerMain main = startSetUpApp();
        // A 500 m challenge (shown as a 1.0 km goal) given up after 300 m.
        TrialRecord trial = new TrialRecord();
        trial.setDate(TestApp.at(2, 8, 0));
        trial.setTarget(2);
        trial.setTargetStart(500);
        trial.setTime(240);
        trial.setStep(400);
        trial.setDistance(300);
        trial.setCalorie(15);
        BandConnectionManager.getTrackerDatabase().insertTrial(trial);

        main.findViewById(R.id.drawr_list_challenge).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.history_image).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        History_graph_activity history = Robolectric.buildActivity(History_graph_activity.class, request).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_day_list);
        rows(list);
        // The list holds this single trial, so row 0 opens it.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        View view = history.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // The 500 m target reads 1.0, while the 300 m walked reads 0.30.
        assertEquals("1.0", ((TextView) view.findViewById(R.id.log_step_textview)).getText().toString());
        assertEquals("0.30", ((TextView) view.findViewById(R.id.log_distance_tv)).getText().toString());
    }
}
