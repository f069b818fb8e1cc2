/*
 * Sends a find request to the connected band and blocks the start button during a countdown of
 * about eleven seconds. The start button is enabled by the connection listener on connect and
 * disabled on disconnect, and stays disabled while a countdown thread is alive. The button, the
 * progress bar, the context and the thread are static fields, so the static countdownHandler can
 * reach them. CountdownThread posts counts 0 to 10 to that handler, once a second. At count 10 the
 * handler clears the thread, hides the bar and re-enables the button if the band is still
 * connected. onDestroy sets the views to null, so later messages are dropped.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

/**
 * Screen with a start button that triggers the tracker search and shows a
 * progress bar while a short countdown runs.
 */
public class FindTrackerFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener {

    public static final String TAG = "[ActivityTracker]["
            + FindTrackerFragment.class.getSimpleName() + "]";

    private ActionBar actionBar;
    private View customActionBarView;
    private View headerBtnLayout;
    private TextView headerText;
    /**
     * These static fields are set in onCreateView and set to null in onDestroy. countdownHandler
     * checks progressBar for null before it touches any of them.
     */
    private static Button startButton;
    private static ProgressBar progressBar;
    private static Context activity;

    /**
     * Static so it outlives a fragment instance. A rebuilt view sees a countdown that is still
     * running and keeps the button disabled.
     */
    private static CountdownThread countdownThread;

    /**
     * Registered in onCreateView. onConnect leaves the button alone while a countdown is running,
     * so a reconnect cannot cut the countdown short.
     */
    private CallbackDispatcher.ConnectListener accessoryListener = new CallbackDispatcher.ConnectListener() {
        @Override
        public void onConnect() {
            AppLogger.logVerbose(TAG,
                    "<connectionListener> : <OnAccessoryAttached>");

                // onCreateView leaves a non-null, unstarted thread here. So this runs whenever no
                // countdown thread is alive.
                if (countdownThread == null || !countdownThread.isAlive()) {
                    updateStartButton(true);
                }

        }

        @Override
        public void onDisconnect() {
            AppLogger.logVerbose(TAG, "<connectionListener> : <OnDetached>");
            updateStartButton(false);
        }
    };

    /**
     * Background, text colour and enabled state always change together. This needs startButton and
     * activity to be non-null, which holds only between onCreateView and onDestroy.
     */
    private void updateStartButton(boolean isEnabled) {
        if (isEnabled) {
            startButton.setBackgroundResource(R.drawable.trial_start_button);
            startButton.setTextColor(activity.getResources().getColor(
                    R.color.White));
            startButton.setEnabled(true);
        } else {
            startButton.setBackgroundResource(R.drawable.trial_init_button);
            startButton.setTextColor(activity.getResources().getColor(
                    R.color.Gray));
            startButton.setEnabled(false);
        }

    }

    // Builds the view, sets a custom action bar and registers the connection listener
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLogger.logVerbose(TAG, "onCreateView()");
        View root = inflater.inflate(R.layout.fragment_atracker_search,
                container, false);

        activity = getActivity();

        actionBar = getActivity().getActionBar();

        customActionBarView = inflater
                .inflate(R.layout.action_bar_custom, null);

        // Disable the Up button
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(
                R.drawable.s_band_action_bar_bg));

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customActionBarView, layoutParams);

        // Creates an unstarted thread only when none exists. A countdown that is already running
        // is kept.
        if (countdownThread == null) {
            countdownThread = new CountdownThread(countdownHandler);
        }

        headerBtnLayout = customActionBarView
                .findViewById(R.id.header_btn_layout);
        headerText = (TextView) customActionBarView
                .findViewById(R.id.header_text);
        startButton = (Button) root.findViewById(R.id.myaps_search_start_btn);
        progressBar = (ProgressBar) root.findViewById(R.id.myaps_progressbar);

        // A view rebuilt in the middle of a countdown starts with the button disabled. The handler
        // shows the progress bar again on its next message.
        if (countdownThread.isAlive()) {
            updateStartButton(false);
        }

        startButton.setOnClickListener(this);

        headerText.setText(R.string.act_header_abb_find_my_tracker);

        headerBtnLayout.setOnClickListener(this);

        // Unregistered in onDestroy(). A rebuild from onConfigurationChanged registers it again.
        CallbackDispatcher.getInstance().registerListener(accessoryListener);

        return root;
    }

    @Override
    public void onDestroy() {
        // Sets the static views to null before super.onDestroy, so messages still queued for
        // countdownHandler take its null branch.
        AppLogger.logVerbose(TAG, "onDestroy()");

        // Restore the default action bar
        actionBar
                .setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);

        CallbackDispatcher.getInstance()
                .unregisterListener(accessoryListener);

        startButton = null;
        progressBar = null;
        activity = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        AppLogger.logVerbose(TAG, "onClick  v.getId() = " + v.getId());
        switch (v.getId()) {
        case R.id.myaps_search_start_btn:
            // The request is sent first, then the button is disabled and the bar shown. Disabling
            // the button blocks further taps until the handler or onConnect enables it again.
            BandConnectionManager.peekInstance().reqFindMyDevice();
            updateStartButton(false);
            progressBar.setVisibility(View.VISIBLE);

            countdownThread = null;
            countdownThread = new CountdownThread(countdownHandler);
            countdownThread.start();

            break;
        case R.id.header_btn_layout:
            getActivity().getSupportFragmentManager().popBackStack();
            break;
        }
    }

    /**
     * Sends 11 messages holding counts 0 to 10, each after a sleep of about one second, so the
     * last one arrives about 11 seconds after start. An interrupt only logs and skips the rest of
     * that sleep.
     */
    private class CountdownThread extends Thread {
        Handler handler;
        int count;

        CountdownThread(Handler h) {
            handler = h;
        }

        @Override
        public void run() {
            count = 0;
            // Sends one count per second, from 0 to 10
            while (count < 11) {
                try {
                    Thread.sleep(1000); // Wait about 1 second
                } catch (InterruptedException e) {
                    AppLogger.logError("ERROR", "Thread was Interrupted");
                }
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();

                bundle.putInt("count", count); // Put count data into Bundle.

                msg.setData(bundle); // Put bundle into Message
                handler.sendMessage(msg);
                count++; // Counts up by one.
            }
        }
    }

    /**
     * Example: count 4 only keeps the bar visible. Count 10 ends the countdown: the thread is
     * cleared, the button is enabled if the band is connected, and the bar is hidden. Every count
     * below 10 only keeps the bar visible.
     */
    static final Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bun = msg.getData();
            int count = bun.getInt("count");
            // With no view, every message is dropped. Count 10 still clears the thread, so the
            // next onCreateView creates a fresh one and does not see a finished countdown as
            // alive.
            if (progressBar == null) {
                if (count >= 10) {
                    countdownThread = null;
                }
                return;
            }
            progressBar.setVisibility(View.VISIBLE);

            if (count >= 10) {
                countdownThread.interrupt();
                countdownThread = null;

                if (BandConnectionManager.peekInstance()
                        .isConnected()) {

                    startButton
                            .setBackgroundResource(R.drawable.trial_start_button);
                    startButton.setTextColor(activity.getResources().getColor(
                            R.color.White));
                    startButton.setEnabled(true);
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The view is rebuilt in place by running onCreateView again, which re-registers
        // accessoryListener and reassigns the static views.
        ViewGroup rootLayout = (ViewGroup) getView();
        rootLayout.removeAllViews();
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = onCreateView(inflater2, rootLayout, null);
        rootLayout.addView(v);
        super.onConfigurationChanged(config);
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns true, which consumes the touch, while the main drawer is open. Otherwise it
		// returns false and the touch passes on to the view.
		return ATrackerMain.getInstance().isDrawerOpen();
	}

}
