/*
 * Shows a sleep log list, passed as a parcelable array list in the launching intent, in a
 * full-screen SleepLineGraph, and lets the user share a screenshot of the window. onCreate builds
 * a custom action bar, feeds the graph, and posts a message that sets graphReady one second later.
 * Until then, or while the graph's drawing state is false, a tap or onPause finishes the activity.
 * The share menu item runs a runtime-permission check that ends in shareScreenshot. Permission
 * results come back through a CallbackDispatcher listener that is registered in onCreate and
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
 * The activity shows full size graph of sleep information
 */
public class FullSizeSleepGraph extends Activity implements View.OnClickListener {

    // TAG for logging information
    public static String logTag = "[ActivityTracker][" + FullSizeSleepGraph.class.getSimpleName()
            + "]";

    private ActionBar actionBar;
    private View actionBarView;
    private View headerBackButton;
    private TextView headerTextView;
    private Drawable actionBarBackground;
    /**
     * Application context, set in onCreate; shareScreenshot and checkPermissions4 read it, so
     * neither may run before onCreate.
     */
    private Context appContext;

    private View decorView;
    private Bitmap screenshotBitmap;
    /**
     * True from the moment a screenshot file exists and the chooser is about to open until the
     * next onResume; onPause reads it to decide whether to finish.
     */
    private boolean sharing;

    // Permission
    private PermissionManager mpermissionHelper;
    private CallbackDispatcher permissionDispatcher;
    /**
     * Forwards platform permission results from the shared dispatcher to mpermissionHelper; it
     * does nothing until the first share request has created the helper.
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
        // The drawing cache must be enabled before getDrawingCache, which then returns a bitmap of
        // the whole decor view, action bar included.
        decorView.setDrawingCacheEnabled(true);
        screenshotBitmap = decorView.getDrawingCache();

        // saveBitmap returns the saved file's path; on null the method returns without sharing,
        // and the drawing cache stays enabled.
        String fileName = BandConnectionManager.peekInstance().saveBitmap(screenshotBitmap);

        if (fileName != null) {
            // Set before startActivity so the onPause caused by the chooser coming to the front
            // does not finish this activity.
            sharing = true;
            decorView.setDrawingCacheEnabled(false);

            Uri fileUri = null;

            // From API 23 the file is exposed as a content URI through a FileProvider whose
            // authority is the package name plus ".provider", which the manifest must declare;
            // older releases get a plain file URI.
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
     * Creates the permission helper on first use. It then either requests the permissions, if any
     * is denied, or shares at once. In the request case sharing happens later, in the helper's
     * result listener, after results arrive through the dispatcher listener or onActivityResult.
     */
    private void checkPermissions4(String[] permission) {

        AppLogger.logVerbose(logTag, "checkPermissions()");

        if (mpermissionHelper == null) {
            mpermissionHelper = new PermissionManager(this, new PermissionRequester.ResultListener() {
                @Override
                public void onResult(String[] grantedPermission, String[] deniedPermission) {
                    // Any denied permission, even one of several, only logs; the screenshot is
                    // shared only when every requested permission was granted.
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
            // The request is asynchronous: nothing is shared here, and the outcome reaches the
            // listener created above.
            mpermissionHelper.requestPermissions(0, true, appContext.getResources().getString(
                    R.string.act_app_name), permission);
        } else {
            shareScreenshot();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 255 is forwarded, and only once the helper exists; other results are
        // ignored.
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
            // The header button of the custom action bar view, wired up in onCreate, closes the
            // activity.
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
        setContentView(R.layout.fullsizegraphsleep);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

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

        // Must be set before any share attempt, since the share and permission paths read it.
        appContext = getApplicationContext();

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarView, params);

        headerBackButton = actionBarView.findViewById(R.id.header_btn_layout);
        headerTextView = (TextView) actionBarView.findViewById(R.id.header_text);
        headerTextView.setText(R.string.act_header_sleep_log);
        headerBackButton.setOnClickListener(this);

        Intent intent = getIntent();
        Bundle intentBundle = intent.getExtras();
        // The launching intent must carry extras; the list is read untyped under
        // "INTENT_FULL_SCREEN_GRAPH" and handed to the graph as is, and a missing style key yields
        // 0.
        ArrayList sleepLogList = intentBundle
                .getParcelableArrayList("INTENT_FULL_SCREEN_GRAPH");
        sleepGraph = (SleepLineGraph) findViewById(R.id.fullsizeGraph);

        sleepGraph.setGraphWidth(getResources().getDimensionPixelSize(R.dimen.full_screen_graph_width));
        sleepGraph.setGraphHeight(getResources().getDimensionPixelSize(R.dimen.jog_line_graph_height_land));
        int graphStyle = intentBundle.getInt("INTENT_FULL_SCREEN_GRAPH_STYLE");
        sleepGraph.setGraphStyle(graphStyle);
        sleepGraph.setExpand(true);
        sleepGraph.setData(sleepLogList, true);

        // delayHandler receives message 10111 after 1000 ms and sets graphReady. Example: a tap or
        // pause 500 ms after creation finishes the activity whatever the drawing state; at 1500 ms
        // it does so only if the drawing state is false.
        Message msg = new Message();
        msg.what = 10111;
        delayHandler.sendMessageDelayed(msg, 1000);

        // Swipes do nothing; a tap finishes the activity only under the same condition onPause
        // uses, setting graphReady first.
        SleepLineGraph.GraphGestureCallback graphGesture = new SleepLineGraph.GraphGestureCallback() {

            @Override
            public void onSwipeNext() {

            }

            @Override
            public void onSwipePrevious() {

            }

            @Override
            public void onTap() {
                if (sleepGraph.getDrawingState() == false || graphReady == false) {
                    graphReady = true;
                    finish();
                }
            }
        };

        sleepGraph.setOnDrawCallback(graphGesture);

        sharing = false;

        permissionDispatcher = CallbackDispatcher.getInstance();
        permissionListener = new CallbackDispatcher.PermissionResultListener() {

            @Override
            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                if (mpermissionHelper != null) {
                    mpermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        };
        permissionDispatcher.registerListener(permissionListener);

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
        // Undoes the registration made in onCreate, which is also where permissionDispatcher is
        // assigned.
        permissionDispatcher.unregisterListener(permissionListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                // Storage read access is the only permission checked before sharing.
                String[] needPermissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                checkPermissions4(needPermissions);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    SleepLineGraph sleepGraph = null;
    boolean graphReady = false;
    /**
     * Created during field initialisation on the thread that builds the activity, so its messages
     * run on that thread's looper.
     */
    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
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
        // Leaving the foreground before graphReady, or while the drawing state is false, finishes
        // the activity unless a share is under way. Setting graphReady makes later checks depend
        // only on the drawing state.
        if (sleepGraph.getDrawingState() == false || graphReady == false) {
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
        // Cleared on return, so the next pause is judged by the graph state alone.
        sharing = false;
        super.onResume();
    }
}
