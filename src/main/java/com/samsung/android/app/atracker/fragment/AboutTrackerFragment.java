/*
 * Shows the app version plus the band's current and latest firmware labels, and lets the user
 * start a firmware update or pick a band again from the device list. onCreateView sets up the
 * action bar in one of two modes, registers the connection and command-response listeners with
 * CallbackDispatcher, sends a command to the band and registers a phone battery receiver. A type
 * 139 response stores the tracker level in mBattLevel; in setting mode it starts the update
 * directly, otherwise it refreshes the update button. Manual updates go through a confirm dialog,
 * a battery check, a disconnect and a delayed reconnect, and onDestroyView undoes the
 * registrations.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.manager.BleDeviceListActivity;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.app.atracker.trophy.TrialRecord;

import java.util.Locale;

public class AboutTrackerFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "[ActivityTracker]["+AboutTrackerFragment.class.getSimpleName()+"]";
	/**
	 * Static handle to the fragment most recently built by onCreateView; getInstance returns null
	 * before that.
	 */
	private static AboutTrackerFragment instance;
	private TextView mCurrentFirmwareTextView;
	private TextView mLatestFirmwareTextView;
	private String currentFirmwareVersion;
	private String latestFirmwareVersion;
	private Context ctx;
	private Button mUpdateButton;
	private Button mRecoverButton;
	private ActionBar mActionBar;
	private View mCustomActionBarView;
	private View mHeaderBtnLayout;
	private TextView mHeaderTextView;
	/**
	 * Static background shared by both action bar modes; loaded in onCreateView and set to null in
	 * onDestroyView.
	 */
	public static Drawable mActionBarBg;
	/**
	 * True only when the fragment was built while the current title differs from the settings
	 * title; then the update button stays disabled and a battery response starts the update
	 * without the dialog.
	 */
	private boolean mSettingMode = false;
	/**
	 * Click debounce flag for onClick, restored 1500 ms after each accepted click.
	 */
	private boolean mCanClick;
	/**
	 * When true, the next onResume leaves the recover button disabled, then clears the flag.
	 */
	public boolean mSkipResume = false;
	/**
	 * Debounce flag for the dialog's Yes button, restored 2000 ms after an accepted tap.
	 */
	private boolean mCanUpdate;
	private String mBattInfo;
	/**
	 * Tracker battery value from the command-response listener; it stays 0 until a response
	 * arrives, so an earlier battery check fails with the tracker-low toast.
	 */
	private int mBattLevel;
	TextView circleTextView;
	private CallbackDispatcher mAccessoryManager;
	/**
	 * Keeps the screen in step with the band link: a connect in setting mode returns to the home
	 * screen, otherwise it redraws both firmware labels and the update button.
	 */
	private CallbackDispatcher.ConnectListener mConnectionListener = new CallbackDispatcher.ConnectListener() {
		@Override
		public void onConnect() {
			AppLogger.logVerbose(TAG, "<connectionListener> : <OnAccessoryAttached>" );
            if(mSettingMode) {
            	ATrackerMain.getInstance().callHomeFragment();
            } else {
            	showLatestVersion();
            	showCurrentVersion();
            	refreshUpdateButton();
            }
		}

		@Override
		public void onDisconnect() {
			AppLogger.logVerbose(TAG, "<connectionListener> : <OnDetached>" );
        	// Re-evaluates the update button so it reflects the connection state after the link
        	// drops.
        	refreshUpdateButton();
        	//The recover button is enabled only while bluetooth is on
        	if (! BandConnectionManager.peekInstance().busy && BandConnectionManager.peekInstance().getBluetoothAdapter().isEnabled()) {
    			mRecoverButton.setEnabled(true);
    		}
		}
	};

	public static AboutTrackerFragment getInstance() {
		return instance;
	}

	/**
	 * A null version or the literal text "null" both show the unknown label, e.g. "1.2" gives
	 * "<current label> : 1.2" and null gives "<current label> : <unknown label>".
	 */
	private void showCurrentVersion() {
		currentFirmwareVersion = BandConnectionManager.peekInstance().getCurrentFirmwareVersion();
		if (currentFirmwareVersion != null && !currentFirmwareVersion.equals("null")) {
			mCurrentFirmwareTextView.setText(getActivity().getResources()
					.getString(R.string.act_body_current_version) + " : "
					+ currentFirmwareVersion);

		} else {
			mCurrentFirmwareTextView.setText(getActivity().getResources()
					.getString(R.string.act_body_current_version) + " : "
					+ getActivity().getResources().getString(R.string.act_body_unknown_ver));
		}
	}

	/**
	 * Same formatting as showCurrentVersion, but the value comes from getFirmwareModelCode and is
	 * shown under the latest-version label.
	 */
	private void showLatestVersion() {
		latestFirmwareVersion = BandConnectionManager.peekInstance().getFirmwareModelCode();
		if (latestFirmwareVersion != null && !latestFirmwareVersion.equals("null")) {
			mLatestFirmwareTextView.setText(getActivity().getResources()
					.getString(R.string.act_body_latest_version) + " : "
					+ latestFirmwareVersion);

		} else {
			mLatestFirmwareTextView.setText(getActivity().getResources()
					.getString(R.string.act_body_latest_version) + " : "
					+ getActivity().getResources().getString(R.string.act_body_unknown_ver));
		}
	}

	/**
	 * Started through the host activity, so result code 1 comes back to the activity rather than
	 * this fragment; ctx must already be set by onCreateView.
	 */
	private void startDeviceList() {
		final Intent intent = new Intent(ATrackerMain.getInstance(), BleDeviceListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("ACTION", 2);
		((FragmentActivity)ctx).startActivityForResult(intent, 1);
	}

	/**
	 * Non-cancelable confirm dialog; every path that does not start the update re-enables the
	 * update button, except a tap while disconnected, which only dismisses it.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(ATrackerMain.getInstance());
		alert.setMessage(R.string.act_pop_check_fw_update_condition)
				.setCancelable(false)
				.setPositiveButton(R.string.act_button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!BandConnectionManager.peekInstance().isConnected()) {
							dialog.dismiss();
						} else {
							// A second Yes within 2000 ms of an accepted one does nothing.
							if (!mCanUpdate) {
								return;
							}
							/*Ignore repeated taps for two seconds. */
							mCanUpdate = false;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mCanUpdate = true;
								}
							}, 2000);

							/*Check tracker battery and device battery*/
							if (isBatteryEnoughForUpdate()) {
								/*Reset a running trial first*/
								if (ATrackerMain.getInstance() !=null && ATrackerMain.getInstance().trialRunning) {
									ATrackerMain.getInstance().exitConfirm = false;
									ATrackerMain.getInstance().trialRunning = false;
									ATrackerMain.getInstance().challengeState  = null;
									ATrackerMain.getInstance().challengeState = new TrialRecord();
									ATrackerMain.getInstance().eraseNotification();
									ATrackerMain.getInstance().showChallengeCancelled();
								}
								/*End the current session.*/
								BandConnectionManager.peekInstance().disconnect();
								// After 3000 ms, updateState is set to 2 before autoConnect(5) is
								// called.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										/*Start the update once the session has ended. */
										BandConnectionManager.peekInstance().updateState = 2;
										BandConnectionManager.peekInstance().autoConnect(5);
									}
								}, 3000);
							} else
								mUpdateButton.setEnabled(true);
						}
					}
				})
				.setNegativeButton(R.string.act_button_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int id) {
								mUpdateButton.setEnabled(true);
							}
						});

		final AlertDialog pop = alert.create();
		pop.setTitle(R.string.act_header_pop_fw_update);
		pop.show();
		//! TextSize of alertdialog should be controlled by DPI.
		((TextView)pop.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
		// Keeps the screen on while the dialog is visible.
		pop.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Both limits are inclusive: tracker 60 and phone 30 pass. Example: tracker 70, phone 25 gives
	 * the phone-low toast and false; tracker 50 gives the tracker-low toast whatever the phone
	 * level.
	 */
	private boolean isBatteryEnoughForUpdate() {
		boolean isBatteryEnough = true;
		if (mBattLevel < 60 || BandConnectionManager.peekInstance().deviceBatteryLevel < 30) {
			if (mBattLevel < 60) {
				Toast.makeText(ctx,
						R.string.act_tpop_unable_fw_update_due_to_tracker_batt_low,
						Toast.LENGTH_LONG).show();
			} else {

				Toast.makeText(ctx,
						R.string.act_tpop_unable_fw_update_due_to_device_batt_low,
						Toast.LENGTH_LONG).show();
			}
			isBatteryEnough = false;
		}
		return isBatteryEnough;
	}

	/**
	 * Enabled only when the band is connected, its firmware is newer, and the fragment is not in
	 * setting mode.
	 */
	public void refreshUpdateButton() {
		if (BandConnectionManager.peekInstance().isConnected() && BandConnectionManager.peekInstance().isFirmwareNewer()) {
			if (mSettingMode) {
				mUpdateButton.setEnabled(false);
			} else {
				mUpdateButton.setEnabled(true);
			}
		} else {
			mUpdateButton.setEnabled(false);
		}
	}

	/**
	 * Stores the phone battery percentage in BandConnectionManager, where isBatteryEnoughForUpdate
	 * reads it.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		public void updateBatteryLevel(Intent iBattery) {
			int max = iBattery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int level = iBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			// Integer percent of the scale, truncated: level 45 of 50 gives 90, level 1 of 3 gives
			// 33.
			int percent = (level * 100) / max;
			BandConnectionManager.peekInstance().deviceBatteryLevel = percent;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				updateBatteryLevel(intent);
			}
		}
	};

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level at
	 * once and deviceBatteryLevel is filled before any update check.
	 */
	public void registerBatteryReceiver() {

		IntentFilter iBattery = new IntentFilter();

		//Battery Change Action
		iBattery.addAction(Intent.ACTION_BATTERY_CHANGED);
		//Register Custom Receiver
		getActivity().registerReceiver(mBatteryReceiver, iBattery);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.logVerbose(TAG, "onCreateView()" );
		// Not attached here; the framework, or onConfigurationChanged, adds the returned view.
		View v = inflater.inflate(R.layout.fragment_setting_info, container,false);
		mActionBarBg = getActivity().getResources().getDrawable(R.drawable.s_band_action_bar_bg);

		TextView versionTextView = (TextView) v.findViewById(R.id.setting_versionTextView);
		mCurrentFirmwareTextView = (TextView) v.findViewById(R.id.setting_current_firmware_ver);
		mLatestFirmwareTextView = (TextView) v.findViewById(R.id.setting_latest_firmware_ver);

		// Context kept for the toasts and startDeviceList.
		ctx = getActivity();
		mUpdateButton = (Button) v.findViewById(R.id.update_button);
		mRecoverButton = (Button) v.findViewById(R.id.recover_button);
		mUpdateButton.setOnClickListener(this);
		mRecoverButton.setOnClickListener(this);

		mCanClick = true;
		instance = this;
		mSkipResume = false;
		mCanUpdate = true;
		circleTextView = (TextView) v.findViewById(R.id.setting_circleTextView);
		Locale loc = ctx.getResources().getConfiguration().locale;

		String lang = loc.getLanguage().toString();

		// Greek gets 26 dip and Portuguese 33 dip for the circle text; other languages keep the
		// layout's size.
		if (lang.equals("el")) {
			circleTextView.setTextSize (TypedValue.COMPLEX_UNIT_DIP,26);
		} else if (lang.equals("pt")) {
			circleTextView.setTextSize (TypedValue.COMPLEX_UNIT_DIP,33);
		}
		// If the package lookup fails, pInfo stays null and the version line shows only the
		// unknown label.
		PackageInfo pInfo = null;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo("com.samsung.android.app.atracker", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		String versionName;
		if(pInfo != null) {
			versionName = pInfo.versionName;
			versionTextView.setText(getActivity().getResources().getString(R.string.act_body_current_version) + " : " + versionName);
		}else {
			versionTextView.setText(R.string.act_body_unknown_ver);
		}

		// Opened under the settings title: a custom action bar whose header button pops the back
		// stack. Otherwise a plain titled bar is used and setting mode is turned on.
		if (ATrackerMain.getCurrentTitle().equals(ByteTimeUtil.getStringInUs(getActivity(), R.string.act_opt_settings))) {
			mActionBar = getActivity().getActionBar();
			mCustomActionBarView = inflater.inflate(R.layout.action_bar_custom, null);
			mActionBar.setDisplayOptions(
					ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setBackgroundDrawable(mActionBarBg);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			mActionBar.setCustomView(mCustomActionBarView, params);
			mHeaderBtnLayout = (View) mCustomActionBarView.findViewById(R.id.header_btn_layout);
			mHeaderTextView = ((TextView) mCustomActionBarView.findViewById(R.id.header_text));
			mHeaderTextView.setText(R.string.act_header_abb_about_tracker);
			mHeaderBtnLayout.setOnClickListener(this);

		} else {
			getActivity().setTitle(getActivity().getResources().getString(R.string.act_header_abb_about_tracker));
			mActionBar = getActivity().getActionBar();
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowCustomEnabled(false);
			mActionBar.setBackgroundDrawable(mActionBarBg);
			mSettingMode = true;
		}
		// Both listeners are removed again in onDestroyView.
		mAccessoryManager = CallbackDispatcher.getInstance();
		mAccessoryManager.registerListener(mConnectionListener);
		mAccessoryManager.registerListener(mDataListener);
		BandConnectionManager.peekInstance().sendCmdRequest((byte) 10, new byte[] {2});
		registerBatteryReceiver();
		showCurrentVersion();
		showLatestVersion();
		// Starts disabled; refreshUpdateButton enables it later from onResume, onConnect or a
		// battery response.
		mUpdateButton.setEnabled(false);
		//The recover button is enabled only while bluetooth is on
		if (! BandConnectionManager.peekInstance().busy && BandConnectionManager.peekInstance().getBluetoothAdapter().isEnabled()) {
			mRecoverButton.setEnabled(true);
		} else {
			mRecoverButton.setEnabled(false);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logVerbose(TAG, "onResume");
		refreshUpdateButton();
		// The recover button needs a manager that is not busy, Bluetooth on, and no pending
		// mSkipResume.
		if (! BandConnectionManager.peekInstance().busy && BandConnectionManager.peekInstance().getBluetoothAdapter().isEnabled() && !mSkipResume) {
			mRecoverButton.setEnabled(true);
		} else {
			mRecoverButton.setEnabled(false);
		}
		mSkipResume = false;
	}

	@Override
	public void onDestroyView() {
		AppLogger.logVerbose(TAG, "onDestroyView()" );
		// Restores the default home-as-up action bar in place of the custom header.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(false);
		if (mActionBarBg != null) {
			mActionBarBg = null;
		}
		mAccessoryManager.unregisterListener(mConnectionListener);
		mAccessoryManager.unregisterListener(mDataListener);
		// If the update-success preference is false, the band data is reset and the side menu,
		// when it exists, redraws its connection state.
		if (!PreferenceHelper.getBoolean(ATrackerService.getInstance(), "is_firmware_update_success")) {
			AppLogger.logVerbose(TAG,"Firmware update has failed - Unregister deivce");
			ATrackerService.getInstance().resetDeviceData();
			if (SideMenuFragment.getInstance() != null) {
				SideMenuFragment.getInstance().updateConnectionState();
			}
		}
		mCanClick = true;
		if (mBatteryReceiver != null) {
			getActivity().unregisterReceiver(mBatteryReceiver);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Ignores clicks for 1500 ms after an accepted one, across all three buttons.
		if (mCanClick) {
			mCanClick = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mCanClick = true;
				}
			}, 1500);
			switch (v.getId()) {
				case R.id.header_btn_layout:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
				case R.id.update_button:
					// Disabled before the dialog opens so it cannot be opened twice; the dialog
					// re-enables it when no update starts.
					mUpdateButton.setEnabled(false);
					showUpdateDialog();
					break;
				case R.id.recover_button:
					// The current connection is stopped before the device list opens.
					mRecoverButton.setEnabled(false);
					ATrackerService.getInstance().stopConnection();
					startDeviceList();
					break;
				default:
				break;
			}
		}
	}

	public CallbackDispatcher.CommandResponseListener mDataListener = new CallbackDispatcher.CommandResponseListener() {
		@Override
		public void onCommandResponse(int dataType, int data) {
			// 139 is the tracker's battery response
			if (dataType == 139) {
				// Responses that arrive after the band disconnects are ignored.
				if (!BandConnectionManager.peekInstance().isConnected()) {
					return;
				}
				AppLogger.logVerbose(TAG, "mBattInfo=" + mBattInfo);
				mBattLevel = data;
				// In setting mode the update starts without the dialog, using autoConnect(4) where
				// the dialog path uses autoConnect(5); too little battery shows a toast and
				// returns to the home screen.
				if (mSettingMode) {
					if (isBatteryEnoughForUpdate()) {
						BandConnectionManager.peekInstance().disconnect();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								BandConnectionManager.peekInstance().updateState = 2;
								BandConnectionManager.peekInstance().autoConnect(4);
							}
						}, 3000);
					} else {
						ATrackerMain.getInstance().callHomeFragment();
					}
				} else {
					refreshUpdateButton();
				}
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is rebuilt in place: the children are removed and a fresh view from onCreateView() is
		// added.
		ViewGroup insertPoint = (ViewGroup) getView();
		// Old children are removed first so the new view replaces them rather than stacking under
		// them.
		insertPoint.removeAllViews();
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = onCreateView(li, insertPoint, null);
		insertPoint.addView(v);
		super.onConfigurationChanged(newConfig);
	}
}
