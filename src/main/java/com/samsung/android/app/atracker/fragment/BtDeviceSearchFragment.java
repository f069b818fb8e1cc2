/*
 * Runs the first step of pairing a tracker from an intro screen. A tap on the search button
 * disables that button and then checks Bluetooth. If Bluetooth is off, a dialog can switch it on
 * and register mBTReceiver, which shows a progress dialog while the adapter turns on and calls
 * checkPermissions once it is on. checkPermissions creates permissionChecker on first use and ends
 * in openDeviceList, either at once or from the permission result listener. onActivityResult takes
 * the device list's answer and starts the connection. The button's enabled state is the flow's
 * only guard, so every exit path must set it back to true.
 */
package com.samsung.android.app.atracker.fragment;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.manager.BleDeviceListActivity;
import com.samsung.android.lib.permissionlib.request.PermissionManager;
import com.samsung.android.lib.permissionlib.request.PermissionRequester;

/**
 * Intro screen of the search flow. A tap on the search button turns Bluetooth on if needed, then
 * checks the location permission, then opens BleDeviceListActivity for a result. A chosen device
 * name is passed to BandConnectionManager.connect.
 */
public class BtDeviceSearchFragment extends Fragment implements View.OnClickListener {
    /**
     * Set to the host activity in onCreateView. The dialogs and the permission request read
     * resources through it, so they need onCreateView to have run first.
     */
    Context context;
    private ActionBar actionBar;
    private Drawable actionBarBackground;
    private View searchButtonLayout;
    /**
     * Overwritten with this fragment each time onCreateView builds the view, rebuilds included.
     */
    private static BtDeviceSearchFragment instance = null;
    public static final String TAG = "[ActivityTracker][" + BtDeviceSearchFragment.class.getSimpleName() + "]";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created on the first STATE_TURNING_ON broadcast and reused afterwards. Whether it is showing
     * decides if a later STATE_ON broadcast continues the flow.
     */
    private ProgressDialog progressDialog = null;
    private AlertDialog alert;
    /**
     * Stays null until the first checkPermissions call. permissionListener and the request code
     * 255 branch of onActivityResult both forward results to it.
     */
    private PermissionManager permissionChecker;
    /**
     * Coarse location is the only permission checked before the device list opens.
     */
    private final String[] requiredPermissions = new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared dispatcher taken in onCreateView. Permission results reach this fragment only while
     * permissionListener is registered with it.
     */
    private CallbackDispatcher accessoryManager;
    private CallbackDispatcher.PermissionResultListener permissionListener;
    /**
     * Registered on ATrackerMain's instance only from the OK button of the Bluetooth dialog.
     * States other than TURNING_ON and ON are ignored, and the receiver stays registered while
     * they arrive.
     */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.logVerbose(TAG, "mBTReceiver action = " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A broadcast without the extra yields ERROR, which matches neither branch below
                // and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                AppLogger.logVerbose(TAG, "mBTReceiver state = " + state);
                if (state == BluetoothAdapter.STATE_ON) {
                    // The flow goes on only if the progress dialog is on screen. The receiver
                    // unregisters itself here either way.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        checkPermissions();
                    }
                    ATrackerMain.getInstance().unregisterReceiver(mBTReceiver);
                } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    showProgressDialog();
                }
            }
        }
    };

    /**
     * Builds the dialog once against ATrackerMain's instance, then only shows it again if it is
     * hidden. Repeated TURNING_ON broadcasts therefore never stack dialogs. Each path sets the 19
     * dip text size on the message view after the dialog is showing.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(ATrackerMain.getInstance(), "", context.getResources().getString(R.string.act_tpop_please_wait), true);
            TextView tv = (TextView) progressDialog.findViewById(android.R.id.message);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0F);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            TextView tv = (TextView) progressDialog.findViewById(android.R.id.message);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0F);
        }
    }

    /**
     * Always ends in openDeviceList or in a re-enabled button. If no permission is denied, the
     * list opens at once. Otherwise the list opens from the result listener, and only when that
     * listener reports no denials.
     */
    private void checkPermissions() {
        AppLogger.logInfo(TAG, "checkPermission()");

        if (permissionChecker == null) {
            permissionChecker = new PermissionManager(getActivity(),
                    new PermissionRequester.ResultListener() {
                        @Override
                        public void onResult(String[] grant, String[] denials) {
                            // One denial is enough to stop the flow. Re-enabling the button lets
                            // the user tap again and repeat the whole check.
                            if (denials.length > 0) {
                                AppLogger.logInfo(TAG, "onPermissionDenied()");
                                searchButtonLayout.setEnabled(true);
                            } else {
                                AppLogger.logInfo(TAG,
                                        "onAllPermissionAllowed()");
                                openDeviceList();
                            }
                        }
                    });
        }
        // Results come back through permissionListener. Request code 255 comes back through
        // onActivityResult.
        if (permissionChecker.isPermissionDenied(requiredPermissions)) {
            AppLogger.logInfo(TAG, "check runtime permissions");
            permissionChecker
                    .requestPermissions(
                            0,
                            true,
                            context.getResources().getString(
                                    R.string.act_app_name), requiredPermissions);
        } else {
            openDeviceList();
        }

    }

    /**
     * Request code 1 must match the requestCode == 1 branch of onActivityResult(int, int, Intent).
     */
    private void openDeviceList() {
        Intent findIntent = new Intent(getActivity(), BleDeviceListActivity.class);
        findIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        findIntent.putExtra("ACTION", 1);
        // Start the device list for a result (request code 1)
        startActivityForResult(findIntent, 1);

    }

    /**
     * The dialog cannot be dismissed without choosing. OK starts switching Bluetooth on and
     * registers mBTReceiver, so the flow continues when the adapter reports STATE_ON. Cancel only
     * re-enables the search button, which ends the flow.
     */
    public void showBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                ATrackerMain.getInstance());
        builder.setMessage(R.string.act_pop_bluetooth_on).setCancelable(false)
                .setPositiveButton(R.string.act_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                bluetoothAdapter.enable();
                                IntentFilter mIntentFilter = new IntentFilter(
                                        BluetoothAdapter.ACTION_STATE_CHANGED);
                                // enable() returns before the adapter is on, so the TURNING_ON and
                                // ON broadcasts that follow are what this receiver waits for.
                                ATrackerMain.getInstance().registerReceiver(mBTReceiver,
                                        mIntentFilter);
                            }
                        })
                .setNegativeButton(R.string.act_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                searchButtonLayout.setEnabled(true);
                            }
                        });
        alert = builder.create();
        alert.setTitle(R.string.act_header_pop_bt_settings);
        alert.show();
        // The message view is looked up after show(), once the dialog's content exists.
        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0F);
    }

    // Builds the intro view, sets up the action bar and registers the permission result listener
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLogger.logVerbose(TAG, "onCreateView()");

        context = getActivity();
        // A static reference, replaced on every build of the view.
        instance = this;

        View view = inflater.inflate(R.layout.fragment_intro, container, false);

        searchButtonLayout = view.findViewById(R.id.search_btn_layout);

        searchButtonLayout.setOnClickListener(this);

        actionBarBackground = context.getResources().getDrawable(
                R.drawable.intro_bg_actionbar);

        actionBar = getActivity().getActionBar();

        actionBar
                .setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);

        // With no registered device the home button is turned off. Otherwise its current setting
        // is left as it is.
        if (!BandConnectionManager.peekInstance().isRegistered()) {
            actionBar.setHomeButtonEnabled(false);
        }

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(context.getResources().getString(
                R.string.act_header_setupwizard_registration));
        actionBar.setBackgroundDrawable(actionBarBackground);

        accessoryManager = CallbackDispatcher.getInstance();
        // Forwards to the PermissionManager created in checkPermissions. The listener is
        // unregistered in onDestroyView().
        permissionListener = new CallbackDispatcher.PermissionResultListener () {
            @Override
            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
              }
        };
        accessoryManager.registerListener(permissionListener);

        return view;
    }

    // Handles the result of the device list (1) and of the permission request (255)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String deviceName;
        // Request code 1 is the device list. RESULT_OK with data keeps the button disabled while
        // connecting. The device name comes from the EXTRA_DEVICE string, or the text "null" if
        // that key is absent. index defaults to 0 and is only logged.
        if (requestCode == 1) {
            if ((resultCode == Activity.RESULT_OK) && data != null) {
                searchButtonLayout.setEnabled(false);
                AppLogger.logVerbose(TAG, "<onActivityResult> RESULT_OK");
                int index = data.getIntExtra("index", 0);

                deviceName = data.getExtras().getString(
                        BluetoothDevice.EXTRA_DEVICE, "null");

                ATrackerMain.getInstance().startConnectProcess(20);
                BandConnectionManager.peekInstance().connect(deviceName);
                AppLogger.logDebug(TAG, "<onActivityResult> : index = " + index
                        + " device name = " + deviceName);

            } else if ((resultCode == Activity.RESULT_CANCELED) && data != null) {
                searchButtonLayout.setEnabled(true);
                AppLogger
                        .logInfo(TAG,
                                "<onActivityResult> - RESULT_CANCELED : BACK Key Pressed");
            }
        }else if (requestCode == 255) {
            if (permissionChecker != null) {
                permissionChecker.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            // Any other request code re-enables the button so the user is not left without a way
            // to retry.
            searchButtonLayout.setEnabled(true);
            AppLogger.logError(TAG,
                    "<onActivityResult> : Nothing to match for request code");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // Leaves this screen when a device is already registered, otherwise re-enables the search button
    @Override
    public void onResume() {
        super.onResume();
        // Once a device is registered this intro screen is popped, for example when the user comes
        // back after a connection succeeded.
        if (BandConnectionManager.peekInstance().isRegistered()) {
            ATrackerMain.getInstance().getSupportFragmentManager().popBackStack();
        }

        searchButtonLayout.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // ATrackerMain's instance is already cleared when the activity destroys its fragments.
        Activity host = getActivity();
        if (host != null) {
            try {
                host.unregisterReceiver(mBTReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered.
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLogger.logVerbose(TAG, "onDestroyView()");

        super.onDestroyView();
        // Pairs with the registration in onCreateView, so the dispatcher stops forwarding results
        // to a fragment whose view is gone.
        accessoryManager.unregisterListener(permissionListener);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_btn_layout:
            // The adapter is looked up again on every tap. A null adapter goes to the dialog
            // branch, the same as an adapter that is switched off.
            bluetoothAdapter = ((BluetoothManager) ATrackerMain.getInstance()
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // The button is disabled before either branch so repeated taps cannot start a second
            // flow. It is re-enabled on denial, on cancel, on an unmatched result and in onResume().
            searchButtonLayout.setEnabled(false);

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                AppLogger.logVerbose(TAG, "onClick -  search_btn_layout  ");
                // initBluetooth runs only when Bluetooth is already on. The path through
                // mBTReceiver calls checkPermissions without it.
                BandConnectionManager.peekInstance().initBluetooth();
                checkPermissions();
            } else {
                showBluetoothDialog();
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The view is rebuilt in place by running onCreateView again. That re-registers
        // permissionListener and reassigns context and instance.
        ViewGroup rootLayout = (ViewGroup) getView();
        rootLayout.removeAllViews();
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Unregistering before onCreateView runs keeps the rebuild from leaving two listeners
        // registered with the dispatcher.
        accessoryManager.unregisterListener(permissionListener);
        View v = onCreateView(inflater2, rootLayout, null);
        rootLayout.addView(v);
        super.onConfigurationChanged(config);
    }
}
