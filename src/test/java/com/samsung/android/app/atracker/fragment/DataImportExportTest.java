/*
 * Exports the app database to the Backup folder on external storage and imports it back through
 * the data settings screen. Each test confirms a row's dialog, waits for the background task and
 * checks the summed pedometer steps. The first test grants storage access through the activity's
 * permission callback and checks that import overwrites rows changed after the export. The second
 * test edits the exported file with SQLiteDatabase to rename a table and then add future rows, and
 * expects popups 11 and 9 with the current data kept.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.manager.PopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * J21: export copies the database to the Backup folder; import of a *.db replaces the data unless
 * the backup has other table names (popup 11) or data in the future (popup 9).
 */
@RunWith(RobolectricTestRunner.class)
public class DataImportExportTest {

    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private ATrackerMain main;

    /**
     * Settings row 2 opens the data screen; the coarse location grant is made before the app
     * starts.
     */
    private void openScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main = TestApp.startSetUp(null);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.drawr_list_setting).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) main.findViewById(R.id.setting_menu_list)).performItemClick(2);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row, then Yes on the confirmation. */
    private void tapAndConfirm(int row) {
        main.findViewById(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The transfer runs on the app's background thread; waits (bounded) for it and the looper. */
    private void awaitTransfer(int doneToast) throws InterruptedException {
        // A doneToast of 0 waits for the task flag alone. The loop gives up after 250 rounds of 20
        // ms sleep plus 100 ms of looper time and returns silently, leaving the failure to the
        // assertions that follow.
        String text = doneToast == 0 ? null : main.getString(doneToast);
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (BandConnectionManager.peekInstance().isTaskDone()
                    && (text == null || text.equals(ShadowToast.getTextOfLatestToast()))) {
                return;
            }
        }
    }

    private File backupDir() {
        return new File(Environment.getExternalStorageDirectory() + "/Samsung activity tracker/Backup/");
    }

    private int steps() {
        // SUM over no rows is SQL NULL, which the cursor's getInt reads as 0.
        Cursor c = TrackerDatabase.readDb.rawQuery("SELECT SUM(step) FROM pedometer", null);
        c.moveToFirst();
        int sum = c.getInt(0);
        c.close();
        return sum;
    }

    /**
     * Only date and step are set; every other pedometer column keeps its default.
     */
    private void addPedometer(SQLiteDatabase db, long date, int step) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("step", step);
        db.insert("pedometer", null, values);
    }

    /** The Dialog extra of the last PopupActivity the app started, or -1. */
    private int lastPopup() {
        // Drains every started activity, so besides returning the last PopupActivity's Dialog
        // extra it also empties the queue for the next check.
        int type = -1;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (PopupActivity.class.getName().equals(intent.getComponent().getClassName())) {
                type = intent.getIntExtra("Dialog", -1);
            }
        }
        return type;
    }

    @Test
    public void exportCopiesDatabaseAndImportRestoresIt() throws Exception {
        openScreen();
        // An hour back keeps the row in the past, so the future-data check does not reject it.
        long hourAgo = System.currentTimeMillis() - 3600000L;
        addPedometer(TrackerDatabase.writeDb, hourAgo, 1234);

        // Export asks for READ_EXTERNAL_STORAGE first; the grant comes back through the activity.
        tapAndConfirm(R.id.data_export);
        // The grant is delivered by calling onRequestPermissionsResult by hand with the request
        // code the activity used.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(request.requestCode, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        awaitTransfer(R.string.act_tpop_export_data_done);

        File[] backups = backupDir().listFiles();
        assertEquals(1, backups.length);
        // The name must be atracker_, eight digits, an underscore, six digits and .db.
        assertTrue(backups[0].getName().matches("atracker_\\d{8}_\\d{6}\\.db"));

        // Data changes after the export; importing the backup brings the exported rows back.
        TrackerDatabase.writeDb.delete("pedometer", null, null);
        addPedometer(TrackerDatabase.writeDb, hourAgo, 99);
        tapAndConfirm(R.id.data_import);
        awaitTransfer(R.string.act_tpop_import_data_done);
        assertEquals(1234, steps());
    }

    @Test
    public void importRejectsForeignOrFutureDatabase() throws Exception {
        openScreen();
        // Granting storage first lets export run without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        addPedometer(TrackerDatabase.writeDb, System.currentTimeMillis() - 3600000L, 500);
        tapAndConfirm(R.id.data_export);
        awaitTransfer(R.string.act_tpop_export_data_done);
        File backup = backupDir().listFiles()[0];
        // Clears the popups started so far, so the next lastPopup sees only the import's.
        lastPopup();

        // A database from elsewhere: one table under another name.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        other.execSQL("ALTER TABLE trophy RENAME TO trophies");
        other.close();
        tapAndConfirm(R.id.data_import);
        awaitTransfer(0);
        // The import must start popup 11 and leave the 500 steps untouched.
        assertEquals(11, lastPopup());
        assertEquals(500, steps());

        // The app's own tables, but with steps and sleep dated tomorrow.
        other = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The rename is undone first, so only the rows dated a day ahead can be why the import is
        // refused.
        other.execSQL("ALTER TABLE trophies RENAME TO trophy");
        long tomorrow = System.currentTimeMillis() + 86400000L;
        addPedometer(other, tomorrow, 7000);
        ContentValues sleep = new ContentValues();
        sleep.put("date", tomorrow);
        other.insert("sleep", null, sleep);
        other.close();
        tapAndConfirm(R.id.data_import);
        awaitTransfer(0);
        assertEquals(9, lastPopup());
        assertEquals(500, steps());
        assertNotNull(main);
    }
}
