/*
 * Drives the home screen through Robolectric. Each test seeds preferences or day rows, starts the
 * main activity, clicks buttons, and reads what the step digits, date and goal views show. Step
 * digits are read only after the count-up ends, so every check goes through digits(), which polls
 * the fragment's animation flag and thread. The fields main and home are shared: startMain sets
 * them, and openConnectedHome looks up home again after the band connects.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J7: Home shows today's steps, pages through the days that have steps, and sets today's goal.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Midnight of the current day, taken once when the class loads. The seeded rows and the goal
     * row lookup are keyed on it.
     */
    private static final long TODAY = DateUtils.startOfDay(System.currentTimeMillis());
    private final Application app = RuntimeEnvironment.getApplication();
    private ATrackerMain main;
    private HomeFragment home;

    private void startMain() {
        main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        // Lets work posted during the first second run, so the fragment is in place before it is
        // looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
    }

    /** The step count the five digit views show once their count-up (a thread) is done. */
    private String digits() throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Polls at most 200 times, 20 ms apart (about 4 s), while the fragment's flag is set or
        // its count-up thread is alive. After that it reads whatever is shown.
        for (int i = 0; i < 200 && (home.isAnimating
                || (home.stepAnimator != null && home.stepAnimator.isAlive())); i++) {
            Thread.sleep(20);
        }
        // Runs the text updates that the finished thread posted to the main looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String shown = "";
        int[] ids = {R.id.home_step_value1, R.id.home_step_value2, R.id.home_step_value3,
                R.id.home_step_value4, R.id.home_step_value5};
        // Only visible digit views are joined, so unused views add nothing and 1234 reads as four
        // characters.
        for (int id : ids) {
            TextView digit = (TextView) home.getView().findViewById(id);
            if (digit.getVisibility() == View.VISIBLE) {
                shown += digit.getText();
            }
        }
        return shown;
    }

    private void click(int id) {
        home.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void todayStepsAndPagingThroughDays() throws Exception {
        TestApp.setUp(null);
        // The stored preference and today's row both carry 1234, so the first check holds
        // whichever source the screen reads.
        PreferenceHelper.put(app, "home_step", 1234);
        // Rows exist for three days ago, yesterday and today. Two days ago has none, so paging
        // must skip it.
        TrackerDatabase.writeDb.execSQL("INSERT INTO today_pedo (date, step, distance, calorie, active)"
                + " VALUES (?, 4000, 3000, 150, 0), (?, 6000, 4500, 250, 0), (?, 1234, 900, 40, 0)",
                new Object[] {TODAY - 3 * DAY, TODAY - DAY, TODAY});
        startMain();
        assertEquals("1234", digits());

        click(R.id.prev_btn);
        assertEquals("6000", digits());
        TextView date = (TextView) home.getView().findViewById(R.id.date_text);
        assertEquals(new java.text.SimpleDateFormat(main.getString(R.string.act_common_date_yyyy_mm_dd_eee))
                .format(TODAY - DAY), date.getText().toString());
        // One step back from yesterday lands on three days ago with 4000, passing over the empty
        // day.
        click(R.id.prev_btn);
        assertEquals("4000", digits());
        // The oldest day with steps disables the previous button.
        assertFalse(home.getView().findViewById(R.id.prev_btn).isEnabled());
        click(R.id.next_btn);
        assertEquals("6000", digits());
        click(R.id.next_btn);
        assertEquals("1234", digits());
        // Back on today, the next button is disabled.
        assertFalse(home.getView().findViewById(R.id.next_btn).isEnabled());
    }

    /** Home on today's page with the band connected. */
    private void openConnectedHome(BandStandIn band) throws Exception {
        TestApp.setUp(band);
        startMain();
        TestApp.connect(band);
        // Fetched again after connecting, so later clicks reach the fragment shown at that point.
        home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
        // Lets the count-up finish before the test clicks anything.
        digits();
    }

    @Test
    public void goalIconSetsTodaysStepGoal() throws Exception {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01").setFirmware("0102");
        openConnectedHome(band);

        click(R.id.goal_icon_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.steps_edit)).setText("12,000");
        // The entry holds a grouping comma, and the checks below expect it stored as 12000.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(12000, PreferenceHelper.getInt(app, "home_goal_step"));
        // Setting the step goal also stores a sleep goal of 08:00, both in the preference and in
        // today's goal row.
        assertEquals("08:00", PreferenceHelper.getString(app, "home_goal_sleep"));
        // The goal row is keyed by today's start-of-day time.
        Cursor goal = TrackerDatabase.readDb.rawQuery("SELECT step, sleep FROM goal WHERE date = ?",
                new String[] {String.valueOf(TODAY)});
        goal.moveToFirst();
        assertEquals(12000, goal.getInt(0));
        assertEquals("08:00", goal.getString(1));
        goal.close();
        assertEquals("12000", ((TextView) home.getView().findViewById(R.id.goal_value)).getText().toString());
        // The band object records the goal bytes the app sent to it.
        assertArrayEquals(new byte[] {0x00, 0x2E, (byte) 0xE0}, band.goal);
    }

    @Test
    public void goalIconOpensStepGoalWhileBandModeIsNotYetKnown() throws Exception {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01").setFirmware("0102");
        band.mode = 3; // neither steps (1) nor sleep (2), as before the band has told its mode
        openConnectedHome(band);

        click(R.id.goal_icon_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the step goal dialog, not the sleep one", dialog.findViewById(R.id.steps_edit));
    }
}
