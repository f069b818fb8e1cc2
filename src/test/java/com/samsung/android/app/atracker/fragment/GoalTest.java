package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.GoalActivityItem;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J11: the goal settings screen, the goal editor it opens, and goals running out.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalTest {

    /**
     * The value is one day in milliseconds, 24 × 3600 × 1000 = 86,400,000. The L suffix makes it a
     * long, so 14 * DAY (1,209,600,000) and the sums with now are computed in long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private ATrackerMain main;
    private BandStandIn band;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A set-up app whose band is connected at start, showing the goal settings screen. */
    private Fragment openGoals() {
        band = TestApp.band("AA:BB:CC:DD:EE:01").setFirmware("0102");
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        click(R.id.drawr_list_setting);
        ListView menu = (ListView) main.findViewById(R.id.setting_menu_list);
        // Item 1 is the second settings row, and the assertion below checks that it is the goal
        // screen.
        shadowOf(menu).performItemClick(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment goals = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
        assertTrue(goals instanceof GoalFragment);
        return goals;
    }

    /**
     * A one-second idle after every click lets posted and delayed UI work finish.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void switchesWriteGoalsAndTodayRowSavesGoal() {
        View goals = openGoals().getView();
        // This is taken before switching, so week_goal_date can be checked against it within
        // 60,000 ms.
        long now = System.currentTimeMillis();
        // Each switch turns its goal on with a fixed step count and sleep time. Week gets 70000
        // and 56:00, month gets 300000 and 240:00, and the period gets 150000 and 120:00 over 14
        // days.
        click(R.id.week_goal_switch);
        click(R.id.month_goal_switch);
        click(R.id.period_specify_switch);
        assertTrue(PreferenceHelper.getBoolean(app, "week_goal_switch"));
        assertTrue(PreferenceHelper.getBoolean(app, "week_pedo_goal"));
        assertEquals(70000L, PreferenceHelper.getLong(app, "week_goal_step"));
        assertEquals("56:00", PreferenceHelper.getString(app, "week_goal_sleep"));
        assertEquals(now, PreferenceHelper.getLong(app, "week_goal_date"), 60000);
        assertTrue(PreferenceHelper.getBoolean(app, "month_goal_switch"));
        assertEquals(300000L, PreferenceHelper.getLong(app, "month_goal_step"));
        assertEquals("240:00", PreferenceHelper.getString(app, "month_goal_sleep"));
        assertTrue(PreferenceHelper.getBoolean(app, "period_specify_switch"));
        assertEquals(150000L, PreferenceHelper.getLong(app, "period_specify_step"));
        assertEquals("120:00", PreferenceHelper.getString(app, "period_specify_sleep"));
        // The difference must lie within one hour (3,600,000 ms) of 14 days.
        assertEquals(14 * DAY, PreferenceHelper.getLong(app, "period_specify_end")
                - PreferenceHelper.getLong(app, "period_specify_start"), 3600000L);
        // Switching a goal off clears its stored step count to 0 as well as its switch.
        click(R.id.week_goal_switch);
        assertFalse(PreferenceHelper.getBoolean(app, "week_goal_switch"));
        assertEquals(0L, PreferenceHelper.getLong(app, "week_goal_step"));

        // The rows are listed in screen order. The loop walks them from last to first, so that
        // when it ends, opened holds the today row's intent. Each row sends its index plus one as
        // ACTION, so today is 1 and the period row is 4.
        int[] rows = {R.id.today_goal_linear, R.id.week_goal_linear, R.id.month_goal_linear, R.id.period_goal_linear};
        ShadowActivity.IntentForResult opened = null;
        for (int i = rows.length - 1; i >= 0; i--) {
            click(rows[i]);
            opened = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(GoalActivityItem.class.getName(), opened.intent.getComponent().getClassName());
            assertEquals(i + 1, opened.intent.getIntExtra("ACTION", 0));
        }
        GoalActivityItem today = Robolectric.buildActivity(GoalActivityItem.class, opened.intent).setup().get();
        ((EditText) today.findViewById(R.id.step_edit)).setText("12000");
        // Leaving with Back is what saves. The editor finishes with a result, which is passed back
        // to the main activity the way the framework would.
        today.onBackPressed();
        assertTrue(today.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(today).getResultCode(), shadowOf(today).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The today goal lands in two places: in the home_goal_step preference and in a goal row
        // dated the start of today. That row keeps the 08:00 sleep value, which the editor did not
        // change.
        assertEquals(12000, PreferenceHelper.getInt(app, "home_goal_step"));
        Cursor goal = TrackerDatabase.readDb.rawQuery("SELECT step, sleep FROM goal WHERE date = ?",
                new String[] {String.valueOf(DateUtils.startOfDay(now))});
        assertEquals(1, goal.getCount());
        goal.moveToFirst();
        assertEquals(12000, goal.getInt(0));
        assertEquals("08:00", goal.getString(1));
        goal.close();
        assertTrue(((TextView) main.findViewById(R.id.today_goal)).getText().toString().contains("12000"));

        // Once closed, the goal screen no longer follows the band.
        main.getActionBar().getCustomView().findViewById(R.id.header_btn_layout).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // goals is the fragment's view, kept after the screen was closed. A band that stays away
        // for ten seconds must leave its rows enabled.
        band.goAway();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(goals.findViewById(R.id.today_goal_linear).isEnabled());
    }

    @Test
    public void syncEndsGoalsWhosePeriodIsOver() {
        openGoals();
        click(R.id.week_goal_switch);
        click(R.id.month_goal_switch);
        click(R.id.period_specify_switch);
        long now = System.currentTimeMillis();
        // The week goal began 7 days ago (its last day was yesterday), the period ended yesterday;
        // the month goal began today.
        PreferenceHelper.put(app, "week_goal_date", now - 7 * DAY);
        // The week goal began 7 × DAY ago and the period ended one DAY ago, so both are over. The
        // month date is left as the switch wrote it.
        PreferenceHelper.put(app, "period_specify_end", now - DAY);

        // Going back to Home through the side menu syncs with the band.
        click(R.id.drawr_list_home);
        // Ten seconds of idling lets the sync with the band run to its end.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertFalse(PreferenceHelper.getBoolean(app, "week_goal_switch"));
        assertEquals(0L, PreferenceHelper.getLong(app, "week_goal_step"));
        assertFalse(PreferenceHelper.getBoolean(app, "period_specify_switch"));
        assertEquals(0L, PreferenceHelper.getLong(app, "period_specify_step"));
        assertTrue(PreferenceHelper.getBoolean(app, "month_goal_switch"));
        assertEquals(300000L, PreferenceHelper.getLong(app, "month_goal_step"));

        // A new period goal switched on in its editor and left without opening the calendar
        // keeps the two weeks from today that the editor shows.
        GoalActivityItem period = Robolectric.buildActivity(GoalActivityItem.class,
                new Intent(main, GoalActivityItem.class).putExtra("ACTION", 4)).setup().get();
        ((Switch) period.getActionBar().getCustomView().findViewById(R.id.action_switch)).performClick();
        // The switch is on and no calendar was opened. Back then stores a start at the beginning
        // of today and an end about 14 days later.
        period.onBackPressed();
        assertTrue(PreferenceHelper.getBoolean(app, "period_specify_switch"));
        long start = PreferenceHelper.getLong(app, "period_specify_start");
        assertEquals(DateUtils.startOfDay(now), start);
        assertEquals(14 * DAY, PreferenceHelper.getLong(app, "period_specify_end") - start, 3600000L);
    }

    @Test
    public void pickedPeriodStartCountsSleepFromThatDay() {
        openGoals();
        long today = DateUtils.startOfDay(System.currentTimeMillis());
        // Two sleep rows are stored. Yesterday's has 380 minutes (20 awake plus 360 asleep).
        // Today's began an hour before midnight and has 300 minutes (20 plus 280).
        TrackerDatabase.writeDb.execSQL("INSERT INTO today_sleep (date, awake, sleep, start, end, minute)"
                + " VALUES (?, 20, 360, ?, ?, 380), (?, 20, 280, ?, ?, 300)", new Object[] {
                today - DAY, today - DAY - 60 * 60000L, today - DAY + 320 * 60000L,
                today, today - 60 * 60000L, today + 240 * 60000L});
        // A period goal that begins in two days.
        PreferenceHelper.put(app, "period_specify_switch", true);
        // The period starts two days ahead, so no stored sleep falls inside it, and the editor
        // first shows 00h 00m.
        PreferenceHelper.put(app, "period_specify_start", today + 2 * DAY);
        PreferenceHelper.put(app, "period_specify_end", today + 16 * DAY);
        PreferenceHelper.put(app, "period_specify_step", 140000L);
        PreferenceHelper.put(app, "period_specify_sleep", "112:00");
        click(R.id.period_goal_linear);
        GoalActivityItem period = Robolectric.buildActivity(GoalActivityItem.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        TextView sleep = (TextView) period.findViewById(R.id.period_goal_sleep);
        // The text is passed as the failure message, so a mismatch shows what was displayed.
        assertTrue(sleep.getText().toString(), sleep.getText().toString().startsWith("00h 00m"));

        // Today is picked as the new start: last night's 300 minutes count, the night before not.
        period.findViewById(R.id.start_time).performClick();
        // The start row asks a calendar activity for a date. The test answers with RESULT_OK and
        // custom_calendar_date set to today, reusing the request intent as the result data.
        Intent calendar = shadowOf(period).getNextStartedActivityForResult().intent;
        shadowOf(period).receiveResult(calendar, Activity.RESULT_OK, calendar.putExtra("custom_calendar_date", today));
        // Only today's row counts now, and its 300 minutes read as 05h 00m. Yesterday's row is
        // dated one DAY before the new start and is left out.
        assertTrue(sleep.getText().toString(), sleep.getText().toString().startsWith("05h 00m"));
    }
}
