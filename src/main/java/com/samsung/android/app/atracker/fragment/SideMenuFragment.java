/*
 * Runs the app's navigation drawer. A click on a drawer row goes through onClick, which records
 * the view id in a two-slot history and passes it to onMenuItemSelected. That method highlights
 * the row, sets the action bar background and swaps in the matching content fragment through
 * showFragment. The connect row instead checks Bluetooth and the coarse location permission, then
 * restarts the band connection. A status line shows whether the band is registered and connected;
 * it is refreshed on creation and on each connect or disconnect event from the shared
 * CallbackDispatcher, whose listeners are registered in onCreateView and removed in onDestroyView.
 */
package com.samsung.android.app.atracker.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.lib.permissionlib.request.PermissionManager;
import com.samsung.android.lib.permissionlib.request.PermissionRequester;

public class SideMenuFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
	public static final String LOG_TAG = "[ActivityTracker][" + SideMenuFragment.class.getSimpleName() + "]";

	/**
	 * Action bar backgrounds shared through static fields; onCreateView loads them and
	 * onDestroyView sets them back to null, so they hold drawables only while a view exists.
	 */
	public static Drawable actionBarHome;
	public static Drawable actionBarActivity;
	public static Drawable actionBarChallenge;
	public static Drawable actionBarSleep;
	public static Drawable actionBarDefault;

	private View homeItem;
	private View activityRecordItem;
	private View challengeItem;
	private View sleepRecordItem;
	private View lossPreventionItem;
	private View notificationItem;
	private View profileItem;
	private View settingsItem;
	private View helpItem;

	private ImageView connectCheckImage;
	private TextView connectCheckText;

	/**
	 * Taken from BandConnectionManager.peekInstance() in onCreateView and used only for the
	 * Bluetooth adapter check; other calls fetch the instance again each time.
	 */
	private BandConnectionManager deviceManager;

	/**
	 * Application context stored in onCreateView; it is null until then and is used for resource
	 * and string lookups.
	 */
	Context context;
	private View connectView ;
	/**
	 * Both hold drawer view ids, with -1 meaning nothing recorded; rememberMenuId fills them and
	 * consumePreviousMenuId reads them.
	 */
	private int selectedMenuId = -1;
	private int previousMenuId = -1;
	/**
	 * Set to true by deviceListener.onConnect.
	 */
	public boolean accessoryAttached = false;
    /**
     * Index 0 to 8 of the highlighted row; because onCreateView reapplies it, the highlight
     * survives the rebuild in onConfigurationChanged.
     */
    private int selectedIndex = 0;

	/**
	 * Set on every onCreateView, so getInstance returns null until the first view has been
	 * created.
	 */
	private static SideMenuFragment instance = null;
    private PermissionManager permissionManager;
    /**
     * Checked before a reconnect; if it is denied, the connect click asks for it first.
     */
    private final String[] requiredPermissions = new String[] {
    		Manifest.permission.ACCESS_COARSE_LOCATION
    };


	public static SideMenuFragment getInstance() {
		return instance;
	}

	/**
	 * Registered with ATrackerMain in onCreateView so the main screen can move the highlight
	 * without opening a fragment.
	 */
	ATrackerMain.SideMenuCallback menuListener = new ATrackerMain.SideMenuCallback() {
		@Override
		public void onMenuSelected(int index) {
			setSelectedMenuItem(index);
		}
	};

	/**
	 * Posts the swap with zero delay, so it runs after the current click handling returns. It does
	 * nothing when the current title already equals tid's string, so choosing the open screen
	 * again does not rebuild it.
	 */
	private void showFragment(final android.support.v4.app.Fragment fragment, final String title,
			final int tid) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!ATrackerMain.getCurrentTitle().equals(
						ByteTimeUtil.getStringInUs(context, tid))) {

					Bundle args = new Bundle();
					// The title string is used as the argument key, with value 0.
					args.putInt(title, 0);
					fragment.setArguments(args);
					android.support.v4.app.FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.contentPopup, fragment);
					ft.commit();
					// Forces the committed replace to finish now, so the title and options menu
					// updated below match the new fragment.
					getFragmentManager().executePendingTransactions();

					ATrackerMain.setTitleFromResource(context, tid);

					ATrackerMain.getInstance().invalidateOptionsMenu();
				}
			}
		}, 0);
	}

	/*
	 * Returns the previously selected menu id, or home if there is none, and resets the history.
	 */
	public int consumePreviousMenuId() {
		// Example: clicks on home then activity record leave selected=activity, previous=home. The
		// call returns home and leaves selected=-1, previous=home, so later calls also return home
		// until two more clicks are recorded.
		int result;
		if (previousMenuId != -1) {
			result = previousMenuId;
			selectedMenuId = -1;
			previousMenuId = R.id.drawr_list_home;
		} else {
			result = R.id.drawr_list_home;
		}
		return result;
	}

	private CallbackDispatcher accessoryManager;
	/**
	 * Neither callback trusts the event alone; both re-read state from BandConnectionManager
	 * through updateConnectionState.
	 */
	private CallbackDispatcher.ConnectListener deviceListener = new CallbackDispatcher.ConnectListener () {
		@Override
		public void onConnect() {
			AppLogger.logVerbose(LOG_TAG, "<CircleUiListener> : <OnAccessoryAttached>");
			accessoryAttached = true;
			updateConnectionState();
		}

		@Override
		public void onDisconnect() {
			AppLogger.logVerbose(LOG_TAG, "<CircleUiListener> : <OnDetached>");
			updateConnectionState();
		}
	};

	/**
	 * Has three states: unregistered hides the status, connected shows it and disables the connect
	 * row, and disconnected shows it and enables the row. It needs onCreateView to have set the
	 * views and context.
	 */
	public void updateConnectionState() {
		if (BandConnectionManager.peekInstance().isRegistered() == false) {
	          connectCheckImage.setVisibility(View.INVISIBLE);
	          connectCheckText.setVisibility(View.INVISIBLE);
	        }else if(BandConnectionManager.peekInstance().isConnected()){
	          connectCheckText.setText(R.string.act_body_abb_connected);
	          connectCheckText.setTextColor(context.getResources().getColor(R.color.side_menu_device_connect_on));
	          connectCheckImage.setBackgroundResource(R.drawable.draw_icon_device_on);
	          connectCheckImage.setVisibility(View.VISIBLE);
	          connectCheckText.setVisibility(View.VISIBLE);
	          connectView.setEnabled(false);
	        }else {
	            connectCheckText.setText(R.string.act_body_disconnected);
	            connectCheckText.setTextColor(context.getResources().getColor(R.color.side_menu_device_connect_off));
	            connectCheckImage.setBackgroundResource(R.drawable.draw_icon_device_off);
	            connectView.setEnabled(true);
	            connectCheckImage.setVisibility(View.VISIBLE);
	            connectCheckText.setVisibility(View.VISIBLE);
	        }
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    AppLogger.logVerbose(LOG_TAG, "onCreateView()");
	    View rootView = inflater.inflate(R.layout.fragment_side_menu, container, false);
	    // Stores the application context rather than the activity in the field.
	    context = getActivity().getApplicationContext();
	    deviceManager=BandConnectionManager.peekInstance();
	    instance = this;
	    connectView = rootView.findViewById(R.id.connect_view);
	    connectCheckText = (TextView) rootView.findViewById(R.id.connect_check_textview);
        connectCheckImage = (ImageView) rootView.findViewById(R.id.connect_check_imageview);
        homeItem = rootView.findViewById(R.id.drawr_list_home);
        activityRecordItem = rootView.findViewById(R.id.drawr_list_activity_record);
        challengeItem = rootView.findViewById(R.id.drawr_list_challenge);
        sleepRecordItem = rootView.findViewById(R.id.drawr_list_sleep_record);
        lossPreventionItem = rootView.findViewById(R.id.drawr_loss_prevention);
        profileItem = rootView.findViewById(R.id.drawr_list_profile);
		notificationItem = rootView.findViewById(R.id.drawr_atracker_notification);
        settingsItem = rootView.findViewById(R.id.drawr_list_setting);
		helpItem = rootView.findViewById(R.id.drawr_list_help);


        connectView.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        homeItem.setOnClickListener(this);
        activityRecordItem.setOnClickListener(this);
		challengeItem.setOnClickListener(this);
        sleepRecordItem.setOnClickListener(this);
        lossPreventionItem.setOnClickListener(this);
        notificationItem.setOnClickListener(this);
        profileItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);

		// All five are loaded from the same drawable resource.
		actionBarHome = context.getResources().getDrawable(
				R.drawable.s_band_action_bar_bg);
		actionBarActivity  = context.getResources().getDrawable(
				R.drawable.s_band_action_bar_bg);
		actionBarChallenge  = context.getResources().getDrawable(
				R.drawable.s_band_action_bar_bg);
		actionBarSleep  = context.getResources().getDrawable(
				R.drawable.s_band_action_bar_bg);
		actionBarDefault  = context.getResources().getDrawable(
				R.drawable.s_band_action_bar_bg);
		// Reapplies selectedIndex: 0 (home) on first creation, or the last index after a
		// configuration rebuild.
		setSelectedMenuItem(selectedIndex);

		ATrackerMain.getInstance().setSideMenuCallback(menuListener);

		updateConnectionState();

		// Listen for accessory connection changes and permission results
		accessoryManager = CallbackDispatcher.getInstance();
		// Both listeners are removed in onDestroyView.
		accessoryManager.registerListener(deviceListener);
		accessoryManager.registerListener(permissionListener);

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Only request code 255 is passed on. The null check is needed because the manager is
	        // created only on the first connect click with Bluetooth on.
	        switch (requestCode) {
	        case 255:
	            if (permissionManager != null)
	            	permissionManager.onActivityResult(requestCode, resultCode, data);
	            break;
	        }
	}

	public void setSelectedMenuItem(int index) {
		// Clears all nine rows before setting one. An index outside 0 to 8 is still stored in
		// selectedIndex but leaves no row selected.
		homeItem.setSelected(false);
		activityRecordItem.setSelected(false);
		challengeItem.setSelected(false);
		sleepRecordItem.setSelected(false);
		lossPreventionItem.setSelected(false);
		notificationItem.setSelected(false);
		profileItem.setSelected(false);
		helpItem.setSelected(false);
		settingsItem.setSelected(false);

		this.selectedIndex = index;
		// The index order matches the calls made in onMenuItemSelected, from home (0) to help (8).
		switch(index){
		case 0:
			homeItem.setSelected(true);
			break;
		case 1:
			activityRecordItem.setSelected(true);
			break;
		case 2:
			challengeItem.setSelected(true);
			break;
		case 3:
			sleepRecordItem.setSelected(true);
			break;
		case 4:
			lossPreventionItem.setSelected(true);
			break;
		case 5:
			notificationItem.setSelected(true);
			break;
		case 6:
			profileItem.setSelected(true);
			break;
		case 7:
			settingsItem.setSelected(true);
			break;
		case 8:
			helpItem.setSelected(true);
			break;
		}
	}

	/*
	 * Keeps the current and the previous menu id; the connect button is not tracked.
	 */
	public void rememberMenuId(int menuId) {
		// The connect row does not open a screen, so it is kept out of the history.
		if (menuId == R.id.connect_view) {
			return;
		}
		// Example: on the first call (home), only selected becomes home; on the next call
		// (challenge), previous=home and selected=challenge.
		if (selectedMenuId == -1) {
			selectedMenuId = menuId;
		} else {
			previousMenuId = selectedMenuId;
			selectedMenuId = menuId;
		}
	}

	public void onMenuItemSelected(int menuId) {
		android.support.v4.app.Fragment fragment;
        String title;
		String entry;
		// Each navigation case sets tid; showFragment compares it with the current title and
		// applies it after the swap.
		int tid = R.string.act_header_home;
		switch (menuId) {
		case R.id.connect_view:

            AppLogger.logInfo(LOG_TAG, "onClick -  connect_view  ");
            // Reconnecting needs Bluetooth on; otherwise only a toast is shown and nothing else
            // changes.
            if(deviceManager.getBluetoothAdapter().isEnabled()){
                 // Created once and reused, so results passed on from onActivityResult and
                 // permissionListener reach the same instance that made the request.
                 if(permissionManager==null)
              permissionManager = new PermissionManager(getActivity(), new PermissionRequester.ResultListener() {
	                @Override
	                public void onResult(String[] permissions, String[] results) {
	                    // A non-empty results array is treated as a denial and only logged; an
	                    // empty one leads to the reconnect.
	                    if (results.length > 0) { // It denied
	                        AppLogger.logInfo(LOG_TAG, "onPermissionDenied()");
	                    } else { // Allow app to use the permissions
	                        AppLogger.logInfo(LOG_TAG, "onAllPermissionAllowed()");
                            BandConnectionManager.peekInstance().resetConnection();
                            ATrackerMain.getInstance().connected = false;
                            BandConnectionManager.peekInstance().autoConnect(0);
	                    }
	                }
	            });
                 // Both branches run the same three steps: resetConnection, clearing the main
                 // screen's connected flag, then autoConnect(0). Keep them in step.
                 if(permissionManager.isPermissionDenied(requiredPermissions))
                   permissionManager.requestPermissions(0, true,context.getResources().getString(R.string.act_app_name), requiredPermissions);
                 else{
                        BandConnectionManager.peekInstance().resetConnection();
                        ATrackerMain.getInstance().connected = false;
                        BandConnectionManager.peekInstance().autoConnect(0);
                 }
            }else{
              Toast.makeText(ATrackerMain.getInstance(), R.string.act_tpop_turn_on_bt, Toast.LENGTH_SHORT).show();
			}
			// Returns early, so the connect row neither closes the drawer nor changes the
			// fragment.
			return;
		case R.id.drawr_list_home:
            fragment = new HomeFragment();
            title = context.getResources().getString(R.string.act_header_home);
            entry = context.getResources().getString(R.string.act_header_home);
			tid = R.string.act_header_home;
			setSelectedMenuItem(0);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarHome);
			 // Clears the sync status and then requests a sync, posted with zero delay so it runs
			 // after this click handling.
			 Handler handlerSync = new Handler();
			 handlerSync.postDelayed(new Runnable(){
		            public void run(){
						BandConnectionManager.peekInstance().setSyncStatus(false);
						BandConnectionManager.peekInstance().requestSyncData();
					};
		            }, 0);
			break;
        case R.id.drawr_list_activity_record:
            fragment = new ActivityLogFragment();
            title = context.getResources().getString(R.string.act_opt_abb_activity_log);
            entry = context.getResources().getString(R.string.act_header_activity_log);
			tid = R.string.act_opt_abb_activity_log;
			setSelectedMenuItem(1);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarActivity);
			break;
		case R.id.drawr_list_challenge:
				fragment = new ChallengeFragment();
			title = context.getResources().getString(R.string.act_opt_abb_challenges);
			entry = context.getResources().getString(R.string.act_header_challenges);
			tid = R.string.act_opt_abb_challenges;
			setSelectedMenuItem(2);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarChallenge);
			break;
		case R.id.drawr_list_sleep_record:
			 // For this row and the four below, a jogging data request is sent before the switch,
			 // but only when the band is connected and no trial is running.
			 if(BandConnectionManager.peekInstance().isConnected()&&!ATrackerMain.getInstance().trialRunning)
				BandConnectionManager.peekInstance().requestJoggingData(0);
            fragment = new SleepFragment();
            title = context.getResources().getString(R.string.act_opt_sleep_log);
            tid = R.string.act_opt_sleep_log;
            entry = context.getResources().getString(R.string.act_header_sleep_log);
			setSelectedMenuItem(3);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarSleep);
			break;
		case R.id.drawr_loss_prevention:
			if(BandConnectionManager.peekInstance().isConnected()&&!ATrackerMain.getInstance().trialRunning)
					BandConnectionManager.peekInstance().requestJoggingData(0);
			fragment = new LossPreventionFragment();
			title = context.getResources().getString(R.string.act_opt_abb_lost_prevent);
			tid = R.string.act_opt_abb_lost_prevent;
			entry = context.getResources().getString(R.string.act_header_loss_prevention);
			setSelectedMenuItem(4);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarDefault);
			break;
        case R.id.drawr_atracker_notification:
        	if(BandConnectionManager.peekInstance().isConnected()&&!ATrackerMain.getInstance().trialRunning)
				BandConnectionManager.peekInstance().requestJoggingData(0);
            fragment = new NotificationFragment();
            title = context.getResources().getString(R.string.act_opt_notifications);
            tid = R.string.act_opt_notifications;
            entry = context.getResources().getString(R.string.act_header_notifications);
			setSelectedMenuItem(5);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarDefault);
            break;
		case R.id.drawr_list_profile:
			 if(BandConnectionManager.peekInstance().isConnected()&&!ATrackerMain.getInstance().trialRunning)
				BandConnectionManager.peekInstance().requestJoggingData(0);
			fragment = new ProfileFragment2();
			title = getResources().getString(R.string.act_opt_profile);
			tid = R.string.act_opt_profile;
			entry = getResources().getString(R.string.act_header_profile);
			setSelectedMenuItem(6);
            this.getActivity().getActionBar().setBackgroundDrawable(actionBarDefault);
            break;
		case R.id.drawr_list_setting:
			 if(BandConnectionManager.peekInstance().isConnected()&&!ATrackerMain.getInstance().trialRunning)
				BandConnectionManager.peekInstance().requestJoggingData(0);
            fragment = new SettingMenuFragment();
            title = context.getResources().getString(R.string.act_opt_settings);
            tid = R.string.act_opt_settings;
            entry = context.getResources().getString(R.string.act_header_settings);
			setSelectedMenuItem(7);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarDefault);
			break;
		case R.id.drawr_list_help:
			 if(BandConnectionManager.peekInstance().isConnected()&&!ATrackerMain.getInstance().trialRunning)
				BandConnectionManager.peekInstance().requestJoggingData(0);
            fragment = new HelpFragment();
            title = context.getResources().getString(R.string.act_opt_help);
            tid = R.string.act_opt_help;
            entry = context.getResources().getString(R.string.act_header_help);
			setSelectedMenuItem(8);
			this.getActivity().getActionBar().setBackgroundDrawable(actionBarDefault);
			break;
        // Unknown ids return without closing the drawer or changing screens.
        default:
            return;
		}

		// All navigation cases reach this point with fragment, title and entry set.
		ATrackerMain.getInstance().closeDrawer();

		showFragment(fragment, title, tid);
		// This runs before the runnable posted by showFragment, which later compares the current
		// title against tid's string.
		ATrackerMain.getInstance().setTitle(entry);
	}

	@Override
	public void onDestroyView() {
		// Removes both listeners registered in onCreateView.
		accessoryManager.unregisterListener(deviceListener);
		accessoryManager.unregisterListener(permissionListener);

		// The static drawables are cleared when the view goes away; the next onCreateView loads
		// them again.
		if (actionBarHome != null) {
			actionBarHome = null;
		}
		if (actionBarActivity != null) {
			actionBarActivity = null;
		}
		if (actionBarChallenge != null) {
			actionBarChallenge = null;
		}
		if (actionBarSleep != null) {
			actionBarSleep = null;
		}
		if (actionBarDefault != null) {
			actionBarDefault = null;
		}
		super.onDestroyView();
	}

	/*
	 * on side menu item clicked
	 */
	@Override
	public void onClick(View v) {
		// Clicks are ignored while ATrackerMain reports an animation. Otherwise the history is
		// updated first, then the screen is switched.
		if (!ATrackerMain.getInstance().isAnimating()) {
			rememberMenuId(v.getId());
			onMenuItemSelected(v.getId());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Rebuilds the menu for the new configuration: the children are removed and method a
		// inflates the layout again, which reapplies selectedIndex and the connection state. The
		// result of getView() must be a ViewGroup for the cast to hold.
		ViewGroup viewGroup = (ViewGroup) this.getView();
		viewGroup.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) this.getActivity()
			.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)
			;
		// Rerunning onCreateView repeats all setup: views, click listeners, drawables, instance,
		// the callback registration and the connection status.
		viewGroup.addView(this.onCreateView(inflater, viewGroup, null));

		super.onConfigurationChanged(newConfig);
	}

    /**
     * Passes runtime permission results from the dispatcher to permissionManager; results that
     * arrive before that manager exists are dropped.
     */
    private CallbackDispatcher.PermissionResultListener permissionListener = new CallbackDispatcher.PermissionResultListener() {
		@Override
		public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
			if (permissionManager != null)
				permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	};
}
