/*
 * Shows the loss-prevention settings, each kept as a boolean in PreferenceHelper. The link-loss
 * checkbox stores its state and asks BandConnectionManager to apply it. The find-my-device row
 * asks for confirmation through a dialog only when turning the option on. The search row opens
 * FindTrackerFragment. While the navigation drawer is open, touches on the link-loss checkbox are
 * consumed and a click on the search row closes the drawer instead.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

/**
 * Screen with the link-loss and find-my-device toggles. Its rows are enabled only while
 * BandConnectionManager reports a connection, and they follow connect and detach events for as long as
 * the listener is registered.
 */
public class LossPreventionFragment extends android.support.v4.app.Fragment implements View.OnClickListener, View.OnTouchListener {

	public static final String TAG = "[ActivityTracker][" + LossPreventionFragment.class.getSimpleName() + "]";
	private Context context;
	private TextView helpMyPhoneText;
	private TextView lossAlertText;
	private TextView lossAlertSubText;
	private TextView myApsText;
	private TextView myApsSubText;
	private TextView myDeviceText;
	private LinearLayout myApsSearchLayout;
	private LinearLayout findMyDeviceLayout;
	/**
	 * linkLossSwitch is backed by "proximity_link_loss_on_off" and findDeviceCheckBox by
	 * "proximity_find_my_device_on_off".
	 */
	private CheckBox linkLossSwitch;
	private CheckBox findDeviceCheckBox;

	private ActionBar actionBar;
	private Drawable actionBarBackground;

	/**
	 * Stores the new link-loss state and then asks BandConnectionManager to apply it. This fires on every
	 * state change, including the restore at the end of view setup when the stored value is true.
	 */
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			PreferenceHelper.putBoolean(context, "proximity_link_loss_on_off", isChecked);
			BandConnectionManager.peekInstance().reqLinkLoss();
		}
	};

	public LossPreventionFragment() {
	};

	/*
	 * Callback listener for Connection or Disconnection events
	 */
	private CallbackDispatcher.ConnectListener connectionListener = new CallbackDispatcher.ConnectListener() {

		// Both callbacks touch views through setControlsEnabled, which is why registration happens
		// in onCreateView only after every view field has been assigned.
		@Override
		public void onConnect() {
			AppLogger.logDebug(TAG, "<connectionListener> : <OnAccessoryAttached>");
			setControlsEnabled(true);

		}

		@Override
		public void onDisconnect() {
			AppLogger.logDebug(TAG, "<connectionListener> : <OnDetached>");
			setControlsEnabled(false);
		}
	};

	/**
	 * Cancel unchecks the box and stores false; OK checks it and stores true. Because
	 * findDeviceCheckBox has no change listener, the preference write here is the only place the
	 * choice is saved.
	 */
	public void showFindMyDeviceDialog() {
		AlertDialog.Builder mylossPopupBuilder = new AlertDialog.Builder(context);

		mylossPopupBuilder.setTitle(R.string.act_header_abb_find_my_device);
		mylossPopupBuilder.setMessage(R.string.act_pop_find_my_device);
		mylossPopupBuilder.setNegativeButton(context.getResources().getString(R.string.act_button_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				findDeviceCheckBox.setChecked(false);
				PreferenceHelper.putBoolean(context, "proximity_find_my_device_on_off", false);
				dialog.dismiss();
			}
		}).setPositiveButton(context.getResources().getString(R.string.act_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				findDeviceCheckBox.setChecked(true);
				PreferenceHelper.putBoolean(context, "proximity_find_my_device_on_off", true);
			}

		});

		AlertDialog alert = mylossPopupBuilder.create();
		alert.show();
		// The message view exists only once show() has run, so the 19dip text size is applied
		// after it.
		TextView messageView = (TextView) alert.findViewById(android.R.id.message);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.logDebug(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_proximity_sensors, container, false);
		context = getActivity();

		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
		actionBar = getActivity().getActionBar();

		// Brings back the standard home-as-up and title display and sets the screen title through
		// ATrackerMain.
		actionBar.setBackgroundDrawable(actionBarBackground);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		getActivity().getActionBar().setHomeButtonEnabled(true);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		ATrackerMain.getInstance().setTitle(context.getResources().getString(R.string.act_header_loss_prevention));

		myApsSearchLayout = (LinearLayout) view.findViewById(R.id.myaps_search_linear);
		myApsSearchLayout.setOnClickListener(this);

		linkLossSwitch = (CheckBox) view.findViewById(R.id.link_loss_switch);
		linkLossSwitch.setOnCheckedChangeListener(checkedChangeListener);
		linkLossSwitch.setOnTouchListener(this);
		myApsText = (TextView) view.findViewById(R.id.proximity_my_aps);
		myApsSubText = (TextView) view.findViewById(R.id.proximity_my_aps_sub);
		myDeviceText = (TextView) view.findViewById(R.id.proximity_my_deivce);
		helpMyPhoneText = (TextView) view.findViewById(R.id.help_my_phone);
		lossAlertText = (TextView) view.findViewById(R.id.loss_alert);
		lossAlertSubText = (TextView) view.findViewById(R.id.loss_alert_sub);

		findMyDeviceLayout = (LinearLayout) view.findViewById(R.id.find_mydevice);
		findMyDeviceLayout.setOnClickListener(this);
		findDeviceCheckBox = (CheckBox) view.findViewById(R.id.findDevice);
		// The checkbox itself ignores clicks, so its state changes only through the row click
		// handler and the dialog.
		findDeviceCheckBox.setClickable(false);
		// Restoring this box triggers no listener, so nothing is written back and
		// BandConnectionManager is not called.
		findDeviceCheckBox.setChecked(PreferenceHelper.getBoolean(context, "proximity_find_my_device_on_off"));

		// If Device is Disconnected while fragment is still being displayed
		if (BandConnectionManager.peekInstance().isConnected() == true) {
			setControlsEnabled(true);
		} else {
			setControlsEnabled(false);
		}

		// The initial enabled state has already been set from isConnected(), so later events only
		// need to follow changes.
		CallbackDispatcher.getInstance().registerListener(connectionListener);
		// This runs after the change listener is attached, so a stored true re-applies the
		// link-loss setting through BandConnectionManager.
		linkLossSwitch.setChecked(PreferenceHelper.getBoolean(context, "proximity_link_loss_on_off"));

		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The share action is hidden on this screen; this assumes the menu contains that item.
		MenuItem item1 = (MenuItem) menu.findItem(R.id.action_share);
		item1.setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Enable controls when device connected
	 *
	 * @param enabled
	 */
	public void setControlsEnabled(boolean enabled) {
		// Enabled rows use the themed body colours; disabled rows below turn every label plain
		// gray, so the six labels must be kept in both branches when one is added.
		if (enabled) {
			myApsSearchLayout.setEnabled(true);
			linkLossSwitch.setEnabled(true);
			findDeviceCheckBox.setEnabled(true);
			findMyDeviceLayout.setEnabled(true);
			myApsText.setTextColor(context.getResources().getColor(R.color.atracker_jogging_body_color));
			myApsSubText.setTextColor(context.getResources().getColor(R.color.atracker_jogging_body_color_light));
			myDeviceText.setTextColor(context.getResources().getColor(R.color.atracker_jogging_body_color));
			helpMyPhoneText.setTextColor(context.getResources().getColor(R.color.atracker_jogging_body_color_light));
			lossAlertText.setTextColor(context.getResources().getColor(R.color.atracker_jogging_body_color));
			lossAlertSubText.setTextColor(context.getResources().getColor(R.color.atracker_jogging_body_color_light));

		} else {
			myApsSearchLayout.setEnabled(false);
			linkLossSwitch.setEnabled(false);
			findDeviceCheckBox.setEnabled(false);
			findMyDeviceLayout.setEnabled(false);
			myApsText.setTextColor(Color.GRAY);
			myApsSubText.setTextColor(Color.GRAY);
			myDeviceText.setTextColor(Color.GRAY);
			helpMyPhoneText.setTextColor(Color.GRAY);
			lossAlertText.setTextColor(Color.GRAY);
			lossAlertSubText.setTextColor(Color.GRAY);
		}
	}

	@Override
	public void onDestroy() {
		AppLogger.logDebug(TAG, "onDestroy()");
		// Pairs with the registration in onCreateView(), so detach events stop reaching views that no longer
		// exist.
		CallbackDispatcher.getInstance().unregisterListener(connectionListener);
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_mydevice:
			// Turning the option on goes through the confirmation dialog; turning it off takes
			// effect immediately and stores false without asking.
			if (findDeviceCheckBox.isChecked() == false) {
				showFindMyDeviceDialog();
			} else {
				findDeviceCheckBox.setChecked(false);
				PreferenceHelper.putBoolean(context, "proximity_find_my_device_on_off", false);
			}
			break;
		case R.id.myaps_search_linear:
			// With the drawer open, the first tap only closes it and does not navigate.
			if (ATrackerMain.getInstance().isDrawerOpen()) {
				ATrackerMain.getInstance().closeDrawer();
			} else {
				ATrackerMain.getInstance().showSettingFragment(new FindTrackerFragment());
			}
			break;
		}
	}

	/**
	 * Rebuilds the screen for the new configuration by clearing the root view and inflating again
	 * through onCreateView, which reapplies the stored checkbox states, the action bar settings
	 * and the connection state.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		ViewGroup rootSettingView = (ViewGroup) getView();
		rootSettingView.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View settingChildView = onCreateView(inflater, rootSettingView, null);
		rootSettingView.addView(settingChildView);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true consumes the touch, so the link-loss checkbox cannot be toggled while the
		// drawer is open; otherwise the checkbox handles the touch normally.
		return ATrackerMain.getInstance().isDrawerOpen();
	}

}
