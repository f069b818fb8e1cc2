package com.samsung.android.app.atracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.support.v4.content.FileProvider;

import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AlarmPlayer;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.DatabaseHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * The app as the tests start it: a new process, installed and set up, with a registered band.
 */
public final class TestApp {

    /** The key stored for a registered band, and the one a band from band() holds. */
    public static final String KEY = "0102030405aa";

    private TestApp() {
    }

    /** Drops the singletons the app keeps in statics, which a new app process starts without. */
    public static void reset() {
        ReflectionHelpers.setStaticField(BandConnectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AlarmPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(ATrackerMain.class, "sInstance", null);
        BandConnectionManager.setTrackerDatabase(null);
        TrackerDatabase.instance = null;
        DatabaseHelper.instance = null;
        new CallbackDispatcher();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A new app process: reset(), then ATrackerService started. */
    public static void startService() {
        reset();
        Robolectric.setupService(ATrackerService.class);
    }

    /** The band "Band" at this address, in range and holding KEY; Bluetooth on, location granted. */
    public static BandStandIn band(String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BandStandIn band = new BandStandIn(address, "Band");
        band.key = KEY;
        return band;
    }

    /** Stores the band in "Information" as registering it does: its address, its name and KEY. */
    public static void registerBand(BandStandIn band) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Information", 0).edit()
                .putString("DeviceAddress", band.device.getAddress()).putString("name", band.device.getName())
                .putString("PrivateKey", KEY).commit();
    }

    /**
     * An installed, set-up app in a new process, ATrackerMain not yet started: the service, the
     * first-run defaults, then the band registered (if one is given), help seen, the first link
     * made and the profile set.
     */
    public static Application setUp(BandStandIn band) {
        startService();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceDefaults.setDefaultPreferences(app);
        if (band != null) {
            registerBand(band);
        }
        PreferenceHelper.put(app, "help_invaild", true);
        PreferenceHelper.put(app, "first_connection", true);
        app.getSharedPreferences("Information", 0).edit().putString("set_profile", "true").commit();
        return app;
    }

    /** setUp(band), then ATrackerMain started. */
    public static ATrackerMain startSetUp(BandStandIn band) {
        setUp(band);
        return Robolectric.buildActivity(ATrackerMain.class).setup().get();
    }

    /**
     * Lets the band advertise once a second until the app is connected, at most 12 times (none
     * with Bluetooth off), then idles 2 s more.
     */
    public static void connect(BandStandIn band) {
        for (int i = 0; i < 12 && BluetoothAdapter.getDefaultAdapter().isEnabled()
                && !BandConnectionManager.peekInstance().isConnected(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            band.advertise();
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Lets the band advertise once a second for this many seconds, connected or not. */
    public static void advertise(BandStandIn band, int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            band.advertise();
        }
    }

    /** The time hour:minute on the day this many days ago (negative: days ahead). */
    public static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -daysAgo);
        return c.getTimeInMillis();
    }

    /** The platform's entries for a permission and its group, which a device holds. */
    public static void platformPermission(String name, String groupName) {
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = groupName;
        group.labelRes = android.R.string.untitled;
        group.icon = android.R.drawable.ic_menu_save;
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.group = groupName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(group);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
    }

    /** How many rows of trophy or recent_trophy hold this trophy type. */
    public static int count(String table, String type) {
        Cursor c = TrackerDatabase.readDb.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE type = ?",
                new String[] {type});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
