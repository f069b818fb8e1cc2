/*
 * Seeds day step totals, hourly pedometer rows and two nights of sleep, opens Profile from the
 * side menu, and checks the totals and averages the profile and analysis screens derive from them.
 * openProfile writes all rows before the activity is built, so the screens read them on first
 * load. open clicks a view and returns the fragment then in the content container.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J13: the profile screen and its analysis, from the stored day totals.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAnalysisTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private ATrackerMain main;

    /** Clicks a side-menu item or a button of the screen shown, and returns the next screen. */
    private Fragment open(int menuOrButton) {
        main.findViewById(menuOrButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Returns whatever fragment the click left in the content container.
        return main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** A set-up app with two earlier days of steps and two nights of sleep, showing Profile. */
    private Fragment openProfile() {
        TestApp.setUp(null);
        long today = DateUtils.startOfDay(System.currentTimeMillis());
        // Two days: 4000 and 6000 steps, 3000 and 4500 distance, 150 and 250 calories.
        TrackerDatabase.writeDb.execSQL("INSERT INTO today_pedo (date, step, distance, calorie, active)"
                + " VALUES (?, 4000, 3000, 150, 0), (?, 6000, 4500, 250, 0)",
                new Object[] {today - 2 * DAY, today - DAY});
        // Yesterday at 09:00 with 900 steps and at 18:00 with 1500, so the 18:00 row is the
        // larger.
        TrackerDatabase.writeDb.execSQL("INSERT INTO pedometer (date, step, distance, calorie, active)"
                + " VALUES (?, 900, 600, 30, 0), (?, 1500, 1100, 60, 0)",
                new Object[] {today - DAY + 9 * 3600000L, today - DAY + 18 * 3600000L});
        // Night one runs from 23:30 two days ago to 06:45 yesterday, 435 minutes. Night two runs
        // from 23:00 yesterday to 05:20 today, 380 minutes.
        TrackerDatabase.writeDb.execSQL("INSERT INTO today_sleep (date, awake, sleep, start, end, minute)"
                + " VALUES (?, 20, 415, ?, ?, 435), (?, 20, 360, ?, ?, 380)", new Object[] {
                today - 2 * DAY, today - DAY - 30 * 60000L, today - DAY + 405 * 60000L,
                today - DAY, today - 60 * 60000L, today + 320 * 60000L});
        main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return open(R.id.drawr_list_profile);
    }

    @Test
    public void profileTotalsAndAnalysisBestValues() {
        Fragment profile = openProfile();
        assertTrue(profile instanceof ProfileFragment2);
        // 3000 + 4500 = 7500 is shown as 7.50, and 150 + 250 = 400.
        assertEquals("7.50", text(profile, R.id.profile_sum_distance));
        assertEquals("400", text(profile, R.id.profile_sum_calorie));
        // The minute column sums to 435 + 380 = 815, which is 13 h 35 min. The sleep column's 775
        // would be 12 h 55 min, so only the first fits this check.
        assertTrue(text(profile, R.id.profile_sum_sleep_time).startsWith("13"));

        Fragment analysis = open(R.id.analysis_info_image);
        assertTrue(analysis instanceof ProfileAnalysisInfoFragment);
        long yesterday = DateUtils.startOfDay(System.currentTimeMillis()) - DAY;
        // Yesterday, with 6000 steps, is the best day.
        assertEquals(new java.text.SimpleDateFormat(main.getString(R.string.act_common_date_yyyy_mm_dd))
                .format(yesterday), text(analysis, R.id.best_day));
        // (4000 + 6000) / 2 = 5000, and (150 + 250) / 2 = 200.
        assertEquals("5000", text(analysis, R.id.average_steps));
        assertEquals("200", text(analysis, R.id.average_calorie));
        assertEquals("7.50", text(analysis, R.id.sum_distance));
        assertEquals("400", text(analysis, R.id.sum_calorie));
        assertTrue(text(analysis, R.id.sum_sleep_time).startsWith("13"));
        // Nights 23:30 to 06:45 and 23:00 to 05:20: bed and wake times averaged as times of day.
        assertEquals("11:15 PM", text(analysis, R.id.average_bed_time));
        // The wake times 06:45 and 05:20 are 405 and 320 minutes after midnight. Their mean,
        // 362.5, is shown truncated as 06:02.
        assertEquals("06:02 AM", text(analysis, R.id.average_awake_time));
        // The hour of the larger pedometer row, 18:00.
        assertEquals("06:00 PM", text(analysis, R.id.best_active_time));
    }

    @Test
    public void profileNameUnsetOrEmptyShowsNothingAndEditsAreKept() {
        Fragment profile = openProfile();
        EditText name = (EditText) profile.getView().findViewById(R.id.profile_name_edit);
        // No name was ever stored, so the field starts empty.
        assertEquals("", name.getText().toString());
        name.setText("Robin");
        // Each edit is saved as it is typed, with no button press.
        assertEquals("Robin", PreferenceHelper.getString(main, "profile_name"));
        name.setText("");
        assertEquals("", PreferenceHelper.getString(main, "profile_name"));
        // Leaving and reopening Profile shows that the empty name is kept as it is.
        open(R.id.drawr_list_home);
        Fragment again = open(R.id.drawr_list_profile);
        assertEquals("", ((EditText) again.getView().findViewById(R.id.profile_name_edit)).getText().toString());
    }
}
