/*
 * Shows and manages the band registered with BandConnectionManager: its name, address and a
 * battery gauge, plus rename and deregister actions. onCreateView() wires the views, swaps the
 * action bar for a custom header, registers the connect, sync and command-response listeners with
 * CallbackDispatcher, and asks the band for its battery level. The reply reaches
 * commandResponseListener, which starts a background thread that steps the progress bar through
 * progressHandler. updateView() picks one of three layouts from the registered and connected
 * flags. Deregistering starts the service's sync sequence when connected, and syncListener then
 * clears the screen; when disconnected it calls resetRegistration() directly.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.CommandResponseListener;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.ConnectListener;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.SyncListener;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.KeyboardHelper;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.manager.PopupActivity;
import com.samsung.android.app.atracker.service.ATrackerService;

import java.io.UnsupportedEncodingException;

/**
 * Screen for the registered band: name, address, battery level, rename and deregister. The view
 * updates only while the three CallbackDispatcher listeners registered in onCreateView() are attached, and
 * onDestroyView() removes them.
 */
public class DeviceSettingFragment extends Fragment implements View.OnClickListener
{
    /**
     * Log tag built from the simple class name, so it reads
     * "[ActivityTracker][DeviceSettingFragment]".
     */
    public static final String TAG = "[ActivityTracker][" + DeviceSettingFragment.class.getSimpleName() + "]";
    /********** Define head Layout **********/
    private View               headerButtonLayout;
    private ActionBar          actionBar;

    private TextView           nameText;
    private TextView           addressText;
    private ProgressBar        batteryProgress;
    private TextView           batteryInfoText;
    private RelativeLayout     unregisterLayout, batteryLayout;
    private TextView           registerButtonText;

    /**
     * Holds only the deregister confirmation dialog. The rename dialog is never stored here, so
     * onDestroyView() cannot cancel it.
     */
    private AlertDialog        dialog;
    /**
     * Last battery level as a decimal string. BatteryProgressThread parses it again on every loop
     * pass, so it must hold a valid integer before the thread starts.
     */
    private String             mBattInfo;
    /**
     * Scratch holder written by showScannedName() and then showAddress(), so after updateView() it
     * holds the registered address.
     */
    private String             deviceAddress;
    private View               rootView;
    private CallbackDispatcher connectionManager = null;
    private BatteryProgressThread mbpt;
    /**
     * Static handle set in onCreateView() and cleared in onDestroyView(), so other screens can
     * reach the live fragment.
     */
    private static DeviceSettingFragment instance;
    private BandConnectionManager deviceManager;
    private LinearLayout deviceInfoLayout;
    private TextView headerText;
    /**
     * The host activity, cached in onCreateView() and used for string lookups after the view is
     * built.
     */
    private Context context;
    private TextView registeredText;
    private View actionBarView;
    private Drawable actionBarBackground;

    private ConnectListener connectionListener = new ConnectListener() {
        // On connect, the register button and layout are refreshed before the battery request goes
        // out, so the reply finds the battery views already visible.
        @Override
        public void onConnect() {
            AppLogger.logVerbose(TAG, "<connectionListener> : <OnAccessoryAttached>");
            updateRegisterButton();
            updateView();
            BandConnectionManager.peekInstance().sendCmdRequest((byte) 10, new byte[] {2});
        }

        // Disconnect only redraws the layout. updateView() then hides the battery gauge and greys
        // the name.
        @Override
        public void onDisconnect() {
            AppLogger.logVerbose(TAG, "<connectionListener> : <OnDetached>");
            updateView();
        }
    };

    public CommandResponseListener commandResponseListener = new CommandResponseListener() {

        // Responses with other codes, and battery replies that arrive after the link dropped, are
        // ignored.
        @Override
        public void onCommandResponse(int battState, int battInfo) {

            // 139 is the battery info response
            if (battState == 139
                    && BandConnectionManager.peekInstance().isConnected()) {
                AppLogger.logDebug(TAG, "mBattInfo=" + mBattInfo);
                // Stored before the thread starts, because the thread reads the upper bound of its
                // loop from this field.
                mBattInfo = String.valueOf(battInfo);
                batteryInfoText.setText(mBattInfo + " %");
                // Each reply starts a fresh animation thread from 0. Earlier threads are not
                // stopped.
                mbpt = new BatteryProgressThread(progressHandler);
                mbpt.start();
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
     * that constructs the fragment. That lets the worker thread drive the ProgressBar without
     * touching it directly.
     */
    final Handler progressHandler = new Handler() {
        // Reads the "start" key that BatteryProgressThread packs into each message and shows it as
        // the current progress.
        public void handleMessage(Message msg) {
            int start = msg.getData().getInt("start");
            batteryProgress.setProgress(start);

        }
    };

    // Animates the battery progress bar from 0 up to the battery level
    private class BatteryProgressThread extends Thread {
        Handler mHandler;
        int progress;

        BatteryProgressThread(Handler h) {
            mHandler = h;
        }

        /**
         * The loop is inclusive. A level of 80 sends 81 messages, 0 through 80, about 5 ms apart,
         * so the bar fills in roughly 0.4 s.
         */
        public void run() {
            progress = 0;
            while (progress <= Integer.parseInt(mBattInfo)) {

                try {
                    Thread.sleep(5);

                } catch (InterruptedException e) {
                    // An interrupt is only logged. The loop goes on and still sends that step.
                    AppLogger.logError("ERROR", "Thread was Interrupted");
                }

                // A new Bundle per message, because messages are queued and handled later on the
                // handler's thread.
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("start", progress);
                msg.setData(b);
                mHandler.sendMessage(msg);

                progress++;
            }
        }
    }

    /**
     * Returns the fragment last built by onCreateView(), or null once onDestroyView() has run.
     */
    public static DeviceSettingFragment getInstance() {
        return instance;
    }

    /**
     * Shows a fixed string resource, not the saved name itself, and only when getSavedName()
     * returns non-null. Otherwise nameText keeps whatever it showed before.
     */
    private void showScannedName() {

        deviceAddress = deviceManager.getSavedName();
        if(deviceAddress != null){
            nameText.setText(R.string.act_body_scanned_name);
        }
    }

    /**
     * Leaves the address text unchanged when no address is registered.
     */
    private void showAddress() {

        deviceAddress = deviceManager.getRegisteredAddress();
        if(deviceAddress != null){
            addressText.setText(deviceAddress);
        }
    }

    /**
     * Layout by state: unregistered hides every device and battery view; registered but
     * disconnected shows the name in grey and the address, with the gauge hidden; connected shows
     * everything with the name in black.
     */
    private void updateView() {
        // The user-chosen name is stored in preferences under the registered address as its key.
        String deviceName = PreferenceHelper.getString(ATrackerMain.getInstance(), deviceManager.getRegisteredAddress());

        // With no device registered, the PopupActivity flag is also set so a waiting popup can
        // finish.
        if (deviceManager.isRegistered() == false) {
            deviceInfoLayout.setVisibility(View.INVISIBLE);
            batteryProgress.setVisibility(View.INVISIBLE);
            batteryInfoText.setVisibility(View.INVISIBLE);
            batteryLayout.setVisibility(View.INVISIBLE);
            if (PopupActivity.getInstance() != null) {
                PopupActivity.getInstance().syncCompleted = true;
            }

        } else if (deviceManager.isConnected() == false) {
            // The stored name is shown only when it is non-null, not the literal text "null", and
            // not the default model name (compared ignoring case). Otherwise the scanned-name
            // string is shown.
            if (deviceName != null && !deviceName.equals("null") && !deviceName.equalsIgnoreCase("Samsung EI-AN900A")) {
                setDeviceName(deviceName);
            } else {
                showScannedName();
            }
            showAddress();
            nameText.setTextColor(Color.GRAY);
            batteryInfoText.setVisibility(View.INVISIBLE);
            batteryProgress.setVisibility(View.INVISIBLE);
            deviceInfoLayout.setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.VISIBLE);

        } else {
            if (deviceName != null && !deviceName.equals("null") && !deviceName.equalsIgnoreCase("Samsung EI-AN900A")) {
                setDeviceName(deviceName);
            } else {
                showScannedName();
            }
            showAddress();
            nameText.setTextColor(Color.BLACK);
            deviceInfoLayout.setVisibility(View.VISIBLE);
            batteryProgress.setVisibility(View.VISIBLE);
            batteryInfoText.setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The field is prefilled with the name currently shown, so pressing OK without edits stores
     * that text as the name.
     */
    private void showRenameDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(
                R.layout.dialog_device, // Add edittext views
                null);
        final EditText nameInput = ((EditText) layout.findViewById(R.id.device_name_et));
        nameInput.setRawInputType(589952);
        nameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        nameInput.setText(nameText.getText().toString());

        // Built on the main activity, not on getActivity(), like the deregister dialog.
        new AlertDialog.Builder(ATrackerMain.getInstance())
                .setTitle(R.string.act_header_rename).setView(layout)
                .setPositiveButton(R.string.act_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Trimming first means input of only spaces counts as empty.
                                String enteredName = nameInput.getText()
                                        .toString().trim();
                                try {
                                    // A zero-byte result means the name was blank. The shown name
                                    // is set again and nothing is saved, so "   " keeps the old
                                    // name.
                                    if (enteredName
                                            .getBytes("UTF-8").length <= 0) {
                                        setDeviceName(nameText.getText()
                                                .toString());
                                    } else {
                                        // The trimmed text is stored, the same copy the emptiness
                                        // test used.
                                        PreferenceHelper.put(ATrackerMain.getInstance(),
                                                deviceManager.getRegisteredAddress(), enteredName);
                                        setDeviceName(enteredName);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(R.string.act_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .show();

        // Focus and keyboard are requested after show(), once the dialog's view is on screen.
        nameInput.requestFocus();
        KeyboardHelper.showKeyboard();
    }

    /**
     * The same TextView serves both actions. Its label follows the registered flag, and onClick()
     * branches on the same flag.
     */
    private void updateRegisterButton() {
        if (deviceManager.isRegistered()) {
            registerButtonText.setText(context.getResources()
                    .getString(R.string.act_button_abb_deregister));
        } else {
            registerButtonText.setText(context.getResources()
                    .getString(R.string.act_button_abb_register));
        }
    }

    private void setDeviceName(String deviceName) {
        nameText.setText(deviceName);
    }

    /**
     * The guard stops a second dialog from stacking on one already showing. A dismissed dialog is
     * rebuilt.
     */
    public void showUnregisterDialog() {
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ATrackerMain.getInstance());
            builder.setTitle(R.string.act_header_deregister);
            builder.setMessage(R.string.act_pop_detail_deregister);
            builder.setPositiveButton(R.string.act_button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    // Registration is cleared before the side menu refresh, so
                                    // that menu already sees the band as unregistered.
                                    deviceManager.clearRegistration();
                                    if (SideMenuFragment.getInstance() != null) {
                                        SideMenuFragment.getInstance().updateConnectionState();
                                    }
                                    // When connected, the sync sequence runs and syncListener
                                    // clears the screen after it. When disconnected, the local
                                    // reset happens at once.
                                    if (BandConnectionManager.peekInstance().isConnected()) {
                                        ATrackerService.getInstance().startSyncSequence();
                                    } else {
                                        resetRegistration();
                                    }
                                    if(!BandConnectionManager.peekInstance().isConnected()){
                                        // AlertDialog dismisses itself after a button's click
                                        // handler returns, so this listener, attached inside the
                                        // handler, fires right after. The notice then shows 500 ms
                                        // later.
                                        DeviceSettingFragment.this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BandConnectionManager.peekInstance().showMessageDialog(
                                                                R.string.act_header_abb_pop_notice,
                                                                R.string.act_pop_after_reset_guide_user,
                                                                false);
                                                    }
                                                }, 500);
                                            }
                                        });
                                    }
                                }
                            })
                    .setNegativeButton(R.string.act_button_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            });

            // The message TextView is looked up after show(), because the dialog's content view
            // exists only once the dialog is created.
            dialog = builder.create();
            dialog.show();
            TextView dialogMessage = (TextView) dialog.findViewById(android.R.id.message);
            dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        }
    }

    /**
     * Local teardown for a band that is not connected: clears registration, hides the device
     * views, writes default preference values, rebuilds the database and disconnects one second
     * later.
     */
    public void resetRegistration() {
        AppLogger.logVerbose(TAG, "InitValueUnregister ");
        deviceManager.clearRegistration();
        deviceInfoLayout.setVisibility(View.INVISIBLE);
        batteryLayout.setVisibility(View.INVISIBLE);
        // Fixed default values for trial state, link-loss flag, battery level and firmware
        // version. The firmware key is set to the text "null", not to a null value.
        PreferenceHelper.put(getActivity(), "trial_status", "trial_destroy");
        PreferenceHelper.put(getActivity(),
                "proximity_link_loss_status", false);
        PreferenceHelper.put(getActivity(),
                "parser_battery_info", 0);
        PreferenceHelper.put(getActivity(),
                "setting_firmware_ver","null");
        registerButtonText.setText(context.getResources().getString(R.string.act_button_abb_register));
        batteryLayout.setVisibility(View.INVISIBLE);
        // Requires the service singleton to exist. getInstance() is dereferenced here without a
        // check.
        ATrackerService.getInstance().refreshDbFromStreaming();
        // Copies three static fields of ATrackerMain into the home preference keys, pairing them
        // exactly as written here.
        PreferenceHelper.put(getActivity(), "home_step", ATrackerMain.homeStep);
        PreferenceHelper.put(getActivity(), "home_calory", ATrackerMain.jogStep);
        PreferenceHelper.put(getActivity(), "home_distance", ATrackerMain.walkStep);
        
        // Disconnect is posted one second after the local reset runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BandConnectionManager.peekInstance().disconnect();
            }
        }, 1000);
    }

    /**
     * Acts only while the service reports sequence U active. The 200 ms delay lets the sync finish
     * first. The update is skipped when getView() returns null.
     */
    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onSync() {
            if (ATrackerService.getInstance().isSyncSequenceActive() == true) {
                AppLogger.logVerbose(TAG, "<syncListener> : <onCompleted>");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            deviceInfoLayout.setVisibility(View.INVISIBLE);
                            registerButtonText.setText(context.getResources().getString(
                                    R.string.act_button_abb_register));
                            batteryLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 200);
            }
        }
    };

    /**
     * Runs on first display and again from onConfigurationChanged(). Each run re-registers the
     * three listeners and resets instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(
                R.layout.fragment_setting_device, container, false);
        nameText = (TextView) rootView.findViewById(R.id.device_name);
        addressText = (TextView) rootView.findViewById(R.id.device_address);
        batteryInfoText = (TextView) rootView.findViewById(R.id.battery_info_tv);
        batteryProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_battery);
        unregisterLayout = (RelativeLayout) rootView.findViewById(R.id.unregister_btn_layout);
        registerButtonText = (TextView) rootView.findViewById(R.id.textview_btn_layout);
        batteryLayout = (RelativeLayout) rootView.findViewById(R.id.progressbar_battery_linear);
        batteryLayout.setVisibility(View.VISIBLE);
        unregisterLayout.setOnClickListener(this);
        deviceInfoLayout = (LinearLayout) rootView.findViewById(R.id.device_info_linear);
        deviceInfoLayout.setOnClickListener(this);
        // getActivity() is cached here, so any helper that reads context must run after this line.
        context = getActivity();
        ATrackerMain.getInstance().setTitle(R.string.act_header_abb_my_activity_tracker);
        instance = this;
        
        actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);	
        
        /** action bar custom layout setting **/
        actionBar = getActivity().getActionBar();	
        actionBarView = inflater.inflate(R.layout.action_bar_custom, null);	
        // Replaces the default action bar content with the custom header. onDestroyView() restores the
        // defaults.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); //Disable the default and enable the custom	
        actionBar.setDisplayHomeAsUpEnabled(false);	
        actionBar.setDisplayShowHomeEnabled(false);	
        actionBar.setDisplayShowTitleEnabled(false);	
        actionBar.setDisplayShowCustomEnabled(true);	
        actionBar.setBackgroundDrawable(actionBarBackground);	
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);	
        actionBar.setCustomView(actionBarView,params); 
        
        setHasOptionsMenu(true);
        headerButtonLayout = actionBarView.findViewById(R.id.header_btn_layout);
        headerText = (TextView) actionBarView.findViewById(R.id.header_text);
        headerText.setText(R.string.act_header_abb_my_activity_tracker);
        headerButtonLayout.setOnClickListener(this);
        deviceManager = BandConnectionManager.peekInstance();
        connectionManager = CallbackDispatcher.getInstance();
        // These registrations pair with the unregister calls in onDestroyView().
        connectionManager.registerListener(connectionListener);
        connectionManager.registerListener(syncListener);
        connectionManager.registerListener(commandResponseListener);

        registeredText = (TextView) rootView.findViewById(R.id.tracker_registered);

        // For Greek ("el") locales the registered label is set to 14 dip.
        if (context.getResources().getConfiguration().locale.getLanguage().toString()
                .equals("el")) {
            registeredText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        
        updateRegisterButton();
        updateView();
        // A maximum of 100 lets the percentage from the battery reply map directly onto the bar.
        batteryProgress.setMax(100);
        // Same battery request (0A 02) as onConnect sends. The reply (139) arrives through commandResponseListener.
        BandConnectionManager.peekInstance().sendCmdRequest((byte) 10, new byte[] {2});
        AppLogger.logDebug(TAG, "ATrackerMain.Instance().mStatus = "
                + ATrackerMain.getInstance().connectMode);
        return rootView;
    }

    /**
     * Hides the share item on this screen. findItem() must find it in the host's menu, or
     * setVisible() throws.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_share).setVisible(false);
        super.onPrepareOptionsMenu(menu); 
    }

    /**
     * Undoes onCreateView(): restores the default action bar, detaches the three listeners, cancels any open
     * dialog and clears instance so getInstance() returns null.
     */
    @Override
    public void onDestroyView() {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP); // Disable the custom and enable the default	
        actionBar.setDisplayHomeAsUpEnabled(true);	
        actionBar.setDisplayShowHomeEnabled(true);	
        actionBar.setDisplayShowTitleEnabled(true);	
        actionBar.setDisplayShowCustomEnabled(false);
        connectionManager.unregisterListener(connectionListener);
        connectionManager.unregisterListener(syncListener);
        connectionManager.unregisterListener(commandResponseListener);
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        instance = null;
        super.onDestroyView();
    }

    /**
     * The header button pops this fragment off the back stack; the device row opens the rename
     * dialog; the register button branches on the registered flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.header_btn_layout:
            getActivity().getSupportFragmentManager().popBackStack();
            break;
        case R.id.device_info_linear:
            showRenameDialog();
            break;
        case R.id.unregister_btn_layout:
            // The same button deregisters a registered band or opens the device search screen when
            // none is registered.
            if (BandConnectionManager.peekInstance().isRegistered() == true) {
                showUnregisterDialog();
            } else {
                ATrackerMain.getInstance().showSettingFragment(new BtDeviceSearchFragment());
            }
            break;
        default:
            break;
        }
    }

    /**
     * getView() must be non-null here, since its children are removed and replaced.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Rebuilds the screen in place by calling onCreateView() again with a null saved state.
        ViewGroup viewGroup = (ViewGroup) getView();
        // Remove all views before
        // switching the orientation
        viewGroup.removeAllViews();
        // Inflate a new view matching the new orientation
        viewGroup.addView(onCreateView(
        (LayoutInflater) getActivity().getSystemService
        (Context.LAYOUT_INFLATER_SERVICE), viewGroup, null));
        // The parent is called only after the new view is in place.
        super.onConfigurationChanged(newConfig);
    }

}
