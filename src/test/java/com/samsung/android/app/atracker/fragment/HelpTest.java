/*
 * Covers the help shown at first start and the help screen in the side menu. The test starts the
 * service, applies the default preferences and marks a first connection before the main activity
 * is built, and then expects a HelpDialog once the looper has idled. It pages the dialog to its
 * last page, ticks its checkbox and closes it, which must store help_invaild as true. It then
 * opens the help screen through the side menu. There it checks the page count, a title among the
 * attached pages, and which page mark is highlighted.
 */
package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.common.HelpDialog;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J24: the help dialog at start and the help screen of the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpDialogDontShowAgainAndHelpScreenPages() {
        TestApp.startService();
        PreferenceDefaults.setDefaultPreferences(RuntimeEnvironment.getApplication());
        // The flag is set before the activity is built, so it is already in place when the main
        // activity creates itself.
        BandConnectionManager.peekInstance().setFirstConnection(true);
        ATrackerMain main = Robolectric.buildActivity(ATrackerMain.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        ViewPager dialogPager = (ViewPager) help.findViewById(R.id.pager);
        // Index 6 is the last of the seven pages.
        dialogPager.setCurrentItem(6);
        LinearLayout marks = (LinearLayout) help.findViewById(R.id.page_mark);
        assertEquals(7, marks.getChildCount());
        ((CheckBox) help.findViewById(R.id.help_check)).setChecked(true);
        // The check box is ticked before the button is pressed, so the close also stores the
        // preference asserted below.
        help.findViewById(R.id.help_button).performClick();
        assertFalse(help.isShowing());
        assertTrue(PreferenceHelper.getBoolean(main, "help_invaild"));

        main.findViewById(R.id.drawr_list_help).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup);
        assertTrue(screen instanceof HelpFragment);
        ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        // Moving to the last page changes the page marks; the idle afterwards lets the pager
        // attach the pages around it.
        pager.setCurrentItem(6);
        ShadowLooper.idleMainLooper();
        String titles = "";
        // The pager only keeps the pages near the current one as children. The loop therefore
        // joins the titles of those pages, and the deregister title must be among them.
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles += ((TextView) pager.getChildAt(i).findViewById(R.id.help_title)).getText() + "|";
        }
        assertTrue(titles.contains(main.getString(R.string.act_header_abb_help_deregister)));
        LinearLayout screenMarks = (LinearLayout) screen.getView().findViewById(R.id.page_mark);
        // getCreatedFromResId shows which drawable each mark was made from. The current page,
        // index 6, has the white circle, and index 0 has the plain one.
        assertEquals(R.drawable.first_launch_white_circle,
                shadowOf(screenMarks.getChildAt(6).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.first_launch_circle,
                shadowOf(screenMarks.getChildAt(0).getBackground()).getCreatedFromResId());
    }
}
