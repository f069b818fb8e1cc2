/*
 * Shows a full-screen set of swipeable help pages, with a row of dots marking the current page.
 * Closing it with the button stores the checkbox state under "help_invaild" and in
 * ATrackerMain.helpNeeded. It then closes ATrackerMain's introDialog if that is showing, shows the
 * action bar and may start an automatic band connection. The back key only closes the dialogs and
 * shows the action bar. Both paths need ATrackerMain.getInstance() to be non-null.
 */
package com.samsung.android.app.atracker.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.HelpPagerAdapter;

public class HelpDialog extends Dialog implements View.OnClickListener
{
    public static final String TAG =
            "[ActivityTracker][" + HelpDialog.class.getSimpleName() + "]";

    Context context;
    private LayoutInflater inflater;
    private ViewPager pager;
    private Button helpButton;
    private CheckBox helpCheck;
    /**
     * Set in onCreate from BandConnectionManager.getInstance; onClick depends on it being set.
     */
    private BandConnectionManager linkManager = null;
    /**
     * Index of the dot that is currently highlighted; it starts at 0 to match the pager's first
     * page.
     */
    private int currentPage;
    private LinearLayout pageMarkLayout;
    private HelpPagerAdapter pagerAdapter;

    public HelpDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
    }

    @Override
    public void onBackPressed()
    {
        // Unlike the button, the back key leaves the checkbox unsaved and attempts no connection.
        if (ATrackerMain.getInstance().introDialog != null && ATrackerMain.getInstance().introDialog
                .isShowing()) {
            ATrackerMain.getInstance().introDialog.cancel();
            ATrackerMain.getInstance().introDialog.dismiss();
            ATrackerMain.getInstance().introDialog = null;
        }
        ATrackerMain.getInstance().showActionBar();
        dismiss();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.help_button:
                AppLogger.logVerbose(TAG, "onClick - help_button");
                if (ATrackerMain.getInstance().introDialog != null
                        && ATrackerMain.getInstance().introDialog.isShowing()) {
                    ATrackerMain.getInstance().introDialog.cancel();
                    ATrackerMain.getInstance().introDialog.dismiss();
                    ATrackerMain.getInstance().introDialog = null;
                }
                // PreIntroDialog reads this key back into helpNeeded and opens no help dialog
                // while it is true, so a checked box stops this dialog from appearing on later
                // launches.
                PreferenceHelper.setBoolean(context,
                        "help_invaild", helpCheck.isChecked());
                ATrackerMain.getInstance().helpNeeded = helpCheck.isChecked();

                ATrackerMain.getInstance().showActionBar();
                dismiss();

                // Connects only when Bluetooth is on, linkManager reports registered but not
                // connected, and the "connect_link_loss_state" preference is false.
                if (linkManager.getBluetoothAdapter().isEnabled()) {
                    if (linkManager.isRegistered() && !linkManager.isConnected() && !PreferenceHelper
                            .getBoolean(context, "connect_link_loss_state")) {
                        linkManager.autoConnect(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_intro_help);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        inflater = getLayoutInflater();

        helpButton = (Button) findViewById(R.id.help_button);
        helpCheck = (CheckBox) findViewById(R.id.help_check);
        linkManager = BandConnectionManager.getInstance(context);

        helpButton.setOnClickListener(this);

        pagerAdapter = new HelpPagerAdapter(context, inflater);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pageMarkLayout = (LinearLayout) findViewById(R.id.page_mark);
        currentPage = 0;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
                // Moves the highlight: the old dot gets first_launch_circle and the new one gets
                // first_launch_white_circle, so going from page 0 to page 1 dims dot 0 and lights
                // dot 1. page_mark needs one child per page, or getChildAt returns null.
                pageMarkLayout.getChildAt(currentPage)
                        .setBackgroundResource(R.drawable.first_launch_circle);
                pageMarkLayout.getChildAt(position)
                        .setBackgroundResource(R.drawable.first_launch_white_circle);
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

}
