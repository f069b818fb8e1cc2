/*
 * Shows an activity log list, passed as a parcelable array list in the launching intent, in a
 * full-screen StreamingLineGraph, and lets the user share a screenshot of the window. onCreate
 * builds a custom action bar, feeds the graph along with an isToday flag, and posts a message that
 * sets graphReady after one second. Until then, or while the graph's drawing state is false, a
 * single tap or onPause finishes the activity. Sharing goes through a runtime-permission check
 * whose results arrive via a CallbackDispatcher listener that is registered in onCreate and
 * removed in onDestroy.
 */
package com.samsung.android.app.atracker.graph;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.lib.permissionlib.request.PermissionRequester;
import com.samsung.android.lib.permissionlib.request.PermissionManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity shows full size graph of activity information
 */
public class FullSizeStreamGraph extends Activity implements View.OnClickListener {

    // TAG for logging information
    public static String logTag = "[ActivityTracker][" + FullSizeStreamGraph.class.getSimpleName()
            + "]";

    private ActionBar actionBar;
    private View actionBarView;
    private View headerBackButton;
    private TextView headerTextView;
    private Drawable actionBarBackground;

    private View decorView;
    private Bitmap screenshotBitmap;
    /**
     * Set only by shareScreenshot and cleared by onResume and onCreate; while true, onPause does
     * not finish the activity.
     */
    private boolean sharing;

    /**
     * Application context, assigned early in onCreate; the FileProvider authority and the
     * permission dialog label are read through it.
     */
    private Context appContext;

    // Permission
    private PermissionManager mpermissionHelper;
    private CallbackDispatcher permissionDispatcher;
    /**
     * Passes platform permission results to mpermissionHelper; before the first share request
     * creates the helper, results are dropped.
     */
    private CallbackDispatcher.PermissionResultListener permissionListener;

    /**
     * Capture current screen and launch sharing options
     * 
     * This method enables the drawing cache of the window's decor view, saves
     * the cached bitmap to a file and then sends an intent for launching the
     * share selection popup.
     */
    private void shareScreenshot() {
        decorView = this.getWindow().getDecorView();
        // Enabling the drawing cache first makes getDrawingCache return a bitmap of the full
        // window, action bar included.
        decorView.setDrawingCacheEnabled(true);
        screenshotBitmap = decorView.getDrawingCache();

        // A null path from saveBitmap means nothing is shared, and the drawing cache is not
        // switched off.
        String fileName = BandConnectionManager.peekInstance().saveBitmap(screenshotBitmap);

        if (fileName != null) {
            // Must be set before the chooser starts, because its arrival pauses this activity and
            // onPause would otherwise finish it.
            sharing = true;
            decorView.setDrawingCacheEnabled(false);

            Uri fileUri = null;

            // API 23 and later share a FileProvider content URI with authority
            // "<package>.provider", which needs a matching provider declared in the manifest;
            // earlier releases use a file URI.
            if (Build.VERSION.SDK_INT >= 23) {
                String authority = appContext.getApplicationContext().getPackageName()
                        + ".provider";
                fileUri = FileProvider.getUriForFile(appContext, authority, new File(fileName));
            } else {
                fileUri = Uri.fromFile(new File(fileName));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.putExtra("DocumentsUIPolicy", 1);

            startActivity(Intent.createChooser(share, this.getResources().getString(R.string.act_header_share_via)));
        }
    }

    /**
     * The helper is built once and reused. If any permission is denied, a request is started and
     * sharing waits for the helper's result listener. Otherwise the screenshot is shared
     * immediately.
     */
    private void checkPermissions5(String[] permission) {

        AppLogger.logVerbose(logTag, "checkPermissions()");

        if (mpermissionHelper == null) {
            mpermissionHelper = new PermissionManager(this, new PermissionRequester.ResultListener() {
                @Override
                public void onResult(String[] grantedPermission, String[] deniedPermission) {
                    // One denied permission is enough to skip sharing; only a result with none
                    // denied shares.
                    if (deniedPermission.length > 0) {
                        AppLogger.logInfo(logTag, "onPermissionDenied()");

                    } else {
                        AppLogger.logInfo(logTag, "onAllPermissionAllowed()");
                        shareScreenshot();
                    }
                }
            });
        }

        if (mpermissionHelper.isPermissionDenied(permission)) {
            AppLogger.logInfo(logTag, "check runtime permissions");
            // Returns before the user answers; the answer comes back later through the dispatcher
            // listener or onActivityResult.
            mpermissionHelper.requestPermissions(0, true, appContext.getResources().getString(
                    R.string.act_app_name), permission);
        } else {
            shareScreenshot();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with request code 255 go to the helper if it exists; all others are dropped.
        switch (requestCode) {
            case 255:
                if (mpermissionHelper != null) {
                    mpermissionHelper.onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        finish();
        super.onBackPressed();
    }

    /**
     * Closes the activity when the header button is clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The custom header button closes the activity; the listener is set in onCreate.
            case R.id.header_btn_layout:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Called once the activity is first created
     * 
     * This sets up the action bar and initializes the graph with the data
     * passed in the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullsizegraph);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Assigned before anything else reads it, so sharing and permission prompts can use it.
        appContext = getApplicationContext();

        actionBarBackground = this.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
        actionBar = getActionBar();
        actionBarView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.action_bar_custom, null);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setBackgroundDrawable(actionBarBackground);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarView, params);

        headerBackButton = actionBarView.findViewById(R.id.header_btn_layout);
        headerTextView = (TextView) actionBarView.findViewById(R.id.header_text);
        headerTextView.setText(R.string.act_header_activity_log);
        headerBackButton.setOnClickListener(this);

        Intent intent = getIntent();
        Bundle intentBundle = intent.getExtras();
        // Extras are required; a launch without them fails here. The list is passed to the graph
        // untyped.
        ArrayList activityLogList = intentBundle
                .getParcelableArrayList("INTENT_FULL_SCREEN_GRAPH");

        // A missing "isToday" key reads as false; the flag is passed to setData with the list.
        boolean isToday = intentBundle.getBoolean("isToday");

        streamGraph = (StreamingLineGraph) findViewById(R.id.fullsizeGraph);

        streamGraph.setGraphWidth(getResources().getDimensionPixelSize(R.dimen.full_screen_graph_width));
        streamGraph.setGraphHeight(getResources().getDimensionPixelSize(R.dimen.jog_line_graph_height_land));
        int graphStyle = intentBundle.getInt("INTENT_FULL_SCREEN_GRAPH_STYLE");
        streamGraph.setGraphStyle(graphStyle);
        streamGraph.setExpand(true);
        streamGraph.setData(activityLogList, true, isToday);

        // Message 10111 arrives after 1000 ms and sets graphReady. For example, a tap at 400 ms
        // closes the activity regardless of drawing state, while a tap at 2000 ms closes it only
        // if the drawing state is false.
        Message msg = new Message();
        msg.what = 10111;
        delayHandler.sendMessageDelayed(msg, 1000);

        // Left and right swipes are ignored; a single tap applies the same close rule as onPause.
        StreamingLineGraph.OnDrawListener graphGesture = 
                new StreamingLineGraph.OnDrawListener() {

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSingleTap() {
                if (streamGraph.getDrawingState() == false|| graphReady == false) {
                    graphReady = true;
                    finish();
                }
            }
        };

        streamGraph.setOnDrawCallback(graphGesture);

        permissionDispatcher = CallbackDispatcher.getInstance();
        permissionListener = new CallbackDispatcher.PermissionResultListener() {

            @Override
            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                if (mpermissionHelper != null) {
                    mpermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        };
        // Registration lasts until onDestroy removes this listener.
        permissionDispatcher.registerListener(permissionListener);

        // Starts false, so the first pause is judged only by the graph state.
        sharing = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.atracker_share_menu, menu);

        @SuppressWarnings("unused")
        MenuItem menuItem = menu.findItem(R.id.action_share);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate; it relies on onCreate having assigned
        // permissionDispatcher.
        permissionDispatcher.unregisterListener(permissionListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                // Only storage read permission is required before a screenshot is shared.
                String[] needPermissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                checkPermissions5(needPermissions);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    StreamingLineGraph streamGraph = null;
    boolean graphReady = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so graphReady is set on that
     * thread.
     */
    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Only 10111 changes state; other message codes fall through unchanged.
            case 10111:
                graphReady = true;
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed
     */
    @Override
    protected void onPause() {
        // Pausing before graphReady, or while the drawing state is false, closes the activity
        // unless sharing is true. graphReady is set either way, so later pauses depend only on the
        // drawing state.
        if (streamGraph.getDrawingState() == false || graphReady == false) {
            graphReady = true;
            if (sharing == false) {
                finish();
            }
        }
        super.onPause();
    }

    /**
     * Clears the sharing flag when the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        // Returning from the chooser resets the flag, so a later pause can finish the activity
        // again.
        sharing = false;
        super.onResume();
    }
}
