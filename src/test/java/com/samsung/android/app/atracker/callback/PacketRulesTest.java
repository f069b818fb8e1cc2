/*
 * Feeds raw band payloads straight to the service's packet parser and checks what lands in
 * preferences and the database. Each test therefore needs the fresh band manager and parser that
 * startService gives. One test splits a reply into 20-byte and 7-byte pieces, one decodes and
 * saves a sleep table, and one checks the band's byte time format across a month end.
 */
package com.samsung.android.app.atracker.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Rules the band's packets rest on: a reply split over 20-byte notifications is joined before it is
 * handled, and sleep tables carry four 2-bit states per byte (raw 0 awake stored as '3', raw 3
 * uncounted stored as '0').
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PacketParser parser;

    @Before
    public void startService() {
        TestApp.startService();
        // The parser belongs to the band manager that the service start just created.
        parser = BandConnectionManager.peekInstance().packetParser;
    }

    @Test
    public void chunksAreJoinedIntoOnePacket() {
        byte[] packet = new byte[27];
        packet[1] = 25;
        packet[2] = (byte) 0x8C;
        System.arraycopy("0103 build 2024-01-02".getBytes(), 0, packet, 5, 21);

        // After the first 20 bytes the reply is held as pending, and the firmware version is not
        // stored yet.
        parser.parseCmdData(Arrays.copyOfRange(packet, 0, 20));
        assertTrue(parser.hasAppendedData());
        assertEquals(null, PreferenceHelper.getString(app, "setting_firmware_ver"));
        // The last 7 bytes complete the reply, which is then handled as a whole.
        parser.parseCmdData(Arrays.copyOfRange(packet, 20, 27));
        assertFalse(parser.hasAppendedData());
        assertEquals("0103", PreferenceHelper.getString(app, "setting_firmware_ver"));

        // A single byte leaves nothing pending, so the next packet is read on its own.
        parser.parseCmdData(new byte[] {0});
        assertFalse(parser.hasAppendedData());
        parser.parseCmdData(new byte[] {0, 2, (byte) 0x8B, 77});
        assertEquals(77, PreferenceHelper.getInt(app, "parser_battery_info"));
    }

    @Test
    public void sleepStatesAreDecodedTwoBitsAtATime() {
        // Yesterday in UTC, written into the table as a two-digit year and a month counted from 1.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.add(Calendar.DATE, -1);
        byte[] table = {0x6D, 0x6D, 0x6D, 0x6D, (byte) (utc.get(Calendar.YEAR) % 100),
                (byte) (utc.get(Calendar.MONTH) + 1), (byte) utc.get(Calendar.DAY_OF_MONTH), 22, 20, 0,
                0x1B, (byte) 0xE4, 0x7F, 0x7F, 0x7F, 0x7F};
        SleepSyncParser sleep = parser.getMainState();
        sleep.parseSleepData(table);
        // Parsing alone stores nothing; saveToDb writes the sleep and sleep_sync_raw rows.
        sleep.saveToDb();

        Cursor c = TrackerDatabase.readDb.rawQuery("SELECT awakecount, sleepcount FROM sleep", null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        assertEquals(2, c.getInt(1));
        c.close();
        c = TrackerDatabase.readDb.rawQuery("SELECT data FROM sleep_sync_raw", null);
        assertTrue(c.moveToFirst());
        assertEquals(60, c.getString(0).length());
        // The stored string doubles as the failure message, so a mismatch shows what was saved.
        assertTrue(c.getString(0), c.getString(0).contains("0000" + "31200213" + "0000"));
        c.close();
    }

    @Test
    public void bandTimesAreCountedAcrossAMonthEnd() {
        // Two-digit year, month from 1, 24-hour hour, as the band sends them and as
        // currentTimeBytes builds them; the last byte is the zone offset.
        byte[] before = {26, 2, 28, 23, 59, 50, 0};
        byte[] after = {26, 3, 1, 0, 0, 10, 0};
        // Ten seconds before midnight that ends a month and ten seconds after it are 20 s apart
        // only if the month and the day roll over together.
        assertEquals(20, ByteTimeUtil.bytesToEpochSeconds(after) - ByteTimeUtil.bytesToEpochSeconds(before));
    }
}
