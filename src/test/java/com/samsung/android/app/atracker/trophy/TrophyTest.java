package com.samsung.android.app.atracker.trophy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.GoalDialog;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.date.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J14: medals won on the band's live steps are stored, shown (or kept for later while the app is in
 * the background) and listed on the medal screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrophyTest {

    private ATrackerMain main;
    private BandStandIn band;
    private Application app;

    /** A set-up app (a fresh app process) whose band is connected at start, showing Home. */
    private ActivityController<ATrackerMain> connectedApp() {
        band = TestApp.band("AA:BB:CC:DD:EE:01").setFirmware("0102");
        app = TestApp.setUp(band);
        ActivityController<ATrackerMain> controller = Robolectric.buildActivity(ATrackerMain.class).setup();
        main = controller.get();
        TestApp.connect(band);
        return controller;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }


    @Test
    public void liveStepMedalsAreStoredShownAndListed() {
        ActivityController<ATrackerMain> activity = connectedApp();
        band.walk(500, 20, 1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, TestApp.count("trophy", "walking_9"));
        assertEquals(1, TestApp.count("recent_trophy", "walking_9"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof GoalDialog && shown.isShowing());
        assertEquals(main.getString(R.string.act_body_abb_medal_distance_1km),
                ((TextView) shown.findViewById(R.id.goal_max_text)).getText().toString());
        shown.findViewById(R.id.goal_image_layout).performClick();

        // A challenge keeps the band streaming while the app is in the background; a medal won
        // then waits in goal_array and is shown when the app comes back.
        click(R.id.drawr_list_challenge);
        click(R.id.calorie_init);
        AlertDialog calories = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) calories.findViewById(R.id.calorie_text_body)).setText("500");
        calories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.trial_start);
        activity.pause();
        band.walk(9500, 280, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, TestApp.count("trophy", "walking_1"));
        assertEquals(Arrays.asList("walking_1", "1"), PreferenceHelper.getStringList(main, "goal_array"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof GoalDialog);
        activity.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog replayed = ShadowDialog.getLatestDialog();
        assertTrue(replayed instanceof GoalDialog && replayed.isShowing());
        assertEquals(main.getString(R.string.act_body_abb_medal_today),
                ((TextView) replayed.findViewById(R.id.goal_max_text)).getText().toString());
        assertTrue(PreferenceHelper.getStringList(main, "goal_array").isEmpty());
        replayed.findViewById(R.id.goal_image_layout).performClick();

        click(R.id.drawr_list_profile);
        click(R.id.trophy_info_image);
        assertEquals("X 1", text(R.id.trophy_walking_1_count));
        assertEquals("X 1", text(R.id.trophy_walking_9_count));
        main.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(R.id.top_first_image);
        assertEquals("X 1", text(R.id.detail_bottom_cnt_text));
        assertEquals(new SimpleDateFormat(main.getString(R.string.act_common_date_yyyy_mm_dd_eee))
                .format(DateUtils.startOfDay(System.currentTimeMillis())), text(R.id.detail_bottom_date_text));
    }
}
