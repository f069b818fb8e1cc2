package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
