/*
 * Lets the user turn band notifications on and choose the event options ("noti_event_call",
 * "noti_event_sms") and the method options ("noti_mode_led", "noti_mode_buzz"), all stored through
 * PreferenceHelper. refreshViews decides which controls are usable from the band connection and
 * operation mode, and runs on resume, on connect, on a mode-1 callback and after permission
 * results. Turning the main checkbox on, or ticking an event option, asks for RECEIVE_SMS and
 * READ_PHONE_STATE through PermissionManager, whose result listener corrects the stored flags
 * using pendingRequest and dialogType. Dispatcher listeners are registered when the view is built
 * and removed in onDestroy.
 */
package com.samsung.android.app.atracker.fragment;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.lib.permissionlib.request.PermissionManager;
import com.samsung.android.lib.permissionlib.request.PermissionRequester;

public class NotificationFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	public static final String LOG_TAG = "[ActivityTracker][" + NotificationFragment.class.getSimpleName() + "]";

	private TextView eventNotiBody, eventNotiSub, modeBody, modeSub, eventBody, eventSub;
	private ImageView eventImage, modeImage;
	private View eventLinear, modeLinear;
	private Context context;
	private CheckBox notiCheckbox;
	private AlertDialog optionsDialog;
	/**
	 * Hold the top and bottom dialog boxes until OK is pressed; in the mode dialog they carry the
	 * LED and buzz choices, not call and SMS.
	 */
	private boolean callChecked, smsChecked;
	/**
	 * Non-null only while an options dialog is shown; the dismiss listener clears them, which is
	 * why the permission result listener null-checks them.
	 */
	private CheckBox topCheckbox, bottomCheckbox;

	private LayoutInflater inflater;
	private ActionBar actionBar;
	private Drawable actionBarBackground;
	private CallbackDispatcher statusManager;
	private PermissionManager permissionHelper;
	/**
	 * Index 0 (RECEIVE_SMS) backs the "noti_event_sms" option and index 1 (READ_PHONE_STATE) backs
	 * "noti_event_call"; the checks and the result listener rely on this order.
	 */
	private final String permissions[] = new String[] {
			Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_PHONE_STATE
	};

	/**
	 * 1 while the event-options dialog is open, 2 for the mode-options dialog, 0 when none is; the
	 * result listener touches the dialog boxes only when it is 1.
	 */
	private int dialogType = 0;
	/**
	 * Which request is in flight: 1 for both permissions, 2 for the call one, 3 for SMS, 0 after a
	 * result. Only 1 lets a granted permission switch its option on.
	 */
	private int pendingRequest = 0;

	/**
	 * Controls are usable only when a BandConnectionManager exists, is connected and reports
	 * operation mode 1; every other case disables them. The checkbox shows the stored
	 * "noti_event_status" either way, but the option rows are enabled only in the usable case with
	 * that status true.
	 */
	private void refreshViews() {
		if (BandConnectionManager.peekInstance() != null) {
			if (BandConnectionManager.peekInstance().isConnected() && BandConnectionManager.peekInstance().getOperationMode() == 1) {
				eventNotiBody.setEnabled(true);
				eventNotiSub.setEnabled(true);
				notiCheckbox.setEnabled(true);
				if (PreferenceHelper.getBoolean(context, "noti_event_status")) {
					notiCheckbox.setChecked(true);
					setItemsEnabled(true);
				} else {
					notiCheckbox.setChecked(false);
					setItemsEnabled(false);
				}
			} else {
				eventNotiBody.setEnabled(false);
				eventNotiSub.setEnabled(false);
				notiCheckbox.setEnabled(false);
				if (PreferenceHelper.getBoolean(context, "noti_event_status")) {
					notiCheckbox.setChecked(true);
				} else {
					notiCheckbox.setChecked(false);
				}
				setItemsEnabled(false);
			}
		} else {
			eventNotiBody.setEnabled(false);
			eventNotiSub.setEnabled(false);
			notiCheckbox.setEnabled(false);
			if (PreferenceHelper.getBoolean(context, "noti_event_status")) {
				notiCheckbox.setChecked(true);
			} else {
				notiCheckbox.setChecked(false);
			}
			setItemsEnabled(false);
		}
	}

	/**
	 * Created once and reused, so this one result listener handles the answers to every request
	 * the fragment makes.
	 */
	private void initPermissionHelper() {
		if (permissionHelper == null) {
			permissionHelper = new PermissionManager(getActivity(), new PermissionRequester.ResultListener() {
				@Override
				public void onResult(String[] requestedPermissions, String[] deniedPermissions) {
					// The length of deniedPermissions picks the case: 2 means both were refused,
					// so the feature and both event options go off; 1 rechecks each permission on
					// its own; otherwise nothing was refused.
					if (deniedPermissions.length == 2) {
						AppLogger.logInfo(LOG_TAG, "onPermissionDenied() - 2");
						PreferenceHelper.setBoolean(context, "noti_event_status", false);
						refreshViews();
						PreferenceHelper.setBoolean(context, "noti_event_sms", false);
						PreferenceHelper.setBoolean(context, "noti_event_call", false);

						if (dialogType == 1) {
							if (topCheckbox != null) topCheckbox.setChecked(false);
							if (bottomCheckbox != null) bottomCheckbox.setChecked(false);
						}
					} else if (deniedPermissions.length == 1) {
						AppLogger.logInfo(LOG_TAG, "onPermissionDenied() - 1");
						// With one permission still usable the feature stays on; each option is
						// cleared if its permission is denied, or set if granted during a
						// both-permission request. Example: SMS refused and phone state granted
						// after checkRuntimePermissions leaves sms false and call true.
						PreferenceHelper.setBoolean(context, "noti_event_status", true);
						refreshViews();

						if (permissionHelper.isPermissionDenied(permissions[0])) {
							AppLogger.logInfo(LOG_TAG, "onPermissionDenied() - " + permissions[0]);
							PreferenceHelper.setBoolean(context, "noti_event_sms", false);

							if (dialogType == 1) {
								if (bottomCheckbox != null) bottomCheckbox.setChecked(false);
							}
						} else {
							if (pendingRequest == 1) {
								PreferenceHelper.setBoolean(context, "noti_event_sms", true);
							}
						}

						if (permissionHelper.isPermissionDenied(permissions[1])) {
							AppLogger.logInfo(LOG_TAG, "onPermissionDenied() - " + permissions[1]);
							PreferenceHelper.setBoolean(context, "noti_event_call", false);

							if (dialogType == 1) {
								if (topCheckbox != null) topCheckbox.setChecked(false);
							}
						} else {
							if (pendingRequest == 1) {
								PreferenceHelper.setBoolean(context, "noti_event_call", true);
							}
						}
					} else {
						// Also reached when a single-permission request is granted; with
						// pendingRequest 2 or 3 no option flag is written here, since the dialog's
						// OK button saves the boxes.
						AppLogger.logInfo(LOG_TAG, "onAllPermissionAllowed()");
						PreferenceHelper.setBoolean(context, "noti_event_status", true);
						refreshViews();

						if (pendingRequest == 1) {
							PreferenceHelper.setBoolean(context, "noti_event_sms", true);
							PreferenceHelper.setBoolean(context, "noti_event_call", true);
						}
					}

					// Cleared after every result so a later answer is not read as part of this
					// request.
					pendingRequest = 0;
				}
			});
		}
	}

	/**
	 * Requests both permissions only when both are denied and then returns false; the outcome
	 * arrives in the result listener, which refreshes the views. If at least one is granted it
	 * asks for nothing and returns true.
	 */
	private boolean checkRuntimePermissions() {
		boolean isFineRuntimePermission = false;

		initPermissionHelper();
		boolean isSmsPermissionDenied = permissionHelper.isPermissionDenied(permissions[0]);

		if (isSmsPermissionDenied && permissionHelper.isPermissionDenied(permissions[1])) {
			AppLogger.logInfo(LOG_TAG, "check runtime permissions");
			pendingRequest = 1;

			permissionHelper.requestPermissions(0, true,
					context.getResources().getString(R.string.act_app_name),
					permissions);
		} else {
			isFineRuntimePermission = true;
		}

		return isFineRuntimePermission;
	}

	/**
	 * Same pattern for RECEIVE_SMS alone, marking the request with pendingRequest 3.
	 */
	private boolean checkSmsPermission() {
		boolean isFineRuntimePermission = false;

		initPermissionHelper();
		boolean isSmsPermissionDenied = permissionHelper.isPermissionDenied(permissions[0]);

		if (isSmsPermissionDenied) {
			AppLogger.logInfo(LOG_TAG, "check runtime permissions - sms");
			pendingRequest = 3;

			permissionHelper.requestPermissions(0, true,
					context.getResources().getString(R.string.act_app_name),
					permissions[0]);
		} else {
			isFineRuntimePermission = true;
		}

		return isFineRuntimePermission;
	}

	/**
	 * Same pattern for READ_PHONE_STATE alone, marking the request with pendingRequest 2.
	 */
	private boolean checkCallPermission() {
		boolean isFineRuntimePermission = false;

		initPermissionHelper();
		boolean isCallPermissionDenied = permissionHelper.isPermissionDenied(permissions[1]);

		if (isCallPermissionDenied) {
			AppLogger.logInfo(LOG_TAG, "check runtime permissions - call");
			pendingRequest = 2;

			permissionHelper.requestPermissions(0, true,
					context.getResources().getString(R.string.act_app_name),
					permissions[1]);
		} else {
			isFineRuntimePermission = true;
		}

		return isFineRuntimePermission;
	}

	/**
	 * Switches the two option rows with their texts and icons together; the main checkbox and its
	 * texts are left to the callers.
	 */
	private void setItemsEnabled(boolean isEnabled) {
		eventLinear.setEnabled(isEnabled);
		modeLinear.setEnabled(isEnabled);
		eventBody.setEnabled(isEnabled);
		eventSub.setEnabled(isEnabled);
		modeBody.setEnabled(isEnabled);
		modeSub.setEnabled(isEnabled);
		eventImage.setEnabled(isEnabled);
		modeImage.setEnabled(isEnabled);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.logVerbose(LOG_TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_device_noti, container, false);

		// The host activity, used by every preference read and write and for dialogs and toasts.
		context = getActivity();
		this.inflater = inflater;

		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
		actionBar = getActivity().getActionBar();
		actionBar.setBackgroundDrawable(actionBarBackground);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		getActivity().getActionBar().setHomeButtonEnabled(true);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		ATrackerMain.getInstance().setTitle(context.getResources().getString(R.string.act_header_notifications));
		eventLinear = (View) view.findViewById(R.id.noti_event_linear);
		modeLinear = (View) view.findViewById(R.id.noti_mode_linear);
		eventLinear.setOnClickListener(this);
		modeLinear.setOnClickListener(this);

		eventNotiBody = (TextView) view.findViewById(R.id.noti_event_noti_body);
		eventNotiSub = (TextView) view.findViewById(R.id.noti_event_noti_sub);
		modeBody = (TextView) view.findViewById(R.id.noti_mode_body);
		modeSub = (TextView) view.findViewById(R.id.noti_mode_sub);
		eventSub = (TextView) view.findViewById(R.id.noti_evnet_sub);
		eventBody = (TextView) view.findViewById(R.id.noti_event_body);
		eventImage = (ImageView) view.findViewById(R.id.noti_event_image);
		modeImage = (ImageView) view.findViewById(R.id.noti_mode_image);
		notiCheckbox = (CheckBox) view.findViewById(R.id.noti_checkbox);

		pendingRequest = 0;
		initPermissionHelper();

		notiCheckbox.setOnTouchListener(this);
		notiCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes are applied when no manager instance exists yet or the band is
				// connected; otherwise the tap changes only the box, not the stored status.
				if (BandConnectionManager.peekInstance() == null || BandConnectionManager.peekInstance().isConnected()) {
					if (isChecked) {
						PreferenceHelper.setBoolean(context, "noti_event_status", true);

						boolean isCallSelected = PreferenceHelper.getOptionBoolean(context, "noti_event_call");
						boolean isSmsSelected = PreferenceHelper.getOptionBoolean(context, "noti_event_sms");

						// If neither event option is stored, each one whose permission is already
						// granted is switched on, so enabling the feature does not leave both off
						// when a permission allows one.
						if (!isCallSelected && !isSmsSelected) {
							if (!permissionHelper.isPermissionDenied(permissions[0])) {
								PreferenceHelper.setBoolean(context, "noti_event_sms", true);
							}
							if (!permissionHelper.isPermissionDenied(permissions[1])) {
								PreferenceHelper.setBoolean(context, "noti_event_call", true);
							}
						}
						// False means a request is pending and the result listener will refresh;
						// true means at least one permission is held, so the views refresh now.
						boolean isFineRuntimePermission = checkRuntimePermissions();
						if(isFineRuntimePermission) {
							refreshViews();
						}
					} else {
						AppLogger.logInfo(LOG_TAG, "onCheckedChanged() - isChecked = false");
						PreferenceHelper.setBoolean(context, "noti_event_status", false);
						refreshViews();
					}
				}
			}
		});

		// Registered on every build of the view and removed in onDestroy().
		statusManager = CallbackDispatcher.getInstance();
		statusManager.registerListener(callbackListener);
		statusManager.registerListener(stateListener);
		statusManager.registerListener(permissionListener);

		// Start disabled; the refreshViews call in onResume enables what the band state allows.
		eventNotiBody.setEnabled(false);
		eventNotiSub.setEnabled(false);
		notiCheckbox.setEnabled(false);
		setItemsEnabled(false);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (permissionHelper != null) {
			permissionHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one two-option dialog for either settings row: v's id picks the title, labels and
	 * stored keys, and the OK handler reads it again to decide what to save. A dialog already
	 * showing is dismissed first, so only one is open.
	 */
	public void showOptionDialog(final View v) {
		callChecked = false;
		smsChecked = false;
		View checkboxLayout = inflater.inflate(R.layout.checkbox_dialog, null);

		if(optionsDialog != null && optionsDialog.isShowing()){
			optionsDialog.dismiss();
			optionsDialog = null;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(checkboxLayout);
		String title;
		String firstCheck;
		String secondCheck;
		TextView firstTextView = (TextView) checkboxLayout.findViewById(R.id.top_check_text);
		TextView secondTextView = (TextView) checkboxLayout.findViewById(R.id.bottom_check_text);
		topCheckbox = (CheckBox) checkboxLayout.findViewById(R.id.top_checkbox);
		bottomCheckbox = (CheckBox) checkboxLayout.findViewById(R.id.bottom_checkbox);

		switch (v.getId()) {
		case R.id.noti_event_linear:
			dialogType = 1;
			title = context.getResources().getString(R.string.act_mbody_event);
			firstCheck = context.getResources().getString(R.string.act_opt_call);
			secondCheck = context.getResources().getString(R.string.act_opt_sms);

			// The boxes are set before their listeners are attached, so loading stored values
			// starts no permission request.
			callChecked = PreferenceHelper.getOptionBoolean(context, "noti_event_call");
			smsChecked = PreferenceHelper.getOptionBoolean(context, "noti_event_sms");

			topCheckbox.setChecked(callChecked);
			bottomCheckbox.setChecked(smsChecked);
			break;

		case R.id.noti_mode_linear:
			dialogType = 2;
			title = context.getResources().getString(R.string.act_mbody_method);
			firstCheck = context.getResources().getString(R.string.act_opt_led);
			secondCheck = context.getResources().getString(R.string.act_opt_sound);

			callChecked = PreferenceHelper.getOptionBoolean(context, "noti_mode_led");
			smsChecked = PreferenceHelper.getOptionBoolean(context, "noti_mode_buzz");

			topCheckbox.setChecked(callChecked);
			bottomCheckbox.setChecked(smsChecked);
			break;

		default:
			title = "";
			firstCheck = "";
			secondCheck = "";
			break;
		}

		// Ticking the call box in the event dialog asks for READ_PHONE_STATE if it is denied; a
		// refusal makes the result listener untick the box again.
		topCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				callChecked = isChecked;
				if (isChecked) {
					if (dialogType == 1) {
						checkCallPermission();
					}
				}
			}
		});

		// Same for the SMS box with RECEIVE_SMS; unticking only updates the field.
		bottomCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				smsChecked = isChecked;
				if (isChecked) {
					if (dialogType == 1) {
						checkSmsPermission();
					}
				}
			}
		});

		dialogBuilder.setTitle(title);
		firstTextView.setText(firstCheck);
		secondTextView.setText(secondCheck);

		// A null listener only creates the button; its handler is set in onShow, so a tap does not
		// dismiss the dialog by itself and the at-least-one check can keep it open.
		dialogBuilder.setPositiveButton(getResources().getString(R.string.act_button_ok), null);
		dialogBuilder.setNegativeButton(getResources().getString(R.string.act_button_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				optionsDialog.dismiss();
			}
		});
		optionsDialog = dialogBuilder.create();
		optionsDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				optionsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View button) {
						// the clicked settings row decides which options are saved
						switch (v.getId()) {
						case R.id.noti_event_linear:
							// At least one box must stay ticked: with both off a toast is shown,
							// nothing is saved and the dialog stays open.
							if (!callChecked && !smsChecked) {
								Toast.makeText(context, R.string.act_tpop_at_least_1_item, Toast.LENGTH_SHORT).show();
								break;
							}
							PreferenceHelper.setBoolean(context, "noti_event_call", callChecked);
							PreferenceHelper.setBoolean(context, "noti_event_sms", smsChecked);
							optionsDialog.dismiss();
							break;
						case R.id.noti_mode_linear:
							if (!callChecked && !smsChecked) {
								Toast.makeText(context, R.string.act_tpop_at_least_1_item, Toast.LENGTH_SHORT).show();
								break;
							}
							PreferenceHelper.setBoolean(context, "noti_mode_led", callChecked);
							PreferenceHelper.setBoolean(context, "noti_mode_buzz", smsChecked);
							// The band gets the choice (06) now, or in the connect sequence of reason 1.
							if (BandConnectionManager.peekInstance().isConnected())
								BandConnectionManager.peekInstance().sendCmdRequest((byte) 6, null);
							else
								BandConnectionManager.peekInstance().autoConnect(1);
							optionsDialog.dismiss();
							break;

						default:
							break;
						}
					}
				});
			}
		});
		optionsDialog.show();
		// On any dismissal clears the dialog fields and dialogType, which the permission result
		// listener checks.
		optionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				optionsDialog = null;
				topCheckbox = null;
				bottomCheckbox = null;
				dialogType = 0;
			}
		});
	}

	/**
	 * Mode 2 disables every control at once; mode 1 defers to refreshViews, which rechecks
	 * connection and mode; other values are ignored.
	 */
	private CallbackDispatcher.OpModeListener stateListener = new CallbackDispatcher.OpModeListener() {

		@Override
		public void onOpMode(byte mode) {
			switch (mode) {
			case 2:
				eventNotiBody.setEnabled(false);
				eventNotiSub.setEnabled(false);
				notiCheckbox.setEnabled(false);
				setItemsEnabled(false);
				break;
			case 1:
				refreshViews();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Connect reruns refreshViews; disconnect disables every control without touching stored
	 * preferences.
	 */
	private CallbackDispatcher.ConnectListener callbackListener = new CallbackDispatcher.ConnectListener() {

		@Override
		public void onConnect() {
			refreshViews();
		}

		@Override
		public void onDisconnect() {
			eventNotiBody.setEnabled(false);
			eventNotiSub.setEnabled(false);
			notiCheckbox.setEnabled(false);
			setItemsEnabled(false);
		}
	};

	/**
	 * Permission results reach this fragment through the dispatcher and are handed to
	 * PermissionManager when one exists.
	 */
	private CallbackDispatcher.PermissionResultListener permissionListener = new CallbackDispatcher.PermissionResultListener() {

		@Override
		public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
			if (permissionHelper != null) {
				permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	};

	@Override
	public void onResume() {
		AppLogger.logVerbose(LOG_TAG, "onResume");
		// Syncs the controls with the current band state each time the fragment comes back to the
		// foreground.
		refreshViews();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		AppLogger.logVerbose(LOG_TAG, "onDestroy()");
		super.onDestroy();
		// Removes the three listeners registered in onCreateView so the dispatcher stops calling
		// into this fragment.
		statusManager.unregisterListener(callbackListener);
		statusManager.unregisterListener(stateListener);
		statusManager.unregisterListener(permissionListener);
	}

	@Override
	public void onClick(View v) {
		// Both rows behave alike: with the drawer open a tap only closes it; otherwise it opens
		// that row's options dialog.
		switch (v.getId()) {
		case R.id.noti_event_linear:
			if(ATrackerMain.getInstance().isDrawerOpen()) {
				ATrackerMain.getInstance().closeDrawer();
				return;
			}
			showOptionDialog(v);
			break;

		case R.id.noti_mode_linear:
			if(ATrackerMain.getInstance().isDrawerOpen()) {
				ATrackerMain.getInstance().closeDrawer();
				return;
			}
			showOptionDialog(v);
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ViewGroup root = (ViewGroup) getView();
		root.removeAllViews();
		// Re-running onCreateView() into the current root rebuilds the layout; the fields then point at the
		// new views, and the dispatcher listeners are registered again.
		root.addView(onCreateView((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), root, null));
		// Run after the rebuild so the new views show the current band state instead of the
		// disabled start state.
		refreshViews();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch, so while the drawer is open the main checkbox ignores
		// taps.
		return ATrackerMain.getInstance().isDrawerOpen();
	}
}
