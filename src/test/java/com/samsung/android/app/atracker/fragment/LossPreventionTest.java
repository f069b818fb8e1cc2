/*
 * Checks the loss-prevention screen against a connected band. The link-loss check box sends the
 * band its alert command and stores the choice, and losing the link triggers warnings on the
 * phone. Both tests start through openScreen, which connects the band before opening the screen
 * from the side menu. They read what the band received through lastCommand.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.CheckBox;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J18: the link-loss switch sets the band's alert (07 01 / 07 00); when the link is lost with the
 * alert on, the phone shows a toast, vibrates and marks the loss (no auto-connect at the next start).
 */
@RunWith(RobolectricTestRunner.class)
public class LossPreventionTest {

    private ATrackerMain main;
    private BandStandIn band;

    /** A set-up app connected to its band, on the Loss prevention screen from the side menu. */
    private void openScreen() {
        band = TestApp.band("AA:BB:CC:DD:EE:18");
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        main.findViewById(R.id.drawr_loss_prevention).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private byte[] lastCommand() {
        List<byte[]> received = band.received();
        // The newest command is last in the list. An empty list makes get throw
        // IndexOutOfBoundsException.
        return received.get(received.size() - 1);
    }

    @Test
    public void linkLossSwitchSetsTheBandsAlert() {
        openScreen();
        CheckBox linkLoss = (CheckBox) main.findViewById(R.id.link_loss_switch);
        // While connected the switch starts enabled and checked, so the first click turns the
        // alert off.
        assertTrue(linkLoss.isEnabled());
        assertTrue(linkLoss.isChecked());

        linkLoss.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each click is checked by the newest command and the band's own flag; turning it off is
        // also checked against the stored preference.
        assertArrayEquals(new byte[] {0x07, 0x00}, lastCommand());
        assertFalse(band.lossAlert);
        assertFalse(PreferenceHelper.getBoolean(main, "proximity_link_loss_on_off"));

        linkLoss.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] {0x07, 0x01}, lastCommand());
        assertTrue(band.lossAlert);
    }

    @Test
    public void lostLinkWithAlertOnWarnsAndMarksTheLoss() throws InterruptedException {
        openScreen();
        band.goAway();
        // Two seconds of looper time let the app notice that the band is gone.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(200); // the vibration is started from its own thread

        assertEquals(main.getString(R.string.act_pop_detail_no_signal), ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow reports the duration of the last vibration requested.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        // The loss is marked in preferences, and the switch is left disabled with the band gone.
        assertTrue(PreferenceHelper.getBoolean(main, "connect_link_loss_state"));
        assertFalse(PreferenceHelper.getBoolean(main, "proximity_link_loss_status"));
        assertFalse(main.findViewById(R.id.link_loss_switch).isEnabled());
    }
}
