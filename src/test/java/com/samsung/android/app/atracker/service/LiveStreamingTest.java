package com.samsung.android.app.atracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J6: once connected, Home turns the band's live step stream on; each live packet updates the
 * home count and the quarter-hour snapshot, and the screen going off turns the stream off.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void liveStepsReachHomeUntilTheScreenGoesOff() {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01");
        TestApp.startSetUp(band);
        TestApp.advertise(band, 10);
        assertTrue(band.streaming);

        band.walk(120, 6, 90);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The one live packet sets both the home count and the values stored under the _45 keys.
        assertEquals(120, ATrackerMain.homeStep);
        assertEquals(120, PreferenceHelper.getInt(app, "last_streaming_step_45"));
        assertEquals(90, PreferenceHelper.getInt(app, "last_streaming_distance_45"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The stop is the last command sent, and the last packet's second byte is 0.
        assertTrue(band.commands().endsWith("01"));
        assertEquals(0, band.received().get(band.received().size() - 1)[1]);
        assertFalse(band.streaming);
    }
}
