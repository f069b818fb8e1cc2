package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J23: About shows the app's and the band's versions against the bundled firmware; Update runs
 * only with the band at 60 % or more and the phone at 30 % or more, then hands the band the image.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTrackerTest {

    private ATrackerMain main;
    private BandStandIn band;

    /** A set-up app connected to its band, on About (side menu, Settings, its last row). */
    private void openScreen() {
        band = TestApp.band("AA:BB:CC:DD:EE:23");
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        main.findViewById(R.id.drawr_list_setting).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) main.findViewById(R.id.setting_menu_list)).performItemClick(3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The phone's battery, as the system broadcasts it. */
    private void phoneBattery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
    }

    private void update() {
        main.findViewById(R.id.update_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void updateSendsTheBundledImageToTheBand() throws Exception {
        openScreen();
        String current = main.getString(R.string.act_body_current_version);
        String app = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals(current + " : " + app, text(R.id.setting_versionTextView));
        assertEquals(current + " : 0100", text(R.id.setting_current_firmware_ver));
        assertEquals(main.getString(R.string.act_body_latest_version) + " : 0102", text(R.id.setting_latest_firmware_ver));
        assertTrue(main.findViewById(R.id.update_button).isEnabled());

        phoneBattery(50);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        update();
        // The image goes out from the app's own thread, 20 ms a packet; the band then reconnects.
        InputStream in = main.getResources().openRawResource(R.raw.ei_an900a_0102_bin);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            image.write(b);
        }
        in.close();
        byte[] bundled = image.toByteArray();
        for (int i = 0; i < 400 && !(Arrays.equals(bundled, band.image())
                && BandConnectionManager.peekInstance().isConnected()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            band.advertise();
        }
        assertArrayEquals(bundled, band.image());
        for (byte[] write : band.firmwareWrites()) {
            assertEquals(20, write.length); // image packets only, no command on the image channel
        }
        assertTrue(PreferenceHelper.getBoolean(main, "is_firmware_update_success"));
        assertTrue(BandConnectionManager.peekInstance().isConnected());
        // The reconnect's sync waits behind popup 3; no popup 3 during the update; then popup 10.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        List<Integer> popups = new ArrayList<Integer>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.hasExtra("Dialog")) {
                popups.add(0, i.getIntExtra("Dialog", -1)); // newest comes first
            }
        }
        assertEquals(Arrays.asList(3, 10), popups);
    }

    @Test
    public void updateNeedsTrackerAtSixtyAndPhoneAtThirtyPercent() {
        openScreen();
        phoneBattery(29);
        update();
        assertEquals(main.getString(R.string.act_tpop_unable_fw_update_due_to_device_batt_low), ShadowToast.getTextOfLatestToast());

        // Back in the menu and in again: About asks the band for its battery, now 59 %.
        band.setBattery(59);
        phoneBattery(30);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the screen's buttons share a 1.5 s lock
        main.findViewById(R.id.header_btn_layout).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) main.findViewById(R.id.setting_menu_list)).performItemClick(3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        update();
        assertEquals(main.getString(R.string.act_tpop_unable_fw_update_due_to_tracker_batt_low), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(BandConnectionManager.peekInstance().isConnected());
        assertTrue(main.findViewById(R.id.update_button).isEnabled());
    }
}
