package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J15: the device screen renames the band (a preference keyed by its MAC) and deregisters it:
 * locally while the band is away, through the band's sync sequence and reset while it is
 * connected; with no band left, its button opens the search.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {

    private static final String MAC = "AA:BB:CC:DD:EE:15";
    private ATrackerMain main;
    private BandStandIn band;

    /** A set-up app with a registered band; connected when bluetooth is on and the band is near. */
    private void startApp(boolean bluetoothOn) {
        band = TestApp.band(MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        main.findViewById(R.id.drawr_list_setting).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) main.findViewById(R.id.setting_menu_list)).performItemClick(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void renameIsKeptByMacAndDeregisterAwayFromBandResetsLocally() {
        startApp(false);
        assertEquals(MAC, text(R.id.device_address));

        main.findViewById(R.id.device_info_linear).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.device_name_et)).setText("Morning band");
        pressOk();
        assertEquals("Morning band", PreferenceHelper.getString(main, MAC));
        assertEquals("Morning band", text(R.id.device_name));

        main.findViewById(R.id.unregister_btn_layout).performClick();
        pressOk();
        assertNull(main.getSharedPreferences("Information", 0).getString("DeviceAddress", null));
        assertEquals("trial_destroy", PreferenceHelper.getString(main, "trial_status"));
        assertEquals("null", PreferenceHelper.getString(main, "setting_firmware_ver"));
        assertEquals(main.getString(R.string.act_button_abb_register), text(R.id.textview_btn_layout));
        TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.act_pop_after_reset_guide_user), notice.getText().toString());

        // No band now: the same button opens the search for one.
        main.findViewById(R.id.unregister_btn_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentPopup) instanceof BtDeviceSearchFragment);
    }

    @Test
    public void deregisterWithBandConnectedGoesThroughTheBandThenClearsRegistration() {
        startApp(true);
        assertTrue(BandConnectionManager.peekInstance().isConnected());
        assertEquals("80 %", text(R.id.battery_info_tv));

        int sent = band.received().size();
        main.findViewById(R.id.unregister_btn_layout).performClick();
        pressOk();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The band's sync sequence runs first: current data (02), sync (03), its confirmation (2A),
        // the goal (12); then the band is reset (04) and drops its key.
        assertEquals(0x02, band.received().get(sent)[0]);
        assertEquals(0x03, band.received().get(sent + 1)[0]);
        assertEquals(0x2A, band.received().get(sent + 2)[0]);
        assertEquals(0x04, band.received().get(sent + 4)[0]);
        assertNull(band.key);
        assertNull(main.getSharedPreferences("Information", 0).getString("DeviceAddress", null));
        assertEquals("trial_destroy", PreferenceHelper.getString(main, "trial_status"));
        assertFalse(BandConnectionManager.peekInstance().isConnected());
        assertEquals(main.getString(R.string.act_button_abb_register), text(R.id.textview_btn_layout));
    }
}
