package com.samsung.android.lib.permissionlib.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.lib.permissionlib.PermissionLibResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The permission library's own dialog: once the system prompt has been denied, asking again shows
 * it; Cancel reports the refusal, Settings opens the app's details screen and the grant made there
 * is reported when that screen returns (request 255).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {

    private ATrackerMain main;

    private void openExportScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TestApp.setUp(null);
        TestApp.platformPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission-group.STORAGE");
        main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.drawr_list_setting).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) main.findViewById(R.id.setting_menu_list)).performItemClick(2);
        ShadowLooper.idleMainLooper();
    }

    /** Export, Yes on its confirmation; returns the dialog showing after that. */
    private AlertDialog export() {
        main.findViewById(R.id.data_export).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private File[] backups() {
        File[] files = new File(Environment.getExternalStorageDirectory() + "/Samsung activity tracker/Backup/").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void deniedPermissionShowsDialogWhoseButtonsCancelOrOpenSettings() throws Exception {
        openExportScreen();
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        export();
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(prompt.requestCode, new String[] {storage},
                new int[] {PackageManager.PERMISSION_DENIED});

        // Asked again: the library's dialog, titled with the app name, listing the permission.
        AlertDialog dialog = export();
        TextView title = (TextView) dialog.findViewById(PermissionLibResources.IdRes.tv_title);
        assertTrue(title.getText().toString().contains(main.getString(R.string.act_app_name)));
        assertEquals(1, ((ListView) dialog.findViewById(PermissionLibResources.IdRes.lv_permissionList)).getCount());
        assertEquals(View.GONE, dialog.findViewById(PermissionLibResources.IdRes.tv_contentText).getVisibility());
        assertEquals(main.getString(PermissionLibResources.StringRes.button_cancel),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Cancel: closed, reported as refused, so no export starts (it would show its progress).
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Settings: the app's details screen for request 255; granted there, the export runs.
        export().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        for (int i = 0; i < 250 && backups().length == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, backups().length);
    }
}
