package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.database.DatabaseHelper;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.service.ATrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 12: from the side menu, Settings opens the settings menu and each entry opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /** Each test is a new app process: drop the singletons an earlier test left in this class loader. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(BandConnectionManager.class, "instance", null);
        BandConnectionManager.setTrackerDatabase(null);
        TrackerDatabase.instance = null;
        DatabaseHelper.instance = null;
    }

    private ATrackerMain startApp() {
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.setupService(ATrackerService.class);
        // The app's own first-run defaults, then the flags that setup and help leave behind.
        PreferenceDefaults.setDefaultPreferences(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_connection", true).putBoolean("help_invaild", true).commit();
        ATrackerMain main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private Fragment shown(ATrackerMain main) {
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
    }

    @Test
    public void settingsItemOpensMenuAndEachEntryItsScreen() {
        ATrackerMain main = startApp();
        main.findViewById(R.id.drawr_list_setting).performClick();
        assertTrue(shown(main) instanceof SettingMenuFragment);

        Class<?>[] screens = {DeviceSettingFragment.class, GoalFragment.class,
                DataImportExportFragment.class, AboutTrackerFragment.class};
        for (int i = 0; i < screens.length; i++) {
            ListView menu = (ListView) main.findViewById(R.id.setting_menu_list);
            shadowOf(menu).performItemClick(i);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
            main.getSupportFragmentManager().popBackStack();
            assertTrue(shown(main) instanceof SettingMenuFragment);
        }
    }
}
