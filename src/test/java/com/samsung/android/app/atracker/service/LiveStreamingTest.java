package com.samsung.android.app.atracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.DatabaseHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J6: once connected, Home turns the band's live step stream on; each live packet updates the
 * home count and the quarter-hour snapshot, and the screen going off turns the stream off.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void startConnected(BandStandIn band) {
        ReflectionHelpers.setStaticField(BandConnectionManager.class, "instance", null);
        BandConnectionManager.setTrackerDatabase(null);
        TrackerDatabase.instance = null;
        DatabaseHelper.instance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        band.key = "0102030405aa";
        app.getSharedPreferences("Information", 0).edit().putString("DeviceAddress", band.device.getAddress())
                .putString("name", "Band").putString("PrivateKey", band.key).commit();
        Robolectric.setupService(ATrackerService.class);
        PreferenceDefaults.setDefaultPreferences(app);
        PreferenceHelper.put(app, "help_invaild", true);
        PreferenceHelper.put(app, "first_connection", true);
        Robolectric.buildActivity(ATrackerMain.class).setup();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            band.advertise();
        }
    }

    @Test
    public void liveStepsReachHomeUntilTheScreenGoesOff() {
        BandStandIn band = new BandStandIn("AA:BB:CC:DD:EE:01", "Band");
        startConnected(band);
        assertTrue(band.streaming);

        band.walk(120, 6, 90);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(120, ATrackerMain.homeStep);
        assertEquals(120, PreferenceHelper.getInt(app, "last_streaming_step_45"));
        assertEquals(90, PreferenceHelper.getInt(app, "last_streaming_distance_45"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(band.commands().endsWith("01"));
        assertEquals(0, band.received().get(band.received().size() - 1)[1]);
        assertFalse(band.streaming);
    }
}
