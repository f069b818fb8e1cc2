package com.samsung.android.app.atracker.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.DatabaseHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.service.ATrackerService;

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
 * J4: a set-up app with a registered band connects by itself: the LE scan finds the saved address,
 * the subscribe chain runs and the Full sequence checks the stored key with the band.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ATrackerMain startWithRegisteredBand(BandStandIn band) {
        ReflectionHelpers.setStaticField(BandConnectionManager.class, "instance", null);
        BandConnectionManager.setTrackerDatabase(null);
        TrackerDatabase.instance = null;
        DatabaseHelper.instance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("Information", 0).edit().putString("DeviceAddress", band.device.getAddress())
                .putString("name", band.device.getName()).putString("PrivateKey", "0102030405aa").commit();
        Robolectric.setupService(ATrackerService.class);
        PreferenceDefaults.setDefaultPreferences(app);
        PreferenceHelper.put(app, "help_invaild", true);
        PreferenceHelper.put(app, "first_connection", true);
        ATrackerMain main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            band.advertise();
        }
        return main;
    }

    @Test
    public void registeredBandConnectsAtStart() {
        BandStandIn band = new BandStandIn("AA:BB:CC:DD:EE:01", "Band");
        band.key = "0102030405aa";
        ATrackerMain main = startWithRegisteredBand(band);

        assertTrue(band.commands().startsWith("0A 0A 1A"));
        assertEquals("1a0102030405aa", ByteTimeUtil.bytesToHex(band.received().get(2)));
        assertTrue(BandConnectionManager.peekInstance().isConnected());
        assertEquals(main.getString(R.string.act_body_abb_connected),
                ((TextView) main.findViewById(R.id.connect_check_textview)).getText().toString());
        assertFalse(main.findViewById(R.id.connect_view).isEnabled());
        assertTrue(band.streaming);
    }

    @Test
    public void bandPairedElsewhereIsDeregistered() {
        BandStandIn band = new BandStandIn("AA:BB:CC:DD:EE:01", "Band");
        band.key = "ffeeddccbbaa";
        startWithRegisteredBand(band);

        assertNull(BandConnectionManager.peekInstance().getRegisteredAddress());
        assertFalse(BandConnectionManager.peekInstance().isConnected());
        Intent popup = shadowOf(app).getNextStartedActivity();
        while (!popup.getComponent().getClassName().equals(PopupActivity.class.getName())) {
            popup = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(14, popup.getIntExtra("Dialog", 0));
    }
}
