package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;

/**
 * Settings screen opened from the side menu's Settings item. Each row opens its screen on the
 * back stack through ATrackerMain.showSettingFragment; those screens pop back here with their
 * header button.
 */
public class SettingMenuFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "[ActivityTracker][" + SettingMenuFragment.class.getSimpleName() + "]";

    /**
     * Row titles, in the order of the switch in onItemClick.
     */
    private static final int[] MENU_TITLES = {
            R.string.act_header_abb_my_activity_tracker,
            R.string.act_header_goal_settings,
            R.string.act_header_abb_import_export_data,
            R.string.act_header_abb_about_tracker
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logVerbose(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_setting_menu, container, false);
        Context context = getActivity();

        // Standard bar, as on the other side menu screens. The screens opened from here put their
        // custom header back to these options when they close, and this view is built again.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.s_band_action_bar_bg));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ATrackerMain.getInstance().setTitle(context.getResources().getString(R.string.act_header_settings));

        String[] titles = new String[MENU_TITLES.length];
        for (int i = 0; i < MENU_TITLES.length; i++) {
            titles[i] = context.getResources().getString(MENU_TITLES[i]);
        }
        ListView menuList = (ListView) view.findViewById(R.id.setting_menu_list);
        menuList.setAdapter(new ArrayAdapter<String>(context, R.layout.setting_menu_item, R.id.setting_menu_text, titles));
        menuList.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        android.support.v4.app.Fragment fragment;
        switch (position) {
        case 0:
            fragment = new DeviceSettingFragment();
            break;
        case 1:
            fragment = new GoalFragment();
            break;
        case 2:
            fragment = new DataImportExportFragment();
            break;
        case 3:
            fragment = new AboutTrackerFragment();
            break;
        default:
            return;
        }
        ATrackerMain.getInstance().showSettingFragment(fragment);
    }
}
