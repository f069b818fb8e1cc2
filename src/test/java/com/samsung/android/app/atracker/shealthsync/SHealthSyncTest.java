package com.samsung.android.app.atracker.shealthsync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Parcelable;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.DatabaseHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.sdk.health.sensor.SPedometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;
import standin.SHealthStandIn;

/**
 * J20: an S Health sync request makes the app sync the band, then send S Health the synced
 * step values.
 */
@RunWith(RobolectricTestRunner.class)
public class SHealthSyncTest {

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

    private static long yesterdayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void requestGetsTheSyncedSteps() {
        SHealthStandIn shealth = new SHealthStandIn();
        BandStandIn band = new BandStandIn("AA:BB:CC:DD:EE:01", "Band");
        startConnected(band);
        long t = yesterdayAt(10, 0);
        band.addSteps(t, 100, 5, 70).addSteps(t + 900000L, 200, 9, 140);

        shealth.requestSync(0);
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        Intent data = shealth.last("ACTION_SBAND_DATA_SEND");
        int steps = 0;
        float distance = 0, calories = 0;
        for (Parcelable p : data.getParcelableArrayExtra("EXTRA_PEDOMETER")) {
            SPedometer pedo = (SPedometer) p;
            if (pedo.timestamp >= t && pedo.timestamp < t + 1800000L) {
                steps += pedo.total;
                distance += pedo.distance;
                calories += pedo.calories;
            }
        }
        assertEquals(300, steps);
        assertEquals(210f, distance, 0.01f);
        assertEquals(14f, calories, 0.01f);
    }
}
