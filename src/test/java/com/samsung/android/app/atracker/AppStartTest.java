package com.samsung.android.app.atracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.android.app.atracker.common.HelpDialog;
import com.samsung.android.app.atracker.common.PreIntroDialog;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.fragment.HomeFragment;
import com.samsung.android.app.atracker.fragment.IntroBackgroundFragment;
import com.samsung.android.app.atracker.fragment.ProfileFragment;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J1: the first start (intro video, help, defaults, profile setup) and the start once set up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static {
        // Robolectric's spinner otherwise calls onItemSelected on every setSelection, which the
        // profile form's two mirrored unit spinners turn into endless recursion; Android calls it
        // only when the selection changes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private static Fragment content(ATrackerMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
    }

    @Test
    public void freshInstallLeadsThroughIntroAndHelpToProfileThenHome() {
        TestApp.startService();
        ActivityController<ATrackerMain> first = Robolectric.buildActivity(ATrackerMain.class).setup();
        ATrackerMain main = first.get();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof PreIntroDialog && intro.isShowing());
        assertEquals(10000, PreferenceHelper.getInt(main, "home_goal_step"));
        assertEquals("false", main.getSharedPreferences("Information", Context.MODE_PRIVATE)
                .getString("set_profile", null));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(content(main) instanceof IntroBackgroundFragment);

        // The intro video ends: the text and the next button fade in, the profile form opens.
        VideoView video = (VideoView) intro.findViewById(R.id.video_player_view);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(content(main) instanceof ProfileFragment);

        intro.findViewById(R.id.preintro_btn_linear).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        ((CheckBox) help.findViewById(R.id.help_check)).setChecked(true);
        help.findViewById(R.id.help_button).performClick();
        assertFalse(help.isShowing());
        assertFalse(intro.isShowing());
        assertTrue(PreferenceHelper.getBoolean(main, "help_invaild"));

        // Once a band is registered the next start goes to Home, with the defaults read back and
        // no help dialog.
        first.pause().stop().destroy();
        BandConnectionManager.peekInstance().setFirstConnection(true);
        ATrackerMain again = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(content(again) instanceof HomeFragment);
        assertTrue(again.isHomeTitle());
        assertEquals(help, ShadowDialog.getLatestDialog());
        TextView goal = (TextView) content(again).getView().findViewById(R.id.goal_value);
        TextView sleepGoal = (TextView) content(again).getView().findViewById(R.id.bottom_goal_value);
        assertEquals("10000", goal.getText().toString());
        assertTrue(sleepGoal.getText().toString().startsWith("08"));
    }
}
