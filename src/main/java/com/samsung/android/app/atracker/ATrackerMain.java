/*
 * Main screen of the band tracker app: it swaps fragments into one content container, slides a
 * side drawer, and reacts to band events. Six CallbackDispatcher listeners are registered in
 * onCreate and removed in onDestroy. Each listener either sets a flag or posts a code to
 * mainHandler, which updates the connected flag, the challenge (trial) notification progress and
 * the time-over handling on the main thread. The trial is paused and resumed through
 * challengeState, with a one-hour wake-up alarm while it is paused. Static fields (sInstance,
 * currentTitle, the step counters) are shared with other classes, and currentTitle drives
 * back-key, menu and streaming decisions. createNotification must run before any code that
 * relabels or posts notification 0.
 */
package com.samsung.android.app.atracker;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.callback.StepGoalTracker;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.GoalDialog;
import com.samsung.android.app.atracker.common.HelpDialog;
import com.samsung.android.app.atracker.common.PreIntroDialog;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.common.SoundEffectPlayer;
import com.samsung.android.app.atracker.custom.CustomLinearLayoutContentDummy;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.fragment.ChallengeFragment;
import com.samsung.android.app.atracker.fragment.HomeFragment;
import com.samsung.android.app.atracker.fragment.IntroBackgroundFragment;
import com.samsung.android.app.atracker.fragment.ProfileFragment;
import com.samsung.android.app.atracker.fragment.SideMenuFragment;
import com.samsung.android.app.atracker.fragment.SleepFragment;
import com.samsung.android.app.atracker.fragment.BtDeviceSearchFragment;
import com.samsung.android.app.atracker.fragment.AboutTrackerFragment;
import com.samsung.android.app.atracker.fragment.ActivityLogFragment;
import com.samsung.android.app.atracker.graph.ActivityRecord;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.app.atracker.service.TrialNotification;
import com.samsung.android.app.atracker.trophy.SleepTrophy;
import com.samsung.android.app.atracker.trophy.TrialRecord;
import com.samsung.android.lib.permissionlib.request.PermissionManager;
import com.samsung.android.lib.permissionlib.request.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity for Samsung Activity Tracker.
 */

public class ATrackerMain extends FragmentActivity {
	private final int stateOne = 1;
	private final int stateTwo = 2;
	private final int stateThree = 3;

	/**
	 * Set in onCreate and cleared in onDestroy. getInstance returns null outside that window, and
	 * the listeners and handler check for that before touching the activity.
	 */
	private static ATrackerMain sInstance;
	/**
	 * The last screen title stored through setTitleFromResource. Every routing check compares it
	 * with strings looked up the same way, and it is separate from the title shown in the action
	 * bar (mTitle).
	 */
	private static String currentTitle = "";

	/**
	 * Log prefix shared by every log call in this class and its inner listeners.
	 */
	public static String logTag = "[ActivityTracker][" + ATrackerMain.class.getSimpleName() + "]";
	/**
	 * Filled in onCreate from act_body_no_records so other classes can read it statically.
	 */
	public static String noRecordsText = "";

	private Context appContext = null;
	public BluetoothDevice bluetoothDevice = null;
	public String lastTitle;

	// static variables related to activity
	public static ArrayList<ActivityRecord> historyEntries = null;
	/**
	 * Persisted as "home_step" in onCreate, onSaveInstanceState and onDestroy, and zeroed by the
	 * midnight listener. homeTime is stored alongside it only on destroy.
	 */
	public static int homeStep;
	public static long homeTime;

	public static int walkStep;
	public static int jogStep;

	/**
	 * Static, so the flag is shared across activity instances even though the accessors are
	 * instance methods. showGoalSuccess does nothing while it is set, and onCreate resets it to
	 * false.
	 */
	private static boolean onImportDB; // check is import data

	/**
	 * Taken from BandConnectionManager.getTrackerDatabase in onCreate, and replaceable through
	 * setTrackerData.
	 */
	private static TrackerDatabase mDatabase; // instance of tracker database
	/**
	 * Loaded from the default shared preferences key "last_sync_time" in onCreate, with 0 when
	 * absent.
	 */
	public static long lastSyncTime = 0;

	// variables related to calendar
	public boolean weekUnit = true; // state of displaying date unit

	/**
	 * Set by resumeListener when the dispatcher reports a time change. onResume rebuilds the home
	 * fragment if either flag is set, then clears both.
	 */
	public boolean pendingRefresh = false; // flag of pending reload
	public boolean pendingReload = false;
	/**
	 * True between onPause and onResume. While it is set, showGoalSuccess stores the goal in
	 * preferences instead of showing a dialog.
	 */
	public boolean paused = false; // flag of onPause state

	public AlertDialog cancelDialog;
	public AlertDialog reconnectDialog;

	// UI objects related to main view
	DisplayMetrics displayMetrics;
	/**
	 * Moved horizontally by view translation in openDrawer and closeDrawer; its own scroll, open
	 * and close listeners do nothing.
	 */
	private SlidingDrawer slidingDrawer = null;

	/**
	 * introDialog is recreated in onCreate when isFirstConnection is false, and dismissed and
	 * nulled in onDestroy.
	 */
	public PreIntroDialog introDialog;
	public SleepTrophy deviceSettings;
	public StepGoalTracker stepGoalTracker;

	/**
	 * Receives the raw byte array carried by DATA_RECEIVED messages in mainHandler.
	 */
	private DataCallback dataCallback;
	/**
	 * Set through setCallback. It receives the challenge result codes: 0 to 2 from
	 * callJoggingFragment, 3 from handlePauseButton and 4 from an "init" notification intent, each
	 * only while the challenges screen is current.
	 */
	ChallengeCallback callback;
	/**
	 * Told which side menu entry became current: 0 home, 1 activity log, 2 challenges, 3 sleep.
	 */
	SideMenuCallback sideMenuCallback;

	public boolean syncStarted;
	/**
	 * Volatile because ConnectWaitTask polls it on a background thread while the main thread
	 * writes it. Any write of true ends that poll loop.
	 */
	public volatile boolean connected;

	// UI animation support
	private boolean drawerOpen = false;
	/**
	 * True from the start to the end of a drawer animation. While it is set, stepListener drops
	 * trial data and the action bar home button is ignored.
	 */
	private boolean animating = false;

	// handler for main activity
	Handler mainHandler;

	// reference to stateManager which manage state of tracker band
	private BandConnectionManager mStateManager = null;

	/**
	 * The CallbackDispatcher the listeners are registered with. Permission results not claimed by
	 * this class are forwarded to it.
	 */
	private CallbackDispatcher accessoryAgent = null;
	/**
	 * Exposed through isWaitingForSync and setWaitingForSync, and getSyncTimestamp and
	 * setSyncTimestamp; nothing in this class reads them itself.
	 */
	private boolean waitingForSync = false;
	private long syncTimestamp = 0;

	// variables to handle exit action and timer
	private int backPressCount = 0;
	/**
	 * Resets backPressCount 3 s after the first back press. It is cancelled and replaced on the
	 * next first press.
	 */
	private Timer backTimer = null;
	/**
	 * Set by the "init" notification intent. Once set, a second back press asks before leaving,
	 * the midnight reset also rolls the challenge counters over, and onDestroy shows the cancelled
	 * toast.
	 */
	public boolean exitConfirm = false;
	public boolean initRequested = false;

	private MenuItem shareMenuItem;

	/**
	 * Chooses the connecting dialog text: 20 uses act_pop_connecting and 21 uses
	 * act_pop_updating_fw.
	 */
	public int connectMode;
	public int currentPage = 0;

	public int pendingAction;
	public long startTime = 0;

	// challenge service variables
	public boolean challengeGoalReached = false;
	/**
	 * Together with challengeGoalReached, this selects the result code callJoggingFragment reports
	 * to the challenge callback.
	 */
	public boolean challengeTimeUp = false;

	ProgressDialog progressDialog = null;
	private ATrackerService mService = null;
	/**
	 * Created fresh in onCreate. Its started flag, startTime, endTime, target and targetStart
	 * drive pausing and the progress notification.
	 */
	public TrialRecord challengeState; // the latest trial record

	/**
	 * Mirrors challengeState.started after each toggle. It gates goal detection in the progress
	 * handler and the pause done on disconnect.
	 */
	public boolean trialRunning = false; // flag for trial is running
	/**
	 * Read from the "help_invaild" preference; when false, onCreate shows the help dialog on a
	 * normal start.
	 */
	public boolean helpNeeded = false;
	public boolean initialized = false;
	public int defaultMode = 21;
	public long lastEventTime = -1;

	public boolean isOnImportDB() {
		return onImportDB;
	}

	public void setOnImportDB(boolean onImportDB) {
		ATrackerMain.onImportDB = onImportDB;
	}

	private LinearLayout mMainLayout;
	private LinearLayout mPopupContainer;

	// variables related to UI
	private int actionBarHeight;
	/**
	 * Loaded once in onCreate and nulled in onDestroy. challengeBg, walkBg and sleepBg all come
	 * from the same action bar drawable.
	 */
	private Drawable trophyBg, mainBg, challengeBg, sleepBg, walkBg;
	private CharSequence mTitle;

	// View instances
	private View decorView;
	/**
	 * Made visible when the drawer starts opening and invisible when it starts closing.
	 */
	private CustomLinearLayoutContentDummy contentDummy;
	/**
	 * The decor view's drawing cache, captured by shareScreenshot and handed to saveBitmap.
	 */
	private Bitmap screenshot;

	GoalDialog goalDialog;
	private HelpDialog helpDialog;
	/**
	 * Only used to retry showGoalSuccess while a goal dialog is already open. onDestroy removes
	 * messages with code 0 from it.
	 */
	Handler delayHandler;

	// variables related to alarm
	public AlarmManager m_alarmManager;
	/**
	 * Reused with action "CHALLENGE" by scheduleTrialAlarm and cancelTrialAlarm. Because both
	 * build a matching PendingIntent from it, the cancel finds the alarm that was set.
	 */
	private Intent challengeIntent = new Intent();
	private PendingIntent challengePendingIntent = null;

	// variables related to service
	private RemoteViews notificationView;
	/**
	 * notificationManager and notificationBuilder come from createNotification. The handler,
	 * handlePauseButton and updatePauseButtonText post through them as notification id 0.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// variable for current fragment on displaying
	private Fragment currentFragment;

	// receives commands from the trial notification
	TrialNotification.TrialListener trialListener = new TrialNotification.TrialListener() {
		// Only the "pause" command does anything, and it goes through the same path as the
		// notification's pause button. Any other command is ignored.
		@Override
		public void onCommand(String command) {
			if (command.equals("pause")) {
				handlePauseButton();
			}
		}
	};

	private CallbackDispatcher.TimeChangeListener resumeListener = new CallbackDispatcher.TimeChangeListener() {
		// Uses the static instance rather than this object, so nothing happens once onDestroy has
		// cleared it. The reload itself waits for onResume.
		@Override
		public void onTimeChange() {
			if (getInstance() != null)
				getInstance().pendingRefresh = true;
		}
	};

	private CallbackDispatcher.TrialDataListener stepListener = new CallbackDispatcher.TrialDataListener() {
		// Nothing is queued while the drawer animates. The payload array is ordered run first,
		// then walk, which the HANDLER_UPDATE_NOTIFICATION case relies on.
		@Override
		public void onTrialData(long count, long run, long walk) {
			if (animating) {
				return;
			}
			long[] trialData = {run, walk};
			Message msg = new Message();
			msg.what = HANDLER_UPDATE_NOTIFICATION;
			msg.obj = trialData;
			mainHandler.sendMessage(msg);
		}
	};

	private CallbackDispatcher.OpModeListener modeListener = new CallbackDispatcher.OpModeListener() {
		// Mode 1 restarts pedometer streaming only when the service is not connecting and the home
		// or activity log screen is current. Mode 2 pauses a running trial, and any other mode is
		// ignored.
		@Override
		public void onOpMode(byte mode) {
			AppLogger.logVerbose(logTag, "Mode :: " + mode);
			switch (mode) {
				case 1:
					if (!ATrackerService.getInstance().isConnecting()) {
						if (isActivityLogTitle() || isHomeTitle()) {
							mStateManager.startPedoStreaming();
						}
					}
					break;
				case 2:
					if (trialRunning)
						handlePauseButton();
					break;
				default:
					break;
			}
		}
	};

	private CallbackDispatcher.FixedTimeListener challengeListener = new CallbackDispatcher.FixedTimeListener() {
		// Only posts HANDLER_TIME_OVER, so closing the other screens and routing to the challenge
		// screen happen on the main thread.
		@Override
		public void onFixedTime() {
			AppLogger.logVerbose(logTag, "mChallengeListener ::");
			mainHandler.sendEmptyMessage(HANDLER_TIME_OVER);
		}
	};

	/**
	 * Zeroes the daily counters and persists home_step. The new day's empty records are added only while
	 * connected. During a challenge, after 500 ms, the current step, distance and calorie values
	 * are copied into lastStep, lastDistance and lastCalorie, and the base and saved values are zeroed.
	 */
	private CallbackDispatcher.MidnightListener midnightListener = new CallbackDispatcher.MidnightListener() {
		@Override
		public void onMidnight() {
			// All three counters are zeroed, but only home_step is written back to preferences
			// here.
			homeStep = 0;
			jogStep = 0;
			walkStep = 0;
			PreferenceHelper.putInt(appContext, "home_step", homeStep);
			if (mStateManager.isConnected()) {
				mStateManager.updateMidnightDb();
			}
			if (exitConfirm) {
				// The 500 ms delay runs the roll-over after the rest of onMidnight. lastStep,
				// lastDistance and lastCalorie keep the day's totals before the base and saved
				// values are zeroed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AppLogger.logVerbose(logTag, "mMidNightListener");
						challengeState.lastStep = challengeState.step;
						challengeState.lastDistance = challengeState.distance;
						challengeState.lastCalorie = challengeState.calorie;
						challengeState.baseStep = 0;
						challengeState.baseDistance = 0;
						challengeState.baseCalorie = 0;
						challengeState.savedStep = 0;
						challengeState.savedDistance = 0;
						challengeState.savedCalorie = 0;
					}
				}, 500);
			}

		}
	};

	private CallbackDispatcher.ConnectListener connectionListener = new CallbackDispatcher.ConnectListener() {

		@Override
		public void onConnect() {
			AppLogger.logVerbose(logTag, "<connectionListener> : <OnAccessoryAttached>");
			mainHandler.sendEmptyMessage(HANDLER_CONNECTED);
		}

		@Override
		public void onDisconnect() {
			mainHandler.sendEmptyMessage(HANDLER_DISCONNECTED);

		}
	};

	/**
	 * Both branches key off challengeState.started. When it is set, the trial stops running, the
	 * one-hour alarm is armed and the current elapsedRealtime goes into endTime. Otherwise the
	 * trial resumes only if the band is connected and not in op mode 2, and the alarm is
	 * cancelled.
	 */
	private void togglePauseTrial() {
		// Works on shared state: challengeState, trialRunning and the CHALLENGE alarm. When a
		// resume is refused, none of them change.
		AppLogger.logDebug(logTag, "TrialPause = " + challengeState.started);
		if (challengeState.started) {
			challengeState.setStarted(false);
			// Arms the one-hour CHALLENGE alarm for the paused trial; the resume branch cancels it
			// again.
			scheduleTrialAlarm();
			trialRunning = false;
			challengeState.setEndTime(SystemClock.elapsedRealtime());
		} else {
			if (!mStateManager.isConnected()) {
				Toast.makeText(appContext, R.string.act_tpop_challenge_disconnected, Toast.LENGTH_LONG).show();
				return;
			} else {
				// band is in sleep mode
				if (mStateManager.getOperationMode() == 2) {
					Toast.makeText(appContext, R.string.act_tpop_unable_to_set_challenge_sleep_mode, Toast.LENGTH_LONG)
							.show();
					return;
				}
			}

			// Clears finished before setting started, so a trial that had ended can be restarted
			// from the pause button.
			challengeState.setFinished(false);
			challengeState.setStarted(true);
			cancelTrialAlarm();
			long curTime = SystemClock.elapsedRealtime();
			// Uses the monotonic elapsedRealtime clock, so wall-clock changes do not shift it.
			// Example: now 100000, startTime 20000, endTime 50000 gives startTime 70000.
			challengeState.setStartTime(curTime + challengeState.startTime - challengeState.endTime);
			trialRunning = true;
		}
	}

	/**
	 * On the challenges screen the pause is handed to the challenge callback as result 3, so the
	 * fragment decides what to do. Elsewhere it toggles the trial, relabels the notification
	 * button (pause while started, restart otherwise) and reposts notification 0, as
	 * updatePauseButtonText does.
	 */
	private void handlePauseButton() {

		if (getCurrentTitle().equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_abb_challenges))) {
			if (callback != null) {
				callback.onChallengeResult(3);
			}
		} else {
			togglePauseTrial();
			if (challengeState.started) {
				notificationView.setTextViewText(R.id.noti_pause,
						appContext.getResources().getString(R.string.act_button_pause));

			} else {
				notificationView.setTextViewText(R.id.noti_pause,
						appContext.getResources().getString(R.string.act_button_challenge_restart));
			}
			// Needs createNotification to have run first; otherwise notificationView and
			// notificationManager are still null.
			notificationManager.notify(0, notificationBuilder.build());

		}
	}

	/**
	 * Message codes mainHandler switches on. The RSP_* and pedometer codes are only logged, except
	 * that RSP_DATA_MEASUREMENT with arg1 0xFF also shows a toast.
	 */
	private static final int DATA_RECEIVED = 132;
	private static final int RSP_DATA_MEASUREMENT = 10000;
	private static final int RSP_BATT_LEVEL = 10001;
	private static final int RSP_HW_VER = 10002;
	private static final int RSP_SW_VER = 10003;
	private static final int HANDLER_PEDOMETER_MEASUREMENT = 0x4E22;
	private static final int HANDLER_CONNECTED = 0X4E20;
	private static final int HANDLER_DISCONNECTED = 0x4E21;
	private static final int HANDLER_UPDATE_NOTIFICATION = 0x4E26;
	private static final int HANDLER_TIME_OVER = 0x7532;

	private static final int HANDLER_CONNECTION_FAILED = 0x4E27;

	/**
	 * Only one of these is set at a time, by the request code given to checkPermissions2. The
	 * result listener clears all three. While any one is set, activity and permission results go
	 * to permissionHelper instead of the dispatcher or fragments.
	 */
	private boolean coarseLocationRequested = false;
	private boolean smsCallRequested = false;
	private boolean storageRequested = false;
	private PermissionManager permissionHelper;
	/**
	 * The permissions of the most recent request, replaced on each request that actually goes out.
	 */
	private ArrayList<String> pendingPermissions = new ArrayList<String>();

	/**
	 * The handler is built in the constructor, so it is tied to the looper of the thread that
	 * creates the activity. Every listener callback funnels into it.
	 */
	public ATrackerMain() {
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs before the switch for every message. Any progress updates still queued
				// behind the current message are discarded, so a burst of step callbacks ends in a
				// single notification refresh.
				ATrackerMain.this.mainHandler.removeMessages(HANDLER_UPDATE_NOTIFICATION);
				AppLogger.logVerbose(logTag, "mHandler msg.what = " + msg.what);
				switch (msg.what) {
					case RSP_DATA_MEASUREMENT:
						AppLogger.logInfo(logTag,
								"<handleMessage> - RSP_DATA_MEASUREMENT : arg1 = " + msg.arg1);
						if (msg.arg1 == 0xFF) {
							showToast("Disconnected due to no input for 10 sec.");
						}
						break;
					case RSP_BATT_LEVEL:
						AppLogger.logInfo(logTag,
								"<handleMessage> - RSP_BATT_LEVEL : arg1 = " + msg.arg1);
						break;
					case RSP_HW_VER:
						AppLogger.logInfo(logTag,
								"<handleMessage> - RSP_HW_VER");
						break;
					case RSP_SW_VER:
						AppLogger.logInfo(logTag,
								"<handleMessage> - RSP_SW_VER");
						break;
					case DATA_RECEIVED:
						dataCallback.onDataReceived((byte[]) msg.obj);
						break;

					case HANDLER_PEDOMETER_MEASUREMENT:
						AppLogger.logInfo(logTag, "<handleMessage> - HANDLER_PEDOMETER_MEASUREMENT");
						break;

					case HANDLER_CONNECTED:
						AppLogger.logInfo(logTag, "<handleMessage> - HANDLER_CONNECTED");
						// Setting connected ends a running ConnectWaitTask poll. If the
						// registration screen is showing, the app then moves to the home screen.
						connected = true;

						// The manager's streaming flag is cleared first. Streaming is then
						// restarted only for the home and activity log screens.
						mStateManager.setPedoStreaming(false);
						if (isRegistrationTitle()) {
							callHomeFragment();
						}
						if (isActivityLogTitle() || isHomeTitle()) {
							mStateManager.startPedoStreaming();
						}
						break;

					case HANDLER_DISCONNECTED:
						// The disconnect message also sets connected to true, which ends any wait
						// loop. A running trial is paused and its notification relabelled.
						connected = true;
						AppLogger.logInfo(logTag, "<handleMessage> - HANDLER_DISCONNECTED");
						if (trialRunning) {
							handlePauseButton();
						}
						AppLogger.logInfo(logTag, "<connectionListener> : <OnDetached>");
						break;

					default:
						AppLogger.logInfo(logTag, "<handleMessage> - JOGGING ON");
						break;

					// The payload is {run, walk}, the order stepListener builds it in. Target 1
					// measures seconds since startTime, 2 the walk count and 3 the run count,
					// each against targetStart, which is also the progress bar maximum. The goal
					// counts as reached only while trialRunning is set. Target 0 removes
					// notification 0, and any other target does nothing.
					case HANDLER_UPDATE_NOTIFICATION: {
						AppLogger.logInfo(logTag, "<handleMessage> - HANDLER_UPDATE_NOTIFICATION");
						long[] trialData = (long[]) msg.obj;
						long walk = trialData[1];
						long run = trialData[0];
						// After onDestroy has cleared the instance, queued progress messages are
						// ignored.
						if (getInstance() != null) {
							switch (challengeState.target) {
								case 1:
									// In the time-based case, with startTime 60 s in the past and
									// targetStart 60, the goal is reached. The same elapsed
									// seconds fill the progress bar.
									if (ByteTimeUtil.elapsedSecondsSince(getInstance().challengeState.startTime) >= challengeState.targetStart
											&& trialRunning) {
										challengeGoalReached = true;
										callJoggingFragment();
									}
									if (notificationView != null) {
										notificationView.setProgressBar(R.id.noti_progressbar,
												challengeState.targetStart,
												ByteTimeUtil.elapsedSecondsSince(getInstance().challengeState.startTime), false);
										notificationManager.notify(0, notificationBuilder.build());

									}
									break;
								case 2:
									if (walk >= challengeState.targetStart
											&& trialRunning) {
										challengeGoalReached = true;
										callJoggingFragment();
									}
									if (notificationView != null) {
										notificationView.setProgressBar(R.id.noti_progressbar,
												challengeState.targetStart, (int) walk, false);
										notificationManager.notify(0, notificationBuilder.build());
									}
									break;
								case 3:
									if (run >= challengeState.targetStart
											&& trialRunning) {
										challengeGoalReached = true;
										callJoggingFragment();
									}
									if (notificationView != null) {
										notificationView.setProgressBar(R.id.noti_progressbar,
												challengeState.targetStart, (int) run, false);
										notificationManager.notify(0, notificationBuilder.build());
									}
									break;
								case 0:
									// Target 0 removes the ongoing notification;
									// eraseNotification's zero counts only clear it this way when
									// the target is 0.
									notificationManager.cancel(0);

							}
						}
						break;
					}

					case HANDLER_CONNECTION_FAILED:
						// Posted by ConnectWaitTask when a registered band is still not connected
						// and the service is not in the middle of connecting.
						showReconnectDialog();
						break;
					case HANDLER_TIME_OVER:
						// Finishes the other open screens, marks time up and routes to the
						// challenge screen. If that screen is already current, callJoggingFragment
						// reports 2, or 1 when the goal was reached first.
						Calendar calendar = Calendar.getInstance();
						AppLogger.logInfo(logTag,
								"Time over Time :" + DateUtils.formatFullDate(calendar.getTimeInMillis()));
						if (GoalActivityItem.getInstance() != null) {
							GoalActivityItem.getInstance().finish();
						}
						if (History_graph_activity.getInstance() != null) {
							History_graph_activity.getInstance().finish();
						}
						if (CustomCalendarView.getInstance() != null) {
							CustomCalendarView.getInstance().finish();
						}
						challengeTimeUp = true;
						callJoggingFragment();
						break;

				}
			}
		};
	}

	/**
	 * Called in onCreate so the service is only started when no running service has
	 * ATrackerService's class name.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (manager.getRunningServices(Integer.MAX_VALUE) != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (ATrackerService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Captures the window's drawing cache and saves it through BandConnectionManager.saveBitmap,
	 * then opens a share chooser. From Android M on the file goes out as a FileProvider content
	 * URI with authority package name plus ".provider"; older versions use a file URI. Nothing is
	 * shared when saveBitmap returns null.
	 */
	private void shareScreenshot() {
		decorView.setDrawingCacheEnabled(true);
		screenshot = decorView.getDrawingCache();
		String filename = BandConnectionManager.peekInstance().saveBitmap(screenshot);
		if (filename != null) {
			decorView.setDrawingCacheEnabled(false);
			Uri imageUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				imageUri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".provider",
						new File(filename));
			} else {
				imageUri = Uri.fromFile(new File(filename));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, imageUri);
			share.putExtra("DocumentsUIPolicy", 1);
			startActivity(Intent.createChooser(share,
					getResources().getString(R.string.act_header_share_via)));
		}
	}

	/**
	 * Shown on the second back press while exitConfirm is set. It cannot be dismissed with back:
	 * OK finishes the activity, and Cancel only closes the dialog.
	 */
	private void showCancelDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ATrackerMain.this);
		builder.setMessage(R.string.act_pop_challenge_cancel_exit)
				.setCancelable(false)

				.setPositiveButton(R.string.act_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						finish();

					}

				}).setNegativeButton(R.string.act_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

					}
				});
		cancelDialog = builder.create();
		cancelDialog.setTitle(R.string.act_header_pop_challenge_cancelled);
		cancelDialog.show();
		// The message view exists only after show(), which is why the text size is set at this
		// point.
		TextView message = (TextView) cancelDialog.findViewById(android.R.id.message);
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
	}

	/**
	 * interface of handling data receiving
	 */
	public interface DataCallback {
		/**
		 * Called on the main thread with the byte array from a DATA_RECEIVED message.
		 */
		void onDataReceived(byte[] data);
	}

	public interface ChallengeCallback {
		void onChallengeResult(int task);
	}

	public interface SideMenuCallback {
		void onMenuSelected(int menuType);
	}

	/**
	 * 80% of the screen width, for example 864 px on a 1080 px wide display. openDrawer translates
	 * the drawer by this amount.
	 */
	private int getDrawerWidth() {
		return (int) (displayMetrics.widthPixels * 0.8);
	}

	/**
	 * Stores the title through ByteTimeUtil.getStringInUs. Every title comparison in this class
	 * uses the same call, so stored and compared strings come from the same lookup.
	 */
	public static void setTitleFromResource(Context context, int resid) {
		currentTitle = ByteTimeUtil.getStringInUs(context, resid);
	}

	/**
	 * Replaces the static database reference shared by all instances.
	 */
	public static void setTrackerData(TrackerDatabase data) {
		ATrackerMain tracker = ATrackerMain.getInstance();
		mDatabase = data;
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates the PermissionManager once and does nothing unless one of the permissions is denied.
	 * Request code 1 marks a location request, 3 a storage request, and 2 expects an SMS and a
	 * call permission in that order. For code 2, if only one of the pair is denied, its
	 * notification preference is switched off and nothing is requested. Otherwise the pending list
	 * is replaced and the request goes out under the app name.
	 */
	private void checkPermissions2(final String[] permissions, int requestCode) {
		AppLogger.logVerbose(logTag, "checkPermissions : "+requestCode);
		for (String string : permissions) {
			AppLogger.logVerbose(logTag, "checkPermissions : "+string);
		}
		if(permissionHelper ==null) {
			permissionHelper = new PermissionManager(ATrackerMain.this, new PermissionRequester.ResultListener() {
				@Override
				public void onResult(String[] permissions1, String[] results) {
					// An empty results array resumes the action that was waiting: a location
					// request starts the connect process in mode 20 and auto-connects, and a
					// storage request shares the screenshot. All flags are cleared afterwards
					// either way.
					if (results.length <= 0) {
						if (coarseLocationRequested) {
							startConnectProcess(20);
							mStateManager.autoConnect(0);
						} else if (storageRequested) {
							shareScreenshot();
						}
					}
					smsCallRequested = false;
					storageRequested = false;
					coarseLocationRequested = false;

				}
			});
		}
		if (permissionHelper.isPermissionDenied(permissions)) {
			switch (requestCode) {
				case 1:
					coarseLocationRequested = true;
					break;
				case 2:
					// Both denied is the only case that asks again. Example: only SMS denied turns
					// off "noti_event_sms" and returns.
					if(permissionHelper.isPermissionDenied(permissions[0]) && permissionHelper.isPermissionDenied(permissions[1])) {
						smsCallRequested = true;
					} else {
						if (permissionHelper.isPermissionDenied(permissions[0])) {
							AppLogger.logInfo(logTag, "checkPermissions() - " + permissions[0] + " denied");
							PreferenceHelper.putBoolean(appContext, "noti_event_sms", false);
						}
						if (permissionHelper.isPermissionDenied(permissions[1])) {
							AppLogger.logInfo(logTag, "checkPermissions() - " + permissions[1] + " denied");
							PreferenceHelper.putBoolean(appContext, "noti_event_call", false);
						}
						return;
					}
					break;
				case 3:
					storageRequested = true;
					break;
			}
			pendingPermissions.clear();
					Collections.addAll(pendingPermissions, permissions);
					permissionHelper.requestPermissions(0, true,
							appContext.getResources().getString(R.string.act_app_name), permissions);

		}
	}

	/**
	 * Returns null before onCreate and after onDestroy; callers check for it.
	 */
	public static ATrackerMain getInstance() {

		return sInstance;
	}

	public static String getCurrentTitle() {
		return currentTitle;
	}

	/**
	 * Arms a one-shot RTC_WAKEUP alarm 3,600,000 ms (one hour) from now on the CHALLENGE
	 * broadcast. The first getBroadcast with flags 0 only serves to cancel any earlier alarm. The
	 * second, with FLAG_UPDATE_CURRENT, is the one that is set.
	 */
	public void scheduleTrialAlarm() {
		long oneHour = 60 * 60 * 1000;
		long currentTime = System.currentTimeMillis();
		challengeIntent.setAction("CHALLENGE");
		m_alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		challengePendingIntent = PendingIntent.getBroadcast(appContext, 0, challengeIntent, 0);
		m_alarmManager.cancel(challengePendingIntent);
		challengePendingIntent = PendingIntent.getBroadcast(appContext, 0, challengeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		m_alarmManager.set(AlarmManager.RTC_WAKEUP, currentTime + oneHour,
				challengePendingIntent);
		AppLogger.logDebug(logTag, "PausedTrial Time :" + DateUtils.formatFullDate(currentTime));

	}

	/**
	 * Same relabel as handlePauseButton without toggling: pause text while started, restart text
	 * otherwise. It needs createNotification to have run.
	 */
	public void updatePauseButtonText() {
		if (challengeState.started) {
			notificationView.setTextViewText(R.id.noti_pause,
					appContext.getResources().getString(R.string.act_button_pause));

		} else {
			notificationView.setTextViewText(R.id.noti_pause,
					appContext.getResources().getString(R.string.act_button_challenge_restart));
		}
		notificationManager.notify(0, notificationBuilder.build());
	}

	/**
	 * Builds the ongoing challenge notification but does not post it; the first notify comes from
	 * the handler or the pause path. It takes the NotificationManager from the running service
	 * instance, so the service must exist.
	 */
	public void createNotification() {
		AppLogger.logVerbose(logTag, "createNotification");
		Intent playIntent = new Intent("pause").setPackage(appContext.getPackageName());
		Intent initIntent = new Intent(appContext, ATrackerMain.class);
		Intent layoutIntent = new Intent(appContext, ATrackerMain.class);
		playIntent.putExtra("svString", "pause");
		layoutIntent.putExtra("svString", "layout");
		initIntent.putExtra("svString", "init");
		playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		layoutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		initIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationView = new RemoteViews(appContext.getPackageName(), R.layout.challange_notification);

		notificationBuilder
				= new NotificationCompat.Builder(appContext).setSmallIcon(R.drawable.title_jogon).setContent(notificationView).setOngoing(true);
		notificationManager = ATrackerService.getInstance().getNotificationManager();
		// Pause goes to a service PendingIntent with action "pause". Init and layout reopen this
		// activity under request codes 1 and 2. Since those two intents differ only in extras, the
		// distinct codes stop one PendingIntent from replacing the other's "svString", and
		// SINGLE_TOP sends them to onNewIntent.
		PendingIntent pendingButtonPlay = PendingIntent.getService(appContext, 0, playIntent, 0);
		PendingIntent pendingButtonInit = PendingIntent.getActivity(appContext, 1, initIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pendingButtonLayout = PendingIntent.getActivity(appContext, 2, layoutIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notificationView.setOnClickPendingIntent(R.id.noti_pause, pendingButtonPlay);
		notificationView.setOnClickPendingIntent(R.id.noti_init, pendingButtonInit);
		notificationView.setOnClickPendingIntent(R.id.noti_layout, pendingButtonLayout);

	}

	/**
	 * Posts zero walk and run counts as a progress update. The notification is removed only when
	 * the trial target is 0; other targets redraw it at zero.
	 */
	public void eraseNotification() {
		AppLogger.logVerbose(logTag, "eraseNotification");
		Message msg = new Message();
		msg.what = HANDLER_UPDATE_NOTIFICATION;
		long[] trial = { 0, 0 };
		msg.obj = trial;
		mainHandler.sendMessage(msg);
	}

	public void showChallengeCancelled() {
		Toast.makeText(appContext, appContext.getResources().getString(R.string.act_tpop_challenge_cancelled),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replays goals that showGoalSuccess stored while the screen was locked or paused. It runs on
	 * each onResume, then clears "goal_array".
	 */
	public void startGoalEvents() {
		AppLogger.logDebug(logTag, "startGoalEventFromPreference");
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> list = PreferenceHelper.getStringList(appContext, "goal_array");
				if (!list.isEmpty()) {
					int listSize = list.size();
					int goals = 0;
					// showGoalSuccess stores one type and value pair. Example: ["walking_1", "5"]
					// has size 2, so the loop runs once with goals 0, shows the dialog, sleeps 2 s
					// and stops at goals 2.
					while (goals < listSize / 2) {
						AppLogger.logDebug(logTag, "startGoalEventFromPreference  list.size = " + listSize + " " + list.get(goals)
								+ " " + list.get(goals + 1));

						ATrackerMain.this.showGoalSuccess(list.get(goals), Integer.parseInt(list.get(goals + 1)));
						try {
							Thread.sleep(2000);
							goals += 2;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
				list.clear();
				PreferenceHelper.putStringList(appContext, "goal_array", list);
			}
		});

	}

	/**
	 * Creates the app folder under the external storage root if it is missing. A failed mkdirs is
	 * only logged.
	 */
	public void createFolder() {
		File appFolder = new File(
				Environment.getExternalStorageDirectory() + "/" + "Samsung activity tracker" + "/");
		if (!appFolder.exists()) {
			if (!appFolder.mkdirs()) {
				AppLogger.logError(logTag, "createFolder is failed");
			}
		}
	}

	public boolean isAnimating() {
		return animating;
	}

	public boolean isWaitingForSync() {
		return waitingForSync;
	}

	public long getSyncTimestamp() {
		return syncTimestamp;
	}

	/**
	 * Builds a new dialog only when none is showing, so repeated failure messages do not stack.
	 * Yes resets the connection of a registered band and retries auto-connect after 3 s. No sets
	 * connected, which ends any wait loop, and resets the connection.
	 */
	public void showReconnectDialog() {

		if (reconnectDialog == null || !reconnectDialog.isShowing()) {
			AppLogger.logVerbose(logTag, "reconnectDialog");
			AlertDialog.Builder builder = new AlertDialog.Builder(ATrackerMain.this);
			builder.setMessage(R.string.act_pop_connection_failed)
					.setCancelable(false)

					.setPositiveButton(R.string.act_button_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (mStateManager.isRegistered()) {

								mStateManager.resetConnection();

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										mStateManager.autoConnect(0);

									}
								}, 3000);
							}

						}

					}).setNegativeButton(R.string.act_button_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							connected = true;
							mStateManager.resetConnection();

						}
					});
			reconnectDialog = builder.create();
			reconnectDialog.setTitle(R.string.act_header_abb_pop_connection_failed);
			reconnectDialog.show();
			TextView message = (TextView) reconnectDialog.findViewById(android.R.id.message);
			message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
		}
	}

	public void dismissReconnectDialog() {
		if (reconnectDialog != null && reconnectDialog.isShowing()) {
			reconnectDialog.dismiss();
		}
	}

	public void dismissHelpDialog() {
		if (helpDialog != null && helpDialog.isShowing()) {
			helpDialog.dismiss();
		}
	}

	public void setSyncTimestamp(long timestamp) {
		syncTimestamp = timestamp;
	}

	/**
	 * The fragment gets its action through the "ACTION" argument. It is added to the back stack,
	 * so back and the home button pop it instead of leaving the screen.
	 */
	public void showFragmentWithAction(final Fragment fragment, final int action) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "callTrophyFragment");
				mPopupContainer.setBackground(mainBg);

				currentFragment = fragment;
				Bundle args = new Bundle();
				args.putInt("ACTION", action);
				currentFragment.setArguments(args);
				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.addToBackStack(null);
				f1Transaction.commit();

			}
		});
	}

	public void setCallback(ChallengeCallback callback) {
		this.callback = callback;
	}

	public void setSideMenuCallback(SideMenuCallback cb) {
		this.sideMenuCallback = cb;
	}

	/**
	 * Maps the goal type to a message and trophy image; an unknown type keeps an empty message and
	 * a null image. While the screen is locked or the activity paused, the pair is saved for
	 * startGoalEvents. Otherwise only one goal dialog is open at a time: a second goal retries
	 * every 5 s until the dismiss listener clears goalDialog.
	 */
	public void showGoalSuccess(final String type, final int value) {
		Drawable trophyDrawable;
		String message = "";
		trophyDrawable = null;
		AppLogger.logVerbose(logTag, "goalSuccess  type = " + type + "  count = " + value + "  isOnImportDB = " + isOnImportDB());
		// Goals are not shown during a database import or once the activity is destroyed.
		if (isOnImportDB() || ATrackerMain.getInstance() == null) {
			return;
		}
		// walking goal and complete
		if (type.equals("walking_1")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_today);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_01_225);
		}
		if (type.equals("walking_3")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_today_30_times);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_03_225);
		}
		if (type.equals("walking_4")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_week);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_04_225);
		}
		if (type.equals("walking_6")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_week_4_times);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_06_225);
		}
		if (type.equals("walking_7")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_month);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_07_225);
		}
		if (type.equals("walking_9")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_distance_1km);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_09_225);
		}
		if (type.equals("walking_10")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_distance_10km);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_10_225);
		}
		if (type.equals("walking_11")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_distance_marathon);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_11_225);
		}
		if (type.equals("walking_12")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_every_20km);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_12_225);
		}
		if (type.equals("walking_13")) {
			message = String.format(getResources().getString(R.string.act_body_not_reached),
					getResources().getString(R.string.act_header_activity));
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_walk_13_225);
		}
		// jogging goal and complete
		if (type.equals("jogging_1")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_challenge);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_jogging_01_225);
		}
		if (type.equals("jogging_4")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_avg_5km);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_jogging_04_225);
		}
		// sleep goal and complete
		if (type.equals("sleep_1")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_today);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_01_225);
		}
		if (type.equals("sleep_3")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_today_30_times);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_03_225);
		}
		if (type.equals("sleep_4")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_week);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_04_225);
		}
		if (type.equals("sleep_6")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_week_4_times);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_06_225);
		}
		if (type.equals("sleep_7")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_month);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_07_225);
		}
		if (type.equals("sleep_9")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_10h_sleep);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_09_225);
		}
		if (type.equals("sleep_10")) {
			message = appContext.getResources().getString(R.string.act_body_abb_medal_12h_sleep);
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_10_225);
		}
		// goal not reached
		if (type.equals("sleep_11")) {
			message = String.format(getResources().getString(R.string.act_body_not_reached),
					getResources().getString(R.string.act_header_sleep));
			trophyDrawable = appContext.getResources().getDrawable(R.drawable.troph_sleep_11_225);
		}

		final String message2 = message;
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode() || paused) {
			AppLogger.logDebug(logTag, "goalSuccess - keyguardManager.inKeyguardRestrictedInputMode()");
			ArrayList<String> list = new ArrayList<String>();
			list.add(type);
			list.add(String.valueOf(value));

			// Writes a new list holding this goal only. Two goals reached while paused therefore
			// leave just the second one to replay.
			PreferenceHelper.putStringList(appContext, "goal_array", list);
		} else {
			// goalDialog is cleared only by its dismiss listener, so its being non-null means a
			// goal dialog is still open.
			if (goalDialog == null) {
				goalDialog = new GoalDialog(ATrackerMain.this, android.R.style.Theme_Translucent_NoTitleBar, message2,
						trophyDrawable, type);
				goalDialog.getWindow().setBackgroundDrawable(trophyBg);
				goalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						goalDialog = null;
					}
				});
				goalDialog.show();

			} else {
				delayHandler = new Handler(Looper.getMainLooper());
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ATrackerMain.this.showGoalSuccess(type, value);

					}
				}, 5000);

			}
		}
	}

	/**
	 * Ignored while a progress dialog is showing, so only one wait task runs. Clearing connected
	 * before the task starts keeps its loop running until a connect or disconnect message arrives.
	 */
	public void startConnectProcess(int mode) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			connectMode = mode;
			connected = false;
			checkPermissions2(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			ConnectWaitTask waitTask = new ConnectWaitTask();
			waitTask.execute();

		}
	}

	/**
	 * Polls once per second until connected becomes true. That happens on the connect message, on
	 * the disconnect message, on the reconnect dialog's No button and in onDestroy. waitCount goes
	 * back to zero whenever the manager's scan retry count is below 3, so the limit only counts
	 * consecutive polls at state 3 or above. Example: 81 such polls in a row, about 81 s, end the
	 * wait. The task always returns true.
	 */
	private class ConnectWaitTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Counts polls since the manager's retry count was last below 3. Setting it to 0 again in
		 * onPreExecute lets each run start fresh.
		 */
		private int waitCount = 0;

		@Override
		protected Boolean doInBackground(Void... params) {
			while (!connected) {
				waitCount++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (BandConnectionManager.peekInstance() != null
						&& BandConnectionManager.peekInstance().getRetryCount() < 3) {
					waitCount = 0;
				}

				if (waitCount > 80) {
					AppLogger.logVerbose(logTag, "Connect Fail");
					break;
				}
			}
			return true;
		}

		/**
		 * Ensures a BandConnectionManager exists and starts the service if it has no instance.
		 * Otherwise, if a registered band is still not connected and the service is not
		 * connecting, it posts HANDLER_CONNECTION_FAILED, which opens the reconnect dialog.
		 */
		@Override
		protected void onPostExecute(Boolean Result) {
			super.onPostExecute(Result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			if (BandConnectionManager.peekInstance() == null) {
				if (appContext == null) {
					appContext = getApplicationContext();
				}
				BandConnectionManager.getInstance(appContext);
			}
			if (ATrackerService.getInstance() == null) {
				startTrackerService();
			} else {
				if (!connected && !BandConnectionManager.peekInstance().isConnected()
						&& BandConnectionManager.peekInstance().isRegistered()) {
					if (!ATrackerService.getInstance().isConnecting()) {
						mainHandler.sendEmptyMessage(HANDLER_CONNECTION_FAILED);
					}
				}
			}
		}

		/**
		 * Runs on the main thread before the background loop, so the dialog is up while polling.
		 */
		@Override
		protected void onPreExecute() {
			waitCount = 0;
			showConnectingDialog();

			super.onPreExecute();
		}

		/**
		 * Closes any reconnect dialog before showing the progress dialog, whose text depends on
		 * connectMode. The dialog cannot be cancelled, keeps the screen on, and swallows the first
		 * search key press.
		 */
		public void showConnectingDialog() {
			if (progressDialog == null) {
				dismissReconnectDialog();
				if (connectMode == 20) {
					progressDialog = ProgressDialog.show(ATrackerMain.this, "",
							getResources().getString(R.string.act_pop_connecting), true);
				} else if (connectMode == 21) {
					progressDialog = ProgressDialog.show(ATrackerMain.this, "",
							getResources().getString(R.string.act_pop_updating_fw), true);
				}
				TextView message = (TextView) progressDialog.findViewById(android.R.id.message);
				message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
				progressDialog.setCancelable(false);
				progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
							return true;
						} else {
							return false;
						}
					}
				});
			}
		}
	}

	/**
	 * Like showFragmentWithAction but without arguments; the fragment is put on the back stack.
	 */
	public void showSettingFragment(final Fragment fragment) {

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "callSettingFragment");
				mPopupContainer.setBackground(mainBg);
				currentFragment = fragment;
				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.addToBackStack(null);
				f1Transaction.commit();
			}
		});

	}

	public void setWaitingForSync(boolean flag) {
		waitingForSync = flag;

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The action bar is an overlay (requested in onCreate), so the main layout is padded by its
	 * height to keep content from sitting under it.
	 */
	public void showActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.show();
		mMainLayout.setPadding(0, actionBarHeight, 0, 0);
	}

	/**
	 * Shows the intro dialog and opens the profile setup screen after 1 s.
	 */
	public void showIntroDialog() {
		introDialog = new PreIntroDialog(ATrackerMain.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		introDialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				callProfileSetupFragment();
			}
		}, 1000);
	}

	public void startTrackerService() {
		Intent i = new Intent(appContext, ATrackerService.class);
		appContext.startService(i);

	}

	public boolean isDrawerOpen() {
		return drawerOpen;
	}

	/**
	 * drawerOpen turns false at once, but animating stays true until the 200 ms slide back to x 0
	 * ends. The dummy content view is hidden when the slide starts.
	 */
	public void closeDrawer() {
		drawerOpen = false;
		slidingDrawer.animate().translationX(0).setDuration(200).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				animating = true;
				contentDummy.setVisibility(View.INVISIBLE);

			}
		});
	}

	/**
	 * Stops any playing sound, then slides the drawer to getDrawerWidth over 200 ms with the same
	 * animating bracket. The side menu's connection state is refreshed if the menu exists.
	 */
	public void openDrawer() {
		AppLogger.logVerbose(logTag, "OpenDrawer");
		SoundEffectPlayer.getInstance().stop();
		drawerOpen = true;
		slidingDrawer.animate().translationX(getDrawerWidth()).setDuration(200).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				animating = true;
				contentDummy.setVisibility(View.VISIBLE);

			}
		});
		if (SideMenuFragment.getInstance() != null) {
			SideMenuFragment.getInstance().updateConnectionState();
		}
	}

	public void toggleDrawer() {
		// getX includes the translation, so 0 means the drawer is closed.
		if (slidingDrawer.getX() == 0) {
			openDrawer();
		} else {
			closeDrawer();
		}
	}

	/**
	 * Finishes the other open screens, then on the next loop pass pops the back stack and installs
	 * HomeFragment without adding it to the back stack. It then sets both titles and reports menu
	 * 0.
	 */
	public void callHomeFragment() {
		if (GoalActivityItem.getInstance() != null) {
			GoalActivityItem.getInstance().finish();
		}
		if (History_graph_activity.getInstance() != null) {
			History_graph_activity.getInstance().finish();
		}
		if (CustomCalendarView.getInstance() != null) {
			CustomCalendarView.getInstance().finish();
		}

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "CallHomeFragment");

				mPopupContainer.setBackground(mainBg);
				Bundle args;
				// popBackStack is asynchronous, so the entry count does not change during the
				// loop. With 2 entries, two pops are queued.
				for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
					getSupportFragmentManager().popBackStack();
				}

				currentFragment = new HomeFragment();
				args = new Bundle();
				String gotoFragment = ATrackerMain.this.getResources().getString(
						R.string.act_header_home);
				args.putInt(gotoFragment, 0);
				currentFragment.setArguments(args);

				FragmentTransaction homeFragTransaction = getSupportFragmentManager().beginTransaction();
				homeFragTransaction.replace(R.id.contentPopup, currentFragment);
				homeFragTransaction.commit();
				setTitle(ATrackerMain.this.getResources().getString(R.string.act_header_home));
				setTitleFromResource(appContext, R.string.act_header_home);
				if (sideMenuCallback != null) {
					AppLogger.logVerbose(logTag, "mSideMenuCallback in ");
					sideMenuCallback.onMenuSelected(0);
				}
			}
		});
	}

	/**
	 * Installs SleepFragment in place of the current content without adding to the back stack. The
	 * display title uses the sleep log header while currentTitle uses act_opt_sleep_log, and menu
	 * 3 is reported.
	 */
	public void callSleepFragment() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "CallSleepFragment");
				mPopupContainer.setBackground(mainBg);
				getActionBar().setBackgroundDrawable(sleepBg);
				currentFragment = new SleepFragment();

				String gotoFragment = ATrackerMain.this.getResources().getString(
						R.string.act_opt_sleep_log);
				Bundle args = new Bundle();
				args.putInt(gotoFragment, 0);
				currentFragment.setArguments(args);

				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.commit();
				setTitle(ATrackerMain.this.getResources().getString(R.string.act_header_sleep_log));
				setTitleFromResource(appContext, R.string.act_opt_sleep_log);
				if (sideMenuCallback != null) {
					AppLogger.logVerbose(logTag, "mSideMenuCallback in ");
					sideMenuCallback.onMenuSelected(3);
				}

			}
		});
	}

	/**
	 * Request 1 carries the chosen band: on success its name is read, the firmware flag cleared if
	 * set, the connect process started in mode 20 and a connect issued. Request 0xFF results go to
	 * the permission helper or to the fragments, and any other code is only logged.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		switch (request) {
		case 1:
			if ((result == Activity.RESULT_OK) && (data != null)) {
				AppLogger.logVerbose(logTag, "<onActivityResult> RESULT_OK");
				int index = data.getIntExtra("index", 0);
				String name = data.getExtras().getString(BluetoothDevice.EXTRA_DEVICE, "null");

				if (PreferenceHelper.getBoolean(appContext, "is_firmware_update_success")) {
					PreferenceHelper.putBoolean(appContext, "is_firmware_update_success", false);
				}
				startConnectProcess(20);

				// retryCount is set after the connect process has been started.
				BandConnectionManager.peekInstance().retryCount = 3;
				// With retryCount at 3, ConnectWaitTask no longer resets its counter, so its
				// 80-poll limit applies to this connect.
				BandConnectionManager.peekInstance().connect(name);
				AppLogger.logDebug(logTag, "<onActivityResult> : index = " + index + " device name = " + name);
			}
			else if (result == Activity.RESULT_CANCELED && data != null) {
				AppLogger.logVerbose(logTag, "<onActivityResult> - RESULT_CANCELED : BACK Key Pressed");

			}
			break;

		// Same routing rule as onRequestPermissionsResult, with the current fragment and the
		// side menu (its connect item asks through its own PermissionManager) as the fallback.
		case 0xFF:
			if (coarseLocationRequested || smsCallRequested || storageRequested) {
				String[] pendingPermissionsArray = new String[pendingPermissions.size()];
				pendingPermissions.toArray(pendingPermissionsArray);
				permissionHelper.onActivityResult(request, result, data);
			} else {
				if (currentFragment != null)
					currentFragment.onActivityResult(request, result, data);
				if (SideMenuFragment.getInstance() != null)
					SideMenuFragment.getInstance().onActivityResult(request, result, data);
			}
			break;
		default:
			AppLogger.logError(logTag, "<onActivityResult> : Nothing to match for request code");
			break;
		}
	}

	/**
	 * An open drawer is closed first. With an empty back stack, a secondary screen goes back to
	 * the side menu's previous item. On home, or on the registration or profile screens while
	 * isFirstConnection() is false, it takes two presses to leave. With a back stack, the title is
	 * restored and one entry popped.
	 */
	@Override
	public void onBackPressed() {
		AppLogger.logVerbose(logTag, "onBackPressed()");

		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			backPressCount++;
			// This check covers only screens installed without the back stack.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) { // show Toast message only when there is no
				// fragment in back stack
				if (!getCurrentTitle().equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_header_home))
						&& (!getCurrentTitle()
								.equals(ByteTimeUtil.getStringInUs(appContext,
										R.string.act_header_setupwizard_registration))
								|| BandConnectionManager.peekInstance().isFirstConnection())
						&& (!getCurrentTitle()
								.equals(ByteTimeUtil.getStringInUs(appContext,
										R.string.act_header_abb_setupwizard_profile))
								|| BandConnectionManager.peekInstance().isFirstConnection())) {

					SideMenuFragment.getInstance().onMenuItemSelected(SideMenuFragment.getInstance().consumePreviousMenuId());
					backPressCount = 0;
				} else {
					// The first press shows the quit toast and starts a 3 s timer that sets the
					// count back to 0. A second press within that time leaves.
					if (backPressCount == 1) {
						if (backTimer != null) {
							backTimer.cancel();
						}
						Toast.makeText(this, R.string.act_tpop_quit_back_key, Toast.LENGTH_SHORT).show();

						TimerTask exitTask = new TimerTask() {
							@Override
							public void run() {
								// Runs on the Timer's own thread after 3 s.
								this.cancel();
								backPressCount = 0;
							}
						};

						backTimer = new Timer();
						backTimer.schedule(exitTask, 3000);
					}
					if (backPressCount == 2) {
						// While exitConfirm is set, the challenge cancel dialog asks first.
						// Otherwise leaving the profile setup screen resets the preferences to
						// defaults before finishing.
						if (exitConfirm) {
							showCancelDialog();

						} else {
							if (currentTitle.equals(ByteTimeUtil.getStringInUs(appContext,
									R.string.act_header_abb_setupwizard_profile))) {
								PreferenceDefaults.setDefaultPreferences(appContext);

							}
							finish();
							super.onBackPressed();
						}

					}
				}

			} else { // when there's existing fragment
				setTitle(currentTitle);
				getSupportFragmentManager().popBackStack();
				backPressCount = 0;
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppLogger.logVerbose(logTag, "<onConfigurationChanged>");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads resources and stored counters, sets sInstance, starts the service if needed, and
	 * registers the six listeners before building the window. It then picks the first screen:
	 * profile setup when isFirstConnection() is false, otherwise home with an optional help dialog
	 * and an auto-connect or sync. The left tab content is revealed after 100 ms, or 2000 ms when
	 * the intro dialog is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.logVerbose(logTag, "onCreate()");

		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();

		// initialize background images for UI
		Resources resources = appContext.getResources();

		// challengeBg, walkBg and sleepBg all load the same action bar drawable.
		trophyBg = resources.getDrawable(R.drawable.s_band_trophy_bg);
		mainBg = resources.getDrawable(R.drawable.s_band_bg);
		challengeBg = resources.getDrawable(R.drawable.s_band_action_bar_bg);
		walkBg = resources.getDrawable(R.drawable.s_band_action_bar_bg);
		sleepBg = resources.getDrawable(R.drawable.s_band_action_bar_bg);

		// reset data and lists
		historyEntries = new ArrayList<ActivityRecord>();

		// display application version
		PackageInfo info;
		try {
			info = getPackageManager()
					.getPackageInfo("com.samsung.android.app.atracker", PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			info = null;
		}
		AppLogger.logVerbose(logTag, "onCreate : Samsung Activity Tracker Version  v" + info.versionName);
		// The app folder is created before anything else uses external storage.
		createFolder();

		setOnImportDB(false);

		// initialize trackers and implementations
		stepGoalTracker = new StepGoalTracker(appContext);
		deviceSettings = new SleepTrophy(appContext);

		helpNeeded = PreferenceHelper.getBoolean(appContext, "help_invaild");

		// Set before the service starts and the listeners register, so callbacks that go through
		// getInstance find this activity.
		sInstance = this;
		if (!isServiceRunning()) {
			startTrackerService();
		}
		homeStep = PreferenceHelper.getInt(appContext, "home_step");
		homeTime = PreferenceHelper.getLong(appContext, "home_time");
		lastSyncTime = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(
				"last_sync_time", 0);

		noRecordsText = getResources().getString(R.string.act_body_no_records);

		mStateManager = BandConnectionManager.getInstance(getApplicationContext());

		accessoryAgent = CallbackDispatcher.getInstance();
		// The same six listeners are unregistered in onDestroy.
		accessoryAgent.registerListener(connectionListener);
		accessoryAgent.registerListener(stepListener);
		accessoryAgent.registerListener(modeListener);
		accessoryAgent.registerListener(midnightListener);
		accessoryAgent.registerListener(resumeListener);
		accessoryAgent.registerListener(challengeListener);

		// initialize challenge state
		challengeState = new TrialRecord();

		// Starts out false, so a ConnectWaitTask started during setup polls until a connect or
		// disconnect message arrives.
		connected = false;
		// update locale
		BandConnectionManager.setLocale(appContext.getResources().getConfiguration().locale);

		// Window features must be requested before setContentView. The overlay mode is why
		// showActionBar pads the layout.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.atracker_main);

		mMainLayout = (LinearLayout) findViewById(R.id.mainlayout);
		// On a fresh start while isFirstConnection() is false, the layout gets no top padding and
		// the action bar is hidden.
		if (savedInstanceState == null) {
			if (!mStateManager.isFirstConnection()) {
				mMainLayout.setPadding(0, 0, 0, 0);
			}
		}

		// initialize fragment container views
		mPopupContainer = (LinearLayout) findViewById(R.id.contentPopup);
		// Any touch on the content closes an open drawer. Returning false lets the touch still
		// reach the views below.
		mPopupContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isDrawerOpen()) {
					closeDrawer();
				}
				return false;
			}
		});

		// Reads the shared database from the manager and the week start from the "Information"
		// preferences before any calendar screen is built.
		mDatabase = BandConnectionManager.getTrackerDatabase();
		weekUnit = getSharedPreferences("Information", MODE_PRIVATE).getBoolean("week_unit", true);
		CalendarHelper.setSundayFirst(this.weekUnit);
		TrialNotification.setTrialListener(trialListener);

		decorView = getWindow().getDecorView();

		displayMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawerPopup);

		slidingDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
			@Override
			public void onScrollStarted() {
			}

			@Override
			public void onScrollEnded() {

			}
		});

		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {

			}
		});

		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.title_jogon);
		TypedValue tv = new TypedValue();
		// Converts the theme's action bar height to pixels; actionBarHeight stays 0 if the
		// attribute does not resolve.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{

			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

		}
		if (savedInstanceState == null) {
			if (!mStateManager.isFirstConnection()) {
				actionBar.hide();
			}
		}
		contentDummy = (CustomLinearLayoutContentDummy) findViewById(R.id.contentDummy);
		getInstance();
		setTitle(" ");
		slidingDrawer.animateClose();
		initialized = true;
		// "system_softkey" is stored as true only when the device has neither a permanent menu key
		// nor a back key.
		final boolean hasMenuKey = ViewConfiguration.get(appContext).hasPermanentMenuKey();
		final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		int delay = 100;

		if (hasMenuKey || hasBackKey) {
			PreferenceHelper.putBoolean(appContext, "system_softkey", false);
		} else {
			PreferenceHelper.putBoolean(appContext, "system_softkey", true);
		}
		// A missing "application_version" is stored as the text "null".
		String intentExtraStr = PreferenceHelper.getString(appContext, "application_version");
		if (null == intentExtraStr) {
			PreferenceHelper.putString(appContext, "application_version", "null");
		}
		if (savedInstanceState == null) {
			if (!mStateManager.isFirstConnection()) {
				AppLogger.logVerbose(logTag, "onCreate - PreIntroDialog");
				introDialog = new PreIntroDialog(ATrackerMain.this, android.R.style.Theme_DeviceDefault_Light);

				introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				introDialog.show();
				PreferenceDefaults.setDefaultPreferences(appContext);
				delay = 2000;
				callProfileSetupFragment();
			} else {

				// A false "is_firmware_update_success" at launch is set to true and command 13 is
				// sent. A registered band then has its stored address and name cleared, along with
				// the trial status, link-loss, battery and firmware version preferences.
				if (!PreferenceHelper.getBoolean(appContext, "is_firmware_update_success")) {
					PreferenceHelper.putBoolean(appContext, "is_firmware_update_success", true);
					BandConnectionManager.peekInstance().sendCommand((byte) 13, null);

					if (mStateManager.isRegistered()) {
						AppLogger.logVerbose(logTag, "Firmware update has failed - Unregister deivce start");
						final SharedPreferences prefs = appContext.getSharedPreferences("Information", 0);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("DeviceAddress", null);
						editor.putString("name", null);
						editor.commit();
						if (SideMenuFragment.getInstance() != null) {
							SideMenuFragment.getInstance().updateConnectionState();
						}
						PreferenceHelper.putString(appContext, "trial_status",
								"trial_destroy");
						PreferenceHelper.putBoolean(appContext, "proximity_link_loss_status", false);
						PreferenceHelper.putInt(appContext, "parser_battery_info", 0);

						PreferenceHelper.putString(appContext, "setting_firmware_ver", "null");
						AppLogger.logError(logTag, "Firmware update has failed - Unregister deivce end");
					}

				}
				// help_invaild false shows the help dialog over home. Otherwise home is opened
				// and, with Bluetooth on and a registered band, it auto-connects unless
				// "connect_link_loss_state" is set, or requests a sync when already connected.
				if (!helpNeeded) {
					AppLogger.logInfo(logTag, "!isHelpCheck - show help dialog");
					helpDialog = new HelpDialog(ATrackerMain.this,
							android.R.style.Theme_DeviceDefault_Light);
					helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					helpDialog.show();
					callHomeFragment();
				} else {
					AppLogger.logVerbose(logTag, "Try connect and Sync");
					callHomeFragment();
					if (!mStateManager.getBluetoothAdapter().isEnabled()) {
						Toast.makeText(this, R.string.act_tpop_turn_on_bt, Toast.LENGTH_SHORT).show();
					} else {
						if (mStateManager.isRegistered()) {
							syncStarted = true;
							if (!mStateManager.isConnected()) {
								if (!PreferenceHelper.getBoolean(appContext, "connect_link_loss_state")) {
									mStateManager.autoConnect(0);
								}

							} else {
								mStateManager.requestSyncData();
							}
						}
					}

				}
				checkPermissions2(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
		} else { // restored from saved state
			if (!mStateManager.isFirstConnection()) {
				AppLogger.logVerbose(logTag, "[KMS] onCreate - PreIntroDialog  2 ");
				if(introDialog!=null) {
					introDialog.dismiss();
				}
				introDialog = new PreIntroDialog(ATrackerMain.this, android.R.style.Theme_DeviceDefault_Light);

				introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				introDialog.show();
				PreferenceDefaults.setDefaultPreferences(appContext);
				delay = 2000;
				callProfileSetupFragment();

			} else {
				checkPermissions2(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
		}
		// The delay is 100 ms, or 2000 ms when the intro dialog was shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FrameLayout view = (FrameLayout) findViewById(R.id.tab_content_left);
				view.setVisibility(View.VISIBLE);
			}
		}, delay);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.atracker_share_menu, menu);
		return true;
	}

	/**
	 * Shows the cancelled toast and clears notification 0 when a challenge is active. It forces
	 * connected to true to end any wait loop, saves the home counters, clears sInstance, cancels
	 * the alarm, stops streaming and unregisters the six listeners. All four dialogs are closed
	 * and released.
	 */
	@Override
	protected void onDestroy() {
		AppLogger.logVerbose(logTag, "onDestroy()");
		paused = false;
		pendingRefresh = false;
		pendingReload = false;
		if (trialRunning || challengeState.started || exitConfirm) {
			showChallengeCancelled();
			notificationManager.cancel(0);
			eraseNotification();
		}

		mainHandler.removeMessages(0);

		connected = true;
		// cleanup and free resources
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (delayHandler != null) {
			delayHandler.removeMessages(0);
		}

		progressDialog = null;

		trophyBg = null;
		mainBg = null;
		walkBg = null;
		sleepBg = null;
		historyEntries = null;
		// The counters are saved before sInstance is cleared, so the next onCreate reloads them.
		PreferenceHelper.putInt(appContext, "home_step", homeStep);
		PreferenceHelper.putLong(appContext, "home_time", homeTime);

		sInstance = null;
		trialRunning = false;
		cancelTrialAlarm();
		mStateManager.stopPedoStreaming();

		accessoryAgent.unregisterListener(resumeListener);
		accessoryAgent.unregisterListener(connectionListener);
		accessoryAgent.unregisterListener(stepListener);
		accessoryAgent.unregisterListener(modeListener);
		accessoryAgent.unregisterListener(midnightListener);
		accessoryAgent.unregisterListener(challengeListener);

		if (cancelDialog != null) {
			cancelDialog.cancel();
			cancelDialog = null;
		}
		if (reconnectDialog != null) {
			reconnectDialog.cancel();
			reconnectDialog = null;
		}
		if (helpDialog != null) {
			if (helpDialog.isShowing()) {
				helpDialog.dismiss();
			}
			helpDialog = null;
		}
		if (introDialog != null) {
			if (introDialog.isShowing()) {
				introDialog.dismiss();
			}
			introDialog = null;
		}

		super.onDestroy();
	}

	/**
	 * Handles the notification's "layout" and "init" extras, delivered here because those intents
	 * are SINGLE_TOP. "layout" opens the challenge screen. "init" reports result 4 when the
	 * challenges screen is current; otherwise it sets exitConfirm and initRequested before opening
	 * that screen.
	 */
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		String value = i.getStringExtra("svString");
		AppLogger.logVerbose(logTag, "onNewIntent  Type :: " + value);

		if (value != null) {
			if (value.equals("layout")) {
				callJoggingFragment();
			}
			else if (value.equals("init")) {
				if (getCurrentTitle().equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_abb_challenges))) {
					if (callback != null) {
						callback.onChallengeResult(4);
					}

				} else {
					exitConfirm = true;
					initRequested = true;
					callJoggingFragment();
				}
			}
		}
	}

	/**
	 * The home button is ignored while the drawer animates. With no back stack it toggles the
	 * drawer, except on the registration screen, where it returns false. With a back stack it pops
	 * one entry. Share checks the storage permission (request 3) and shares at once only if no
	 * request went out.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!animating) {
				int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
				if (backStackCount == 0) { // have no backStackCount
					if (currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_header_setupwizard_registration))) {
						return false;
					}
					toggleDrawer();
				} else { // have backStackCount delete the fragment
					if (currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_settings))) {
						setTitle(getResources().getString(R.string.act_opt_settings));
					}

					getSupportFragmentManager().popBackStack();
				}
			} else {
				return true;
			}
			break;
		case R.id.action_share: {
			checkPermissions2(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
			if (!storageRequested) {
				shareScreenshot();
			}
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When pedometer streaming is on, the band connected and no trial running, it calls
	 * requestJoggingData(0) on the manager.
	 */
	@Override
	protected void onPause() {
		AppLogger.logVerbose(logTag, "onPause()");
		paused = true;
		super.onPause();
		if (getInstance() != null) {
			if (mStateManager.isPedoStreaming() && mStateManager.isConnected()) {
				if(!getInstance().trialRunning) {
					AppLogger.logVerbose(logTag, " onPause  Step Pedo");
					mStateManager.requestJoggingData(0);
				}
			}
		}

	}

	/**
	 * Hides the share item on the settings, setup, profile, notifications, lost-prevent, help and
	 * about screens, and shows it on all others.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		shareMenuItem = menu.findItem(R.id.action_share);
		if (currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_settings))
				|| currentTitle.equals(
						ByteTimeUtil.getStringInUs(appContext, R.string.act_header_setupwizard_registration))
				|| currentTitle.equals(
						ByteTimeUtil.getStringInUs(appContext, R.string.act_header_abb_setupwizard_profile))
				|| currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_profile))
				|| currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_notifications))
				|| currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_abb_lost_prevent))
				|| currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_help)) || currentTitle
						.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_mbody_about_tracker))) {
			shareMenuItem.setVisible(false);
		}

		else {
			shareMenuItem.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Results go to the permission helper while a location, SMS/call or storage request is
	 * pending. All other results go to the dispatcher.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The arrays built from pendingPermissions are not passed on; the helper gets the
		// platform's own arrays.
		if (coarseLocationRequested || smsCallRequested || storageRequested) {
			String[] pendingPermissionsArray = new String[pendingPermissions.size()];
			pendingPermissions.toArray(pendingPermissionsArray);
			permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			accessoryAgent.notifyPermissionResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Rebuilds home if a refresh or reload is pending. If the band is connected and home, activity
	 * log or a trial is active, streaming restarts after 1 s. Goals queued while paused are then
	 * replayed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppLogger.logVerbose(logTag, "onResume()");

		if (lastSyncTime == 0){
			lastSyncTime = 0;
		}
		if (pendingRefresh || pendingReload) {
			callHomeFragment();
			pendingRefresh = pendingReload = false;
		}
		paused = false;
		if (getInstance() != null) {
			if (mStateManager.isConnected()) {
				if (getInstance().isActivityLogTitle() || getInstance().isHomeTitle() || getInstance().trialRunning) {
					AppLogger.logVerbose(logTag, "onResume StartTrail");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mStateManager.startPedoStreaming();

						}
					}, 1000);
				}
			}
		}

		startGoalEvents();

	}

	/**
	 * When the superclass saved nothing, one boolean is added so outState is not empty. The home
	 * step count is persisted as well.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}
		PreferenceHelper.putInt(appContext, "home_step", homeStep);

	}

	/**
	 * Installs ActivityLogFragment without adding to the back stack, uses the walk action bar
	 * background and reports menu 1.
	 */
	public void callWalkingFragment() {

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "CallWalkingFragment");
				mPopupContainer.setBackground(mainBg);
				getActionBar().setBackgroundDrawable(walkBg);
				currentFragment = new ActivityLogFragment();

				String gotoFragment = ATrackerMain.this.getResources().getString(
						R.string.act_opt_abb_activity_log);
				Bundle args = new Bundle();
				args.putInt(gotoFragment, 0);
				currentFragment.setArguments(args);

				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.commit();
				setTitle(ATrackerMain.this.getResources().getString(R.string.act_header_activity_log));
				setTitleFromResource(appContext, R.string.act_opt_abb_activity_log);
				if (sideMenuCallback != null) {
					AppLogger.logVerbose(logTag, "mSideMenuCallback in ");
					sideMenuCallback.onMenuSelected(1);
				}
			}
		});

	}

	/**
	 * Shows the action bar and installs BtDeviceSearchFragment under the registration title. No
	 * side menu entry is reported.
	 */
	public void callIntroFragment() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "CallIntroFragment");
				getActionBar().show();
				mPopupContainer.setBackground(mainBg);
				currentFragment = new BtDeviceSearchFragment();

				String gotoFragment = ATrackerMain.this.getResources().getString(
						R.string.act_header_setupwizard_registration);
				Bundle args = new Bundle();
				args.putInt(gotoFragment, 0);
				currentFragment.setArguments(args);

				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.commit();
				setTitle(
						ATrackerMain.this.getResources().getString(R.string.act_header_setupwizard_registration));
				setTitleFromResource(appContext, R.string.act_header_setupwizard_registration);
			}
		});

	}

	/**
	 * Off the challenges screen, it finishes the other open screens, clears the back stack,
	 * installs ChallengeFragment and reports menu 2. On the challenges screen it only reports a
	 * result: 1 if the goal was reached, else 2 if time ran out, else 0. The title is checked once
	 * before posting and again when the posted runnable runs.
	 */
	public void callJoggingFragment() {

		if (!getCurrentTitle()
				.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_abb_challenges))) {

			if (GoalActivityItem.getInstance() != null) {
				GoalActivityItem.getInstance().finish();
			}
			if (History_graph_activity.getInstance() != null) {
				History_graph_activity.getInstance().finish();
			}
			if (CustomCalendarView.getInstance() != null) {
				CustomCalendarView.getInstance().finish();
			}
		}
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "CallJoggingFragment");
				if (!getCurrentTitle()
						.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_abb_challenges))) {
					Bundle args;
					for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
						getSupportFragmentManager().popBackStack();
					}
					mPopupContainer.setBackground(mainBg);
					currentFragment = new ChallengeFragment();
					String gotoFragment = ATrackerMain.this.getResources().getString(
							R.string.act_opt_abb_challenges);
					args = new Bundle();
					args.putInt(gotoFragment, 0);
					currentFragment.setArguments(args);
					FragmentTransaction homeFragTransaction = getSupportFragmentManager().beginTransaction();
					homeFragTransaction.replace(R.id.contentPopup, currentFragment);
					homeFragTransaction.commit();
					setTitle(ATrackerMain.this.getResources().getString(R.string.act_header_challenges));
					setTitleFromResource(appContext, R.string.act_opt_abb_challenges);
					getActionBar().setBackgroundDrawable(challengeBg);
					if (sideMenuCallback != null) {
						AppLogger.logVerbose(logTag, "mSideMenuCallback in ");
						sideMenuCallback.onMenuSelected(2);
					}
				} else {
					int action;
					// The goal takes precedence: if both flags are set, the callback receives 1.
					if (challengeGoalReached) {
						action = 1;
					} else if (challengeTimeUp) {
						action = 2;
					} else {
						action = 0;
					}

					if (callback != null) {
						AppLogger.logInfo(logTag, "Callback in ");
						callback.onChallengeResult(action);
					}

				}
			}
		});

	}

	/**
	 * Installs IntroBackgroundFragment under the profile setup title without adding to the back
	 * stack.
	 */
	public void callProfileSetupFragment() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mPopupContainer.setBackground(mainBg);
				currentFragment = new IntroBackgroundFragment();

				String gotoFragment = ATrackerMain.this.getResources().getString(
						R.string.act_header_abb_setupwizard_profile);
				Bundle args = new Bundle();
				args.putInt(gotoFragment, 0);
				currentFragment.setArguments(args);

				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.commit();
				setTitle(ATrackerMain.this.getResources()
						.getString(R.string.act_header_abb_setupwizard_profile));
				setTitleFromResource(appContext, R.string.act_header_abb_setupwizard_profile);
			}
		});
	}

	/**
	 * Changes only the action bar text. currentTitle, which the routing checks use, changes only
	 * through setTitleFromResource.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * Shows the action bar at once. The posted runnable then sleeps 1 s on the looper before
	 * installing ProfileFragment under the profile setup title.
	 */
	public void callProfileInfoFragment() {
		ActionBar actionBar = getActionBar();
		actionBar.show();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "CallProfileBasicInfoFragment");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mPopupContainer.setBackground(mainBg);
				currentFragment = new ProfileFragment();

				String gotoFragment = ATrackerMain.this.getResources().getString(
						R.string.act_header_abb_setupwizard_profile);
				Bundle args = new Bundle();
				args.putInt(gotoFragment, 0);
				currentFragment.setArguments(args);

				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.commit();
				setTitle(ATrackerMain.this.getResources()
						.getString(R.string.act_header_abb_setupwizard_profile));
				setTitleFromResource(appContext, R.string.act_header_abb_setupwizard_profile);
			}
		});

	}

	/**
	 * Sleeps 1 s in the posted runnable, then installs AboutTrackerFragment. The display title
	 * uses the about header while currentTitle uses act_mbody_about_tracker.
	 */
	public void callAboutFragment() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.logVerbose(logTag, "CallProfileBasicInfoFragment");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mPopupContainer.setBackground(mainBg);
				currentFragment = new AboutTrackerFragment();

				String gotoFragment = ATrackerMain.this.getResources().getString(
						R.string.act_mbody_about_tracker);
				Bundle args = new Bundle();
				args.putInt(gotoFragment, 0);
				currentFragment.setArguments(args);

				FragmentTransaction f1Transaction = getSupportFragmentManager().beginTransaction();
				f1Transaction.replace(R.id.contentPopup, currentFragment);
				f1Transaction.commit();
				setTitle(ATrackerMain.this.getResources().getString(R.string.act_header_abb_about_tracker));
				setTitleFromResource(appContext, R.string.act_mbody_about_tracker);
			}
		});

	}

	/**
	 * These three checks compare currentTitle, not the displayed title, through the same string
	 * lookup setTitleFromResource uses.
	 */
	public boolean isHomeTitle() {

		return currentTitle.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_header_home));
	}

	public boolean isActivityLogTitle() {
		return currentTitle
				.equals(ByteTimeUtil.getStringInUs(appContext, R.string.act_opt_abb_activity_log));
	}

	public boolean isRegistrationTitle() {

		return currentTitle.equals(
				ByteTimeUtil.getStringInUs(appContext, R.string.act_header_setupwizard_registration));
	}

	/**
	 * Rebuilds the PendingIntent with the CHALLENGE action and request code 0, so it matches the
	 * one scheduleTrialAlarm set and the alarm is removed.
	 */
	public void cancelTrialAlarm() {

		Calendar calendar = Calendar.getInstance();
		AppLogger.logVerbose(logTag, "RemovedPauseTrial Time :" + DateUtils.formatFullDate(calendar.getTimeInMillis()));

		challengeIntent.setAction("CHALLENGE");
		m_alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		challengePendingIntent = PendingIntent.getBroadcast(appContext, 0, challengeIntent, 0);
		m_alarmManager.cancel(challengePendingIntent);
	}

}
