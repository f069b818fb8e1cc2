package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J16: Start makes the band signal (command 05) and runs an 11-count countdown, with the button
 * off until it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class FindTrackerTest {

    private ATrackerMain main;
    private BandStandIn band;

    /** A set-up app connected to its band, on Find my tracker (side menu, Loss prevention, its row). */
    private void openScreen() {
        band = TestApp.band("AA:BB:CC:DD:EE:16");
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        main.findViewById(R.id.drawr_loss_prevention).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.myaps_search_linear).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void startSignalsTheBandAndCountsDown() throws InterruptedException {
        openScreen();
        View start = main.findViewById(R.id.myaps_search_start_btn);
        View progress = main.findViewById(R.id.myaps_progressbar);
        start.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<byte[]> received = band.received();
        assertArrayEquals(new byte[] {0x05}, received.get(received.size() - 1));
        assertEquals(1, band.findCount);
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The countdown thread sleeps 1 s per count; cutting its sleeps short runs the 11 counts.
        Thread countdown = ReflectionHelpers.getStaticField(FindTrackerFragment.class, "countdownThread");
        for (int i = 0; i < 500 && countdown.isAlive(); i++) {
            countdown.interrupt();
            Thread.sleep(2);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(start.isEnabled());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void startComesBackWhenTheBandConnectsAgain() {
        openScreen();
        View start = main.findViewById(R.id.myaps_search_start_btn);
        assertTrue(start.isEnabled());

        // The band goes away: no start. It comes back and connects again: start can be used again.
        band.goAway();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(start.isEnabled());
        band.comeBack();
        TestApp.connect(band);
        assertTrue(start.isEnabled());
    }
}
