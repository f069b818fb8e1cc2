/*
 * Walks a fresh install past the intro video to the first-start profile form, then fills age,
 * height and weight and presses next. openProfileSetup calls TestApp.startService before building
 * the activity, ends the video through its completion listener, and idles three seconds so the
 * form takes its place. The tests read the Information preferences to see whether the profile was
 * saved, and check which screen the content container holds afterwards.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.VideoView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J2: the profile form of the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {

    static {
        // Android calls onItemSelected only when a spinner's selection changes (see AppStartTest).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private ATrackerMain main;

    /** Fresh install: the intro video ends, and the app opens the profile form. */
    private Fragment openProfileSetup() {
        TestApp.startService();
        main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        VideoView video = (VideoView) ShadowDialog.getLatestDialog().findViewById(R.id.video_player_view);
        // The video does not play to its end here, so its completion is fired by hand through the
        // listener the app set.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
    }

    private void fill(Fragment form, String age, String height, String weight) {
        ((EditText) form.getView().findViewById(R.id.age_edit)).setText(age);
        ((EditText) form.getView().findViewById(R.id.stature_edit)).setText(height);
        ((EditText) form.getView().findViewById(R.id.weight_edit)).setText(weight);
    }

    @Test
    public void nextSavesProfileAndOpensRegistration() {
        Fragment form = openProfileSetup();
        fill(form, "40", "180", "80");
        form.getView().findViewById(R.id.profile_next).performClick();

        SharedPreferences info = main.getSharedPreferences("Information", Context.MODE_PRIVATE);
        // set_profile is stored as the string "true", not as a boolean.
        assertEquals("true", info.getString("set_profile", null));
        // Sex is never touched, so the stored 1 is the form's preselected value.
        assertEquals(1, info.getInt("profile_sex", 0));
        assertEquals(40, info.getInt("profile_age", 0));
        assertEquals(180f, info.getFloat("profile_stature", 0), 0.01f);
        // The expected stride equals 180 × 0.415 = 74.7, and the pound weight equals 80 × 2.205 =
        // 176.4.
        assertEquals(74.7f, info.getFloat("profile_stride", 0), 0.01f);
        assertEquals(80f, info.getFloat("profile_weight", 0), 0.01f);
        assertEquals(176.4f, info.getFloat("profile_weight_lb", 0), 0.01f);
        // The move to device search is posted, so it is checked only after the looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentPopup)
                instanceof BtDeviceSearchFragment);
        assertTrue(main.isRegistrationTitle());
    }

    @Test
    public void emptyOrInvalidFieldKeepsTheForm() {
        Fragment form = openProfileSetup();
        SharedPreferences info = main.getSharedPreferences("Information", Context.MODE_PRIVATE);

        // An empty field is refused without a notice.
        fill(form, "", "180", "80");
        form.getView().findViewById(R.id.profile_next).performClick();
        // No dialog has been shown yet in this test, so null means the empty age raised none.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // A weight under 5 kg and a height under 10 cm are refused with a notice.
        fill(form, "40", "180", "3");
        form.getView().findViewById(R.id.profile_next).performClick();
        Dialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.dismiss();
        fill(form, "40", "9", "80");
        form.getView().findViewById(R.id.profile_next).performClick();
        // A dialog other than the dismissed one shows that the height check raised its own notice.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != notice);

        ShadowLooper.idleMainLooper();
        // After all three refusals, the flag still reads "false" and the form is still the
        // fragment shown.
        assertEquals("false", info.getString("set_profile", null));
        assertEquals(form, main.getSupportFragmentManager().findFragmentById(R.id.contentPopup));
    }
}
