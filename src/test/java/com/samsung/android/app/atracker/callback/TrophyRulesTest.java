/*
 * Drives the home screen's step goal tracker with hand-built live step payloads and counts trophy
 * and recent_trophy rows after each one. start seeds past walking_1 wins before the activity is
 * built, and live encodes steps and distance in the layout the parser passes on. Each test raises
 * the values step by step and checks that a medal is added once, when its threshold is crossed,
 * and not again on later packets.
 */
package com.samsung.android.app.atracker.callback;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J14 rules: which live step values earn which walking medals.
 */
@RunWith(RobolectricTestRunner.class)
public class TrophyRulesTest {

    private ATrackerMain main;

    /** A set-up app showing Home, with walking_1 already won on the given number of past days. */
    private void start(int pastDayGoals) {
        TestApp.setUp(null);
        // Rows are dated at midnight of each past day; i starts at 1, so today never holds a
        // seeded win.
        long today = DateUtils.startOfDay(System.currentTimeMillis());
        for (int i = 1; i <= pastDayGoals; i++) {
            TrackerDatabase.writeDb.execSQL("INSERT INTO trophy (date, type) VALUES (?, 'walking_1')",
                    new Object[] {today - i * 24 * 3600000L});
        }
        main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The live step packet's payload as the parser hands it on: steps3 calories2 distance/10 2. */
    private void live(int steps, int meters) {
        // The distance goes in tenths of the metre count, rounded down, and is sent big-endian in
        // two bytes, as steps are in three. For example, 42190 m gives 4219, sent as 0x10 0x7B.
        int d = meters / 10;
        main.stepGoalTracker.parseStepPacket(new byte[] {
                (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps, 0, 0, (byte) (d >> 8), (byte) d});
    }


    @Test
    public void dayGoalOnceADayAndEvery30thDay() {
        start(29);
        // 9999 is one step short of the day goal, so no row is added.
        live(9999, 0);
        assertEquals(29, TestApp.count("trophy", "walking_1"));
        // 10000 wins today's walking_1; with the 29 seeded days this makes 30, which also earns
        // walking_3. Each new medal goes into recent_trophy as well.
        live(10000, 0);
        assertEquals(30, TestApp.count("trophy", "walking_1"));
        assertEquals(1, TestApp.count("trophy", "walking_3"));
        assertEquals(1, TestApp.count("recent_trophy", "walking_1"));
        assertEquals(1, TestApp.count("recent_trophy", "walking_3"));
        // A higher count on the same day adds no second row.
        live(15000, 0);
        assertEquals(30, TestApp.count("trophy", "walking_1"));
        assertEquals(1, TestApp.count("trophy", "walking_3"));
    }

    @Test
    public void distanceMedalsAt1And10And42point19Km() {
        start(0);
        // 990 m is sent as 99, below the 1 km mark.
        live(100, 990);
        assertEquals(0, TestApp.count("trophy", "walking_9"));
        live(200, 1000);
        assertEquals(1, TestApp.count("trophy", "walking_9"));
        live(300, 9990);
        assertEquals(0, TestApp.count("trophy", "walking_10"));
        live(400, 10000);
        assertEquals(1, TestApp.count("trophy", "walking_10"));
        // 42180 m is sent as 4218, just below the marathon mark; 42190 m reaches it.
        live(500, 42180);
        assertEquals(0, TestApp.count("trophy", "walking_11"));
        live(600, 42190);
        // A further distance on the same day adds none of the three medals again.
        live(700, 45000);
        assertEquals(1, TestApp.count("trophy", "walking_9"));
        assertEquals(1, TestApp.count("trophy", "walking_10"));
        assertEquals(1, TestApp.count("trophy", "walking_11"));
        assertEquals(1, TestApp.count("recent_trophy", "walking_11"));
    }

    @Test
    public void weekGoalCountsTheWeeksEarlierDays() {
        Application app = RuntimeEnvironment.getApplication();
        long today = DateUtils.startOfDay(System.currentTimeMillis());
        long day = 24 * 3600000L;
        start(0);
        // A week goal of 70000 steps begun two days ago: 30000 and 35000 steps on its first two
        // days, and older history from before the week.
        PreferenceHelper.put(app, "week_goal_switch", true);
        PreferenceHelper.put(app, "week_pedo_goal", true);
        PreferenceHelper.put(app, "week_goal_step", 70000L);
        // The week began two days ago, so the 5000-step row from 20 days back lies outside it.
        PreferenceHelper.put(app, "week_goal_date", today - 2 * day);
        TrackerDatabase.writeDb.execSQL("INSERT INTO today_pedo (date, step, distance, calorie, active)"
                + " VALUES (?, 5000, 0, 0, 0), (?, 30000, 0, 0, 0), (?, 35000, 0, 0, 0)",
                new Object[] {today - 20 * day, today - 2 * day, today - day});
        // As the goal screen does when a week goal is switched on.
        main.stepGoalTracker = new StepGoalTracker(app);
        // 30000 + 35000 + 5000 = 70000 only equals the goal and earns nothing; 5001 goes over it
        // and wins walking_4.
        live(5000, 0);
        assertEquals(0, TestApp.count("trophy", "walking_4"));
        live(5001, 0);
        assertEquals(1, TestApp.count("trophy", "walking_4"));
        live(9000, 0);
        assertEquals(1, TestApp.count("trophy", "walking_4"));
    }
}
