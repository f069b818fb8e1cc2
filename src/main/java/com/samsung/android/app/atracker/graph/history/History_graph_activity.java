package com.samsung.android.app.atracker.graph.history;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.fragment.HistoryFragment;

/**
 * Hosts the history list (HistoryFragment) for the intent's ACTION: 1000 step data, 1001 challenge
 * history, 1002 sleep data. A chosen step or sleep entry goes back to the caller as the result;
 * a chosen challenge opens its summary on top of the list.
 */
public class History_graph_activity extends FragmentActivity implements View.OnClickListener {

    public static final String logTag = "[ActivityTracker][" + History_graph_activity.class.getSimpleName() + "]";

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static History_graph_activity instance = null;

    /**
     * Returns the live screen, or null before onCreate and after onDestroy.
     */
    public static History_graph_activity getInstance() {
        return instance;
    }

    /**
     * instance is set first, because HistoryFragment reads it when its view is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        AppLogger.logVerbose(logTag, "onCreate()");

        setupActionBar();

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HistoryFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Custom action bar whose header button closes the screen, titled after ACTION.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        View actionBarView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.action_bar_custom, null);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_band_action_bar_bg));

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarView, params);

        TextView headerText = (TextView) actionBarView.findViewById(R.id.header_text);
        switch (getIntent().getIntExtra("ACTION", 0)) {
            case 1001:
                headerText.setText(R.string.act_header_challenges);
                break;
            case 1002:
                headerText.setText(R.string.act_header_sleep_log);
                break;
            default:
                headerText.setText(R.string.act_header_activity_log);
                break;
        }
        actionBarView.findViewById(R.id.header_btn_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_layout:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the chosen entry to the caller and closes the screen.
     */
    public void showDetailGraph(Intent i) {
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Called when the challenge history list resumes, for example back from a summary, which set
     * its own action bar: the list's action bar is set again.
     */
    public void onHistoryListResumed() {
        setupActionBar();
    }

    /**
     * Shows the fragment in place of the list; back returns to the list.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }
}
