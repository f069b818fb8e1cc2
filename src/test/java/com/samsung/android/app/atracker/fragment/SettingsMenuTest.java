/*
 * Starts a set-up app and checks the settings menu reached from the side menu and the share
 * action. The first test clicks each menu entry in list order, checks the class of the screen
 * shown, and pops the back stack to return to the menu before the next entry. The second denies
 * storage, triggers share, and checks through chooserStarted that the chooser starts only once the
 * permission result comes back granted.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Issue 12: from the side menu, Settings opens the settings menu and each entry opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    private ATrackerMain startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ATrackerMain main = TestApp.startSetUp(null);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private Fragment shown(ATrackerMain main) {
        // Idles first so posted fragment transactions are committed before the lookup.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
    }

    @Test
    public void settingsItemOpensMenuAndEachEntryItsScreen() {
        ATrackerMain main = startApp();
        main.findViewById(R.id.drawr_list_setting).performClick();
        assertTrue(shown(main) instanceof SettingMenuFragment);

        // Expected screens in the order of the menu list: clicking index i must show screens[i].
        Class<?>[] screens = {DeviceSettingFragment.class, GoalFragment.class,
                DataImportExportFragment.class, AboutTrackerFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // Looked up again on each pass, after the back stack has brought the menu back.
            ListView menu = (ListView) main.findViewById(R.id.setting_menu_list);
            shadowOf(menu).performItemClick(i);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
            // Popping returns to the menu, so the next index clicks the same list.
            main.getSupportFragmentManager().popBackStack();
            assertTrue(shown(main) instanceof SettingMenuFragment);
        }
    }

    /** Whether the share chooser was among the activities started since the last look. */
    private static boolean chooserStarted(ATrackerMain main) {
        boolean chooser = false;
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // a later call sees only newer starts.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Any chooser among them makes the result true; other started activities are passed
            // over.
            chooser |= Intent.ACTION_CHOOSER.equals(i.getAction());
        }
        return chooser;
    }

    @Test
    public void shareWaitsForTheStoragePermission() {
        ATrackerMain main = startApp();
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);

        // Storage denied: share asks for it first and shares nothing yet.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(storage, request.requestedPermissions[0]);
        // This call also drains the earlier starts, so the later check sees only what started
        // after the grant.
        assertFalse(chooserStarted(main));

        // Granted: the screenshot goes to the share chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The result is delivered by hand with the request code the app used in its request.
        main.onRequestPermissionsResult(request.requestCode, new String[] {storage},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(chooserStarted(main));
    }
}
