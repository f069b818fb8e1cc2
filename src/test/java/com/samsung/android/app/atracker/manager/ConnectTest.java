package com.samsung.android.app.atracker.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.date.ByteTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.BandStandIn;

/**
 * J4: a set-up app with a registered band connects by itself: the LE scan finds the saved address,
 * the subscribe chain runs and the Full sequence checks the stored key with the band. Without
 * location, the start asks for it (granted: the "Connecting…" dialog's connect runs) and the side
 * menu's Connect asks for it first.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Shared application whose shadow denies or grants permissions and records activities started
     * outside an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registeredBandConnectsAtStart() {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01");
        ATrackerMain main = TestApp.startSetUp(band);
        TestApp.advertise(band, 10);

        // The band must receive these commands first, in this order.
        assertTrue(band.commands().startsWith("0A 0A 1A"));
        // The third packet the band received, as hex, must match this exact value.
        assertEquals("1a0102030405aa", ByteTimeUtil.bytesToHex(band.received().get(2)));
        assertTrue(BandConnectionManager.peekInstance().isConnected());
        // Once connected, the side menu's label reads connected and its connect entry is disabled.
        assertEquals(main.getString(R.string.act_body_abb_connected),
                ((TextView) main.findViewById(R.id.connect_check_textview)).getText().toString());
        assertFalse(main.findViewById(R.id.connect_view).isEnabled());
        // The connect chain ends with the band's live stream switched on.
        assertTrue(band.streaming);
    }

    @Test
    public void locationGrantedAtThePromptConnects() throws InterruptedException {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:03");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ATrackerMain main = TestApp.startSetUp(band);
        TestApp.advertise(band, 3); // the start's connect has given up by the time of the answer
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        // Granted in the shadow before the result arrives, so a permission check made while
        // handling the answer agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Dialog connecting = ShadowDialog.getLatestDialog();
        // Granting starts a new connect behind a showing progress dialog, since the start's own
        // attempt has already given up.
        assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
        TestApp.connect(band);

        assertTrue(band.commands().startsWith("0A 0A 1A"));
        assertTrue(BandConnectionManager.peekInstance().isConnected());
        // The dialog is dismissed after a wait on another thread, so the loop sleeps in real time,
        // at most 100 × 20 ms = 2 s, and runs the main looper each round to deliver the dismissal.
        for (int i = 0; i < 100 && connecting.isShowing(); i++) { // the wait polls on its own thread
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(connecting.isShowing());
    }

    @Test
    public void sideMenuConnectsOnceLocationIsGrantedInSettings() {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:02");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ATrackerMain main = TestApp.startSetUp(band);
        // The permission and its group are made known to the platform before the prompt is
        // answered.
        TestApp.platformPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                "android.permission-group.LOCATION");
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        // Refusing here makes the later Connect meet a permission that was already refused once.
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        TestApp.advertise(band, 3);
        // The start's connect cannot run without location, so the band stays unconnected while it
        // advertises.
        assertFalse(BandConnectionManager.peekInstance().isConnected());

        // Side menu, Connect, refused before: the permission library's dialog; Settings (request
        // 255), location granted there, back: the side menu connects.
        main.findViewById(R.id.connect_view).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button leads to the Settings screen.
        Intent settings = shadowOf(main).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Settings returns RESULT_CANCELED with no data, so the connect that follows depends on
        // the permission now being granted, not on the result code.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        TestApp.connect(band);
        assertTrue(BandConnectionManager.peekInstance().isConnected());
    }

    @Test
    public void bandPairedElsewhereIsDeregistered() {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01");
        // A key unlike the one stored at set-up, so the check of the stored key with the band
        // fails.
        band.key = "ffeeddccbbaa";
        TestApp.startSetUp(band);
        TestApp.advertise(band, 10);

        assertNull(BandConnectionManager.peekInstance().getRegisteredAddress());
        assertFalse(BandConnectionManager.peekInstance().isConnected());
        Intent popup = shadowOf(app).getNextStartedActivity();
        // Other activities can be started during the failed connect; they are skipped until the
        // PopupActivity intent.
        while (!popup.getComponent().getClassName().equals(PopupActivity.class.getName())) {
            popup = shadowOf(app).getNextStartedActivity();
        }
        // The popup must be asked for dialog 14, with 0 as the default when the extra is absent.
        assertEquals(14, popup.getIntExtra("Dialog", 0));
    }
}
