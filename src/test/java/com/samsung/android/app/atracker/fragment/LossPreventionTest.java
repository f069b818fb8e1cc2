package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Vibrator;
import android.widget.CheckBox;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AlarmPlayer;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.DatabaseHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        ReflectionHelpers.setStaticField(BandConnectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AlarmPlayer.class, "instance", null);
        BandConnectionManager.setTrackerDatabase(null);
        TrackerDatabase.instance = null;
        DatabaseHelper.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        band = new BandStandIn("AA:BB:CC:DD:EE:18", "Band");
        band.key = "0102030405aa";
        Robolectric.setupService(ATrackerService.class);
        PreferenceDefaults.setDefaultPreferences(app);
        app.getSharedPreferences("Information", 0).edit().putString("DeviceAddress", "AA:BB:CC:DD:EE:18")
                .putString("name", "Band").putString("PrivateKey", band.key).commit();
        PreferenceHelper.put(app, "help_invaild", true);
        PreferenceHelper.put(app, "first_connection", true);
        main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        for (int i = 0; i < 12 && !BandConnectionManager.peekInstance().isConnected(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            band.advertise();
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.drawr_loss_prevention).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private byte[] lastCommand() {
        List<byte[]> received = band.received();
        return received.get(received.size() - 1);
    }

    @Test
    public void linkLossSwitchSetsTheBandsAlert() {
        openScreen();
        CheckBox linkLoss = (CheckBox) main.findViewById(R.id.link_loss_switch);
        assertTrue(linkLoss.isEnabled());
        assertTrue(linkLoss.isChecked());

        linkLoss.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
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
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(200); // the vibration is started from its own thread

        assertEquals(main.getString(R.string.act_pop_detail_no_signal), ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertTrue(PreferenceHelper.getBoolean(main, "connect_link_loss_state"));
        assertFalse(PreferenceHelper.getBoolean(main, "proximity_link_loss_status"));
        assertFalse(main.findViewById(R.id.link_loss_switch).isEnabled());
    }
}
