/*
 * Walks a fresh install through the intro video, the profile and the search screen, with Bluetooth
 * enabled and location granted up front. The search screen's result is fed back to the main
 * activity, whose saved preferences, band connection and title are then checked.
 */
package com.samsung.android.app.atracker.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.VideoView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J3: on a fresh install, the profile's Next opens the search screen; its search button lists the
 * band found by the LE scan, and picking it registers the band (key set on the band and saved).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPairingTest {

    static {
        // Set in a static block so the property is in place before the Robolectric runner builds
        // any activity for this class.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Test
    public void pickedBandIsRegistered() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The trailing spaces in the name are part of the value the saved preferences must hold
        // unchanged.
        BandStandIn band = new BandStandIn("AA:BB:CC:DD:EE:02", "Samsung EI-AN900A  ");
        TestApp.startService();
        ATrackerMain main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        VideoView video = (VideoView) ShadowDialog.getLatestDialog().findViewById(R.id.video_player_view);
        // Calling the completion listener directly ends the intro video without playing it.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.findViewById(R.id.male_sex).performClick();
        main.findViewById(R.id.profile_next).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        main.findViewById(R.id.search_btn_layout).performClick();
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        Activity list = Robolectric.buildActivity(BleDeviceListActivity.class, search.intent).setup().get();
        // The band advertises only after the list activity is set up, so that activity's scan is
        // the one that finds it.
        band.advertise();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) list.findViewById(R.id.ble_device_list)).performItemClick(0);
        // The list activity's result code and intent go back to the main activity under the search
        // request's intent.
        shadowOf(main).receiveResult(search.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Ten one-second steps of the main looper let the registration and connect that follow the
        // pick run to their end.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        SharedPreferences info = main.getSharedPreferences("Information", 0);
        assertEquals("AA:BB:CC:DD:EE:02", info.getString("DeviceAddress", null));
        assertEquals("Samsung EI-AN900A  ", info.getString("name", null));
        assertEquals(band.key, info.getString("PrivateKey", null));
        // The key written to the band ends with the same byte as the band's address.
        assertTrue(band.key.endsWith("02"));
        assertTrue(BandConnectionManager.peekInstance().isConnected());
        assertEquals(main.getString(R.string.act_header_home), ATrackerMain.getCurrentTitle());
    }
}
