package com.samsung.android.app.atracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J5: with the band connected, Home's sync icon fetches the band's step and sleep tables into
 * pedometer, sleep and sleep_sync_raw, rebuilds the daily step totals, confirms them to the band
 * and refreshes Home.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * Runs the query on the static readDb and renders each row as its columns' strings separated
     * by spaces and ended with ';', so an empty result gives "" and a whole table compares as one
     * string.
     */
    private static String rows(String sql) {
        Cursor c = TrackerDatabase.readDb.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : " ").append(c.getString(i));
            }
            sb.append(';');
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void syncIconStoresTheBandsTables() {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01");
        ATrackerMain main = TestApp.startSetUp(band);
        // The app in use for some days: its first-run day rows are three days old.
        TrackerDatabase.writeDb.execSQL("UPDATE today_pedo SET date = ?",
                new Object[] {TestApp.at(3, 0, 0)});
        TestApp.advertise(band, 10);
        long t = TestApp.at(1, 10, 0);
        // Going by the asserted rows, the arguments after the time are steps, calories and
        // distance; the second and third records are 15 minutes (900000 ms) apart on the same day.
        band.addSteps(TestApp.at(2, 10, 0), 420, 20, 300)
                .addSteps(t, 100, 5, 70).addSteps(t + 900000L, 200, 9, 140);
        // the app files sleep counts under the band's (UTC) hour, a half hour off in some zones
        long sleep = TestApp.at(1, 23, 0) - TestApp.at(1, 23, 0) % 3600000L;
        band.addSleep(sleep, 1, 1, 1, 0, 1, 1, 2, 1);

        main.findViewById(R.id.sync_image).performClick();
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        // Each band record becomes its own pedometer row with active 1; the day totals below
        // follow from them: two days back 420, yesterday 100 + 200 = 300, three days back 0.
        assertEquals(TestApp.at(2, 10, 0) + " 420 300 20 1;" + t + " 100 70 5 1;"
                + (t + 900000L) + " 200 140 9 1;",
                rows("SELECT date, step, distance, calorie, active FROM pedometer ORDER BY date"));
        // The daily totals are rebuilt from the first day row on.
        assertEquals(TestApp.at(3, 0, 0) + " 0;" + TestApp.at(2, 0, 0) + " 420;"
                + TestApp.at(1, 0, 0) + " 300;",
                rows("SELECT date, step FROM today_pedo ORDER BY date"));
        assertEquals(sleep + " 1 6;", rows("SELECT date, awakecount, sleepcount FROM sleep"));
        // Local minute at which that UTC hour starts: 0 in whole-hour zones, 30 in zones offset by
        // a half hour.
        int minute = (int) ((sleep + TimeZone.getDefault().getOffset(sleep)) / 60000L % 60);
        StringBuilder raw = new StringBuilder();
        // Expected raw row: 60 per-minute characters, '0' except for the eight band values placed
        // from that minute on.
        for (int i = 0; i < 60; i++) {
            raw.append(i >= minute && i < minute + 8 ? "11131121".charAt(i - minute) : '0');
        }
        // The raw row is keyed to the start of the local hour, the sleep time minus that minute
        // offset.
        assertEquals((sleep - minute * 60000L) + " " + raw + ";",
                rows("SELECT date, data FROM sleep_sync_raw"));
        // The confirm command appears a second time, after the fetch.
        assertTrue(band.commands().lastIndexOf("03 2A") > band.commands().indexOf("03 2A"));
        assertTrue(PreferenceHelper.getLong(app, "last_sync_time") > t);
    }

    @Test
    public void tableWithoutEndMarkerIsNeitherStoredNorConfirmed() {
        BandStandIn band = TestApp.band("AA:BB:CC:DD:EE:01");
        ATrackerMain main = TestApp.startSetUp(band);
        TestApp.advertise(band, 10);
        band.addSteps(TestApp.at(1, 10, 0), 100, 5, 70);
        band.cutEndMarker = true;

        main.findViewById(R.id.sync_image).performClick();
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        assertEquals("", rows("SELECT date FROM pedometer"));
        // The command appears only once, so no confirm followed the cut table.
        assertEquals(band.commands().indexOf("2A"), band.commands().lastIndexOf("2A"));
        System.out.println("cmds " + band.commands());
    }
}
