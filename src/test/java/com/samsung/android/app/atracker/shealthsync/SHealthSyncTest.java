package com.samsung.android.app.atracker.shealthsync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcelable;

import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.sdk.health.sensor.SPedometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;
import standin.SHealthStandIn;

/**
 * J20: an S Health sync request makes the app sync the band, then send S Health the synced
 * step values.
 */
@RunWith(RobolectricTestRunner.class)
public class SHealthSyncTest {


    @Test
    public void requestGetsTheSyncedSteps() {
        SHealthStandIn shealth = new SHealthStandIn();
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01");
        TestApp.startSetUp(band);
        TestApp.advertise(band, 10);
        long t = TestApp.at(1, 10, 0);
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
