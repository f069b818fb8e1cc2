/*
 * Runs one fitness trial at a time against a time, distance or calorie target that the user picks
 * in a dialog, and redraws a seek bar and counters as the trial runs. saveInput validates a dialog
 * value and stores it as challengeState.targetStart. togglePause starts, pauses and resumes the
 * trial, switching on the start button's label. Progress values come from the one-second
 * timerHandler tick for time targets and from stepListener for distance and calorie targets, and
 * all of them reach ProgressHandler. When ProgressHandler sees the target reached, completeTrial
 * records trophies and the trial, and a second later resetTrial and resetUi return to the picker.
 * onCreateView registers four CallbackDispatcher listeners and onDestroyView removes them;
 * onConfigurationChanged rebuilds the view in place by calling onCreateView again.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.ChallengeSeekBar;
import com.samsung.android.app.atracker.common.DecimalInputFilter;
import com.samsung.android.app.atracker.common.DigitDrawables;
import com.samsung.android.app.atracker.custom.CustomButton;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.EventRecord;
import com.samsung.android.app.atracker.trophy.SleepEvent;
import com.samsung.android.app.atracker.trophy.TrialRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a time, distance or calorie target and run it as a trial against band data.
 * Trial state lives in ATrackerMain.challengeState, and a rebuilt view reads it back in updateLayout.
 */
public class ChallengeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    public static final String LOG_TAG = "[ActivityTracker][" + ChallengeFragment.class.getSimpleName() + "]";
    /**
     * Set to the host activity at the start of onCreateView. Every resource lookup, dialog and
     * Toast goes through it, so the methods here assume onCreateView has already run.
     */
    Context context;
    private static ChallengeFragment currentInstance;
    /**
     * Taken from BandConnectionManager.peekInstance() in onCreateView before bindInitButtons runs,
     * because updateButtonsEnabled reads its connection state and operation mode straight away.
     */
    private BandConnectionManager deviceManager;
    /**
     * Holds a trophy event from its creation in checkTrophy or checkJogging4Achievement until
     * saveChallenge inserts it and sets the field back to null.
     */
    private SleepEvent currentRecord;
    private ActionBar actionBar;
    private Drawable actionBarBackground = null;

    /**
     * Enables the three target picker buttons only when the band is connected and reports
     * operation mode 1. Any other mode, or a disconnected band, disables all three. resetUi and
     * stateListener apply the same rule.
     */
    public void updateButtonsEnabled() {
        if (deviceManager.isConnected() && deviceManager.getOperationMode() == 1) {
            calorieInitButton.setEnabled(true);
            distanceInitButton.setEnabled(true);
            timeInitButton.setEnabled(true);
        } else {
            calorieInitButton.setEnabled(false);
            distanceInitButton.setEnabled(false);
            timeInitButton.setEnabled(false);
        }

    }

    /**
     * Zeroes every baseline, paused value, target and timestamp on challengeState and clears the
     * ATrackerMain trial flags. It then puts the picker icons back to enabled and unselected. It
     * does nothing when ATrackerMain has no instance, and it uses views bound by bindViews and
     * bindButtons, so it only works after initViews.
     */
    public void resetValues() {
        if (ATrackerMain.getInstance() != null) {
            ATrackerMain.getInstance().challengeState.setBaseStep(0L);
            ATrackerMain.getInstance().challengeState.setBaseCalorie(0L);
            ATrackerMain.getInstance().challengeState.setBaseDistance(0L);
            ATrackerMain.getInstance().challengeState.setPausedCalorie(0L);
            ATrackerMain.getInstance().challengeState.setPausedDistance(0L);
            ATrackerMain.getInstance().challengeState.setPausedStep(0L);
            ATrackerMain.getInstance().challengeState.setTarget(0);
            ATrackerMain.getInstance().challengeState.setTargetStart(0);
            ATrackerMain.getInstance().challengeState.setTime(0L);
            ATrackerMain.getInstance().challengeState.lastStep = 0L;
            ATrackerMain.getInstance().challengeState.lastCalorie = 0L;
            ATrackerMain.getInstance().challengeState.lastDistance = 0L;
            ATrackerMain.getInstance().challengeState.startTime = 0L;
            ATrackerMain.getInstance().challengeState.endTime = 0L;
            ATrackerMain.getInstance().challengeState.setFinished(false);
            ATrackerMain.getInstance().challengeState.setStarted(false);
            ATrackerMain.getInstance().challengeGoalReached = false;
            ATrackerMain.getInstance().trialRunning = false;
            ATrackerMain.getInstance().exitConfirm = false;
            ATrackerMain.getInstance().initRequested = false;
            ATrackerMain.getInstance().challengeTimeUp = false;

            // togglePause decides what to do by comparing this label text, so it must be the
            // act_button_start string for the next press to begin a fresh trial rather than resume
            // one.
            startButton.setText(context.getResources().getString(R.string.act_button_start));

            timeImage.setEnabled(true);
            timeText2.setEnabled(true);
            timeSubText.setEnabled(true);
            distanceImage.setEnabled(true);
            distanceText2.setEnabled(true);
            distanceSubText.setEnabled(true);
            calorieImage.setEnabled(true);
            calorieText2.setEnabled(true);
            calorieSubText.setEnabled(true);
            // togglePause and updateLayout hide the history entry while a trial is on screen; it
            // becomes visible again here.
            historyLayout.setVisibility(View.VISIBLE);
            timeLayout.setSelected(false);
            distanceLayout.setSelected(false);
            calorieLayout.setSelected(false);

        }
    }

    /**
     * Dispatcher that delivers trial data, connection, operation mode and time change events to
     * the four listener fields registered in onCreateView.
     */
    private CallbackDispatcher trackerService;
    /**
     * Turns the hour and minute passed to setTime into the four digit drawables that updateDigits
     * places on the picker.
     */
    private DigitDrawables unitHelper;
    private ImageView hourTensImage;
    private ImageView hourOnesImage;
    private ImageView minuteTensImage;
    private ImageView minuteOnesImage;
    /**
     * Trial view widgets from the inflated stub, filled by bindTrialViews; they stay null until
     * challengeView exists.
     */
    private TextView timeText;
    private TextView distanceText;
    private TextView calorieText;
    private TextView meterLabel;
    private TextView kcalLabel;
    private TextView stepText;
    private TextView distanceUnitLabel;
    private TextView distanceValue;
    private TextView calorieValue;
    private TextView stepValue;

    private LinearLayout timeLayout;
    private LinearLayout distanceLayout;
    private LinearLayout calorieLayout;
    /**
     * Rows of the trial view that setTrialLayout re-chains below the line views so the selected
     * target's row moves up.
     */
    private RelativeLayout layoutStep3, layoutStep4, layoutStep2;

    /**
     * Inflated from the challenge_start_stub ViewStub on first use by updateLayout or togglePause.
     * It is null before that and set back to null by onConfigurationChanged, which is why several
     * methods check it before touching trial views.
     */
    private View challengeView;
    /**
     * Picker panel shown when no trial exists and hidden while challengeView is shown.
     */
    private View preView;
    private Button historyButton;

    private View historyLayout;
    private TextView timeText2;
    private TextView timeSubText;
    private TextView distanceText2;
    private TextView distanceSubText;
    private TextView calorieText2;
    private TextView calorieSubText;
    /**
     * Set to the current wall-clock time when a trial starts. checkTrophy and
     * checkJogging4Achievement take the trial date from it, so it still holds the start moment at
     * completion.
     */
    private Calendar calendar;
    private DateFormat dateFormat;
    private DateFormat dateFormatAmPm;
    /**
     * Label picked from R.array.unit_distance by the saved unit index; loadPreferences also
     * derives kilometerUnit from it.
     */
    private String distanceUnit;
    /**
     * The last target dialog built by showInputDialog. saveInput dismisses it on success, and its
     * widgets stay referenced by the fields below after it closes.
     */
    private AlertDialog inputDialog;
    private EditText distanceInput;
    private TextView distanceUnitInput;
    private TextView calorieUnitInput;
    private EditText calorieInput;
    private TimePicker timePicker;
    private TextView distanceUnitView;
    private TextView dateText;
    /**
     * Text of the last accepted target of each kind. togglePause copies the one for the current
     * target into stepValue when a trial starts.
     */
    private String selectedTimeText;
    private String selectedDistanceText;
    private String selectedCalorieText;
    private SharedPreferences preferences;
    
    /**
     * Cleared for one second after each handled click, so onClick ignores taps that follow
     * quickly.
     */
    private boolean clickable;
    private ImageView timeImage;

    /**
     * Its label doubles as trial state: togglePause switches on whether it reads start, pause or
     * restart.
     */
    private CustomButton startButton;
	private Button initButton;
	private View buttonLayout;
	private View timeInitButton;
	private View distanceInitButton;
	private View calorieInitButton;
	
	private ImageView distanceImage;
	
	private ImageView calorieImage;
	
	private View lineView1, lineView2, lineView3, lineView4;

	/**
	 * Pixel heights loaded once by initViews and used by setTrialLayout for every new LayoutParams
	 * it builds.
	 */
	private int lineHeight;
	private int labelHeight;
	/**
	 * Makes initViews load the thumb drawables and dimensions only once per fragment object, even
	 * when onConfigurationChanged rebuilds the view.
	 */
	private boolean resourcesLoaded;

	private LayoutInflater layoutInflater;

	/**
	 * Recreated in bindViews. Every progress value reaches the seek bar through it, whether it
	 * comes from the timer tick, stepListener, updateProgress or updateLayout.
	 */
	private ProgressHandler progressHandler;

	int pendingState = 0;

	/**
	 * Bound in bindTrialViews. Its max is set to challengeState.targetStart, so every progress
	 * value must be on that same scale.
	 */
	private ChallengeSeekBar progressBar = null;

	/**
	 * The time-over dialog. completeTrial and showTimeOver both check it, so only one such dialog
	 * appears.
	 */
	private AlertDialog timeoutDialog = null;
	private Dialog resetDialog;

	/**
	 * True when the saved unit is kilometres. It picks the conversion in the display code and the
	 * bounds in isValidDistance.
	 */
	private boolean kilometerUnit = true;

	/**
	 * Keeps completeTrial from running twice for one trial, since ProgressHandler calls it on
	 * every update at or above max. resetTrial clears it.
	 */
	private boolean completionHandled = false;
	/**
	 * Only STOPPED and PAUSED are ever assigned. The resume branch of togglePause reads it to
	 * decide between starting the clock from now and shifting the old start time.
	 */
	int timerState = TIMER_STATE_STOPPED;

	private static final int TIMER_STATE_STOPPED = 0;
	private static final int TIMER_STATE_PAUSED = 2;

	// timerHandler message: refresh the elapsed time every second
	private static final int MSG_UPDATE_TIME = 0;
	// timerHandler message: blink the target value while paused
	private static final int MSG_BLINK_TARGET = 100;

	/**
	 * Seek bar thumbs that ProgressHandler picks by how far the value has come toward max: up to
	 * 30 percent, up to 70 percent, and beyond.
	 */
	private Drawable thumbIdle;
	private Drawable thumbRunFast;
	private Drawable thumbRunning;

	
	/**
	 * Does nothing for a null or hidden dialog, so callers need not check first.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Receives the value already converted to kilometres by saveInput. The bounds are inclusive
	 * AppConstants values, and a separate pair applies when the user works in miles.
	 */
	private boolean isValidDistance(float value) {
		if (kilometerUnit) {
			return (value <= AppConstants.scaleFifty && value >= AppConstants.scaleOne);
		}
		return (value <= AppConstants.scaleFiftyTwo && value >= AppConstants.scaleNinetySix);
	}

	/**
	 * Accepts calorie targets from AppConstants.maxRows to AppConstants.timeoutMillis, both ends
	 * included.
	 */
	private boolean isValidCalorie(int value) {
		return (value <= AppConstants.timeoutMillis && value >= AppConstants.maxRows);
	}

	/**
	 * Receives the total in minutes (hours times 60 plus minutes) and checks it, ends included,
	 * against AppConstants.retryLimit and AppConstants.minutesPerDay. saveInput still rejects
	 * 00:00 on its own.
	 */
	private boolean isValidTime(int value) {
		return (value <= AppConstants.minutesPerDay && value >= AppConstants.retryLimit);
	}

	/**
	 * Treats distance over interval as a speed scaled by 3600/1000 and requires more than 5. For
	 * example, 3000 and 1800 give 3000/1800*3.6 = 6.0, so the result is true. The division is in
	 * float, so an interval of 0 gives Infinity (true) for a positive distance and NaN (false) for
	 * zero distance rather than throwing.
	 */
	private boolean isFastEnough(long distance, long interval) {
		float avgSpeed = (float) distance / interval * 3600 / 1000;
		AppLogger.logVerbose(LOG_TAG,"Average Speed" + avgSpeed);
		return avgSpeed > 5;
	}

	/**
	 * Redraws the frozen clock from endTime minus startTime and sends the current target's
	 * progress to ProgressHandler. For time the value is converted through ByteTimeUtil; distance
	 * and calorie go straight from challengeState. trialCallback value 4 calls this before opening
	 * the reset dialog.
	 */
	private void updateProgress() {
		if (ATrackerMain.getInstance() != null && ATrackerMain.getInstance().challengeState != null) {
			// The max is set before any message is sent, so ProgressHandler compares against this
			// trial's target.
			progressBar.setMax(ATrackerMain.getInstance().challengeState.targetStart);
			// Uses endTime, so the display shows the elapsed time frozen at the last pause.
			long time = ATrackerMain.getInstance().challengeState.endTime - ATrackerMain.getInstance().challengeState.startTime;
			timeText.setText(formatElapsed(time));
            timeText.setContentDescription(formatElapsed(time));

			AppLogger.logVerbose(LOG_TAG,"ProgressState  ATrackerMain.Instance().mTrialinfo.getTarState() = "+ ATrackerMain.getInstance().challengeState.getTarget());
			// Target 0 sends nothing and leaves the bar as it is.
			switch (ATrackerMain.getInstance().challengeState.getTarget()){
				case 1:
					Message msg = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, ByteTimeUtil.millisToDaySeconds(time), 0);
					progressHandler.sendMessage(msg);
					break;
				case 2:
					Message msg1 = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, (int)ATrackerMain.getInstance().challengeState.distance, 0);
					progressHandler.sendMessage(msg1);
					break;
				case 3:
					Message msg2 = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, (int)ATrackerMain.getInstance().challengeState.calorie, 0);
					progressHandler.sendMessage(msg2);
					break;
			}
		}
	}

	/**
	 * Freezes the trial. The button gets the restart label, which routes the next press to the
	 * resume branch of togglePause. The clock loop stops, endTime records the pause moment, and
	 * the current calorie, distance and step counts are copied into the paused fields. The
	 * scheduleTrialAlarm call here is matched by cancelTrialAlarm when togglePause resumes.
	 */
	private void pauseTrial() {
		AppLogger.logVerbose(LOG_TAG,"Pause");
		startButton.setText(context.getResources().getString(R.string.act_button_challenge_restart));
		startButton.setBackgroundResource(R.drawable.trial_start_button);

		ATrackerMain.getInstance().challengeState.setStarted(false);
		ATrackerMain.getInstance().scheduleTrialAlarm();
		// Only the clock tick is removed here; callers start the blink loop afterwards through
		// scheduleUpdate.
		timerHandler.removeMessages(MSG_UPDATE_TIME);

		// endTime minus startTime becomes the elapsed time shown while paused and the offset the
		// resume branch of togglePause uses.
		ATrackerMain.getInstance().challengeState.setEndTime(SystemClock.elapsedRealtime());
		timerState = TIMER_STATE_PAUSED;

		TrialRecord record = ATrackerMain.getInstance().challengeState;
		ATrackerMain.getInstance().challengeState.setPausedCalorie(record.calorie);
		ATrackerMain.getInstance().challengeState.setPausedDistance(record.distance);
		ATrackerMain.getInstance().challengeState.setPausedStep(record.step);
		ATrackerMain.getInstance().trialRunning = false;
	}

	/**
	 * Finishes a trial when ProgressHandler sees the target reached, ATrackerMain reports
	 * completion or updateLayout finds the goal already reached. It closes pending dialogs,
	 * records trophies and the trial, and resets data and UI 1000 ms later. completionHandled is
	 * set before the time-over check, so an early return there also blocks later calls until
	 * resetTrial clears the flag.
	 */
	private void completeTrial() {

		if (completionHandled) {
			return;
		}

		completionHandled = true;

		// If the time-over dialog is on screen, its OK button performs the reset instead.
		if (timeoutDialog != null) {
			if (timeoutDialog.isShowing()) {
				return;
			}
			timeoutDialog.cancel();
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

		if (resetDialog != null) {
			resetDialog.cancel();
			resetDialog.dismiss();
			resetDialog = null;
		}

		// Target 0 means there is no trial to record. checkTrophy runs before
		// checkJogging4Achievement, which also stores the trial row.
		if (ATrackerMain.getInstance().challengeState.target != 0) {
			checkTrophy();
			checkJogging4Achievement();
		}

		// The one-second delay keeps the full bar on screen before the reset. The no-argument
		// Handler posts to the looper of the calling thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				resetTrial();
				resetUi();
				if (challengeView != null) {
					progressBar.setProgress(0);
					progressBar.setSecondaryProgress(0);
				}
			}
		}, 1000);
	}

	/**
	 * Ends the trial with a dialog that cannot be cancelled and whose OK button resets data and
	 * UI. It returns early if that dialog is already showing, and it discards any reset dialog
	 * first so the two never overlap.
	 */
	private void showTimeOver() {
		if (timeoutDialog != null) {
			if (timeoutDialog.isShowing()) {
				return;
			}
			timeoutDialog.cancel();
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

		if (resetDialog != null) {
			resetDialog.cancel();
			resetDialog.dismiss();
			resetDialog = null;
		}

		ATrackerMain.getInstance().showChallengeCancelled();
		ATrackerMain.getInstance().eraseNotification();

		timeoutDialog = createTimeOverDialog();

		timeoutDialog.show();
		TextView message = (TextView) timeoutDialog.findViewById(android.R.id.message);
		// Done after show(), because the dialog's message view only exists once it has been shown.
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
	}

	/**
	 * Registered with ATrackerMain in onCreateView. Value 1 completes the trial, 2 shows time
	 * over, 3 starts or pauses as the button would, 4 redraws progress and asks before resetting,
	 * and 5 resets without asking; any other value is ignored.
	 */
	ATrackerMain.ChallengeCallback trialCallback = new ATrackerMain.ChallengeCallback() {

		@Override
		public void onChallengeResult(int value) {
			AppLogger.logVerbose(LOG_TAG,"mTrialCallback  value = " +value);
			switch (value) {
				case 1:
					completeTrial();
					break;
				case 2:
					showTimeOver();
					break;
				case 3:
					togglePause();
					break;
				case 4:
					updateProgress();
					showResetDialog();
					break;
				case 5:
					resetTrial();
					resetUi();
					if (challengeView != null) {
						progressBar.setProgress(0);
						progressBar.setSecondaryProgress(0);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Reads the unit index from the private Information preferences, using 0 when it is absent,
	 * and picks the label from R.array.unit_distance. kilometerUnit is true only when that label
	 * equals the kilometre string.
	 */
	private void loadPreferences() {
		preferences = getActivity().getSharedPreferences("Information", Context.MODE_PRIVATE);
		distanceUnit = context.getResources().getStringArray(R.array.unit_distance)[preferences.getInt("index_distance_unit", 0)];
		
		if (distanceUnit.equals(context.getResources().getString(R.string.act_common_kilometer))) {
			kilometerUnit = true;
		} else {
			kilometerUnit = false;
		}
	}

	/**
	 * Puts the unit label next to the picker's distance value. It also shows buttonLayout, which
	 * updateLayout or resetTrial later hide or show again according to state.
	 */
	private void showUnit() {
		buttonLayout.setVisibility(View.VISIBLE);
		distanceUnitLabel.setText(distanceUnit);
	}

	// onClick settings
	private void setClickListeners() {
		// Each view also gets the touch listener, so onTouch can swallow touches while the drawer
		// is open.
		timeLayout.setOnTouchListener(this);
		timeLayout.setOnClickListener(this);

		historyButton.setOnTouchListener(this);
		startButton.setOnTouchListener(this);
		distanceLayout.setOnTouchListener(this);
		calorieLayout.setOnTouchListener(this);

		distanceLayout.setOnClickListener(this);
		calorieLayout.setOnClickListener(this);
		
		historyButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		initButton.setOnClickListener(this);
	}

	/**
	 * Uses the activity's framework ActionBar, so it needs the fragment to be attached to its
	 * activity.
	 */
	private void setupActionBar() {
		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);

		actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setTitle(context.getResources().getString(R.string.act_header_challenges));
		actionBar.setBackgroundDrawable(actionBarBackground);
	}

	/**
	 * Returns to the picker. Clears challengeState through resetValues, shows the three init buttons,
	 * and hides the rows and buttons. Clearing completionHandled re-arms completeTrial.
	 */
	private void resetTrial() {
		if (ATrackerMain.getInstance() != null) {
			resetValues();
			// The trial view values are cleared only if it has been inflated.
			ATrackerMain.getInstance().challengeState.setFinished(false);
			ATrackerMain.getInstance().challengeState.setStarted(false);
			startButton.setBackgroundResource(R.drawable.trial_start_button);
			buttonLayout.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			initButton.setVisibility(View.GONE);

			startButton.setText(context.getResources().getString(R.string.act_button_start));

			timeLayout.setSelected(false);
			distanceLayout.setSelected(false);
			calorieLayout.setSelected(false);
			
			timeInitButton.setVisibility(View.VISIBLE);
			distanceInitButton.setVisibility(View.VISIBLE);
			calorieInitButton.setVisibility(View.VISIBLE);
			
			timeLayout.setVisibility(View.INVISIBLE);
			distanceLayout.setVisibility(View.INVISIBLE);
			calorieLayout.setVisibility(View.INVISIBLE);

			// The trial view values are cleared only if the stub has been inflated.
			if (challengeView != null) {
				distanceValue.setText(String.format("%.1f", 0.0f));
				calorieValue.setText("0");
				stepValue.setText("");
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				progressBar.setThumb(thumbIdle);
			}

			// Also zeroes the live step, calorie and distance counts, which resetValues leaves
			// alone.
			ATrackerMain.getInstance().challengeState.setTarget(0);
			ATrackerMain.getInstance().challengeState.setStep(0L);
			ATrackerMain.getInstance().challengeState.setCalorie(0L);
			ATrackerMain.getInstance().challengeState.setDistance(0L);
			ATrackerMain.getInstance().challengeState.setPausedCalorie(0L);
			ATrackerMain.getInstance().challengeState.setPausedDistance(0L);
			ATrackerMain.getInstance().exitConfirm = false;
			// Re-arms completeTrial for the next trial.
			completionHandled = false;
		}
	}

	/**
	 * Builds the dialog but does not show it. Building it also stops the clock and puts the
	 * time_format text into timeText. Because it cannot be cancelled, OK is the only way out, and
	 * OK resets data and UI.
	 */
	private AlertDialog createTimeOverDialog() {
		AppLogger.logVerbose(LOG_TAG,"Timeover");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.act_tpop_challenge_cancelled));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getResources().getString(R.string.act_button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetTrial();
				resetUi();
				dismissDialog(timeoutDialog);
				if (challengeView != null) {
					progressBar.setProgress(0);
					progressBar.setSecondaryProgress(0);
				}
			}
		});

		timerHandler.removeMessages(MSG_UPDATE_TIME);
		if (challengeView != null) {
			timeText.setText(R.string.act_common_time_format);
		}

		return builder.create();
	}

	/**
	 * Asks before discarding the trial. OK resets exactly as completion does and drops the dialog.
	 * Cancel clears initRequested, the ATrackerMain flag that makes updateLayout reopen this
	 * dialog after a rebuild. A dialog that is already showing is left alone.
	 */
	private void showResetDialog() {

		if (resetDialog != null) {
			if (resetDialog.isShowing()) {
				return;
			}
			resetDialog.cancel();
			resetDialog.dismiss();
			resetDialog = null;
		}

		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
		builder1.setTitle(R.string.act_header_pop_reset_data);
		builder1.setMessage(R.string.act_pop_challenge_init);
		builder1.setPositiveButton(getResources().getString(R.string.act_button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetTrial();
				resetUi();
				if (challengeView != null) {
					progressBar.setProgress(0);
					progressBar.setSecondaryProgress(0);
				}
				resetDialog.cancel();
				resetDialog.dismiss();
				resetDialog = null;
			}
		});
		builder1.setNegativeButton(getResources().getString(R.string.act_button_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ATrackerMain.getInstance().initRequested = false;
				resetDialog.dismiss();
			}
		});
		resetDialog = builder1.create();
		resetDialog.show();
		TextView message = (TextView) resetDialog.findViewById(android.R.id.message);
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
	}

	/**
	 * On reconnect it re-evaluates the picker buttons and stops the target blinking. On disconnect
	 * during a trial (exitConfirm) it pauses the trial as the Pause button would and starts the
	 * blink loop. Without a trial it only refreshes the buttons.
	 */
	private CallbackDispatcher.ConnectListener controlListener = new CallbackDispatcher.ConnectListener() {

		@Override
		public void onConnect() {
			updateButtonsEnabled();
			stopBlinking();
		}

		@Override
		public void onDisconnect() {
			if (ATrackerMain.getInstance().exitConfirm) {
				pauseTrial();
				timerState = TIMER_STATE_PAUSED;
				ATrackerMain.getInstance().updatePauseButtonText();
				scheduleUpdate();
			} else {
				updateButtonsEnabled();
			}
		}
	};

	/**
	 * Calls getCurrentDateText, which rebuilds either date format if it has been left null.
	 */
	private CallbackDispatcher.TimeChangeListener timeListener = new CallbackDispatcher.TimeChangeListener() {

		@Override
		public void onTimeChange() {
			AppLogger.logVerbose(LOG_TAG,"onTimeChanged");
			getCurrentDateText();
		}

	};

	/**
	 * While a trial exists the picker buttons keep their state. Otherwise mode 1 enables them,
	 * mode 2 disables them, and any other mode changes nothing.
	 */
	private CallbackDispatcher.OpModeListener stateListener = new CallbackDispatcher.OpModeListener() {

		@Override
		public void onOpMode(byte mode) {
			if (!ATrackerMain.getInstance().exitConfirm) {
				switch (mode) {
					case 1:
						calorieInitButton.setEnabled(true);
						distanceInitButton.setEnabled(true);
						timeInitButton.setEnabled(true);
						break;

					case 2:
						calorieInitButton.setEnabled(false);
						distanceInitButton.setEnabled(false);
						timeInitButton.setEnabled(false);
						break;
				}
			}
		}
	};

	/**
	 * togglePause calls this on every start and resume; resetUi calls stopStepCounting.
	 * stepListener receives the trial data events from CallbackDispatcher.
	 */
	private void startStepCounting() {
		deviceManager.startPedoStreaming();
	}

	private void stopStepCounting() {
		deviceManager.stopPedoStreaming();
	}

	/**
	 * Shows the time target on the four digit images from unitHelper. When the target is distance
	 * or calorie (above 1), the digits get colour filter 0xbf000000 in SRC_OVER mode. For time or
	 * no target, each drawable's filter is cleared and the image redrawn.
	 */
	private void updateDigits() {
		int[] digitDrawables = unitHelper.getDigitDrawables();

		hourTensImage.setImageResource(digitDrawables[0]);
		hourOnesImage.setImageResource(digitDrawables[1]);
		minuteTensImage.setImageResource(digitDrawables[2]);
		minuteOnesImage.setImageResource(digitDrawables[3]);

		if (ATrackerMain.getInstance().challengeState.getTarget() > 1) {
			hourTensImage.setColorFilter(0xbf000000, PorterDuff.Mode.SRC_OVER);
			hourOnesImage.setColorFilter(0xbf000000, PorterDuff.Mode.SRC_OVER);
			minuteTensImage.setColorFilter(0xbf000000, PorterDuff.Mode.SRC_OVER);
			minuteOnesImage.setColorFilter(0xbf000000, PorterDuff.Mode.SRC_OVER);
		} else {
			hourTensImage.getDrawable().clearColorFilter();
			hourTensImage.invalidate();

			hourOnesImage.getDrawable().clearColorFilter();
			hourOnesImage.invalidate();

			minuteTensImage.getDrawable().clearColorFilter();
			minuteTensImage.invalidate();

			minuteOnesImage.getDrawable().clearColorFilter();
			minuteOnesImage.invalidate();
		}
	}

	/**
	 * Formats the current wall-clock time with the 12-hour pattern when DateUtils reports the "12"
	 * setting and with the 24-hour pattern otherwise. The formats are normally built in bindViews
	 * and rebuilt here if null. Without a context it returns without formatting anything.
	 */
	private String getCurrentDateText() {
		String paramDateValue = "";
		long millis = System.currentTimeMillis();
		final Date date = new Date(millis);

		if (context == null) {
			AppLogger.logError(LOG_TAG,"fatal Exception Context is null ");
		} else {
			if (dateFormatAmPm == null) {
				AppLogger.logError(LOG_TAG,"fatal Exception Date format Am Pm is null ");
				dateFormatAmPm = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee_hh_mm_aa));
			}
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee_hh_mm));
				AppLogger.logError(LOG_TAG,"Fatal Exception Date Format is null");
			}

			if (DateUtils.getTimeFormatSetting(context).equals("12")) {
				paramDateValue = dateFormatAmPm.format(date);
			} else {
				paramDateValue = dateFormat.format(date);
			}
		}
		return paramDateValue;
	}

	/**
	 * Drives two one-second loops on the main looper. MSG_UPDATE_TIME redraws the clock from
	 * startTime and, for a time target, sends progress. MSG_BLINK_TARGET toggles stepValue while
	 * the trial is paused. Each handled message posts itself again, so a loop runs until its
	 * message is removed.
	 */
	Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Clearing pending ticks first keeps a single clock loop alive, even when updateLayout
			// or togglePause send an extra tick while one is queued.
			timerHandler.removeMessages(MSG_UPDATE_TIME);
			String setTimeValue;
			if (ATrackerMain.getInstance() != null) {
				AppLogger.logVerbose(LOG_TAG,"msg.what = " + msg.what);
				if (msg.what == MSG_UPDATE_TIME) {
					long elapsed = SystemClock.elapsedRealtime() - ATrackerMain.getInstance().challengeState.startTime;
					// Same output as formatElapsed: an elapsed time of 3725000 ms shows 01:02:05.
					setTimeValue = String.format("%02d:%02d:%02d", elapsed / 1000 / 60 / 60, elapsed / 1000 / 60 % 60, elapsed / 1000 % 60);
					timeText.setText(setTimeValue);
                    timeText.setContentDescription(setTimeValue);
					switch(ATrackerMain.getInstance().challengeState.getTarget()){
						case 1:
                            // Time progress uses ByteTimeUtil's elapsed value for startTime,
                            // measured against the max that saveInput set in seconds.
                            Message msg2 = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, ByteTimeUtil.elapsedSecondsSince(ATrackerMain.getInstance().challengeState.startTime), 0);
							progressHandler.sendMessage(msg2);
							break;
						default:
							break;
					}
					timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
				}
				else if (msg.what == MSG_BLINK_TARGET) {
					// With target 0 the loop keeps running but leaves the view alone.
					if(ATrackerMain.getInstance().challengeState.getTarget() != 0) {
						if (stepValue.getVisibility() == View.VISIBLE) {
							stepValue.setVisibility(View.INVISIBLE);
						} else {
							stepValue.setVisibility(View.VISIBLE);
						}
					}
					timerHandler.sendEmptyMessageDelayed(MSG_BLINK_TARGET, 1000);
				}
			}
		}
	};

	/**
	 * Starts the blink loop only if none is pending, so repeated pauses do not stack loops.
	 */
	private void scheduleUpdate() {
		if (!timerHandler.hasMessages(MSG_BLINK_TARGET)) {
			timerHandler.sendEmptyMessageDelayed(MSG_BLINK_TARGET, 1000);
		}
	}

	/**
	 * Ends the blink loop and makes the target visible, because the loop may have stopped on its
	 * invisible phase.
	 */
	private void stopBlinking() {
		timerHandler.removeMessages(MSG_BLINK_TARGET);
		if (challengeView != null) {
			stepValue.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives step, calorie and distance from CallbackDispatcher and skips them while
	 * ATrackerMain reports an animation. Distance is shown in kilometres, so 2340 shows 2.34, or
	 * in miles, where 2340*0.000621 = 1.45314 rounds to 145 hundredths and shows 1.45. For
	 * distance and calorie targets the raw value goes to ProgressHandler on the targetStart scale;
	 * time targets are driven by timerHandler instead.
	 */
	private CallbackDispatcher.TrialDataListener stepListener = new CallbackDispatcher.TrialDataListener() {
		Message progressMessage = null;

		@Override
		public void onTrialData(long step, long calorie, long distance) {
			AppLogger.logVerbose(LOG_TAG,"mStep = " + step + "  mCalorie = " + calorie + "  mDistance = " + distance);

			if (ATrackerMain.getInstance() != null && !ATrackerMain.getInstance().isAnimating()) {
				calorieText.setText(String.valueOf(calorie));

				if (kilometerUnit) {
					distanceText.setText(String.format("%.2f", (double) distance / 1000));
				} else {
					distanceText.setText(String.format("%.2f", (double) Math.round(distance * 0.000621f * 100) / 100));
				}
				stepText.setText(String.valueOf(step));

				switch (ATrackerMain.getInstance().challengeState.getTarget()) {
					case 2:
						progressMessage = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, (int) distance, 0);
						progressHandler.sendMessage(progressMessage);
						break;

					case 3:
						progressMessage = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, (int) calorie, 0);
						progressHandler.sendMessage(progressMessage);
						calorieText.setText(String.valueOf(calorie));
						break;
				}
			}

		}
	};

	/**
	 * Rebuilds the screen from ATrackerMain state after onCreateView. A pending time-up shows the
	 * time-over dialog and clears its flag. If a trial exists, the trial view is refilled from
	 * challengeState. A running trial restarts the clock, while a paused one shows the frozen time
	 * and blinks the target; progress, target text and row order then follow the target type, and
	 * a reached goal or a pending reset request is acted on. With no trial, the values are cleared
	 * and the picker is shown.
	 */
	private void updateLayout(View rootView) {
		if (ATrackerMain.getInstance().challengeTimeUp) {
			showTimeOver();
			ATrackerMain.getInstance().challengeTimeUp = false;
		} else {
			// exitConfirm means a trial was started and not reset, so the trial view is restored
			// from challengeState instead of showing the target picker.
			if (ATrackerMain.getInstance().exitConfirm) {
				historyLayout.setVisibility(View.GONE);
				preView.setVisibility(View.GONE);
				if (challengeView != null) {
					challengeView.setVisibility(View.VISIBLE);
				}
				else {
					challengeView = ((ViewStub) rootView.findViewById(R.id.challenge_start_stub)).inflate();
					challengeView.setVisibility(View.VISIBLE);
					// bindTrialViews has to follow inflate, because the trial views only exist
					// once the stub has been replaced.
					bindTrialViews(rootView);
				}

				buttonLayout.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.VISIBLE);
				initButton.setVisibility(View.VISIBLE);

				boolean kilometers = kilometerUnit;

				// getDistanceValue rounds the stored distance to two decimals in the chosen unit.
				float distance = getDistanceValue(kilometers);
				stepText.setText(String.valueOf(ATrackerMain.getInstance().challengeState.step));
				distanceText.setText(String.format("%.2f", distance));
				calorieText.setText(String.valueOf(ATrackerMain.getInstance().challengeState.calorie));
				dateText.setText(getCurrentDateText());

				long timerequired = ATrackerMain.getInstance().challengeState.endTime - ATrackerMain.getInstance().challengeState.startTime;
				// Both flags must be set for a running trial; pauseTrial sets trialRunning to
				// false and setStarted(false).
				if (ATrackerMain.getInstance().trialRunning && ATrackerMain.getInstance().challengeState.started) {
					startButton.setText(context.getResources().getString(R.string.act_button_pause));
					startButton.setBackgroundResource(R.drawable.trial_pause_button);
					timerHandler.sendEmptyMessage(MSG_UPDATE_TIME);

				} else {
					startButton.setText(context.getResources().getString(R.string.act_button_challenge_restart));
					startButton.setBackgroundResource(R.drawable.trial_start_button);

					timeText.setText(formatElapsed(timerequired));
                    timeText.setContentDescription(formatElapsed(timerequired));
					timerState = TIMER_STATE_PAUSED;

					scheduleUpdate();
				}

				progressBar.setMax(ATrackerMain.getInstance().challengeState.targetStart);
				switch (ATrackerMain.getInstance().challengeState.getTarget()){
					case 1:
						meterLabel.setVisibility(View.GONE);
						kcalLabel.setVisibility(View.GONE);
						Message msg, msg1;
						if (ATrackerMain.getInstance().trialRunning && ATrackerMain.getInstance().challengeState.started) {
							msg = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, ByteTimeUtil.elapsedSecondsSince(ATrackerMain.getInstance().challengeState.startTime), 0);
						} else {
							// While paused, progress comes from the frozen interval endTime minus
							// startTime.
							msg = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, ByteTimeUtil.millisToDaySeconds(timerequired), 0);
						}
						progressHandler.sendMessage(msg);

						// For a time target, targetStart is in seconds. 5400 gives hour 1 and
						// minute 30, shown as 01:30; leftover seconds are dropped.
						int hour = ATrackerMain.getInstance().challengeState.targetStart / 3600;
						int target = ATrackerMain.getInstance().challengeState.targetStart % 3600 / 60;

						// Writing back the whole-minute value makes targetStart match the HH:MM
						// shown in stepValue.
						ATrackerMain.getInstance().challengeState.setTargetStart(hour * 3600 + target * 60);
						stepValue.setText(String.format("%02d:%02d", hour, target));
						break;
					case 2:
						meterLabel.setVisibility(View.VISIBLE);
						kcalLabel.setVisibility(View.GONE);

						msg1 = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, (int) ATrackerMain.getInstance().challengeState.distance, 0);
						progressHandler.sendMessage(msg1);
						// getTargetValue keeps one decimal for miles and two for kilometres; the
						// format here shows one.
						float target2 = getTargetValue(kilometerUnit);
						stepValue.setText(String.format("%.1f", target2));
						break;
					case 3:
						meterLabel.setVisibility(View.GONE);
						kcalLabel.setVisibility(View.VISIBLE);

						msg1 = progressHandler.obtainMessage(ProgressHandler.MESG_PROGRESS_UPDATE, (int) ATrackerMain.getInstance().challengeState.calorie, 0);
						progressHandler.sendMessage(msg1);
						stepValue.setText(String.valueOf(ATrackerMain.getInstance().challengeState.targetStart));
						calorieText.setText(String.valueOf(ATrackerMain.getInstance().challengeState.calorie));
						break;
				}

				setTrialLayout(ATrackerMain.getInstance().challengeState.getTarget());

				// A goal reached while the view was gone is completed now.
				if (ATrackerMain.getInstance().challengeGoalReached) {
					completeTrial();
				}

				if (ATrackerMain.getInstance().initRequested) {
					showResetDialog();
				}
			} else {
				resetValues();
				if (challengeView != null) {
					challengeView.setVisibility(View.INVISIBLE);
				}
				preView.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);
				initButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * onCreateView runs bindInitButtons before this. The digit helper is recreated on every call,
	 * while drawables and dimensions load only once. bindViews and bindButtons must run before
	 * showUnit, which uses distanceUnitLabel and buttonLayout, and before setClickListeners, which
	 * uses views from both.
	 */
	private void initViews(View rootView) {
		unitHelper = new DigitDrawables(context);
		if (!resourcesLoaded) {
			resourcesLoaded = true;
			thumbIdle = context.getResources().getDrawable(R.drawable.s_band_runing_01);
			thumbRunFast = context.getResources().getDrawable(R.drawable.s_band_runing_run);
			thumbRunning = context.getResources().getDrawable(R.drawable.s_band_runing);

			lineHeight = context.getResources().getDimensionPixelSize(R.dimen.line_view_height);
			labelHeight = context.getResources().getDimensionPixelSize(R.dimen.label_change_height);
		}

		bindViews(rootView);
		bindButtons(rootView);
		showUnit();
		setClickListeners();
	}

	private void bindButtons(View rootView) {
		buttonLayout = rootView.findViewById(R.id.btn_linear);
		startButton = (CustomButton) rootView.findViewById(R.id.trial_start);					
		initButton = (Button) rootView.findViewById(R.id.trial_init);			
	}

	// Orders the step/distance/calorie/time rows so the selected target comes right after the first row
	private void setTrialLayout(int word) {
		// Rows 2, 3 and 4 hold distance, calorie and time. Target 1 orders them time, distance,
		// calorie; target 2 orders them distance, calorie, time; target 3 orders them calorie,
		// time, distance. Any other value leaves the current LayoutParams in place.
		switch (word) {
			case 1:
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout.addRule(RelativeLayout.BELOW, R.id.layout_1_stub);
				lineView1.setLayoutParams(layout);
				RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams4.addRule(RelativeLayout.BELOW, R.id.lineView_1_stub);
				layoutStep4.setLayoutParams(layoutParams4);

				RelativeLayout.LayoutParams layout2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout2.addRule(RelativeLayout.BELOW, R.id.layout_4_stub);
				lineView2.setLayoutParams(layout2);
				RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams2.addRule(RelativeLayout.BELOW, R.id.lineView_2_stub);
				layoutStep2.setLayoutParams(layoutParams2);

				RelativeLayout.LayoutParams layout3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout3.addRule(RelativeLayout.BELOW, R.id.layout_2_stub);
				lineView3.setLayoutParams(layout3);
				RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams3.addRule(RelativeLayout.BELOW, R.id.lineView_3_stub);
				layoutStep3.setLayoutParams(layoutParams3);
				break;

			case 2:
				RelativeLayout.LayoutParams layout5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout5.addRule(RelativeLayout.BELOW, R.id.layout_1_stub);
				lineView1.setLayoutParams(layout5);
				RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams5.addRule(RelativeLayout.BELOW, R.id.lineView_1_stub);
				layoutStep2.setLayoutParams(layoutParams5);

				RelativeLayout.LayoutParams layout6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout6.addRule(RelativeLayout.BELOW, R.id.layout_2_stub);
				lineView2.setLayoutParams(layout6);
				RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams6.addRule(RelativeLayout.BELOW, R.id.lineView_2_stub);
				layoutStep3.setLayoutParams(layoutParams6);

				RelativeLayout.LayoutParams layout7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout7.addRule(RelativeLayout.BELOW, R.id.layout_3_stub);
				lineView3.setLayoutParams(layout7);
				RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams7.addRule(RelativeLayout.BELOW, R.id.lineView_3_stub);
				layoutStep4.setLayoutParams(layoutParams7);
				break;

			case 3:
				RelativeLayout.LayoutParams layout8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout8.addRule(RelativeLayout.BELOW, R.id.layout_1_stub);
				lineView1.setLayoutParams(layout8);
				RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams8.addRule(RelativeLayout.BELOW, R.id.lineView_1_stub);
				layoutStep3.setLayoutParams(layoutParams8);

				RelativeLayout.LayoutParams layout9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout9.addRule(RelativeLayout.BELOW, R.id.layout_3_stub);
				lineView2.setLayoutParams(layout9);
				RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams9.addRule(RelativeLayout.BELOW, R.id.lineView_2_stub);
				layoutStep4.setLayoutParams(layoutParams9);

				RelativeLayout.LayoutParams layout10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				layout10.addRule(RelativeLayout.BELOW, R.id.layout_4_stub);
				lineView3.setLayoutParams(layout10);
				RelativeLayout.LayoutParams layoutParams10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, labelHeight);
				layoutParams10.addRule(RelativeLayout.BELOW, R.id.lineView_3_stub);
				layoutStep2.setLayoutParams(layoutParams10);
				break;
		}
	}

	/**
	 * Looks up the views inside the inflated trial stub and applies the unit label and its spoken
	 * description. The seek bar is disabled so it ignores touch input, leaving ProgressHandler as
	 * the only thing that moves it.
	 */
	private void bindTrialViews(View rootView) {
		AppLogger.logVerbose(LOG_TAG,"setTrialInfoLayoutStub");
		stepText = (TextView) rootView.findViewById(R.id.layout_1_step_textview_stub);
		layoutStep2 = (RelativeLayout) rootView.findViewById(R.id.layout_2_stub);							
		layoutStep3 = (RelativeLayout) rootView.findViewById(R.id.layout_3_stub);		
		layoutStep4 = (RelativeLayout) rootView.findViewById(R.id.layout_4_stub);
		lineView1 = rootView.findViewById(R.id.lineView_1_stub);
		lineView2 = rootView.findViewById(R.id.lineView_2_stub);
		lineView3 = rootView.findViewById(R.id.lineView_3_stub);
		lineView4 = rootView.findViewById(R.id.lineView_3_stub);
		distanceText = (TextView) rootView.findViewById(R.id.layout_2_distance_tv_stub);
		calorieText = (TextView) rootView.findViewById(R.id.layout_3_calorie_tv_stub);
		timeText = (TextView) rootView.findViewById(R.id.layout_4_time_tv_stub);	
		distanceUnitView = (TextView) rootView.findViewById(R.id.layout_2_distance_unit_stub);
		distanceUnitView.setText(distanceUnit);
        if(kilometerUnit) {
            distanceUnitView.setContentDescription(context.getResources().getString(R.string.act_talkback_km));
        } else {
            distanceUnitView.setContentDescription(context.getResources().getString(R.string.act_talkback_mile));
        }
		dateText = (TextView) rootView.findViewById(R.id.current_date_textview_stub);		
		meterLabel = (TextView) rootView.findViewById(R.id.step_meter_tv_stub);
		kcalLabel = (TextView) rootView.findViewById(R.id.step_kcal_tv_stub);
		progressBar = (ChallengeSeekBar) rootView.findViewById(R.id.challenge_seekabr_stub);
		progressBar.setEnabled(false);
		stepValue = (TextView) rootView.findViewById(R.id.step_textview_stub);

	}

	/**
	 * Builds the target dialog for type 1 (a 24-hour time picker), 2 (a decimal distance field) or
	 * 3 (a calorie field), first dismissing a dialog that is already showing. The widgets are kept
	 * in fields so that saveInput, called from OK or replayed from onCreateView, can read them.
	 * The soft keyboard is requested only for the two text types.
	 */
	private void showInputDialog(final int inputType) {
		if (inputDialog != null) {
			if (inputDialog.isShowing()) {
				inputDialog.dismiss();
				inputDialog = null;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		switch (inputType) {
			case 1:
				View timeLayout = getActivity().getLayoutInflater().inflate(R.layout.challange_time_dialog, null);
				builder.setView(timeLayout);

				timePicker = (TimePicker) timeLayout.findViewById(R.id.trial_timepicker);
				timePicker.setIs24HourView(true);
				// Prefills the picker with the current time target, so 5400 gives hour 1 and
				// minute 30; any other target starts at 00:00.
				if (ATrackerMain.getInstance().challengeState.getTarget() == 1) {
					timePicker.setCurrentHour(ATrackerMain.getInstance().challengeState.getTargetStart() / 3600);
					timePicker.setCurrentMinute(ATrackerMain.getInstance().challengeState.getTargetStart() / 60 % 60);
				} else {
					timePicker.setCurrentHour(0);
					timePicker.setCurrentMinute(0);
				}
				builder.setTitle(context.getResources().getString(R.string.act_body_time_common));
				break;

			case 2:
				View distanceLayout = getActivity().getLayoutInflater().inflate(R.layout.challange_distance_dialog, null);
				builder.setView(distanceLayout);

				distanceInput = (EditText) distanceLayout.findViewById(R.id.challenge_text_body);
				distanceUnitInput = (TextView) distanceLayout.findViewById(R.id.distance_text_unit);
				distanceInput.setFilters(new InputFilter[] { new DecimalInputFilter(5, 1) });
				distanceInput.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Text that starts with a decimal point is cleared, so an entry such as .5
						// cannot remain.
						if (!TextUtils.isEmpty(distanceInput.getText().toString())) {
							if (distanceInput.getText().toString().charAt(0) == '.') {
								distanceInput.setText("");
							}
						}
					}
				});

				distanceUnitInput.setText(distanceUnit);
				builder.setTitle(context.getResources().getString(R.string.act_body_distance_common));

				// keep the typed text clear of the unit label
				Paint paint = new Paint();
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) distanceUnitInput.getLayoutParams();
				// The unit label's width, measured with a default Paint and scaled by display
				// density, plus its right margin, becomes the input's right padding so typed
				// digits stop before the label.
				float total = paint.measureText(distanceUnitInput.getText().toString()) * context.getResources().getDisplayMetrics().density + params.rightMargin;
				distanceInput.setPadding(0, 0, (int) total, 0);
				break;

			case 3:
				View calorieLayout = getActivity().getLayoutInflater().inflate(R.layout.challange_calorie_dialog, null);
				builder.setView(calorieLayout);
				calorieUnitInput = (TextView) calorieLayout.findViewById(R.id.calorie_text_unit);
				calorieInput = (EditText) calorieLayout.findViewById(R.id.calorie_text_body);

				builder.setTitle(context.getResources().getString(R.string.act_body_calories_common));

				Paint paint2 = new Paint();
				ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) calorieUnitInput.getLayoutParams();
				float total2 = paint2.measureText(calorieUnitInput.getText().toString()) * context.getResources().getDisplayMetrics().density + params2.rightMargin;
				calorieInput.setPadding(0, 0, (int) total2, 0);

				break;
		}

		builder.setPositiveButton(getResources().getString(R.string.act_button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveInput(inputType);
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.act_button_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses whichever input field has been set, trying distanceInput first even when
				// the dialog shown is the calorie one.
				if (distanceInput != null) {
					hideKeyboard(distanceInput);
				} else if (calorieInput != null) {
					hideKeyboard(calorieInput);
				}
				inputDialog.dismiss();
			}
		});
		inputDialog = builder.create();
		inputDialog.show();

		// The time picker needs no keyboard.
		if (inputType != 1) {
			showKeyboard();
		}
	}

	/**
	 * Binds the picker views and creates fresh helpers on each rebuild: progressHandler, the
	 * calendar and both date formats.
	 */
	private void bindViews(View rootView) {
		timeLayout = (LinearLayout) rootView.findViewById(R.id.time_linear);
		distanceLayout = (LinearLayout) rootView.findViewById(R.id.distance_linear);
		calorieLayout = (LinearLayout) rootView.findViewById(R.id.calorie_linear);
		distanceValue = (TextView) rootView.findViewById(R.id.distance_textview);
		calorieValue = (TextView) rootView.findViewById(R.id.calorie_textview);
		preView = rootView.findViewById(R.id.trial_pre_relative);
		distanceUnitLabel = (TextView) rootView.findViewById(R.id.distance_textview_m);
		
		historyButton = (Button) rootView.findViewById(R.id.history_image);

		historyLayout = rootView.findViewById(R.id.history_image_layout);

		calendar = Calendar.getInstance();

		progressHandler = new ProgressHandler();
		dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee_hh_mm));
		dateFormatAmPm = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee_hh_mm_aa));

		hourTensImage = (ImageView) rootView.findViewById(R.id.hour_digit_ten);
		hourOnesImage = (ImageView) rootView.findViewById(R.id.hour_digit_one);
		minuteTensImage = (ImageView) rootView.findViewById(R.id.minute_digit_ten);
		minuteOnesImage = (ImageView) rootView.findViewById(R.id.minute_digit_one);

		timeImage = (ImageView) rootView.findViewById(R.id.time_image);
		timeText2 = (TextView) rootView.findViewById(R.id.time_text);
		timeSubText = (TextView) rootView.findViewById(R.id.time_sub_text);

		distanceImage = (ImageView) rootView.findViewById(R.id.distance_image);
		distanceText2 = (TextView) rootView.findViewById(R.id.distance_text);
		distanceSubText = (TextView) rootView.findViewById(R.id.distance_sub_text);

		calorieImage = (ImageView) rootView.findViewById(R.id.calorie_image);
		calorieText2 = (TextView) rootView.findViewById(R.id.calorie_text);
		calorieSubText = (TextView) rootView.findViewById(R.id.calorie_sub_text);

	}

	/**
	 * Validates the dialog value for the given type and stores it as the target: time in seconds,
	 * distance in kilometres times 1000, calories as entered. Invalid input shows a Toast and
	 * returns before the UI changes, and it clears the target type only when no earlier target
	 * value exists. On success only the chosen row is shown, selected and enabled, the other icons
	 * are dimmed, and the start and reset buttons appear.
	 */
	private void saveInput(int inputType) {
		int selectedHour = 0;
		int selectedMinute = 0;
		String errorMessage = "";
		float distanceValue = 0;
		int calorie = 0;

		switch (inputType) {
			case 1:	
				if (timePicker != null) {
					timePicker.clearFocus();
					selectedHour = timePicker.getCurrentHour();
					selectedMinute = timePicker.getCurrentMinute();

					// For 1 hour 30 the value checked is 90 minutes. 00:00 is rejected below even
					// when the range check passes.
					if (isValidTime((selectedHour * 60) + selectedMinute)) {

						if (selectedHour == 0 && selectedMinute == 0) {
							errorMessage = String.format(context.getResources().getString(R.string.act_common_abb_invalid_value_1s), context.getResources().getString(R.string.act_tpop_invalid_time));
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
							if (0 == ATrackerMain.getInstance().challengeState.getTargetStart()) {
								ATrackerMain.getInstance().challengeState.setTarget(0);
							}
							return;
						}
					} else {
						errorMessage = String.format(context.getResources().getString(R.string.act_common_abb_invalid_value_1s), context.getResources().getString(R.string.act_tpop_invalid_time));
						Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
						if (0 == ATrackerMain.getInstance().challengeState.getTargetStart()) {
							ATrackerMain.getInstance().challengeState.setTarget(0);
						}
						return;
					}
					ATrackerMain.getInstance().challengeState.setTarget(inputType);
					selectedTimeText = String.format("%02d:%02d", selectedHour, selectedMinute);
					// For example, 1 h 30 min is stored as 5400.
					ATrackerMain.getInstance().challengeState.setTargetStart(selectedHour * 3600 + selectedMinute * 60);
				}
				break;

			case 2:

				if (distanceInput != null) {
					// An empty field or a lone decimal point counts as no value.
					if (!(TextUtils.isEmpty(distanceInput.getText().toString())) && !(distanceInput.getText().toString().equals("."))) {
						distanceValue = Float.valueOf(distanceInput.getText().toString());
					} else {
						if (kilometerUnit) {
							errorMessage = String.format(context.getResources().getString(R.string.act_common_invalid_value_1s_2s), context.getResources().getString(R.string.act_tpop_invalid_distance_km), context.getResources().getString(R.string.act_common_kilometer));
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();

						} else {
							errorMessage = String.format(context.getResources().getString(R.string.act_common_invalid_value_1s_2s), context.getResources().getString(R.string.act_tpop_invalid_distance_mi), context.getResources().getString(R.string.act_common_mile));
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
						}
						if (0 == ATrackerMain.getInstance().challengeState.getTargetStart()) {
							ATrackerMain.getInstance().challengeState.setTarget(0);
						}
						return;
					}

					// the target is kept in kilometres, miles are converted first
					float distanceKm;
					if (!kilometerUnit){
						distanceKm = distanceValue * 1.609344f;
					} else {
						distanceKm = distanceValue;
					}
					
					if (!isValidDistance(distanceKm)) {
						if (kilometerUnit) {
							errorMessage = String.format(context.getResources().getString(R.string.act_common_invalid_value_1s_2s), context.getResources().getString(R.string.act_tpop_invalid_distance_km), context.getResources().getString(R.string.act_common_kilometer));
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();

						} else {
							errorMessage = String.format(context.getResources().getString(R.string.act_common_invalid_value_1s_2s), context.getResources().getString(R.string.act_tpop_invalid_distance_mi), context.getResources().getString(R.string.act_common_mile));
							Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
						}
						if (0 == ATrackerMain.getInstance().challengeState.getTargetStart()) {
							ATrackerMain.getInstance().challengeState.setTarget(0);
						}
						return;
					}

					this.distanceValue.setText(String.format("%.1f", distanceValue));
					selectedDistanceText = String.format("%.1f", distanceValue);
					// Stored as kilometres times 1000: 3.0 miles becomes 4.828032 km, and
					// targetStart becomes 4828.
					ATrackerMain.getInstance().challengeState.setTargetStart(Math.round(distanceKm * 1000));
					ATrackerMain.getInstance().challengeState.setTarget(inputType);

					hideKeyboard(distanceInput);
				}
				break;

			case 3:
				if (calorieInput != null) {

					if (!TextUtils.isEmpty(calorieInput.getText().toString())) {
						calorie = Integer.valueOf(calorieInput.getText().toString());
					} else {
						errorMessage = String.format(context.getResources().getString(R.string.act_common_invalid_value_1s_2s), context.getResources().getString(R.string.act_tpop_invalid_calories), context.getResources().getString(R.string.act_common_calorie));
						Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
						if (0 == ATrackerMain.getInstance().challengeState.getTargetStart()) {
							ATrackerMain.getInstance().challengeState.setTarget(0);
						}
						return;
					}
					if (isValidCalorie(calorie)) {
						calorieValue.setText(String.valueOf(calorie));
						selectedCalorieText = String.valueOf(calorie);
						ATrackerMain.getInstance().challengeState.setTargetStart(calorie);
						ATrackerMain.getInstance().challengeState.setTarget(inputType);

						hideKeyboard(calorieInput);

					} else {
						errorMessage = String.format(context.getResources().getString(R.string.act_common_invalid_value_1s_2s), context.getResources().getString(R.string.act_tpop_invalid_calories), context.getResources().getString(R.string.act_common_calorie));
						Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
						if (0 == ATrackerMain.getInstance().challengeState.getTargetStart()) {
							ATrackerMain.getInstance().challengeState.setTarget(0);
						}
						return;
					}
				}
				break;
		}

		// Skipped when no target is set, for example when the widget for this type was never
		// created; the buttons below are shown either way.
		if (ATrackerMain.getInstance().challengeState.getTarget() != 0) {
			if (inputType == 1) {
				timeInitButton.setEnabled(true);
				timeLayout.setSelected(true);
				distanceInitButton.setEnabled(false);
				calorieInitButton.setEnabled(false);
				
				timeInitButton.setVisibility(View.INVISIBLE);
				timeLayout.setVisibility(View.VISIBLE);
				distanceLayout.setVisibility(View.INVISIBLE);
				calorieLayout.setVisibility(View.INVISIBLE);				
				timeLayout.setEnabled(true);																																		
				// unitHelper then supplies the digit images for this hour and minute.
				unitHelper.setTime(selectedHour, selectedMinute, 0);
				updateDigits();
				timeImage.setEnabled(true);
				timeText2.setEnabled(true);
				timeSubText.setEnabled(true);
				distanceImage.setEnabled(false);
				distanceText2.setEnabled(false);
				distanceSubText.setEnabled(false);
				calorieImage.setEnabled(false);
				calorieText2.setEnabled(false);
				calorieSubText.setEnabled(false);
				

			} else if (inputType == 2) {
				timeInitButton.setEnabled(false);
				distanceInitButton.setEnabled(true);
				distanceLayout.setSelected(true);
				calorieInitButton.setEnabled(false);
				
				distanceInitButton.setVisibility(View.INVISIBLE);
				timeLayout.setVisibility(View.INVISIBLE);
				distanceLayout.setVisibility(View.VISIBLE);
				calorieLayout.setVisibility(View.INVISIBLE);
				
				timeImage.setEnabled(false);
				timeText2.setEnabled(false);
				timeSubText.setEnabled(false);
				distanceImage.setEnabled(true);
				distanceText2.setEnabled(true);
				distanceSubText.setEnabled(true);
				calorieImage.setEnabled(false);
				calorieText2.setEnabled(false);
				calorieSubText.setEnabled(false);				

			} else if (inputType == 3) {
				timeInitButton.setEnabled(false);
				distanceInitButton.setEnabled(false);
				calorieInitButton.setEnabled(true);
				calorieLayout.setSelected(true);
				
				calorieInitButton.setVisibility(View.INVISIBLE);
				timeLayout.setVisibility(View.INVISIBLE);
				distanceLayout.setVisibility(View.INVISIBLE);
				calorieLayout.setVisibility(View.VISIBLE);
				timeImage.setEnabled(false);
				timeText2.setEnabled(false);
				timeSubText.setEnabled(false);
				distanceImage.setEnabled(false);
				distanceText2.setEnabled(false);
				distanceSubText.setEnabled(false);
				calorieImage.setEnabled(true);
				calorieText2.setEnabled(true);
				calorieSubText.setEnabled(true);				
			}
		}
		
		buttonLayout.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.VISIBLE);
		initButton.setVisibility(View.VISIBLE);
		inputDialog.dismiss();
	}

	/**
	 * Binds the three picker buttons and sets their enabled state from the band. It needs
	 * deviceManager, so onCreateView fetches that first.
	 */
	private void bindInitButtons(View rootView) {
		timeInitButton = rootView.findViewById(R.id.time_init);
		distanceInitButton = rootView.findViewById(R.id.distance_init);
		calorieInitButton = rootView.findViewById(R.id.calorie_init);
		
		timeInitButton.setOnClickListener(this);
		distanceInitButton.setOnClickListener(this);
		calorieInitButton.setOnClickListener(this);
		
		timeInitButton.setOnTouchListener(this);
		distanceInitButton.setOnTouchListener(this);
		calorieInitButton.setOnTouchListener(this);
		updateButtonsEnabled();
	}

	/**
	 * Rounds challengeState.distance to two decimals in the display unit. For example, 1234 gives
	 * 1.23 km, or 1234*0.000621 = 0.7663, which rounds to 77 hundredths and gives 0.77 mi.
	 */
	private float getDistanceValue(boolean kilometers) {
		return (kilometers ? (float) (Math.round(ATrackerMain.getInstance().challengeState.distance / 10d) / 100d) : (float) (Math.round(ATrackerMain.getInstance().challengeState.distance * 0.000621f * 100) / 100d));
	}

	/**
	 * Same conversion for targetStart, but miles keep one decimal: 5000 gives 5.0 km, or 3.105
	 * rounded to 31 tenths, giving 3.1 mi.
	 */
	private float getTargetValue(boolean kilometers) {
		return (kilometers ? (float) (Math.round(ATrackerMain.getInstance().challengeState.targetStart / 10d) / 100d) : (float) (Math.round(ATrackerMain.getInstance().challengeState.targetStart * 0.000621f * 10) / 10d));
	}

	/**
	 * Maps a value on the targetStart scale onto the seek bar. Secondary progress shows the value
	 * itself. Primary progress, which the thumb follows, lags by 5 percent of max but never drops
	 * below 7 percent. With max 1000, a value of 500 puts the thumb at 450 with thumbRunFast, and
	 * a value of 30 puts it at 70. Reaching max fills the bar, parks the thumb at 95 percent and
	 * calls completeTrial.
	 */
	private class ProgressHandler extends Handler {

		public static final int MESG_PROGRESS_UPDATE = 1;

		@Override
		public void handleMessage(Message msg) {
			int currDistance = msg.arg1;

			// Progress messages still queued are discarded, so the bar is redrawn at most once for
			// each pass of the queue.
			progressHandler.removeMessages(MESG_PROGRESS_UPDATE);

			AppLogger.logVerbose(LOG_TAG,"ProgressHandler handleMessage msg.what = " + msg.what);
			switch (msg.what) {
				case MESG_PROGRESS_UPDATE:
					// the runner thumb trails the reached value by 5% of the target
					int diff = (int) (currDistance - progressBar.getMax() * 0.05);

					if (progressBar.getMax() <= currDistance) {

						progressBar.setSecondaryProgress(progressBar.getMax());
						progressBar.setProgress((int) (progressBar.getMax() * 0.95));
						completeTrial();
					} else {
						if (diff < progressBar.getMax() * 0.07) {
							progressBar.setProgress((int) (progressBar.getMax() * 0.07));
						} else {
							progressBar.setProgress(diff);
						}
						progressBar.setSecondaryProgress(currDistance);

						// Thumb choice: up to 30 percent thumbIdle, up to 70 percent thumbRunFast,
						// beyond that thumbRunning.
						if (progressBar.getMax() * 0.3 >= currDistance) {
							progressBar.setThumb(thumbIdle);
						} else if (progressBar.getMax() * 0.7 >= currDistance) {
							progressBar.setThumb(thumbRunFast);
						} else {
							progressBar.setThumb(thumbRunning);
						}
					}
					break;
			}
		}
	}

	/**
	 * The order matters. context comes first because everything reads resources through it. The
	 * callback and device manager must exist before bindInitButtons, views are bound before
	 * listeners can call into them, and updateLayout runs last to restore state.
	 * onConfigurationChanged also calls this directly with a Bundle holding the target type, which
	 * is replayed through saveInput when no trial is in progress.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.logVerbose(LOG_TAG,"onCreateView");
		context = getActivity();
		currentInstance = this;
		setupActionBar();
		View rootView = inflater.inflate(R.layout.fragment_challenge, container, false);
		// A freshly built view accepts clicks at once.
		clickable = true;
		layoutInflater = inflater;

		ATrackerMain.getInstance().createNotification();
		ATrackerMain.getInstance().setCallback(trialCallback);
		deviceManager = BandConnectionManager.peekInstance();
		trackerService = CallbackDispatcher.getInstance();
		AppLogger.logVerbose(LOG_TAG," OnCreate View is comming");
		loadPreferences();
		bindInitButtons(rootView);
		initViews(rootView);

		// onDestroyView() removes these same four listeners.
		trackerService.registerListener(stepListener);	
		trackerService.registerListener(controlListener);
		trackerService.registerListener(stateListener);
		trackerService.registerListener(timeListener);
		updateLayout(rootView);

		// Only a rebuild without a trial replays the chosen target; an active trial has already
		// been restored by updateLayout.
		if (savedInstanceState != null) {
			AppLogger.logDebug(LOG_TAG,"savedInstanceState is not null");
			if (ATrackerMain.getInstance().exitConfirm) {
				if(challengeView != null)
					challengeView.setVisibility(View.VISIBLE);
			} else {
				int mode;
				mode = savedInstanceState.getInt("trial");
				if (mode != 0) {
					saveInput(mode);
				}
			}
		}

		return rootView;
	}

	/**
	 * Formats milliseconds as HH:MM:SS, truncating each field: 5025000 gives 01:23:45. Hours do
	 * not wrap, so 100 hours prints 100.
	 */
	public String formatElapsed(long elapsed) {

		return String.format("%02d:%02d:%02d", elapsed / 1000 / 60 / 60, elapsed / 1000 / 60 % 60, elapsed / 1000 % 60);
	}

	/**
	 * Hides the soft keyboard for the field's window; any exception is only logged.
	 */
	public void hideKeyboard(EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch (Exception e) {
			AppLogger.logError(LOG_TAG,">hiddenKeyboard error : " + e.toString());
		}
	}

	/**
	 * Writes a trophy row and a recent-trophy row. The trophy row comes from the currentRecord
	 * field rather than the argument; the callers in this class set both to the same event before
	 * calling. currentRecord is cleared afterwards.
	 */
	public void saveChallenge(SleepEvent event) {
		EventRecord dbEvent = new EventRecord(event);
		// store the achievement and its event record
		BandConnectionManager.getTrackerDatabase().insertTrophy(currentRecord);
		BandConnectionManager.getTrackerDatabase().insertRecentTrophy(dbEvent);

		currentRecord = null;
	}

	/**
	 * Toggles the soft keyboard 200 ms later, after showInputDialog has shown its dialog.
	 */
	public void showKeyboard() {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager is = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				is.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}, 200);
	}

	/**
	 * Stops the clock and pending progress messages and unregisters the four listeners added in
	 * onCreateView, so no callback reaches the views of a destroyed layout.
	 */
	@Override
	public void onDestroyView() {
		AppLogger.logVerbose(LOG_TAG,"onDestroyView()");
		timerHandler.removeMessages(MSG_UPDATE_TIME);
		progressHandler.removeMessages(ProgressHandler.MESG_PROGRESS_UPDATE);
		trackerService.unregisterListener(stepListener);
		trackerService.unregisterListener(controlListener);
		trackerService.unregisterListener(stateListener);
		trackerService.unregisterListener(timeListener);
		
		super.onDestroyView();
	}

	/**
	 * Handles at most one tap per second: the first tap clears clickable, and a delayed Runnable
	 * sets it back after 1000 ms. Each action first closes the navigation drawer if it is open,
	 * instead of acting. Picking a target is refused with a Toast once a trial has started. The
	 * start button goes to togglePause and the reset button to showResetDialog.
	 */
	@Override
	public void onClick(final View v) {
		AppLogger.logVerbose(LOG_TAG,"onClick = " + v.getId());
		if(clickable) {
			clickable = false;
			
			new Handler().postDelayed(new Runnable() {
	
				@Override
				public void run() {
					clickable = true;
				}
			}, 1000);
			
			switch (v.getId()) {
				case R.id.history_image:
					Intent intent = new Intent(context, History_graph_activity.class);
					intent.putExtra("ACTION", 1001);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Opens the history graph with ACTION 1001 and request code 1001, clearing any
					// activities above an existing instance of it.
					startActivityForResult(intent, 1001);
					break;
				case R.id.time_linear:
				case R.id.time_init:
					if (ATrackerMain.getInstance().isDrawerOpen()) {
						ATrackerMain.getInstance().closeDrawer();
					} else {
						if (!ATrackerMain.getInstance().challengeState.started) {
							showInputDialog(1);
						} else {
							Toast.makeText(context, context.getResources().getString(R.string.act_tpop_challenge_started), Toast.LENGTH_LONG).show();
						}
					}
					break;
	
				case R.id.distance_linear:
				case R.id.distance_init:
					if (ATrackerMain.getInstance().isDrawerOpen()) {
						ATrackerMain.getInstance().closeDrawer();
					} else {
						if (!ATrackerMain.getInstance().challengeState.started) {
							showInputDialog(2);
						} else {
							Toast.makeText(context, context.getResources().getString(R.string.act_tpop_challenge_started), Toast.LENGTH_LONG).show();
						}
					}
					break;
	
				case R.id.calorie_linear:
				case R.id.calorie_init:
					if (ATrackerMain.getInstance().isDrawerOpen()) {
						ATrackerMain.getInstance().closeDrawer();
					} else {
						if (!ATrackerMain.getInstance().challengeState.started) {
							showInputDialog(3);
						} else {
							Toast.makeText(context, context.getResources().getString(R.string.act_tpop_challenge_started), Toast.LENGTH_LONG).show();
						}
					}
					break;
	
				case R.id.trial_start:
					if (ATrackerMain.getInstance().isDrawerOpen()) {
						ATrackerMain.getInstance().closeDrawer();
					} else {
						togglePause();
					}
					break;
					
				case R.id.trial_init:
					if (ATrackerMain.getInstance().isDrawerOpen()) {
						ATrackerMain.getInstance().closeDrawer();
					} else {
						showResetDialog();
					}
					break;
							

				default:
					break;
			}
		}
	}

	/**
	 * The visual half of a reset; in this class it is always called right after resetTrial. It
	 * hides the trial view and shows the picker with zeroed values, and it stops the clock. It
	 * sets timerState to STOPPED so the next resume starts a fresh clock, and it clears the time
	 * digits and removes the notification. It stops pedometer streaming, resets the device parser
	 * and re-evaluates the picker buttons by the same rule as updateButtonsEnabled.
	 */
	public void resetUi() {
		ATrackerMain.getInstance().exitConfirm = false;
		ATrackerMain.getInstance().challengeState.setFinished(false);
		ATrackerMain.getInstance().challengeState.setStarted(false);

		timeLayout.setEnabled(true);
		distanceLayout.setEnabled(true);
		calorieLayout.setEnabled(true);
		distanceValue.setEnabled(true);
		calorieValue.setEnabled(true);
		buttonLayout.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
		initButton.setVisibility(View.GONE);

		distanceValue.setText(String.format("%.1f", 0.0f));
		calorieValue.setText("0");

		if (challengeView != null) {
			stepValue.setText("");
			calorieText.setText("0");
			distanceText.setText(String.format("%.2f", 0.0f));
			stepText.setText("0");
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
			progressBar.setThumb(thumbIdle);
			timeText.setText(R.string.act_common_time_format);
			challengeView.setVisibility(View.GONE);
		}

		ATrackerMain.getInstance().challengeState.setTarget(0);
		ATrackerMain.getInstance().challengeState.setPausedCalorie(0L);
		ATrackerMain.getInstance().challengeState.setPausedDistance(0L);
		preView.setVisibility(View.VISIBLE);
		timerHandler.removeMessages(MSG_UPDATE_TIME);
		timerState = TIMER_STATE_STOPPED;

		unitHelper.setTime(0, 0, 0);
		updateDigits();

		ATrackerMain.getInstance().eraseNotification();

		stopStepCounting();
		deviceManager.resetParser();
		
		
		if (deviceManager.isConnected() && deviceManager.getOperationMode() == 1) {
			calorieInitButton.setEnabled(true);
			distanceInitButton.setEnabled(true);
			timeInitButton.setEnabled(true);
		} else {
			calorieInitButton.setEnabled(false);
			distanceInitButton.setEnabled(false);
			timeInitButton.setEnabled(false);
		}
	}

	/**
	 * Chooses one of three actions from the start button's label. Start begins a new trial if a
	 * target is set and the band is connected and not in mode 2: it records the date, inflates the
	 * trial view if needed, fills in the labels, sets the progress max, and starts streaming and
	 * the clock. Pause calls pauseTrial and starts blinking. The restart label resumes the trial,
	 * moving startTime past the pause. Unless a check returns early, both buttons are then
	 * disabled for 1000 ms.
	 */
	public void togglePause() {
		AppLogger.logVerbose(LOG_TAG,"ClickPause ");
		if (startButton.getText().toString().equals(context.getResources().getString(R.string.act_button_start))) {
			if (ATrackerMain.getInstance().challengeState.getTarget() != 0) {

				if (!deviceManager.isConnected()) {
					Toast.makeText(context, R.string.act_tpop_challenge_disconnected, Toast.LENGTH_LONG).show();
					return;
				} else if (deviceManager.getOperationMode() == 2) {
					Toast.makeText(context, R.string.act_tpop_unable_to_set_challenge_sleep_mode, Toast.LENGTH_LONG).show();
					return;
				}

				calendar.setTimeInMillis(System.currentTimeMillis());
				ATrackerMain.getInstance().challengeState.setDate(calendar.getTimeInMillis());

				historyLayout.setVisibility(View.GONE);

				startButton.setBackgroundResource(R.drawable.trial_pause_button);
				ATrackerMain.getInstance().challengeState.setStarted(true);

				ATrackerMain.getInstance().trialRunning = true;
				ATrackerMain.getInstance().exitConfirm = true;

				if (challengeView == null) {
					challengeView = ((ViewStub) getView().findViewById(R.id.challenge_start_stub)).inflate();
					bindTrialViews(getView());
				} else {
					challengeView.setVisibility(View.VISIBLE);
				}

				setTrialLayout(ATrackerMain.getInstance().challengeState.getTarget());

				calorieText.setText("0");
				distanceText.setText(String.format("%.2f", 0.0f));
				stepText.setText("0");
				meterLabel.setText(distanceUnit);
					
				switch (ATrackerMain.getInstance().challengeState.getTarget()){
					case 1:
						if (selectedTimeText != null) {
							stepValue.setText(selectedTimeText);
						}
						meterLabel.setVisibility(View.GONE);
						kcalLabel.setVisibility(View.GONE);
						break;
					case 2:
						if (selectedDistanceText != null) {
							stepValue.setText(selectedDistanceText);
						}
						meterLabel.setVisibility(View.VISIBLE);
						kcalLabel.setVisibility(View.GONE);
						break;
					case 3:
						if (selectedCalorieText != null) {
							stepValue.setText(selectedCalorieText);
						}
						meterLabel.setVisibility(View.GONE);
						kcalLabel.setVisibility(View.VISIBLE);
						break;
				}

				progressBar.setMax(ATrackerMain.getInstance().challengeState.targetStart);

				// Starts at the same 7 percent floor that ProgressHandler uses.
				progressBar.setProgress((int) (progressBar.getMax() * 0.07));

				preView.setVisibility(View.GONE);

				if (challengeView != null) {
					challengeView.setVisibility(View.VISIBLE);
				}

				startStepCounting();
				// startTime is set just before the first clock tick is sent, because the tick
				// reads it.
				ATrackerMain.getInstance().challengeState.setStartTime(SystemClock.elapsedRealtime());
				timerHandler.sendEmptyMessage(MSG_UPDATE_TIME);

				startButton.setText(context.getResources().getString(R.string.act_button_pause));
				
				ATrackerMain.getInstance().createNotification();
				dateText.setText(getCurrentDateText());
                dateText.setContentDescription(getCurrentDateText());
				if (context.getResources().getConfiguration().screenHeightDp == 413) {
					ScrollView scrollView = (ScrollView) getView().findViewById(R.id.sv_scroll);
					scrollView.scrollTo(0, 0);
				}
				stopBlinking();
			} else {
				Toast.makeText(context, R.string.act_tpop_no_item_selected, Toast.LENGTH_LONG).show();
			}
		} else if (startButton.getText().toString().equals(context.getResources().getString(R.string.act_button_pause))) {
			pauseTrial();

			timerState = TIMER_STATE_PAUSED;
			ATrackerMain.getInstance().updatePauseButtonText();
			scheduleUpdate();

		} else {
			if (!deviceManager.isConnected()) {
				Toast.makeText(context, R.string.act_tpop_challenge_disconnected, Toast.LENGTH_LONG).show();
				return;
			} else if (deviceManager.getOperationMode() == 2) {
				Toast.makeText(context, R.string.act_tpop_unable_to_set_challenge_sleep_mode, Toast.LENGTH_LONG).show();
				return;
			}

			startButton.setText(context.getResources().getString(R.string.act_button_pause));
			startButton.setBackgroundResource(R.drawable.trial_pause_button);
			ATrackerMain.getInstance().challengeState.setFinished(false);
			ATrackerMain.getInstance().challengeState.setStarted(true);
			ATrackerMain.getInstance().cancelTrialAlarm();
			ATrackerMain.getInstance().createNotification();

			// With STOPPED the clock starts fresh from now.
			if (timerState == TIMER_STATE_STOPPED) {
				ATrackerMain.getInstance().challengeState.setStartTime(SystemClock.elapsedRealtime());
				timerHandler.sendEmptyMessage(MSG_UPDATE_TIME);
			} else if (timerState == TIMER_STATE_PAUSED) {
				// shift the start time by the paused interval
				long resumeTime = SystemClock.elapsedRealtime();
				// For example, a start of 10000, paused at 70000 (60 s elapsed) and resumed at
				// 100000, gives a new start of 40000, so the clock continues from 60 s.
				ATrackerMain.getInstance().challengeState.setStartTime(resumeTime + ATrackerMain.getInstance().challengeState.startTime - ATrackerMain.getInstance().challengeState.endTime);
				timerHandler.sendEmptyMessage(MSG_UPDATE_TIME);
			}

			ATrackerMain.getInstance().trialRunning = true;
			startStepCounting();
			ATrackerMain.getInstance().updatePauseButtonText();
			stopBlinking();
		}

		this.startButton.setEnabled(false);				
		this.initButton.setEnabled(false);
		
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				startButton.setEnabled(true);
				initButton.setEnabled(true);
			}
		}, 1000);
	}

	/**
	 * Stores the finished trial with the date from calendar, set when the trial started, and a
	 * time from ByteTimeUtil. It then awards jogging_4 when isFastEnough holds for the stored
	 * distance and that time. The trophy number shown is the stored count plus one.
	 */
	public void checkJogging4Achievement() {
		if (BandConnectionManager.getTrackerDatabase() != null) {
			ATrackerMain.getInstance().challengeState.setDate(calendar.getTimeInMillis());
			ATrackerMain.getInstance().challengeState.setTime(ByteTimeUtil.elapsedSecondsSince(ATrackerMain.getInstance().challengeState.startTime));
			BandConnectionManager.getTrackerDatabase().insertTrial(ATrackerMain.getInstance().challengeState);
		}
		int currentAccomplishCount = BandConnectionManager.getTrackerDatabase().countTrophies("jogging_4");
		boolean completedGoal = isFastEnough(ATrackerMain.getInstance().challengeState.getDistance(), ATrackerMain.getInstance().challengeState.getTime());
		if (completedGoal) {
			ATrackerMain.getInstance().showGoalSuccess("jogging_4", currentAccomplishCount + 1);
			currentRecord = new SleepEvent();
			currentRecord.setDate(DateUtils.startOfDay(calendar.getTimeInMillis()));
			currentRecord.setType("jogging_4");
			saveChallenge(currentRecord);
			currentRecord = null;
		}
	}

	/**
	 * Awards jogging_1, numbered as the stored count plus one. For a time target of 1800, 1800
	 * times 0.139 is 250.2, so at least 251 steps are needed.
	 */
	public void checkTrophy() {
		int currentAccomplishCount = BandConnectionManager.getTrackerDatabase().countTrophies("jogging_1");
		AppLogger.logVerbose(LOG_TAG,"Trophy");
		// target 1 (time) awards jogging_1 only when steps exceed targetStart times 0.139.
		// Targets 2 and 3 always award it.
		switch (ATrackerMain.getInstance().challengeState.target) {
			case 1:
				if (ATrackerMain.getInstance().challengeState.targetStart * 0.139f < ATrackerMain.getInstance().challengeState.step) {
					ATrackerMain.getInstance().showGoalSuccess("jogging_1", currentAccomplishCount + 1);
					currentRecord = new SleepEvent();
					currentRecord.setDate(DateUtils.startOfDay(calendar.getTimeInMillis()));
					currentRecord.setType("jogging_1");
					saveChallenge(currentRecord);
					currentRecord = null;
				}
				break;
			case 2:
				ATrackerMain.getInstance().showGoalSuccess("jogging_1", currentAccomplishCount + 1);
				currentRecord = new SleepEvent();
				currentRecord.setDate(DateUtils.startOfDay(calendar.getTimeInMillis()));
				currentRecord.setType("jogging_1");
				saveChallenge(currentRecord);
				currentRecord = null;
				break;
			case 3:
				ATrackerMain.getInstance().showGoalSuccess("jogging_1", currentAccomplishCount + 1);
				currentRecord = new SleepEvent();
				currentRecord.setDate(DateUtils.startOfDay(calendar.getTimeInMillis()));
				currentRecord.setType("jogging_1");
				saveChallenge(currentRecord);
				currentRecord = null;
				break;
		}
	}

	/**
	 * Rebuilds the layout in place rather than letting the activity be recreated. challengeView is
	 * set to null so the new view inflates its own stub, the target type travels in a Bundle, and
	 * the old children of the fragment's root view are replaced by the view onCreateView returns.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		challengeView = null;
		Bundle savedInstanceState = new Bundle();
		savedInstanceState.putInt("trial", ATrackerMain.getInstance().challengeState.getTarget());
		ViewGroup container = (ViewGroup) getView();
		container.removeAllViews();
		View rootView = onCreateView((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), container, savedInstanceState);
		container.addView(rootView);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returning true while the drawer is open consumes the touch, so the view's click listener
	 * does not fire; otherwise the touch is handled normally.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return ATrackerMain.getInstance().isDrawerOpen();
	}
}
