package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J19: the notification switch works only with the band connected in mode 1; call and SMS alerts
 * need READ_PHONE_STATE / RECEIVE_SMS and go off when those are refused; the alert method dialog
 * keeps at least one of LED and buzzer, and the band gets the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static final String SMS = Manifest.permission.RECEIVE_SMS;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private ATrackerMain main;
    private BandStandIn band;

    /** A set-up app connected to its band, on the Notifications screen from the side menu. */
    private void openScreen() {
        band = TestApp.band("AA:BB:CC:DD:EE:19");
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        main.findViewById(R.id.drawr_atracker_notification).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private boolean pref(String key) {
        return PreferenceHelper.getBoolean(main, key);
    }

    @Test
    public void switchAsksForCallAndSmsAndTurnsRefusedOnesOff() {
        openScreen();
        // A configuration change (the activity handles it itself) rebuilds the screen in place.
        main.getSupportFragmentManager().findFragmentById(R.id.contentPopup)
                .onConfigurationChanged(main.getResources().getConfiguration());
        CheckBox master = (CheckBox) main.findViewById(R.id.noti_checkbox);
        assertTrue(master.isEnabled());

        // Both refused at the system prompt: the switch and both alerts go off.
        master.performClick();
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(SMS, PHONE), Arrays.asList(prompt.requestedPermissions));
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(pref("noti_event_status"));
        assertFalse(master.isChecked());
        assertFalse(pref("noti_event_call"));
        assertFalse(pref("noti_event_sms"));

        // With phone state granted since, the switch stays on with calls only, asking nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        master.performClick();
        assertTrue(pref("noti_event_status"));
        assertTrue(master.isChecked());
        assertTrue(pref("noti_event_call"));
        assertFalse(pref("noti_event_sms"));

        // The band goes away: the switch can't be used.
        band.goAway();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(master.isEnabled());
    }

    @Test
    public void alertMethodKeepsAtLeastOneOfLedAndBuzzer() {
        openScreen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SMS, PHONE);
        main.findViewById(R.id.noti_checkbox).performClick();
        assertTrue(main.findViewById(R.id.noti_mode_linear).isEnabled());
        main.findViewById(R.id.noti_mode_linear).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox led = (CheckBox) dialog.findViewById(R.id.top_checkbox);
        CheckBox buzzer = (CheckBox) dialog.findViewById(R.id.bottom_checkbox);
        assertTrue(led.isChecked());
        assertFalse(buzzer.isChecked());

        led.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.act_tpop_at_least_1_item), ShadowToast.getTextOfLatestToast());

        buzzer.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(pref("noti_mode_led"));
        assertTrue(pref("noti_mode_buzz"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, band.notiMode); // 06: buzzer

        // LED and buzzer, chosen as the link is lost: the band gets 06 when it connects again.
        main.findViewById(R.id.noti_mode_linear).performClick();
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        band.goAway();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ((CheckBox) dialog.findViewById(R.id.top_checkbox)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, band.notiMode);
        band.comeBack();
        TestApp.connect(band);
        assertEquals(0, band.notiMode);
    }
}
