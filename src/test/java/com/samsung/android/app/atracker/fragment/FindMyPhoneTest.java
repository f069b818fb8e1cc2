package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.CheckBox;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.AlarmPlayer;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.PopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J17: with "find my device" switched on (Loss prevention, after its confirmation), the band's
 * 0x91 opens the find-device popup and rings the phone; OK stops the ringing. Switched off, 0x91
 * does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FindMyPhoneTest {

    /**
     * Both fields are set by openScreen and are null until it runs.
     */
    private ATrackerMain main;
    private BandStandIn band;

    /** A set-up app connected to its band, on the Loss prevention screen from the side menu. */
    private void openScreen() {
        band = TestApp.band("AA:BB:CC:DD:EE:17");
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        // The one-second idle lets the fragment change and any delayed UI work finish before the
        // test looks at the screen.
        main.findViewById(R.id.drawr_loss_prevention).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The popup the app started, or null. */
    private Intent startedPopup() {
        Intent intent;
        // Each call pops one started intent, so non-popup activities are dropped on the way.
        // Intents started after the first popup stay queued for a later call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (PopupActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void bandFindsPhoneOnlyWhenSwitchedOnAndOkStopsTheRinging() {
        openScreen();
        // The phone's ringtone, which a device has.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // This drains whatever set-up started, so the assertNull below only sees activities
        // started by the find-phone request.
        startedPopup();
        band.findPhone();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(startedPopup());

        // Clicking the row only asks for confirmation. Pressing the positive button is what turns
        // the feature on, and that shows both in the checkbox and in the stored preference.
        main.findViewById(R.id.find_mydevice).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((CheckBox) main.findViewById(R.id.findDevice)).isChecked());
        assertTrue(PreferenceHelper.getBoolean(main, "proximity_find_my_device_on_off"));

        band.findPhone();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent popup = startedPopup();
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(6, popup.getIntExtra("Dialog", -1));
        // Robolectric records started activities without running them, so the test builds
        // PopupActivity from the captured intent; setup takes it through create, start and resume.
        PopupActivity popupScreen = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The shadow media player can only prepare data sources it knows about, which is why the
        // ringtone's media info was registered before the request.
        assertTrue(AlarmPlayer.getInstance().isPlaying());

        // The latest dialog at this point is the one the popup opened, not the confirmation dialog
        // from earlier.
        AlertDialog findDevice = (AlertDialog) ShadowDialog.getLatestDialog();
        findDevice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AlarmPlayer.getInstance().isPlaying());
        assertFalse(findDevice.isShowing());
        // OK stops the alarm, dismisses the dialog and finishes the popup activity all at once.
        assertTrue(popupScreen.isFinishing());
    }
}
