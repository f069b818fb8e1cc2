/*
 * Lets the user view and edit step and sleep goals for one of four scopes: the current day, a
 * week, a month or a chosen date range. The scope comes from the int extra ACTION (1 to 4).
 * onCreate publishes the instance, registers a midnight listener, opens step and sleep cursors,
 * then calls setupViews. setupViews builds the action bar and calls the one setup method for that
 * scope. That method loads saved goals from PreferenceHelper (the day scope reads them from the
 * tracker database), sums the cursors into progress totals and wires the edit, focus and text
 * listeners. The methods share the scope fields; back and the header button run saveCurrentGoal,
 * and range dates round-trip through CustomCalendarView.
 */
package com.samsung.android.app.atracker;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.custom.CustomEditTextGoal;
import com.samsung.android.app.atracker.custom.CustomEditTextGoalPeriodSleep;
import com.samsung.android.app.atracker.custom.CustomEditTextGoalPeriodStep;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.GoalRecord;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Suppresses the lint warning for SimpleDateFormat built without an explicit locale; every pattern
 * used here is read from a string resource.
 */
@SuppressLint("SimpleDateFormat")
public class GoalActivityItem extends Activity implements View.OnClickListener {
	/**
	 * Values of action: 1 selects the day scope and 2 the week scope, while every switch on action
	 * uses 3 for the month and 4 for the date range as bare literals.
	 */
	private final int dayAction = 1;
	private final int weekAction = 2;
	/**
	 * These four flags are set when the loaded totals already meet a goal; the range pair also
	 * decides whether the two date buttons stay enabled.
	 */
	private boolean dayStepReached = false;
	private boolean daySleepReached = false;
	private boolean periodStepReached = false;
	private boolean periodSleepReached = false;
	/**
	 * Read from the ACTION extra in onCreate before setupViews. Any value outside 1 to 4 builds no
	 * scope view, and saveCurrentGoal then returns false, so back and the header button leave the
	 * screen open.
	 */
	private int action;
	/**
	 * Set to this in onCreate, after the inflater and before setupViews, because every setup
	 * method reads resources and preferences through it.
	 */
	private Context context;
	/**
	 * goalListener is registered with this dispatcher in onCreate and unregistered in onDestroy.
	 */
	private CallbackDispatcher syncRegistry = null;
	private GoalRecord goalData;
	private TextView dayPeriodText;
	private TextView dayStepText;
	private TextView daySleepText;
	private ProgressBar dayStepProgress;
	private ProgressBar daySleepProgress;
	/**
	 * Built fresh by each showSleepPicker call; both dialog buttons dismiss it through this field.
	 */
	private Dialog sleepDialog;
	private CustomEditTextGoal dayStepEdit;
	private CustomEditTextGoal daySleepEdit;
	private String dayStepGoal;
	private String daySleepGoal;
	/**
	 * Hour and minute of the day sleep goal, parsed from daySleepGoal and used to seed the
	 * TimePicker.
	 */
	private int sleepHour;
	private int sleepMinute;
	/**
	 * Today's sleep minutes, taken from column 6 of sleepCursor by setupDayView; stays 0 when no
	 * row matches today.
	 */
	private int daySleepMinutes;
	/**
	 * Day sleep goal in minutes and the max of daySleepProgress; a goal of "07:30" gives 7 * 60 +
	 * 30 = 450.
	 */
	private int sleepGoalMinutes = 0;
	/**
	 * Built in setupViews as %02d plus the hour string, a space, then %02d plus the minute string;
	 * toClockString parses text in exactly this layout.
	 */
	private String hourMinuteFormat;
	private String colonTimeFormat;
	private TimePicker sleepTimePicker;
	private String dayStepFormat;
	private String daySleepFormat;
	/**
	 * Points at the FrameLayout of whichever scope setupViews built. A foreground alpha of 0 shows
	 * the goal area clearly, and 192 of 255 dims it while the switch is off.
	 */
	private FrameLayout goalLayout;
	private long weekStepGoal;
	private String weekSleepGoal;
	/**
	 * Stored start of the week goal. 0 means no running week goal, which makes the setup method
	 * and the switch fill in defaults and makes saveWeekGoal stamp the current time.
	 */
	private long weekGoalDate;
	private long weekSleepMinutes;
	private long weekSteps;
	private String weekStepFormat;
	private String weekSleepFormat;
	private String weekPeriodFormat;
	private CustomEditTextGoal weekStepEdit;
	/**
	 * Opened in onCreate and kept for the activity's life, because every total is recomputed by
	 * walking these cursors. onDestroy closes and nulls them, and the delayed midnight task relies
	 * on its null checks for that case.
	 */
	private Cursor stepCursor;
	private Cursor sleepCursor;
	private CustomEditTextGoal weekSleepEdit;
	private ProgressBar weekStepProgress;
	private ProgressBar weekSleepProgress;
	private TextView weekStepText;
	private TextView weekSleepText;
	private TextView weekPeriodText;
	private Calendar calendar;
	/**
	 * Wraps its own Calendar.getInstance(). It supplies the previous-day bound for step sums, the
	 * day before next month and the date two weeks on.
	 */
	private CalendarHelper boundaries;
	private Switch goalSwitch;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeClockFormat;
	private TrackerDatabase dataStore;
	private TextView headerText;
	private ActionBar actionBar;
	private Drawable actionBarBackground;
	private View actionBarView;
	private View todayItem;
	/**
	 * The scope views start null and only the chosen setup method looks one up.
	 */
	private View weekItem = null;
	private View monthItem = null;
	private View periodItem = null;
	private View switchLayout;
	private LayoutInflater inflater;
	private CustomEditTextGoalPeriodStep periodStepEdit;
	private CustomEditTextGoalPeriodSleep periodSleepEdit;
	private TextView periodSleepText;
	private TextView periodDateText;
	private TextView periodStepText;
	private SimpleDateFormat dateWeekdayFormat;
	private long periodStepGoal;
	private String periodSleepGoal;
	/**
	 * Saved range as read from preferences. savePeriodGoal compares this pair with the Selected
	 * pair to tell whether a calendar pick changed the range.
	 */
	private long periodStart;
	private long periodEnd;
	/**
	 * Range as chosen through CustomCalendarView and updated in onActivityResult. It starts equal
	 * to periodStart and periodEnd, so an untouched range counts as unchanged.
	 */
	private long periodStartSelected;
	private long periodEndSelected;
	private ProgressBar periodStepProgress;
	private ProgressBar periodSleepProgress;
	private long periodSteps;
	private long periodSleepMinutes;
	private String periodStepFormat;
	private String periodSleepFormat;
	private String periodDateFormat;
	/**
	 * Day count from DateUtils.daysBetween over the current range. Every range minimum and maximum
	 * is this value times a per-day constant from AppConstants, and the calendar handler
	 * multiplies it by 10000 steps and 8 hours.
	 */
	private long periodDays;
	private Button periodStartButton;
	private Button periodEndButton;
	private ScrollView periodScrollView;
	private View goalDummyView;
	private CustomEditTextGoal monthStepEdit;
	private CustomEditTextGoal monthSleepEdit;
	private long monthStepGoal;
	private String monthSleepGoal;
	private long monthGoalDate;
	private long monthSteps;
	private long monthSleepMinutes;
	private String monthStepFormat;
	private String monthSleepFormat;
	private String monthPeriodFormat;
	private TextView monthStepText;
	private TextView monthSleepText;
	private TextView monthPeriodText;
	private ProgressBar monthSleepProgress;
	private ProgressBar monthStepProgress;
	/**
	 * Set in onCreate and cleared in onDestroy. The focus listeners test it, so they do nothing
	 * once the activity has been destroyed.
	 */
	private static GoalActivityItem instance;

	/**
	 * Parses a range button's label back to epoch millis with dateWeekdayFormat, the same format
	 * the labels are written with. It returns -1 if parsing fails. dateWeekdayFormat is assigned
	 * only in setupPeriodView, so this works only in the date-range scope.
	 */
	private long buttonDateMillis(Button button) {
		long retval = -1L;

		try {
			retval = dateWeekdayFormat.parse(button.getText().toString()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Returns the live activity, or null before onCreate and after onDestroy.
	 */
	public static GoalActivityItem getInstance() {
		return instance;
	}

	/**
	 * Fills the activity or sleep range message with min and max. A view of 1 picks the activity
	 * text; any other value picks the sleep text.
	 */
	private String goalRangeMessage(int view, int min, int max) {
		String retval = null;

		if (view == 1) {
			retval = String.format(context.getResources().getString(R.string.act_tpop_activity_goal_min_max), min, max);
		} else {
			retval = String.format(context.getResources().getString(R.string.act_tpop_sleep_goal_min_max), min, max);
		}

		return retval;
	}

	/**
	 * Opens the calendar picker for a range button. The start picker is bounded from the calendar
	 * time to boundaries.getDayBeforeNextMonth of it. The end picker runs from the date on the
	 * start button to the same upper bound, so an end before the start cannot be offered as the
	 * minimum.
	 */
	private void openCalendar(int viewId) {
		Intent intent = new Intent(context, CustomCalendarView.class);
		intent.putExtra("custom_calendar_type_goal", true);

		switch (viewId) {
		case R.id.start_time:
			intent.putExtra("custom_calendar_min_time", calendar.getTimeInMillis());
			intent.putExtra("custom_calendar_max_time", boundaries.getDayBeforeNextMonth(calendar.getTimeInMillis()));
			break;

		case R.id.end_time:
			intent.putExtra("custom_calendar_min_time", buttonDateMillis(periodStartButton));
			intent.putExtra("custom_calendar_max_time", boundaries.getDayBeforeNextMonth(calendar.getTimeInMillis()));
			break;

		default:
			break;
		}

		// The view id travels back as custom_calendar_type_view so onActivityResult knows which
		// button to update; request code 2000 is the one it accepts.
		intent.putExtra("custom_calendar_type_view", viewId);
		// With CLEAR_TOP and SINGLE_TOP, a CustomCalendarView already on top of the task receives
		// this intent instead of a new instance being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 2000);
	}

	/**
	 * Hooks the save-and-close listener onto the header button area of the custom action bar view.
	 */
	private void bindHeaderButton(View view) {
		HeaderButtonListener headerButtonListener = new HeaderButtonListener();
		view.findViewById(R.id.header_btn_layout).setOnClickListener(headerButtonListener);
	}

	/**
	 * Turns an "H:M" string into display text. The two parts, split at the first colon, go through
	 * hourMinuteFormat; "56:00" becomes 56 followed by the hour string, a space, then 00 followed
	 * by the minute string. A string without a colon makes substring throw.
	 */
	private String buttonTimeText(String target) {
		String hours = target.substring(0, target.indexOf(":"));
		String minutes = target.substring(target.indexOf(":") + 1, target.length());
		return String.format(hourMinuteFormat, Integer.valueOf(hours), Integer.valueOf(minutes));
	}

	/**
	 * Reverses hourMinuteFormat. Hours are the text before the hour string, and minutes run from
	 * two characters after the hour string's start to one character before the end. That holds for
	 * a one-character hour string, a space and a one-character minute string: with "h" and "m",
	 * "07h 30m" gives "07" and "30", returned as "07:30".
	 */
	private String toClockString(String time) {
		String[] times;
		String hourFormat = context.getResources().getString(R.string.act_common_hour);
		times = new String[2];
		times[0] = time.substring(0, time.indexOf(hourFormat));
		times[1] = time.substring(time.indexOf(hourFormat) + 2, time.length() - 1);
		return String.format("%02d:%02d", Integer.valueOf(times[0]), Integer.valueOf(times[1]));
	}

	/**
	 * Splits minutes into whole hours and the remainder for display; 150 gives 02 with the hour
	 * string and 30 with the minute string.
	 */
	private String formatMinutes(long minutes) {
		return String.format(hourMinuteFormat, minutes / 60L, minutes % 60L);
	}

	/**
	 * Dispatches to the save method of the current scope. Each of the four save methods returns
	 * true on every path, even after a rejection toast, so back and the header button close the
	 * screen whenever action is 1 to 4.
	 */
	private boolean saveCurrentGoal() {
		boolean retval = false;

		switch (action) {
		case dayAction:
			retval = saveDayGoal();
			break;

		case weekAction:
			retval = saveWeekGoal();
			break;

		case 3:
			retval = saveMonthGoal();
			break;

		case 4:
			retval = savePeriodGoal();
			break;

		default:
			break;
		}

		return retval;
	}

	/**
	 * Saves the week goal. With the switch on, steps below weekBaseSteps or sleep hours below
	 * weekBaseCount show a range toast and return before anything is written; otherwise the goal
	 * is stored. With the switch off, the stored goal is cleared. Empty fields only toast.
	 */
	private boolean saveWeekGoal() {
		boolean next = true;

		// Both fields must be non-empty, even when the switch is off and their values are not
		// stored.
		if (!TextUtils.isEmpty(weekStepEdit.getText().toString()) && !TextUtils.isEmpty(weekSleepEdit.getText().toString())) {
			if (goalSwitch.isChecked()) {
				long sleepHours = Long.valueOf(weekSleepEdit.getText().toString());
				if (Long.valueOf(weekStepEdit.getText().toString()) < AppConstants.weekBaseSteps) {
					Toast.makeText(context, goalRangeMessage(1, AppConstants.weekBaseSteps, AppConstants.weekBaseLimit), Toast.LENGTH_SHORT).show();
					return next;
				} else if (sleepHours < AppConstants.weekBaseCount) {
					Toast.makeText(context, goalRangeMessage(2, AppConstants.weekBaseCount, AppConstants.weekBaseHours), Toast.LENGTH_SHORT).show();
					return next;
				} else {
					// An existing start date is kept, so editing a running week goal does not move
					// its window; only a new goal is stamped with the current time.
					if (weekGoalDate == 0L) {
						PreferenceHelper.put(context, "week_goal_date", calendar.getTimeInMillis());
					}

					PreferenceHelper.put(context, "week_goal_step", Long.valueOf(weekStepEdit.getText().toString()).longValue());
					// Sleep is entered in whole hours and stored with zero minutes: 56 becomes
					// "56:00" and 5 becomes "05:00".
					PreferenceHelper.put(context, "week_goal_sleep", String.format("%02d:%02d", sleepHours, 0));
				}
			} else {
				// Clearing the date to 0 makes setupWeekView treat the week as unset and show the
				// defaults next time.
				PreferenceHelper.put(context, "week_goal_date", 0L);
				PreferenceHelper.put(context, "week_goal_step", 0L);
				PreferenceHelper.put(context, "week_goal_sleep", "00:00");
			}

			// The switch state is copied into three keys; all three are written on both switch
			// paths.
			PreferenceHelper.put(context, "week_goal_switch", goalSwitch.isChecked());
			PreferenceHelper.put(context, "week_pedo_goal", goalSwitch.isChecked());
			PreferenceHelper.put(context, "week_sleep_goal", goalSwitch.isChecked());
			// RESULT_OK is set only after a write; the early returns above leave the result unset
			// while still returning true.
			setResult(RESULT_OK, getIntent());
			next = true;
		} else {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
			next = true;
		}

		return next;
	}

	/**
	 * Returns true after a toast when the day step field is empty or fails
	 * DateUtils.isWithinValidRange, and false when the value passes. Its callers treat true as a
	 * reason to keep focus on the step field.
	 */
	private boolean validateDayGoal() {
		boolean next = true;

		if (TextUtils.isEmpty(dayStepEdit.getText().toString())) {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
		} else if (!DateUtils.isWithinValidRange(Integer.valueOf(dayStepEdit.getText().toString()).intValue())) {
			Toast.makeText(context, goalRangeMessage(1, AppConstants.baseSteps, AppConstants.baseLimit), Toast.LENGTH_SHORT).show();
		} else {
			next = false;
		}

		return next;
	}

	/**
	 * Runs the same checks as saveWeekGoal without writing anything. It returns true after a toast
	 * when a field is empty or below its minimum, and false when the input passes or the switch is
	 * off.
	 */
	private boolean validateWeekGoal() {
		boolean next = true;

		if (!TextUtils.isEmpty(weekStepEdit.getText().toString()) && !TextUtils.isEmpty(weekSleepEdit.getText().toString())) {
			if (goalSwitch.isChecked()) {
				long sleepHours = Long.valueOf(weekSleepEdit.getText().toString());
				if (Long.valueOf(weekStepEdit.getText().toString()) < AppConstants.weekBaseSteps) {
					Toast.makeText(context, goalRangeMessage(1, AppConstants.weekBaseSteps, AppConstants.weekBaseLimit), Toast.LENGTH_SHORT).show();
					next = true;
				} else if (sleepHours < AppConstants.weekBaseCount) {
					Toast.makeText(context, goalRangeMessage(2, AppConstants.weekBaseCount, AppConstants.weekBaseHours), Toast.LENGTH_SHORT).show();
					next = true;
				} else {
					next = false;
				}
			} else {
				next = false;
			}
		} else {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
			next = true;
		}

		return next;
	}

	/**
	 * Month counterpart of validateWeekGoal, checked against the monthBase bounds.
	 */
	private boolean validateMonthGoal() {
		boolean next = true;

		if (!TextUtils.isEmpty(monthStepEdit.getText().toString()) && !TextUtils.isEmpty(monthSleepEdit.getText().toString())) {
			if (goalSwitch.isChecked()) {
				long sleepHours = Long.valueOf(monthSleepEdit.getText().toString());
				if (Long.valueOf(monthStepEdit.getText().toString()) < AppConstants.monthBaseSteps) {
					Toast.makeText(context, goalRangeMessage(1, AppConstants.monthBaseSteps, AppConstants.monthBaseLimit), Toast.LENGTH_SHORT).show();
					next = true;
				} else if (sleepHours < AppConstants.monthBaseCount) {
					Toast.makeText(context, goalRangeMessage(2, AppConstants.monthBaseCount, AppConstants.monthBaseHours), Toast.LENGTH_SHORT).show();
					next = true;
				} else {
					next = false;
				}
			} else {
				next = false;
			}
		} else {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
			next = true;
		}

		return next;
	}

	/**
	 * Checks one range field without a toast. It returns false only when the field is filled and
	 * within bounds. For sleep, the hours must cover the minutes already slept and reach
	 * periodDays * baseCount; for steps, the goal must cover periodSteps and reach periodDays *
	 * baseSteps. With 500 sleep minutes already counted, a goal of 8 hours (480 minutes) returns
	 * true. An empty field returns true.
	 */
	public boolean isPeriodInputValid(boolean sleep) {
		boolean next = true;

		if (sleep) {
			if (TextUtils.isEmpty(periodSleepEdit.getText().toString())) {
			} else {
				long sleepHours = Long.valueOf(periodSleepEdit.getText().toString());
				if (periodSleepMinutes > 60L * sleepHours || sleepHours < periodDays * AppConstants.baseCount) {
				} else {
					next = false;
				}
			}
		} else if (TextUtils.isEmpty(periodStepEdit.getText().toString())) {
		} else {
			long goal = Long.valueOf(periodStepEdit.getText().toString());
			if (periodSteps > goal || goal < periodDays * AppConstants.baseSteps) {
			} else {
				next = false;
			}
		}

		return next;
	}

	/**
	 * Checks both range fields with a toast; the minimums scale with periodDays, so with
	 * periodDays at 14 the steps must reach 14 * baseSteps. It returns true when the input is
	 * rejected, and false when it passes or the switch is off. The long products are cast to int
	 * only to fill the message.
	 */
	private boolean validatePeriodGoal() {
		boolean next = true;

		if (!TextUtils.isEmpty(periodStepEdit.getText().toString()) && !TextUtils.isEmpty(periodSleepEdit.getText().toString())) {
			if (goalSwitch.isChecked()) {
				long sleepHours = Long.valueOf(periodSleepEdit.getText().toString());
				if (Long.valueOf(periodStepEdit.getText().toString()) < periodDays * AppConstants.baseSteps) {
					Toast.makeText(
							context,
							goalRangeMessage(1, (int) (periodDays * AppConstants.baseSteps), (int) (periodDays * AppConstants.baseLimit)),
							Toast.LENGTH_SHORT).show();
					next = true;
				} else if (sleepHours < periodDays * AppConstants.baseCount) {
					Toast.makeText(
							context,
							goalRangeMessage(2, (int) (periodDays * AppConstants.baseCount), (int) (periodDays * AppConstants.baseHours)),
							Toast.LENGTH_SHORT).show();
					next = true;
				} else {
					next = false;
				}
			} else {
				next = false;
			}
		} else {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
			next = true;
		}

		return next;
	}

	/**
	 * Start and end are written when no complete range is stored or a calendar pick moved them away
	 * from the values loaded in setupPeriodView. They are read back from the button text, not from
	 * periodStartSelected and periodEndSelected.
	 */
	private boolean savePeriodGoal() {
		boolean next = true;

		if (!TextUtils.isEmpty(periodStepEdit.getText().toString()) && !TextUtils.isEmpty(periodSleepEdit.getText().toString())) {
			if (goalSwitch.isChecked()) {
				long sleepHours = Long.valueOf(periodSleepEdit.getText().toString());
				if (Long.valueOf(periodStepEdit.getText().toString()) < periodDays * AppConstants.baseSteps) {
					Toast.makeText(context,
							goalRangeMessage(1, (int) (periodDays * AppConstants.baseSteps), (int) (periodDays * AppConstants.baseLimit)),
							Toast.LENGTH_SHORT).show();
					// Returning here skips every write and setResult yet still reports true, so
					// back still closes the screen.
					return next;
				} else if (sleepHours < periodDays * AppConstants.baseCount) {
					Toast.makeText(context,
							goalRangeMessage(2, (int) (periodDays * AppConstants.baseCount), (int) (periodDays * AppConstants.baseHours)),
							Toast.LENGTH_SHORT).show();
					return next;
				} else {
					if (periodStart == 0L || periodEnd == 0L || periodStart != periodStartSelected || periodEnd != periodEndSelected) {
						PreferenceHelper.put(context, "period_specify_start", buttonDateMillis(periodStartButton));
						PreferenceHelper.put(context, "period_specify_end", buttonDateMillis(periodEndButton));
					}

					PreferenceHelper.put(context, "period_specify_step", Long.valueOf(periodStepEdit.getText().toString()).longValue());
					// Only whole sleep hours are kept: 112 is stored as "112:00".
					PreferenceHelper.put(context, "period_specify_sleep", String.format("%02d:%02d", sleepHours, 0));
				}
			} else {
				// Switching off clears the whole range and goal, so setupPeriodView falls back to
				// the default window from now the next time it runs.
				PreferenceHelper.put(context, "period_specify_start", 0L);
				PreferenceHelper.put(context, "period_specify_end", 0L);
				PreferenceHelper.put(context, "period_specify_step", 0L);
				PreferenceHelper.put(context, "period_specify_sleep", "00:00");
			}

			// Unlike the week and month saves, only the switch key mirrors the switch state here.
			PreferenceHelper.put(context, "period_specify_switch", goalSwitch.isChecked());
			setResult(RESULT_OK, getIntent());
			next = true;
		} else {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
			next = true;
		}

		return next;
	}

	/**
	 * Month counterpart of saveWeekGoal, with the same flow and early returns, the monthBase
	 * bounds and the month_ keys.
	 */
	private boolean saveMonthGoal() {
		boolean next = true;

		if (!TextUtils.isEmpty(monthStepEdit.getText().toString()) && !TextUtils.isEmpty(monthSleepEdit.getText().toString())) {
			if (goalSwitch.isChecked()) {
				long sleepHours = Long.valueOf(monthSleepEdit.getText().toString());
				if (Long.valueOf(monthStepEdit.getText().toString()) < AppConstants.monthBaseSteps) {
					Toast.makeText(context, goalRangeMessage(1, AppConstants.monthBaseSteps, AppConstants.monthBaseLimit), Toast.LENGTH_SHORT).show();
					return next;
				} else if (sleepHours < AppConstants.monthBaseCount) {
					Toast.makeText(context, goalRangeMessage(2, AppConstants.monthBaseCount, AppConstants.monthBaseHours), Toast.LENGTH_SHORT).show();
					return next;
				} else {
					// A running month keeps its stored start; only a new month goal is stamped
					// with the current time.
					if (monthGoalDate == 0L) {
						PreferenceHelper.put(context, "month_goal_date", calendar.getTimeInMillis());
					}

					PreferenceHelper.put(context, "month_goal_step", Long.valueOf(monthStepEdit.getText().toString()).longValue());
					PreferenceHelper.put(context, "month_goal_sleep", String.format("%02d:%02d", sleepHours, 0));
				}
			} else {
				PreferenceHelper.put(context, "month_goal_date", 0L);
				PreferenceHelper.put(context, "month_goal_step", 0L);
				PreferenceHelper.put(context, "month_goal_sleep", "00:00");
			}

			// All three month flags follow the switch on both paths.
			PreferenceHelper.put(context, "month_goal_switch", goalSwitch.isChecked());
			PreferenceHelper.put(context, "month_pedo_goal", goalSwitch.isChecked());
			PreferenceHelper.put(context, "month_sleep_goal", goalSwitch.isChecked());
			setResult(RESULT_OK, getIntent());
			next = true;
		} else {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
			next = true;
		}

		return next;
	}

	/**
	 * Saves the day goal. The sleep field holds hourMinuteFormat text, so toClockString turns it
	 * back into "HH:MM", which is then split into minutes. Steps must pass
	 * DateUtils.isWithinValidRange and sleep minutes DateUtils.isWithinTimeWindow; otherwise a
	 * range toast is shown and nothing is written. Every path returns true.
	 */
	private boolean saveDayGoal() {
		boolean next = true;

		// Only the step field is tested for empty; the sleep field is filled by setupDayView and
		// by the picker.
		if (TextUtils.isEmpty(dayStepEdit.getText().toString())) {
			Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();
		} else {
			String sleepTime = toClockString(daySleepEdit.getText().toString());
			// Resetting calendar to now keys the GoalRecord below to the day of saving, which
			// differs from the day the screen opened if midnight has passed.
			calendar = Calendar.getInstance();
			int stepGoal = Integer.valueOf(dayStepEdit.getText().toString()).intValue();
			// "07:30" gives 7 * 60 + 30 = 450 minutes, which is the value checked against the time
			// window.
			long sleepGoal = (Integer.valueOf(sleepTime.substring(0, sleepTime.indexOf(":"))).intValue() * 60)
					+ Integer.valueOf(sleepTime.substring(sleepTime.indexOf(":") + 1, sleepTime.length())).intValue();

			if (!DateUtils.isWithinValidRange(stepGoal)) {
				Toast.makeText(context, goalRangeMessage(1, AppConstants.baseSteps, AppConstants.baseLimit), Toast.LENGTH_SHORT).show();
			} else if (!DateUtils.isWithinTimeWindow(sleepGoal)) {
				Toast.makeText(context, goalRangeMessage(2, AppConstants.baseCount, AppConstants.baseHours), Toast.LENGTH_SHORT).show();
			} else {
				// The preferences are written before setGoal and before the GoalRecord for
				// the start of today is inserted. setResult(-1) is RESULT_OK, and it carries the
				// new values as STEP and SLEEP.
				PreferenceHelper.put(context, "home_goal_step", stepGoal);
				PreferenceHelper.put(context, "home_goal_sleep", sleepTime);
				BandConnectionManager.peekInstance().setGoal();
				goalData = new GoalRecord(DateUtils.toMillis(DateUtils.startOfDay(calendar.getTimeInMillis())), stepGoal, sleepTime);
				BandConnectionManager.getTrackerDatabase().insertGoal(goalData);
				Intent intent = getIntent();
				intent.putExtra("STEP", stepGoal);
				intent.putExtra("SLEEP", sleepTime);
				setResult(-1, intent);
				next = true;
			}
		}

		return next;
	}

	/**
	 * On the dispatcher's midnight callback the band is disconnected if it is connected. After
	 * 1000 ms the totals of the week, month or range scope are recomputed from the open cursors
	 * and redrawn; the day scope falls to the default branch and is left unchanged. new Handler()
	 * binds to the Looper of the thread that delivers the callback, so that thread needs one.
	 */
	private CallbackDispatcher.MidnightListener goalListener = new CallbackDispatcher.MidnightListener() {
		@Override
		public void onMidnight() {
			if (BandConnectionManager.peekInstance().isConnected()) {
				BandConnectionManager.peekInstance().disconnect();
			}

			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Each branch resets its totals and takes its scope start, or today when none
					// is stored. It sums cursor rows up to its bound, adds ATrackerMain.homeStep
					// to the steps, then redraws the bars and labels.
					Calendar today2 = Calendar.getInstance();

					switch (action) {
					case 2:
						long weekStart = DateUtils.startOfDay(weekGoalDate);
						weekSteps = 0L;
						weekSleepMinutes = 0L;

						if (weekStart <= 0L) {
							weekStart = DateUtils.startOfDay(today2.getTimeInMillis());
						}

						// Walks the cursor from the last row back to the first. The do-while reads
						// the row that moveToLast lands on, then keeps going until moveToPrevious
						// returns false.
						if (stepCursor != null) {
							stepCursor.moveToLast();
							do {
								// Step rows count from the scope start through
								// boundaries.getPreviousDayMillis of now; today's live steps come
								// from homeStep further down.
								if (weekStart <= DateUtils.fromMillis(stepCursor.getLong(1))
									&& boundaries.getPreviousDayMillis(today2.getTimeInMillis()) >= DateUtils.fromMillis(stepCursor
										.getLong(1))) {
									weekSteps += stepCursor.getLong(2);
								}
							} while (stepCursor.moveToPrevious());
						}

						if (sleepCursor != null) {
							sleepCursor.moveToLast();
							do {
								// Sleep rows stop at DateUtils.startOfDay of now rather than at
								// the previous-day bound the step rows use.
								if (weekStart <= DateUtils.fromMillis(sleepCursor.getLong(1))
									&& DateUtils.startOfDay(today2.getTimeInMillis()) >= DateUtils.fromMillis(sleepCursor
										.getLong(1))) {
									weekSleepMinutes += sleepCursor.getLong(6);
								}
							} while (sleepCursor.moveToPrevious());
						}

						weekSteps += ATrackerMain.homeStep;

						// The progress maxima come from the edit fields, with hours times 60 for
						// sleep: 56 hours gives 3360 minutes.
						int weekSleepHours = Integer.valueOf(weekSleepEdit.getText().toString());
						int weekStepsGoal = Integer.valueOf(weekStepEdit.getText().toString());
						weekSleepProgress.setMax(weekSleepHours * 60);
						weekStepProgress.setMax(weekStepsGoal);
						weekStepProgress.setProgress((int) weekSteps);
						weekSleepProgress.setProgress((int) weekSleepMinutes);
						// The step label shows weekStepGoal as loaded in setupWeekView, while the
						// bar max uses the value now in the edit field.
						weekStepText.setText(String.format(weekStepFormat, String.valueOf(weekSteps), String.valueOf(weekStepGoal)));
						weekSleepText.setText(String.format(weekSleepFormat, String.format(hourMinuteFormat, weekSleepMinutes / 60L, weekSleepMinutes
								% 60L), weekSleepGoal));
						weekSleepText.setContentDescription(String.format(weekSleepFormat, String.format(hourMinuteFormat, weekSleepMinutes / 60L,
								weekSleepMinutes % 60L), weekSleepGoal));
						break;

					case 3:
						long monthStart = DateUtils.startOfDay(monthGoalDate);
						monthSteps = 0L;
						monthSleepMinutes = 0L;

						if (monthStart <= 0L) {
							monthStart = DateUtils.startOfDay(today2.getTimeInMillis());
						}

						if (stepCursor != null) {
							stepCursor.moveToLast();
							do {
								if (monthStart <= DateUtils.fromMillis(stepCursor.getLong(1))
									&& boundaries.getPreviousDayMillis(today2.getTimeInMillis()) >= DateUtils.fromMillis(stepCursor
										.getLong(1))) {
									monthSteps += stepCursor.getLong(2);
								}
							} while (stepCursor.moveToPrevious());
						}

						if (sleepCursor != null) {
							sleepCursor.moveToLast();
							// The month sums sleep rows up to DateUtils.noonOf now, where the week
							// and range stop at DateUtils.startOfDay.
							do {
								if (monthStart <= DateUtils.fromMillis(sleepCursor.getLong(1))
									&& DateUtils.noonOf(today2.getTimeInMillis()) >= DateUtils.fromMillis(sleepCursor.getLong(1))) {
									monthSleepMinutes += sleepCursor.getLong(6);
								}
							} while (sleepCursor.moveToPrevious());
						}

						monthSteps += ATrackerMain.homeStep;

						int monthStepsGoal = Integer.valueOf(monthStepEdit.getText().toString());
						int monthSleepsGoal = Integer.valueOf(monthSleepEdit.getText().toString());
						monthSleepProgress.setMax(monthSleepsGoal * 60);
						monthSleepProgress.setProgress((int) monthSleepMinutes);
						// The month step max comes from monthStepGoal as loaded, while the sleep
						// max comes from the edit field.
						monthStepProgress.setMax((int) monthStepGoal);
						monthStepProgress.setProgress((int) monthSteps);
						monthStepText.setText(String.format(monthStepFormat, String.valueOf(monthSteps), String.valueOf(monthStepGoal)));
						monthSleepText.setText(String.format(
								monthSleepFormat,
								String.format(hourMinuteFormat, monthSleepMinutes / 60L, monthSleepMinutes % 60L),
								monthSleepGoal));
						// The spoken description passes each "HH:MM" string through
						// DateUtils.replaceColon with the talkback hour and minute words.
						monthSleepText.setContentDescription(String.format(
								monthSleepFormat,
								DateUtils.replaceColon(context, String.format(colonTimeFormat, monthSleepMinutes / 60L, monthSleepMinutes % 60L),
										context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(
												R.string.act_talkback_minutes)),
								DateUtils.replaceColon(context, monthSleepGoal, context.getResources().getString(R.string.act_talkback_hours),
										context.getResources().getString(R.string.act_talkback_minutes))));
						break;

					case 4:
						// The range total starts at the saved periodStart, so a start that was
						// picked but not yet saved is not used here.
						long periodStartDay = DateUtils.startOfDay(periodStart);
						periodSteps = 0L;
						periodSleepMinutes = 0L;

						if (periodStartDay <= 0L) {
							periodStartDay = DateUtils.startOfDay(today2.getTimeInMillis());
						}

						if (stepCursor != null) {
							stepCursor.moveToLast();
							do {
								if (periodStartDay <= DateUtils.fromMillis(stepCursor.getLong(1))
									&& boundaries.getPreviousDayMillis(today2.getTimeInMillis()) >= DateUtils.fromMillis(stepCursor
										.getLong(1))) {
									periodSteps += stepCursor.getLong(2);
								}
							} while (stepCursor.moveToPrevious());
						}

						if (sleepCursor != null) {
							sleepCursor.moveToLast();
							do {
								if (periodStartDay <= DateUtils.fromMillis(sleepCursor.getLong(1))
									&& DateUtils.startOfDay(today2.getTimeInMillis()) >= DateUtils.fromMillis(sleepCursor
										.getLong(1))) {
									periodSleepMinutes += sleepCursor.getLong(6);
								}
							} while (sleepCursor.moveToPrevious());
						}

						periodSteps += ATrackerMain.homeStep;

						int periodStepsGoal = Integer.valueOf(periodStepEdit.getText().toString());
						int periodSleepsGoal = Integer.valueOf(periodSleepEdit.getText().toString());
						periodStepProgress.setMax(periodStepsGoal);
						periodSleepProgress.setMax(periodSleepsGoal * 60);
						periodSleepProgress.setProgress((int) periodSleepMinutes);
						periodStepProgress.setProgress((int) periodSteps);
						periodStepText.setText(String.format(periodStepFormat, String.valueOf(periodSteps), String.valueOf(periodStepGoal)));
						periodSleepText.setText(String.format(periodSleepFormat,
								String.format(hourMinuteFormat, periodSleepMinutes / 60L, periodSleepMinutes % 60L), periodSleepGoal));
						periodSleepText.setContentDescription(String.format(periodSleepFormat,
								DateUtils.replaceColon(context, String.format(colonTimeFormat, periodSleepMinutes / 60L, periodSleepMinutes % 60L),
										context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(
												R.string.act_talkback_minutes)),
								DateUtils.replaceColon(context, periodSleepGoal, context.getResources().getString(R.string.act_talkback_hours),
										context.getResources().getString(R.string.act_talkback_minutes))));
						break;

					default:
						break;
					}
				}
			}, 1000L);
		}
	};

	/**
	 * Reacts to the action bar switch in the week, month and range scopes. Turning it on enables
	 * the fields, clears the dim overlay and, when no start is stored, fills in a default window
	 * and default goals. Turning it off disables the fields, dims the goal area, zeroes the start
	 * in memory and shows zero progress against the default goal. Nothing is persisted here; the
	 * save methods do that.
	 */
	public CompoundButton.OnCheckedChangeListener switchCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			switch (action) {
			case 2:
				if (isChecked) {
					weekStepEdit.setEnabled(true);
					weekSleepEdit.setEnabled(true);
					goalLayout.getForeground().setAlpha(0);
					if (weekGoalDate == 0L) {
						Date dateStart = new Date(calendar.getTimeInMillis());
						// a week ends six days after its first day
						Date dateEnd = new Date(dateStart.getTime() + 518400000L);
						weekPeriodText.setText(String.format(weekPeriodFormat, dateFormat.format(dateStart), dateFormat.format(dateEnd)));
						// Week defaults are 70000 steps and 56 hours. Setting the text runs the
						// text watchers, which update the bar maxima and the labels.
						weekStepEdit.setText(String.valueOf(70000));
						weekSleepEdit.setText(String.valueOf(56));
					}
				} else {
					weekStepEdit.setEnabled(false);
					weekSleepEdit.setEnabled(false);
					weekStepProgress.setProgress(0);
					weekSleepProgress.setProgress(0);
					goalLayout.getForeground().setAlpha(192);
					// Clearing weekGoalDate makes a later switch-on refill the defaults and makes
					// saveWeekGoal stamp a fresh start.
					weekGoalDate = 0L;
					weekStepText.setText(String.format(weekStepFormat, 0, String.valueOf(70000)));
					weekSleepText.setText(String.format(weekSleepFormat, formatMinutes(0L), buttonTimeText("56:00")));
					weekSleepText.setContentDescription(String.format(
						weekSleepFormat,
						formatMinutes(0L),
						DateUtils.replaceColon(context, "56:00",
							context.getResources().getString(R.string.act_talkback_hours),
							context.getResources().getString(R.string.act_talkback_minutes))));
				}
				break;

			case 3:
				if (isChecked) {
					goalLayout.getForeground().setAlpha(0);
					monthStepEdit.setEnabled(true);
					monthSleepEdit.setEnabled(true);
					if (monthGoalDate == 0L) {
						Date dateStart = new Date(calendar.getTimeInMillis());
						// A new month runs from the calendar time to
						// boundaries.getDayBeforeNextMonth of it.
						Date dateEnd = new Date(boundaries.getDayBeforeNextMonth(calendar.getTimeInMillis()));
						monthPeriodText.setText(String.format(monthPeriodFormat, dateFormat.format(dateStart), dateFormat.format(dateEnd)));
						// Month defaults are 300000 steps and 240 hours, matching the "240:00"
						// label shown while the switch is off.
						monthStepEdit.setText(String.valueOf(300000));
						monthSleepEdit.setText(String.valueOf(240));
					}
				} else {
					goalLayout.getForeground().setAlpha(192);
					monthStepEdit.setEnabled(false);
					monthSleepEdit.setEnabled(false);
					monthGoalDate = 0L;
					monthStepProgress.setProgress(0);
					monthSleepProgress.setProgress(0);
					monthStepText.setText(String.format(monthStepFormat, 0, String.valueOf(300000)));
					monthSleepText.setText(String.format(monthSleepFormat, formatMinutes(0L), buttonTimeText("240:00")));
					monthSleepText.setContentDescription(String.format(
						monthSleepFormat,
						formatMinutes(0L),
						DateUtils.replaceColon(context, "240:00",
							context.getResources().getString(R.string.act_talkback_hours),
							context.getResources().getString(R.string.act_talkback_minutes))));
				}
				break;

			case 4:
				if (isChecked) {
					// The margins are zeroed on both branches, so apart from the overlay the range
					// layout looks the same on and off.
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) goalLayout.getLayoutParams();
					param.bottomMargin = 0;
					param.topMargin = 0;
					goalLayout.setLayoutParams(param);
					goalLayout.getForeground().setAlpha(0);
					periodStepEdit.setEnabled(true);
					periodSleepEdit.setEnabled(true);
					periodStartButton.setEnabled(true);
					periodEndButton.setEnabled(true);
					// Only periodStart is tested here. A new range runs from the calendar time to
					// boundaries.plusTwoWeeks of it, with 150000 steps, 120 hours and matching
					// button labels.
					if (periodStart == 0L) {
						Date dateStart = new Date(calendar.getTimeInMillis());
						Date dateEnd = new Date(boundaries.plusTwoWeeks(calendar.getTimeInMillis()));
						periodDateText.setText(String.format(periodDateFormat, dateFormat.format(dateStart), dateFormat.format(dateEnd)));
						periodStepEdit.setText(String.valueOf(150000));
						periodSleepEdit.setText(String.valueOf(120));
						periodStartButton.setText(dateWeekdayFormat.format(dateStart));
						periodEndButton.setText(dateWeekdayFormat.format(dateEnd));
					}
				} else {
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) goalLayout.getLayoutParams();
					param.bottomMargin = 0;
					param.topMargin = 0;
					goalLayout.setLayoutParams(param);
					goalLayout.getForeground().setAlpha(192);
					periodStepEdit.setEnabled(false);
					periodSleepEdit.setEnabled(false);
					periodStartButton.setEnabled(false);
					periodEndButton.setEnabled(false);
					// Only periodStart is zeroed, which is enough for the switch-on branch to
					// refill the defaults.
					periodStart = 0L;
					periodStepProgress.setProgress(0);
					periodSleepProgress.setProgress(0);
					Date dateStart = new Date(calendar.getTimeInMillis());
					Date dateEnd = new Date(boundaries.plusTwoWeeks(calendar.getTimeInMillis()));
					periodStepText.setText(String.format(periodStepFormat, 0, String.valueOf(150000)));
					periodSleepText.setText(String.format(periodSleepFormat, formatMinutes(0L), buttonTimeText("120:00")));
					periodSleepText.setContentDescription(String.format(
						periodSleepFormat,
						formatMinutes(0L),
						DateUtils.replaceColon(context, "120:00",
							context.getResources().getString(R.string.act_talkback_hours),
							context.getResources().getString(R.string.act_talkback_minutes))));
					periodStartButton.setText(dateWeekdayFormat.format(dateStart));
					periodEndButton.setText(dateWeekdayFormat.format(dateEnd));
					// periodDays follows the default window, so any later watcher pass clamps
					// against periodDays * baseHours and periodDays * baseLimit for this range.
					periodDays = DateUtils.daysBetween(dateStart.getTime(), dateEnd.getTime());
					periodDateText.setText(String.format(periodDateFormat, dateFormat.format(dateStart), dateFormat.format(dateEnd)));
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Recounts periodSteps from the range start given by date through
	 * boundaries.getPreviousDayMillis of now. ATrackerMain.homeStep is added only when
	 * DateUtils.isSameDay says the start is today, whereas setupPeriodView always adds it. The
	 * label uses the goal now in periodStepEdit, so that field must hold a number.
	 */
	public void updatePeriodSteps(long date) {
		long start = 0L;
		Calendar today = null;
		periodSteps = 0L;
		start = DateUtils.startOfDay(date);
		today = Calendar.getInstance();

		if (stepCursor != null) {
			stepCursor.moveToLast();
			do {
				if (start <= DateUtils.fromMillis(stepCursor.getLong(1))
					&& boundaries.getPreviousDayMillis(today.getTimeInMillis()) >= DateUtils.fromMillis(stepCursor.getLong(1))) {
					periodSteps += stepCursor.getLong(2);
				}
			} while (stepCursor.moveToPrevious());
		}

		if (DateUtils.isSameDay(start, today.getTimeInMillis())) {
			periodSteps += ATrackerMain.homeStep;
		}

		periodStepGoal = Integer.valueOf(periodStepEdit.getText().toString()).intValue();
		periodStepText.setText(String.format(periodStepFormat, String.valueOf(periodSteps), String.valueOf(periodStepGoal)));
	}

	/**
	 * Recounts periodSleepMinutes from date through DateUtils.startOfDay of now, and redraws the
	 * label and its spoken text against the saved periodSleepGoal in "HH:MM" form. The sleep bar
	 * is not touched here.
	 */
	public void updatePeriodSleep(long date) {
		long start = 0L;
		Calendar today = null;
		periodSleepMinutes = 0L;
		start = DateUtils.startOfDay(date);
		today = Calendar.getInstance();

		if (sleepCursor != null) {
			sleepCursor.moveToLast();
			do {
				if (start <= DateUtils.fromMillis(sleepCursor.getLong(1))
					&& DateUtils.startOfDay(today.getTimeInMillis()) >= DateUtils.fromMillis(sleepCursor.getLong(1))) {
					periodSleepMinutes += sleepCursor.getLong(6);
				}
			} while (sleepCursor.moveToPrevious());
		}

		periodSleepText.setText(String.format(periodSleepFormat, formatMinutes(periodSleepMinutes), buttonTimeText(periodSleepGoal)));
		periodSleepText.setContentDescription(String.format(
				periodSleepFormat,
				DateUtils.replaceColon(context, String.format(colonTimeFormat, periodSleepMinutes / 60L, periodSleepMinutes % 60L),
						context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(
								R.string.act_talkback_minutes)),
				DateUtils.replaceColon(context, periodSleepGoal,
						context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(
								R.string.act_talkback_minutes))));
	}

	/**
	 * Exposed for the range editor listeners, which lock and unlock scrolling through it.
	 */
	public ScrollView getPeriodScrollView() {
		return periodScrollView;
	}

	/**
	 * goal_dummy_view of the day or range layout; it stays null in the week and month scopes
	 * because only setupDayView and setupPeriodView assign it.
	 */
	public View getGoalDummyView() {
		return goalDummyView;
	}

	/**
	 * Builds the shared frame: a full-size custom action bar view with the header text, the save
	 * button and the switch, then the date formats and hourMinuteFormat. It calls exactly one
	 * setup method for the scope and only afterwards attaches switchCheckListener, so restoring
	 * the saved switch state does not fire it. context, action and the cursors must already be
	 * set.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setupViews() {
		setContentView(R.layout.goal_activty_item);
		actionBar = getActionBar();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
		actionBarView = inflater.inflate(R.layout.action_bar_custom, null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams lp =
			new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(actionBarView, lp);
		actionBar.setBackgroundDrawable(actionBarBackground);
		headerText = (TextView) actionBarView.findViewById(R.id.header_text);
		headerText.setText(R.string.act_header_day);
		bindHeaderButton(actionBarView);
		switchLayout = actionBarView.findViewById(R.id.action_switch_layout);
		goalSwitch = (Switch) actionBarView.findViewById(R.id.action_switch);
		dateFormat = new SimpleDateFormat(getResources().getString(R.string.act_common_date_yyyy_mm_dd));
		timeClockFormat = new SimpleDateFormat(getResources().getString(R.string.act_common_date_hh_mm));
		calendar = Calendar.getInstance();
		boundaries = new CalendarHelper(Calendar.getInstance());
		// If the hour and minute strings were "h" and "m", this would be "%02dh %02dm", rendering
		// 7 and 30 as "07h 30m".
		hourMinuteFormat = "%02d" + context.getResources().getString(R.string.act_common_hour) + " %02d"
			+ context.getResources().getString(R.string.act_common_minute);
		colonTimeFormat = "%02d:%02d";

		switch (action) {
		case 1:
			setupDayView();
			break;

		case 2:
			setupWeekView();
			break;

		case 3:
			setupMonthView();
			break;

		case 4:
			setupPeriodView();
			break;
		}

		goalSwitch.setOnCheckedChangeListener(switchCheckListener);
		// The range scroll view is looked up for every scope. Its touch listener consumes every
		// touch, so it cannot be scrolled by hand until the range step editor's NEXT action
		// removes the listener.
		periodScrollView = (ScrollView) findViewById(R.id.period_main_scrollview);
		periodScrollView.setVerticalScrollBarEnabled(false);
		periodScrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event){
				return true;
			}
		});
	}

	/**
	 * Builds the date-range scope. It reuses or creates the tracker database, wires the listeners,
	 * loads the saved range and goals, sums the cursors from the saved start and fills the fields.
	 * When no complete range is stored, everything is overwritten with a default window from now
	 * to two weeks on, 150000 steps and 120 hours. The formats and periodDays are set before any
	 * setText because the watchers read them.
	 */
	public void setupPeriodView() {
		headerText.setText(R.string.act_header_period);

		// With no database held by BandConnectionManager, one is fetched with
		// TrackerDatabase.getInstance and handed to ATrackerMain.setTrackerData.
		if (BandConnectionManager.getTrackerDatabase() == null) {
			dataStore = TrackerDatabase.getInstance(context);
			ATrackerMain.setTrackerData(dataStore);
		} else {
			dataStore = BandConnectionManager.getTrackerDatabase();
		}

		periodItem = findViewById(R.id.period_item);
		periodItem.setVisibility(View.VISIBLE);
		goalLayout = (FrameLayout) findViewById(R.id.period_layout);
		switchLayout.setVisibility(View.VISIBLE);
		// The switch is set here, before setupViews attaches switchCheckListener, so this restore
		// does not run the listener.
		goalSwitch.setChecked(PreferenceHelper.getBoolean(context, "period_specify_switch"));
		periodDateText = (TextView) periodItem.findViewById(R.id.period_date);
		periodStartButton = (Button) periodItem.findViewById(R.id.start_time);
		periodEndButton = (Button) periodItem.findViewById(R.id.end_time);
		// Both date buttons route through this activity's onClick to openCalendar.
		periodStartButton.setOnClickListener(this);
		periodEndButton.setOnClickListener(this);
		goalDummyView = periodItem.findViewById(R.id.goal_dummy_view);
		periodStepEdit = (CustomEditTextGoalPeriodStep) periodItem.findViewById(R.id.period_step_edit);
		periodSleepEdit = (CustomEditTextGoalPeriodSleep) periodItem.findViewById(R.id.period_sleep_edit);

		// Moving into the step field while the sleep field is empty or below periodDays *
		// baseCount sends focus back to the sleep field with a toast, so the sleep goal has to be
		// settled first.
		periodStepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
				if (instance != null) {
					if (hasFocus) {
						if (TextUtils.isEmpty(periodSleepEdit.getText().toString())) {
							Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();

							periodStepEdit.clearFocus();
							periodSleepEdit.requestFocus();
						} else {
							long sleepHours = Long.valueOf(periodSleepEdit.getText().toString());
							if (sleepHours < periodDays * AppConstants.baseCount) {
								Toast.makeText(context, goalRangeMessage(2, (int) (periodDays * AppConstants.baseCount), (int) (periodDays
									* AppConstants.baseHours)), Toast.LENGTH_SHORT).show();

								periodStepEdit.clearFocus();
								periodSleepEdit.requestFocus();
							} 
						}
					}
				}
			}
		});

		// Mirror of the listener above: entering the sleep field needs a step goal of at least
		// periodDays * baseSteps.
		periodSleepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
				if (instance != null) {
					if (hasFocus) {
						if (TextUtils.isEmpty(periodStepEdit.getText().toString())) {
							Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();

							periodSleepEdit.clearFocus();
							periodStepEdit.requestFocus();
						} else {
							long goal = Long.valueOf(periodStepEdit.getText().toString());
							if (goal < periodDays * AppConstants.baseSteps) {
								Toast.makeText(context, goalRangeMessage(1, (int) (periodDays * AppConstants.baseSteps), (int) (periodDays
									* AppConstants.baseLimit)), Toast.LENGTH_SHORT).show();

								periodSleepEdit.clearFocus();
								periodStepEdit.requestFocus();
							} 
						}
					}
				}

			}
		});

		// DONE returns the scroll view to the top, locks its touches again, saves the range goal
		// and hides the keyboard. The save writes preferences and the result but does not close
		// the screen. NEXT keeps focus here when validatePeriodGoal rejects; otherwise it scrolls
		// to y=1000 px, unlocks scrolling and returns false so the default focus move goes ahead.
		periodStepEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (getGoalDummyView() != null) {
						getPeriodScrollView().scrollTo(0, 0);
						getPeriodScrollView().setVerticalScrollBarEnabled(false);
						getPeriodScrollView().setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event){
								return true;
							}
							});
					}

					savePeriodGoal();
					periodItem.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(periodStepEdit.getWindowToken(), 0);
					return true;
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (validatePeriodGoal()) {
						periodStepEdit.requestFocus();
						return true;
					} else {
						getPeriodScrollView().scrollTo(0, 1000);
						getPeriodScrollView().setOnTouchListener(null);
						getPeriodScrollView().setVerticalScrollBarEnabled(true);
					}
				}

				return false;
			}
		});

		// DONE with rejected input keeps focus in the sleep field; accepted input locks the scroll
		// view at the top and hides the keyboard. Other actions are left to default handling.
		periodSleepEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (validatePeriodGoal()) {
						periodSleepEdit.requestFocus();
						return true;
					} else {
						if (getGoalDummyView() != null) {
							getPeriodScrollView().scrollTo(0, 0);
							getPeriodScrollView().setVerticalScrollBarEnabled(false);
							getPeriodScrollView().setOnTouchListener(new View.OnTouchListener() {
								public boolean onTouch(View v, MotionEvent event){
									return true;
								}
							});
						}

						periodItem.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(periodSleepEdit.getWindowToken(), 0);
						return true;
					}
				} else {
					return false;
				}
			}
		});

		periodStepText = (TextView) periodItem.findViewById(R.id.period_goal_step);
		periodSleepText = (TextView) periodItem.findViewById(R.id.period_goal_sleep);
		periodStepProgress = (ProgressBar) periodItem.findViewById(R.id.period_goal_step_progress);
		periodSleepProgress = (ProgressBar) periodItem.findViewById(R.id.period_goal_sleep_progress);
		periodStepGoal = PreferenceHelper.getLong(context, "period_specify_step");
		periodSleepGoal = PreferenceHelper.getString(context, "period_specify_sleep");
		periodStart = PreferenceHelper.getLong(context, "period_specify_start");
		periodEnd = PreferenceHelper.getLong(context, "period_specify_end");
		// The Selected pair starts equal to the stored range, so savePeriodGoal sees no change
		// until a calendar pick arrives.
		periodStartSelected = periodStart;
		periodEndSelected = periodEnd;
		periodStepFormat = context.getResources().getString(R.string.act_body_goal_detail_display);
		periodSleepFormat = context.getResources().getString(R.string.act_body_goal_detail_display);
		periodDateFormat = context.getResources().getString(R.string.act_body_period_display);
		periodSteps = 0L;
		periodSleepMinutes = 0L;
		dateWeekdayFormat = new SimpleDateFormat(getResources().getString(R.string.act_common_date_yyyy_mm_dd_EE));
		// Computed before the watchers are added and before any setText, because both watchers
		// clamp against it.
		periodDays = DateUtils.daysBetween(periodStart, periodEnd);
		// Clamps the sleep hours to periodDays * baseHours by rewriting the text and moving the
		// cursor to the end. The rewrite re-enters this method with the capped value, so the
		// second pass leaves it alone. An empty field counts as 0 hours. The bar max becomes hours
		// times 60, and both labels are redrawn.
		periodSleepEdit.addTextChangedListener(new TextWatcher() {
            int sleepLimit = 0;

			public void afterTextChanged(Editable s){
                if (TextUtils.isEmpty(periodSleepEdit.getText().toString())) {
                    sleepLimit = 0;
                } else {
                    sleepLimit = Integer.valueOf(periodSleepEdit.getText().toString()).intValue();
                }

                // With periodDays at 14, any entry above 14 * baseHours is cut back to that
                // product.
                if (sleepLimit > periodDays * AppConstants.baseHours) {
                    periodSleepEdit.setText(String.valueOf(periodDays * AppConstants.baseHours));
                    sleepLimit = (int) (periodDays * AppConstants.baseHours);
                    Selection.setSelection(periodSleepEdit.getText(), periodSleepEdit.getText().length());
                }
                periodSleepProgress.setMax(sleepLimit * 60);
                periodSleepProgress.setProgress((int) periodSleepMinutes);
				periodSleepText.setText(String.format(periodSleepFormat, String.format(hourMinuteFormat, periodSleepMinutes / 60L, periodSleepMinutes % 60L),
					String.format(hourMinuteFormat, sleepLimit, 0)));
				periodSleepText.setContentDescription(String.format(
					periodSleepFormat,
					DateUtils.replaceColon(context, String.format(colonTimeFormat, periodSleepMinutes / 60L, periodSleepMinutes % 60L),
						context.getResources().getString(R.string.act_talkback_hours),
						context.getResources().getString(R.string.act_talkback_minutes)),
					DateUtils.replaceColon(context, String.format(colonTimeFormat, sleepLimit, 0),
						context.getResources().getString(R.string.act_talkback_hours),
						context.getResources().getString(R.string.act_talkback_minutes))));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		// Step counterpart: it clamps to periodDays * baseLimit, sets the bar max to the entered
		// steps and redraws the label against them.
		periodStepEdit.addTextChangedListener(new TextWatcher() {
			int stepLimit = 0;
			public void afterTextChanged(Editable s){
				if (TextUtils.isEmpty(periodStepEdit.getText().toString())) {
					stepLimit = 0;
				} else {
					stepLimit = Integer.valueOf(periodStepEdit.getText().toString()).intValue();
				}

				if (stepLimit > periodDays * AppConstants.baseLimit) {
					periodStepEdit.setText(String.valueOf(periodDays * AppConstants.baseLimit));
                    stepLimit = (int) (periodDays * AppConstants.baseLimit);
					Selection.setSelection(periodStepEdit.getText(), periodStepEdit.getText().length());
				}

				periodStepProgress.setMax(stepLimit);
				periodStepProgress.setProgress((int) periodSteps);
				periodStepText.setText(String.format(periodStepFormat, String.valueOf(periodSteps), String.valueOf(stepLimit)));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		// The sum starts at the saved start, or at today when none is saved, so a default range
		// counts nothing before today.
		long dateStart = DateUtils.startOfDay(periodStart);
		Calendar today = Calendar.getInstance();

		if (dateStart <= 0L) {
			dateStart = DateUtils.startOfDay(today.getTimeInMillis());
		}

		if (stepCursor != null) {
			stepCursor.moveToLast();
			do {
				if (dateStart <= DateUtils.fromMillis(stepCursor.getLong(1))
					&& boundaries.getPreviousDayMillis(today.getTimeInMillis()) >= DateUtils.fromMillis(stepCursor.getLong(1))) {
					periodSteps += stepCursor.getLong(2);
				}
			} while (stepCursor.moveToPrevious());
		}

		if (sleepCursor != null) {
			sleepCursor.moveToLast();
			do {
				if (dateStart <= DateUtils.fromMillis(sleepCursor.getLong(1))
					&& DateUtils.startOfDay(today.getTimeInMillis()) >= DateUtils.fromMillis(sleepCursor.getLong(1))) {
					periodSleepMinutes += sleepCursor.getLong(6);
				}
			} while (sleepCursor.moveToPrevious());
		}

		// Today's live steps are always added on top of the rows, which stop at the previous day.
		periodSteps += ATrackerMain.homeStep;
		// Loads the stored goal when the switch was saved on or any stored date is set; otherwise
		// the fields stay disabled behind the dimmed overlay.
		if (PreferenceHelper.getBoolean(context, "period_specify_switch") || periodStart != 0L || periodEnd != 0L) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) goalLayout.getLayoutParams();
			param.bottomMargin = 0;
			param.topMargin = 0;
			goalLayout.setLayoutParams(param);
			goalLayout.getForeground().setAlpha(0);
			// DateFormat.format accepts a Long and treats it as epoch millis.
			periodDateText.setText(String.format(periodDateFormat, dateFormat.format(Long.valueOf(periodStart)), dateFormat.format(Long.valueOf(periodEnd))));
			periodStepEdit.setText(String.valueOf(periodStepGoal));
			periodStepProgress.setMax((int) periodStepGoal);
			periodStartButton.setText(dateWeekdayFormat.format(Long.valueOf(periodStart)));
			periodEndButton.setText(dateWeekdayFormat.format(Long.valueOf(periodEnd)));
			// A missing sleep goal falls back to "120:00", so the hour split below has a colon to
			// cut at.
			if (periodSleepGoal.length() == 0 || TextUtils.isEmpty(periodSleepGoal)) {
				periodSleepGoal = "120:00";
			}
			String sleepGoalHours = periodSleepGoal.substring(0, periodSleepGoal.indexOf(":"));
			periodSleepEdit.setText(String.valueOf(Integer.valueOf(sleepGoalHours)));
			// The bar max is in minutes: "120:00" gives 120 * 60 = 7200.
			periodSleepProgress.setMax(Integer.valueOf(sleepGoalHours).intValue() * 60);
			periodSleepProgress.setProgress((int) periodSleepMinutes);
			periodStepProgress.setProgress((int) periodSteps);
			periodStepText.setText(String.format(periodStepFormat, String.valueOf(periodSteps), String.valueOf(periodStepGoal)));
			periodSleepText.setText(String.format(periodSleepFormat, formatMinutes(periodSleepMinutes), buttonTimeText(periodSleepGoal)));
			periodSleepText.setContentDescription(String.format(
				periodSleepFormat,
				DateUtils.replaceColon(context, String.format(colonTimeFormat, periodSleepMinutes / 60L, periodSleepMinutes % 60L),
					context.getResources().getString(R.string.act_talkback_hours),
					context.getResources().getString(R.string.act_talkback_minutes)),
				DateUtils.replaceColon(context, periodSleepGoal, context.getResources().getString(R.string.act_talkback_hours),
					context.getResources().getString(R.string.act_talkback_minutes))));
			// A goal already met locks its field, and either goal met also locks both date
			// buttons, so the range cannot be moved under a reached goal.
			if (periodSteps >= periodStepGoal) {
				periodStepReached = true;

				periodStepEdit.setEnabled(false);
			} else {
				periodStepReached = false;
				periodStepEdit.setEnabled(true);
			}

			if (periodSleepMinutes >= Integer.valueOf(sleepGoalHours).intValue() * 60) {
				periodSleepReached = true;
				periodSleepEdit.setEnabled(false);
			} else {
				periodSleepReached = false;
				periodSleepEdit.setEnabled(true);
			}

			if (periodStepReached || periodSleepReached) {
				periodStartButton.setEnabled(false);
				periodEndButton.setEnabled(false);
			} else {
				periodStartButton.setEnabled(true);
				periodEndButton.setEnabled(true);
			}
		} else {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) goalLayout.getLayoutParams();
			param.bottomMargin = 0;
			param.topMargin = 0;
			goalLayout.setLayoutParams(param);
			goalLayout.getForeground().setAlpha(192);
			periodStepEdit.setEnabled(false);
			periodSleepEdit.setEnabled(false);
			periodStartButton.setEnabled(false);
			periodEndButton.setEnabled(false);
		}

		// An incomplete stored range is replaced by the default window, overriding anything the
		// branch above loaded. periodDays is recomputed before the setText calls so the watchers
		// clamp against the new range; 7200 is 120 hours times 60.
		if (periodStart == 0L || periodEnd == 0L) {
			Date dateStart2 = new Date(calendar.getTimeInMillis());
			Date dateEnd = new Date(boundaries.plusTwoWeeks(calendar.getTimeInMillis()));
			periodDays = DateUtils.daysBetween(dateStart2.getTime(), dateEnd.getTime());
			periodDateText.setText(String.format(periodDateFormat, dateFormat.format(dateStart2), dateFormat.format(dateEnd)));
			periodStepEdit.setText(String.valueOf(150000));
			periodSleepEdit.setText(String.valueOf(120));
			periodStepProgress.setMax(150000);
			periodSleepProgress.setMax(7200);
			periodStepText.setText(String.format(periodStepFormat, 0, String.valueOf(150000)));
			periodSleepText.setText(String.format(periodSleepFormat, formatMinutes(0L), buttonTimeText("120:00")));
			periodSleepText.setContentDescription(String.format(
				periodSleepFormat,
				formatMinutes(0L),
				DateUtils.replaceColon(context, "120:00",
					context.getResources().getString(R.string.act_talkback_hours),
					context.getResources().getString(R.string.act_talkback_minutes))));
			periodStartButton.setText(dateWeekdayFormat.format(dateStart2));
			periodEndButton.setText(dateWeekdayFormat.format(dateEnd));
			periodStepProgress.setProgress(0);
			periodSleepProgress.setProgress(0);
			periodStepReached = false;
			periodSleepReached = false;
		}
	}

	/**
	 * Builds the month scope the same way setupPeriodView builds the range, but against fixed
	 * monthBase bounds. The window runs from month_goal_date to boundaries.getDayBeforeNextMonth
	 * of it. Without a stored date it is redrawn from now with 300000 steps and 240 hours.
	 */
	public void setupMonthView() {
		headerText.setText(R.string.act_header_month);

		if (BandConnectionManager.getTrackerDatabase() == null) {
			dataStore = TrackerDatabase.getInstance(context);
			ATrackerMain.setTrackerData(dataStore);
		} else {
			dataStore = BandConnectionManager.getTrackerDatabase();
		}

		monthItem = findViewById(R.id.month_item);
		monthItem.setVisibility(View.VISIBLE);
		switchLayout.setVisibility(View.VISIBLE);
		// Restored before setupViews attaches the switch listener, so the listener does not run
		// here.
		goalSwitch.setChecked(PreferenceHelper.getBoolean(context, "month_goal_switch"));
		monthPeriodText = (TextView) monthItem.findViewById(R.id.period_month);
		goalLayout = (FrameLayout) monthItem.findViewById(R.id.month_goal_layout);
		monthStepEdit = (CustomEditTextGoal) monthItem.findViewById(R.id.month_step_edit);
		monthSleepEdit = (CustomEditTextGoal) monthItem.findViewById(R.id.month_sleep_edit);

		// DONE only drops focus and hides the keyboard, without validating. NEXT keeps focus here
		// when validateMonthGoal rejects, and otherwise returns false for the default focus move.
		monthStepEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					monthItem.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(monthStepEdit.getWindowToken(), 0);
					return true;
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (validateMonthGoal()) {
						monthStepEdit.requestFocus();
						return true;
					}
				}

				return false;
			}
		});

		// Entering the month step field needs a sleep entry of at least monthBaseCount hours;
		// otherwise focus goes back to the sleep field with a toast.
		monthStepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
				if (instance != null) {
					if (hasFocus) {
						if (TextUtils.isEmpty(monthSleepEdit.getText().toString())) {
							Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();

							monthStepEdit.clearFocus();
							monthSleepEdit.requestFocus();
						} else {
							long sleepHours = Long.valueOf(monthSleepEdit.getText().toString());
							if (sleepHours < AppConstants.monthBaseCount) {
								Toast.makeText(context, goalRangeMessage(2, AppConstants.monthBaseCount, AppConstants.monthBaseHours),
									Toast.LENGTH_SHORT).show();
								monthStepEdit.clearFocus();
								monthSleepEdit.requestFocus();
							}
						}
					}
				}
			}
		});

		// Entering the month sleep field needs a step entry of at least monthBaseSteps; otherwise
		// focus returns to the step field.
		monthSleepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
				if (instance != null) {
					if (hasFocus) {
						if (TextUtils.isEmpty(monthStepEdit.getText().toString())) {
							Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();

							monthSleepEdit.clearFocus();
							monthStepEdit.requestFocus();
						} else {
							long goal = Long.valueOf(monthStepEdit.getText().toString());
							if (goal < AppConstants.monthBaseSteps) {
								Toast.makeText(context, goalRangeMessage(1, AppConstants.monthBaseSteps, AppConstants.monthBaseLimit),
									Toast.LENGTH_SHORT).show();
								monthSleepEdit.clearFocus();
								monthStepEdit.requestFocus();
							}
						}
					}
				}
			}
		});

		// DONE with rejected input keeps focus in the sleep field; accepted input drops focus and
		// hides the keyboard.
		monthSleepEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (validateMonthGoal()) {
						monthSleepEdit.requestFocus();
						return true;
					} else {
						monthItem.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(monthSleepEdit.getWindowToken(), 0);
						return true;
					}
				} else {
					return false;
				}
			}
		});

		monthStepText = (TextView) monthItem.findViewById(R.id.month_goal_step);
		monthSleepText = (TextView) monthItem.findViewById(R.id.month_goal_sleep);
		monthStepProgress = (ProgressBar) monthItem.findViewById(R.id.month_goal_step_progress);
		monthSleepProgress = (ProgressBar) monthItem.findViewById(R.id.month_goal_sleep_progress);
		monthStepGoal = PreferenceHelper.getLong(context, "month_goal_step");
		monthSleepGoal = PreferenceHelper.getString(context, "month_goal_sleep");
		monthGoalDate = PreferenceHelper.getLong(context, "month_goal_date");
		monthStepFormat = context.getResources().getString(R.string.act_body_goal_detail_display);
		monthSleepFormat = context.getResources().getString(R.string.act_body_goal_detail_display);
		monthPeriodFormat = context.getResources().getString(R.string.act_body_period_display);
		monthSteps = 0L;
		// Clamps the month sleep hours to monthBaseHours and redraws the bar and labels.
		// sleepLimit is local here and starts at 0 on each call, so an empty field shows a zero
		// goal.
		monthSleepEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s){
				int sleepLimit = 0;
				if (!TextUtils.isEmpty(monthSleepEdit.getText().toString())) {
					sleepLimit = Integer.valueOf(monthSleepEdit.getText().toString()).intValue();

				}

                if (sleepLimit > AppConstants.monthBaseHours) {
                    monthSleepEdit.setText(String.valueOf(AppConstants.monthBaseHours));
					sleepLimit = AppConstants.monthBaseHours;
					Selection.setSelection(monthSleepEdit.getText(), monthSleepEdit.getText().length());
				}

                monthSleepProgress.setMax(sleepLimit * 60);
                monthSleepProgress.setProgress((int) monthSleepMinutes);
                monthSleepText.setText(String.format(monthSleepFormat, String.format(hourMinuteFormat, monthSleepMinutes / 60L, monthSleepMinutes % 60L),
                    String.format(hourMinuteFormat, sleepLimit, 0)));
                monthSleepText.setContentDescription(String.format(
                    monthSleepFormat,
                    DateUtils.replaceColon(context, String.format(colonTimeFormat, monthSleepMinutes / 60L, monthSleepMinutes % 60L),
                        context.getResources().getString(R.string.act_talkback_hours),
                        context.getResources().getString(R.string.act_talkback_minutes)),
                    DateUtils.replaceColon(context, String.format(colonTimeFormat, sleepLimit, 0),
                        context.getResources().getString(R.string.act_talkback_hours),
                        context.getResources().getString(R.string.act_talkback_minutes))));

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		// Clamps the month steps to monthBaseLimit; the bar max follows the entered steps and
		// progress stays at monthSteps.
		monthStepEdit.addTextChangedListener(new TextWatcher() {
			int stepLimit = 0;
			public void afterTextChanged(Editable s){
				if (TextUtils.isEmpty(monthStepEdit.getText().toString())) {
					stepLimit = 0;
				} else {
					stepLimit = Integer.valueOf(monthStepEdit.getText().toString()).intValue();

				}

                if (stepLimit > AppConstants.monthBaseLimit) {
                    monthStepEdit.setText(String.valueOf(AppConstants.monthBaseLimit));
					stepLimit = AppConstants.monthBaseLimit;
					Selection.setSelection(monthStepEdit.getText(), monthStepEdit.getText().length());
				}

				monthStepProgress.setMax(stepLimit);
                monthStepProgress.setProgress((int) monthSteps);
                monthStepText.setText(String.format(monthStepFormat, String.valueOf(monthSteps), String.valueOf(stepLimit)));

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		// With no stored date these start at the epoch, but the block at the end redraws the
		// window from now in that case.
		Date dateStart = new Date(monthGoalDate);
		Date dateEnd = new Date(boundaries.getDayBeforeNextMonth(dateStart.getTime()));
		long start = DateUtils.startOfDay(monthGoalDate);
		Calendar today = Calendar.getInstance();

		if (start <= 0L) {
			start = DateUtils.startOfDay(today.getTimeInMillis());
		}

		if (stepCursor != null) {
			stepCursor.moveToLast();
			do {
				if (start <= DateUtils.fromMillis(stepCursor.getLong(1))
					&& boundaries.getPreviousDayMillis(today.getTimeInMillis()) >= DateUtils.fromMillis(stepCursor.getLong(1))) {
					monthSteps += stepCursor.getLong(2);
				}
			} while (stepCursor.moveToPrevious());
		}

		if (sleepCursor != null) {
			sleepCursor.moveToLast();
			do {
				// Month sleep rows count up to DateUtils.noonOf now, where the week and range stop
				// at DateUtils.startOfDay.
				if (start <= DateUtils.fromMillis(sleepCursor.getLong(1))
					&& DateUtils.noonOf(today.getTimeInMillis()) >= DateUtils.fromMillis(sleepCursor.getLong(1))) {
					monthSleepMinutes += sleepCursor.getLong(6);
				}
			} while (sleepCursor.moveToPrevious());
		}

		// Live steps for today are added on top of the summed rows.
		monthSteps += ATrackerMain.homeStep;

		// Shows the stored month when the switch was saved on or a start date exists; otherwise
		// the fields stay dimmed and disabled.
		if (PreferenceHelper.getBoolean(context, "month_goal_switch") || monthGoalDate != 0L) {
			goalLayout.getForeground().setAlpha(0);
			monthPeriodText.setText(String.format(monthPeriodFormat, dateFormat.format(dateStart), dateFormat.format(dateEnd)));
			monthStepEdit.setText(String.valueOf(monthStepGoal));
			if (monthSleepGoal.length() == 0 || TextUtils.isEmpty(monthSleepGoal)) {
				monthSleepGoal = "240:00";
			}
			// Only the part before the first colon is used, since the edit field holds whole
			// hours; "240:00" gives 240 and a bar max of 14400.
			String sleepGoalHours = monthSleepGoal.substring(0, monthSleepGoal.indexOf(":"));
			monthSleepEdit.setText(String.valueOf(Integer.valueOf(sleepGoalHours)));
            monthSleepProgress.setMax(Integer.valueOf(sleepGoalHours).intValue() * 60);
            monthSleepProgress.setProgress((int) monthSleepMinutes);
			monthStepProgress.setMax((int) monthStepGoal);
            monthStepProgress.setProgress((int) monthSteps);
            monthStepText.setText(String.format(monthStepFormat, String.valueOf(monthSteps), String.valueOf(monthStepGoal)));
            monthSleepText.setText(String.format(monthSleepFormat, formatMinutes(monthSleepMinutes), buttonTimeText(monthSleepGoal)));
            monthSleepText.setContentDescription(String.format(monthSleepFormat,
                DateUtils.replaceColon(context, String.format(colonTimeFormat, monthSleepMinutes / 60L, monthSleepMinutes % 60L),
                    context.getResources().getString(R.string.act_talkback_hours),
                    context.getResources().getString(R.string.act_talkback_minutes)),
                DateUtils.replaceColon(context, monthSleepGoal, context.getResources().getString(R.string.act_talkback_hours),
                    context.getResources().getString(R.string.act_talkback_minutes))));
			// A goal already met leaves its field disabled.
			if (monthSteps >= monthStepGoal) {
				monthStepEdit.setEnabled(false);
			} else {
				monthStepEdit.setEnabled(true);
			}

            if (monthSleepMinutes >= Integer.valueOf(sleepGoalHours).intValue() * 60) {
                monthSleepEdit.setEnabled(false);
            } else {
                monthSleepEdit.setEnabled(true);
            }
        } else {
			goalLayout.getForeground().setAlpha(192);
			monthStepEdit.setEnabled(false);
			monthSleepEdit.setEnabled(false);
		}

		// Without a stored date the defaults replace the loaded values; 14400 is 240 hours times
		// 60.
		if (monthGoalDate == 0L) {
			Date dateStart2 = new Date(calendar.getTimeInMillis());
			Date dateEnd2 = new Date(boundaries.getDayBeforeNextMonth(dateStart2.getTime()));
			monthPeriodText.setText(String.format(monthPeriodFormat, dateFormat.format(dateStart2), dateFormat.format(dateEnd2)));
			monthStepEdit.setText(String.valueOf(300000));
			monthSleepEdit.setText(String.valueOf(240));
            monthStepProgress.setMax(300000);
			monthSleepProgress.setMax(14400);
            monthStepText.setText(String.format(monthStepFormat, 0, String.valueOf(300000)));
			monthSleepText.setText(String.format(monthSleepFormat, formatMinutes(0L), buttonTimeText("240:00")));
			monthSleepText.setContentDescription(String.format(
				monthSleepFormat,
				formatMinutes(0L),
				DateUtils.replaceColon(context, "240:00",
					context.getResources().getString(R.string.act_talkback_hours),
					context.getResources().getString(R.string.act_talkback_minutes))));
            monthStepProgress.setProgress(0);
            monthSleepProgress.setProgress(0);
		}
	}

	/**
	 * Builds the week scope: a window from week_goal_date to six days later, fixed weekBase
	 * bounds, and defaults of 70000 steps and 56 hours when no date is stored.
	 */
	public void setupWeekView() {
		headerText.setText(R.string.act_header_week);

		if (BandConnectionManager.getTrackerDatabase() == null) {
			dataStore = TrackerDatabase.getInstance(context);
			ATrackerMain.setTrackerData(dataStore);
		} else {
			dataStore = BandConnectionManager.getTrackerDatabase();
		}

		weekItem = findViewById(R.id.week_item);
		weekItem.setVisibility(View.VISIBLE);
		switchLayout.setVisibility(View.VISIBLE);
		goalSwitch.setChecked(PreferenceHelper.getBoolean(context, "week_goal_switch"));
		weekPeriodText = (TextView) weekItem.findViewById(R.id.period_week);
		goalLayout = (FrameLayout) weekItem.findViewById(R.id.week_goal_layout);
		weekStepEdit = (CustomEditTextGoal) weekItem.findViewById(R.id.week_step_edit);
		weekSleepEdit = (CustomEditTextGoal) weekItem.findViewById(R.id.week_sleep_edit);

		// DONE drops focus and hides the keyboard without validating. NEXT keeps focus here when
		// validateWeekGoal rejects, and otherwise returns false.
		weekStepEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					weekItem.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(weekStepEdit.getWindowToken(), 0);
					return true;
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (validateWeekGoal()) {
						weekStepEdit.requestFocus();
						return true;
					}
				}

				return false;
			}
		});

		// Entering the week step field needs a sleep entry of at least weekBaseCount hours;
		// otherwise focus goes back to the sleep field.
		weekStepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
				if (instance != null) {
					if (hasFocus) {
						if (TextUtils.isEmpty(weekSleepEdit.getText().toString())) {
							Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();

							weekStepEdit.clearFocus();
							weekSleepEdit.requestFocus();
						} else {
							long sleepHours = Long.valueOf(weekSleepEdit.getText().toString());
							if (sleepHours < AppConstants.weekBaseCount) {
								Toast.makeText(context, goalRangeMessage(2, AppConstants.weekBaseCount, AppConstants.weekBaseHours), Toast.LENGTH_SHORT)
									.show();

								weekStepEdit.clearFocus();
								weekSleepEdit.requestFocus();
							}
						}
					}
				}
			}
		});

		// Entering the week sleep field needs a step entry of at least weekBaseSteps; otherwise
		// focus returns to the step field.
		weekSleepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
				if (instance != null) {
					if (hasFocus) {
						if (TextUtils.isEmpty(weekStepEdit.getText().toString())) {
							Toast.makeText(context, R.string.act_tpop_enter_goals, Toast.LENGTH_SHORT).show();

							weekSleepEdit.clearFocus();
							weekStepEdit.requestFocus();
						} else {
							long goal = Long.valueOf(weekStepEdit.getText().toString());
							if (goal < AppConstants.weekBaseSteps) {
								Toast.makeText(context, goalRangeMessage(1, AppConstants.weekBaseSteps, AppConstants.weekBaseLimit),
									Toast.LENGTH_SHORT).show();

								weekSleepEdit.clearFocus();
								weekStepEdit.requestFocus();
							}
						}
					}
				}
			}
		});

		// DONE with rejected input keeps focus in the sleep field; accepted input drops focus and
		// hides the keyboard.
		weekSleepEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (validateWeekGoal()) {
						weekSleepEdit.requestFocus();
						return true;
					} else {
						weekItem.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(weekSleepEdit.getWindowToken(), 0);
						return true;
					}
				} else {
					return false;
				}
			}
		});

		weekStepText = (TextView) weekItem.findViewById(R.id.week_goal_step);
		weekSleepText = (TextView) weekItem.findViewById(R.id.week_goal_sleep);
		weekStepProgress = (ProgressBar) weekItem.findViewById(R.id.week_goal_step_progress);
		weekSleepProgress = (ProgressBar) weekItem.findViewById(R.id.week_goal_sleep_progress);
		// These watchers read weekSleepFormat and weekStepFormat, which are assigned further down
		// but before the first setText that triggers them.
		weekSleepEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s){
				int sleepLimit = 0;
				if (!TextUtils.isEmpty(weekSleepEdit.getText().toString())) {
					sleepLimit = Integer.valueOf(weekSleepEdit.getText().toString()).intValue();
				}

                // Entries above weekBaseHours are replaced by that cap, and the cursor is moved to
                // the end of the new text.
                if (sleepLimit > AppConstants.weekBaseHours) {
                    weekSleepEdit.setText(String.valueOf(AppConstants.weekBaseHours));
					sleepLimit = AppConstants.weekBaseHours;
					Selection.setSelection(weekSleepEdit.getText(), weekSleepEdit.getText().length());
				}

                weekSleepProgress.setMax(sleepLimit * 60);
                weekSleepProgress.setProgress((int) weekSleepMinutes);
                weekSleepText.setText(String.format(weekSleepFormat, String.format(hourMinuteFormat, weekSleepMinutes / 60L, weekSleepMinutes % 60L),
                    String.format(hourMinuteFormat, sleepLimit, 0)));
				weekSleepText.setContentDescription(String.format(
					weekSleepFormat,
					DateUtils.replaceColon(context, String.format(colonTimeFormat, weekSleepMinutes / 60L, weekSleepMinutes % 60L),
                        context.getResources().getString(R.string.act_talkback_hours),
                        context.getResources().getString(R.string.act_talkback_minutes)),
					DateUtils.replaceColon(context, String.format(colonTimeFormat, sleepLimit, 0),
                        context.getResources().getString(R.string.act_talkback_hours),
                        context.getResources().getString(R.string.act_talkback_minutes))));

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		weekStepEdit.addTextChangedListener(new TextWatcher() {
			int stepLimit = 0;
			public void afterTextChanged(Editable s){
				if (TextUtils.isEmpty(weekStepEdit.getText().toString())) {
					stepLimit = 0;
				} else {
					stepLimit = Integer.valueOf(weekStepEdit.getText().toString()).intValue();
				}

                // Entries above weekBaseLimit are replaced by the cap; the bar max then follows
                // the entered value.
                if (stepLimit > AppConstants.weekBaseLimit) {
                    weekStepEdit.setText(String.valueOf(AppConstants.weekBaseLimit));
					stepLimit = AppConstants.weekBaseLimit;
					Selection.setSelection(weekStepEdit.getText(), weekStepEdit.getText().length());
				}

				weekStepProgress.setMax(stepLimit);
                weekStepProgress.setProgress((int) weekSteps);
                weekStepText.setText(String.format(weekStepFormat, String.valueOf(weekSteps), String.valueOf(stepLimit)));

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		weekStepGoal = PreferenceHelper.getLong(context, "week_goal_step");
		weekSleepGoal = PreferenceHelper.getString(context, "week_goal_sleep");
		// A stored week date of 0 means no running week, which the checks below rely on.
		weekGoalDate = PreferenceHelper.getLong(context, "week_goal_date");
		weekStepFormat = context.getResources().getString(R.string.act_body_goal_detail_display);
		weekSleepFormat = context.getResources().getString(R.string.act_body_goal_detail_display);
		weekPeriodFormat = context.getResources().getString(R.string.act_body_period_display);
		weekSteps = 0L;

		Date dateStart = new Date(weekGoalDate);
		// 518400000 ms is 6 * 86400000, the same six-day offset the switch listener adds.
		Date dateEnd = new Date(dateStart.getTime() + 518400000L);
		long start = DateUtils.startOfDay(weekGoalDate);
		Calendar today = Calendar.getInstance();

		if (start <= 0L) {
			start = DateUtils.startOfDay(today.getTimeInMillis());
		}

		if (stepCursor != null) {
			stepCursor.moveToLast();
			do {
				if (start <= DateUtils.fromMillis(stepCursor.getLong(1))
					&& boundaries.getPreviousDayMillis(today.getTimeInMillis()) >= DateUtils.fromMillis(stepCursor.getLong(1))) {
					weekSteps += stepCursor.getLong(2);
				}
			} while (stepCursor.moveToPrevious());
		}

		if (sleepCursor != null) {
			sleepCursor.moveToLast();
			do {
				if (start <= DateUtils.fromMillis(sleepCursor.getLong(1))
					&& DateUtils.startOfDay(today.getTimeInMillis()) >= DateUtils.fromMillis(sleepCursor.getLong(1))) {
					weekSleepMinutes += sleepCursor.getLong(6);
				}
			} while (sleepCursor.moveToPrevious());
		}

		// Live steps for today are added on top of the rows, which stop at the previous day.
		weekSteps += ATrackerMain.homeStep;
		// Shows the stored week when the switch was saved on or a start date exists; otherwise the
		// fields stay dimmed and disabled.
		if (PreferenceHelper.getBoolean(context, "week_goal_switch") || weekGoalDate != 0L) {
			goalLayout.getForeground().setAlpha(0);
			if (weekSleepGoal.length() == 0 || TextUtils.isEmpty(weekSleepGoal)) {
				weekSleepGoal = "56:00";
			}

			weekStepEdit.setText(String.valueOf(weekStepGoal));
			weekPeriodText.setText(String.format(weekPeriodFormat, dateFormat.format(dateStart), dateFormat.format(dateEnd)));
			// Whole hours are taken from before the first colon; "56:00" gives 56 and a bar max of
			// 56 * 60 = 3360.
			String sleepGoalHours = weekSleepGoal.substring(0, weekSleepGoal.indexOf(":"));
			weekSleepEdit.setText(String.valueOf(Integer.valueOf(sleepGoalHours)));
            weekSleepProgress.setMax(Integer.valueOf(sleepGoalHours).intValue() * 60);
			weekStepProgress.setMax((int) weekStepGoal);
            weekStepProgress.setProgress((int) weekSteps);
            weekSleepProgress.setProgress((int) weekSleepMinutes);
            weekStepText.setText(String.format(weekStepFormat, String.valueOf(weekSteps), String.valueOf(weekStepGoal)));
            weekSleepText.setText(String.format(weekSleepFormat, formatMinutes(weekSleepMinutes), buttonTimeText(weekSleepGoal)));
            weekSleepText.setContentDescription(String.format(weekSleepFormat,
                DateUtils.replaceColon(context, String.format(colonTimeFormat, weekSleepMinutes / 60L, weekSleepMinutes % 60L),
                    context.getResources().getString(R.string.act_talkback_hours),
                    context.getResources().getString(R.string.act_talkback_minutes)),
                DateUtils.replaceColon(context, weekSleepGoal, context.getResources().getString(R.string.act_talkback_hours),
                    context.getResources().getString(R.string.act_talkback_minutes))));
			if (weekSteps >= weekStepGoal) {
				weekStepEdit.setEnabled(false);
			} else {
				weekStepEdit.setEnabled(true);
			}

            if (weekSleepMinutes >= Integer.valueOf(sleepGoalHours).intValue() * 60) {
                weekSleepEdit.setEnabled(false);
            } else {
                weekSleepEdit.setEnabled(true);
            }
        } else {
            goalLayout.getForeground().setAlpha(192);
			weekStepEdit.setEnabled(false);
			weekSleepEdit.setEnabled(false);
		}

		// Without a stored date, defaults replace the loaded values; 3360 is 56 hours times 60.
		if (weekGoalDate == 0L) {
			Date dateStart2 = new Date(calendar.getTimeInMillis());
			Date dateEnd2 = new Date(dateStart2.getTime() + 518400000L);
			weekPeriodText.setText(String.format(weekPeriodFormat, dateFormat.format(dateStart2), dateFormat.format(dateEnd2)));
			weekStepEdit.setText(String.valueOf(70000));
			weekSleepEdit.setText(String.valueOf(56));
            weekStepProgress.setMax(70000);
            weekSleepProgress.setMax(3360);
            weekStepText.setText(String.format(weekStepFormat, 0, String.valueOf(70000)));
            weekSleepText.setText(String.format(weekSleepFormat, formatMinutes(0L), buttonTimeText("56:00")));
            weekSleepText.setContentDescription(String.format(
                weekSleepFormat,
                formatMinutes(0L),
                DateUtils.replaceColon(context, "56:00",
                    context.getResources().getString(R.string.act_talkback_hours),
                    context.getResources().getString(R.string.act_talkback_minutes))));
            weekStepProgress.setProgress(0);
            weekSleepProgress.setProgress(0);
		}
	}

	/**
	 * Builds the day scope. The goal comes from the database row for the start of today, or 10000
	 * steps and "08:00" when queryGoalByDate returns null. Today's sleep comes from the sleep
	 * cursor and today's steps from ATrackerMain.homeStep. The sleep field is not typed into: a
	 * click opens showSleepPicker. A field whose goal is already met is disabled.
	 */
	public void setupDayView() {
		headerText.setText(R.string.act_header_day);
		todayItem = findViewById(R.id.today_item);
		todayItem.setVisibility(View.VISIBLE);
		// The dummy view is hidden at start and again by the DONE handler.
		goalDummyView = todayItem.findViewById(R.id.goal_dummy_view);
		goalDummyView.setVisibility(View.GONE);
		dayPeriodText = (TextView) todayItem.findViewById(R.id.period);
		dayStepText = (TextView) todayItem.findViewById(R.id.goal_step);
		daySleepText = (TextView) todayItem.findViewById(R.id.goal_sleep);
		sleepHour = 0;
		sleepMinute = 0;
		dayStepProgress = (ProgressBar) todayItem.findViewById(R.id.goal_step_progress);
		daySleepProgress = (ProgressBar) todayItem.findViewById(R.id.goal_sleep_progress);
		dayStepEdit = (CustomEditTextGoal) todayItem.findViewById(R.id.step_edit);
		daySleepEdit = (CustomEditTextGoal) todayItem.findViewById(R.id.sleep_edit);
		daySleepEdit.setOnClickListener(this);

		// DONE keeps focus in the step field when validateDayGoal rejects; accepted input hides
		// the dummy view, moves focus away and hides the keyboard. Other actions get default
		// handling.
		dayStepEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (validateDayGoal()) {
						dayStepEdit.requestFocus();
						return true;
					} else {
						if (getGoalDummyView() != null) {
							getGoalDummyView().setVisibility(View.GONE);
						}

						todayItem.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(dayStepEdit.getWindowToken(), 0);
						return true;
					}
				} else {
					return false;
				}
			}
		});

		// Caps the step goal at 50000: typing 60000 rewrites the field to "50000", and the pass
		// that rewrite triggers sees 50000 and leaves it. The label and bar max follow the entered
		// value, and progress stays at homeStep.
		dayStepEdit.addTextChangedListener(new TextWatcher() {
            int displayedSteps = 0;
			public void afterTextChanged(Editable s){
				if (TextUtils.isEmpty(dayStepEdit.getText().toString())) {
					displayedSteps = 0;
				} else {
					displayedSteps = Integer.valueOf(dayStepEdit.getText().toString()).intValue();
				}

                if (displayedSteps > 50000) {
					dayStepEdit.setText("50000");
					displayedSteps = 50000;
					Selection.setSelection(dayStepEdit.getText(), dayStepEdit.getText().length());
				}
                dayStepText.setText(String.format(dayStepFormat, String.valueOf(ATrackerMain.homeStep), displayedSteps));
                dayStepProgress.setMax(displayedSteps);
                dayStepProgress.setProgress(ATrackerMain.homeStep);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		// Assigned before the setText below, which is the first run of the watcher that reads
		// dayStepFormat.
		dayStepFormat = getResources().getString(R.string.act_body_goal_detail_display);
		daySleepFormat = getResources().getString(R.string.act_body_goal_detail_display);
		Cursor cursorDay = BandConnectionManager.getTrackerDatabase().queryGoalByDate(DateUtils.startOfDay(calendar.getTimeInMillis()));
		if (cursorDay != null) {
			// Only the first row is read: column 2 holds the step goal and column 3 the "HH:MM"
			// sleep goal.
			cursorDay.moveToFirst();
			dayStepGoal = String.valueOf(cursorDay.getLong(2));
			daySleepGoal = cursorDay.getString(3);
			cursorDay.close();
		} else {
			dayStepGoal = String.valueOf(10000);
			daySleepGoal = "08:00";
		}

		Calendar today = Calendar.getInstance();
		// Keeps the minutes of a row dated today. Because the walk runs from last to first, the
		// lowest-positioned match wins when several rows match.
		if (sleepCursor != null) {
			sleepCursor.moveToLast();
			do {
				long start = DateUtils.startOfDay(today.getTimeInMillis());
				if (start == DateUtils.fromMillis(sleepCursor.getLong(1))) {
					daySleepMinutes = (int) sleepCursor.getLong(6);
				}
			} while (sleepCursor.moveToPrevious());

		}
		sleepGoalMinutes = 0;
		// Fallback taken from timeClockFormat's own calendar; it is kept only if parsing
		// daySleepGoal below throws.
		sleepHour = timeClockFormat.getCalendar().get(Calendar.HOUR);
		sleepMinute = timeClockFormat.getCalendar().get(Calendar.MINUTE);
		sleepGoalMinutes = sleepHour * 60 + sleepMinute;

		try {
			Date date = timeClockFormat.parse(daySleepGoal);
			sleepHour = date.getHours();
			sleepMinute = date.getMinutes();
			sleepGoalMinutes = sleepHour * 60 + sleepMinute;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		dayStepEdit.setText(dayStepGoal);
		// The date label shows the day the screen opened, taken from calendar.
		dayPeriodText.setText(dateFormat.format(calendar.getTime()));
		dayStepProgress.setMax(Integer.valueOf(dayStepGoal));
		dayStepProgress.setProgress(ATrackerMain.homeStep);
		daySleepProgress.setMax(sleepGoalMinutes);
		daySleepProgress.setProgress(daySleepMinutes);
		daySleepEdit.setText(buttonTimeText(daySleepGoal));
		dayStepText.setText(String.format(dayStepFormat, String.valueOf(ATrackerMain.homeStep), dayStepGoal));
		daySleepText.setText(String.format(daySleepFormat, formatMinutes(daySleepMinutes), buttonTimeText(daySleepGoal)));
		daySleepText.setContentDescription(String.format(
				daySleepFormat,
				DateUtils.replaceColon(context, DateUtils.formatDuration(daySleepMinutes),
						context.getResources().getString(R.string.act_talkback_hours),
						context.getResources().getString(R.string.act_talkback_minutes)),
				DateUtils.replaceColon(context, daySleepGoal,
						context.getResources().getString(R.string.act_talkback_hours),
						context.getResources().getString(R.string.act_talkback_minutes))));
		// A met step goal makes the field unfocusable as well as disabled, so the keyboard cannot
		// reach it; a met sleep goal disables the picker field.
		if (ATrackerMain.homeStep >= Integer.valueOf(dayStepGoal).intValue()) {
			dayStepEdit.setFocusable(false);
			dayStepEdit.setFocusableInTouchMode(false);
			dayStepEdit.setEnabled(false);
			dayStepReached = true;
		} else {
			dayStepEdit.setFocusable(true);
			dayStepEdit.setFocusableInTouchMode(true);
			dayStepEdit.setEnabled(true);
		}

		if (daySleepMinutes >= sleepGoalMinutes) {
			daySleepReached = true;
			daySleepEdit.setEnabled(false);
		} else {
			daySleepEdit.setEnabled(true);
		}
	}

	/**
	 * Opens a 24-hour TimePicker for the day sleep goal, but only once the step field passes
	 * validateDayGoal; otherwise focus returns to the step field. The picker starts at the current
	 * daySleepGoal. Nothing is saved here: saveDayGoal later reads the sleep field that OK fills
	 * in.
	 */
	@SuppressLint("SimpleDateFormat")
	public void showSleepPicker() {
		if (validateDayGoal()) {
			dayStepEdit.requestFocus();
		} else {
			try {
				Date date = timeClockFormat.parse(daySleepGoal);
				sleepHour = date.getHours();
				sleepMinute = date.getMinutes();
				sleepGoalMinutes = sleepHour * 60 + sleepMinute;
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// inflater is the activity's layout inflater, stored in onCreate.
			View dialogView = inflater.inflate(R.layout.set_sleep_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(dialogView);
			builder.setTitle(R.string.act_header_pop_enter_new_goal);
			sleepTimePicker = (TimePicker) dialogView.findViewById(R.id.sleep_picker);
			sleepTimePicker.setIs24HourView(true);
			sleepTimePicker.setCurrentHour(sleepHour);
			sleepTimePicker.setCurrentMinute(sleepMinute);
			builder.setPositiveButton(getResources().getString(R.string.act_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int hour = 0;
					int min = 0;

					sleepTimePicker.clearFocus();
					if (sleepTimePicker != null) {
						hour = sleepTimePicker.getCurrentHour();
						min = sleepTimePicker.getCurrentMinute();
					}

					// The picked time is checked as minutes, as saveDayGoal does: 7:30 gives 450.
					if (!DateUtils.isWithinTimeWindow(hour * 60 + min)) {
						Toast.makeText(context, goalRangeMessage(2, AppConstants.baseCount, AppConstants.baseHours), Toast.LENGTH_SHORT).show();
					} else {
						long total = min + hour * 60;
						// A zero total leaves the bar max unchanged rather than setting it to 0.
						if (total != 0L) {
							daySleepProgress.setMax((int) total);
							daySleepProgress.setProgress(daySleepMinutes);
						}

						daySleepText.setText(String.format(daySleepFormat, formatMinutes(daySleepMinutes), formatMinutes(total)));
						daySleepText.setContentDescription(String.format(
								daySleepFormat,
								DateUtils.replaceColon(context, DateUtils.formatDuration(daySleepMinutes),
										context.getResources().getString(R.string.act_talkback_hours),
										context.getResources().getString(R.string.act_talkback_minutes)),
								DateUtils.replaceColon(context, DateUtils.formatDuration(total),
										context.getResources().getString(R.string.act_talkback_hours),
										context.getResources().getString(R.string.act_talkback_minutes))));
						// The field gets hourMinuteFormat text, which toClockString in saveDayGoal
						// turns back into "HH:MM"; 450 minutes comes back as "07:30" when the hour
						// and minute strings are single characters.
						daySleepEdit.setText(formatMinutes(total));
						// Keeps the in-memory goal in step, so reopening the picker starts at the
						// new time.
						daySleepGoal = DateUtils.formatDuration(total);
						sleepDialog.dismiss();
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.act_button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sleepDialog.dismiss();
				}
			});
			sleepDialog = builder.create();
			sleepDialog.show();
		}
	}

	/**
	 * Handles the calendar result for request 2000. A new start later than the end on the button
	 * moves the end there as well, and the range totals are recounted from the new start. Either
	 * pick recomputes periodDays and rewrites the goals at 10000 steps and 8 hours per day; with
	 * periodDays at 14 that gives 140000 and 112. Those setText calls run the watchers, which
	 * clamp against the new limits.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 2000) {
			// 0 is the fallback when the picker returns no date.
			long date = data.getLongExtra("custom_calendar_date", 0L);

			switch (data.getIntExtra("custom_calendar_type_view", 0)) {
			case R.id.start_time:
				// If the end label fails to parse, buttonDateMillis gives -1, so any picked date
				// counts as later and moves the end.
				if (date > buttonDateMillis(periodEndButton)) {
					periodEndButton.setText(dateWeekdayFormat.format(Long.valueOf(date)));
					periodEndSelected = date;
				} else {
					periodEndSelected = buttonDateMillis(periodEndButton);
				}

				periodStartButton.setText(dateWeekdayFormat.format(Long.valueOf(date)));
				periodStartSelected = date;
				periodDateText.setText(String.format(periodDateFormat, dateFormat.format(Long.valueOf(periodStartSelected)),
					dateFormat.format(Long.valueOf(periodEndSelected))));
				updatePeriodSteps(periodStartSelected);
				updatePeriodSleep(periodStartSelected);
				periodDays = DateUtils.daysBetween(periodStartSelected, periodEndSelected);
				periodStepEdit.setText(String.valueOf(periodDays * 10000L));
				periodSleepEdit.setText(String.valueOf(periodDays * 8L));
				break;

			case R.id.end_time:
				periodEndButton.setText(dateWeekdayFormat.format(Long.valueOf(date)));
				// An end pick does not recount the totals, since they depend only on the start.
				periodStartSelected = buttonDateMillis(periodStartButton);
				periodEndSelected = date;
				periodDateText.setText(String.format(periodDateFormat, dateFormat.format(Long.valueOf(periodStartSelected)),
					dateFormat.format(Long.valueOf(periodEndSelected))));
				periodDays = DateUtils.daysBetween(periodStartSelected, periodEndSelected);
				periodStepEdit.setText(String.valueOf(periodDays * 10000L));
				periodSleepEdit.setText(String.valueOf(periodDays * 8L));
				break;
			}
		}

	}

	/**
	 * Saves the current scope, then finish() and super.onBackPressed() close the screen when
	 * saveCurrentGoal returns true.
	 */
	@Override
	public void onBackPressed() {
		if (saveCurrentGoal()) {
			finish();
			super.onBackPressed();
		}

	}

	/**
	 * Routes clicks from the day sleep field to the picker and from the two range buttons to the
	 * calendar; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sleep_edit:
			showSleepPicker();
			break;

		case R.id.start_time:
		case R.id.end_time:
			openCalendar(v.getId());
			break;
		}

	}

	/**
	 * Order matters here. instance is published first; action and context are set and both cursors
	 * opened before setupViews, because every setup method reads them. The ACTION extra must be
	 * present, since getExtras() is dereferenced directly. The window is made full screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;

		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		syncRegistry = CallbackDispatcher.getInstance();
		// Paired with unregisterListener in onDestroy.
		syncRegistry.registerListener(goalListener);
		inflater = this.getLayoutInflater();
		action = intent.getExtras().getInt("ACTION");
		context = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		stepCursor = BandConnectionManager.getTrackerDatabase().queryTodayPedos();
		sleepCursor = BandConnectionManager.getTrackerDatabase().queryTodaySleeps();
		setupViews();
	}

	/**
	 * Clears instance first so the focus listeners stop acting, and stops midnight callbacks. It
	 * then closes both cursors and nulls them, so a midnight task already posted skips its loops.
	 */
	@Override
	protected void onDestroy() {
		instance = null;

		syncRegistry.unregisterListener(goalListener);
		super.onDestroy();
		if (stepCursor != null) {
			stepCursor.close();
			stepCursor = null;
		}

		if (sleepCursor != null) {
			sleepCursor.close();
			sleepCursor = null;
		}
	}

	/**
	 * Closes the screen when ATrackerMain reports a pending refresh; super.onResume() still runs,
	 * as the Activity lifecycle requires.
	 */
	@Override
	protected void onResume() {
	  if (ATrackerMain.getInstance().pendingRefresh) {
			finish();

	  }
	  super.onResume();
	}
	/**
	 * Save-and-close for the action bar header button; unlike back, it only calls finish() after
	 * saveCurrentGoal returns true.
	 */
	private class HeaderButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.header_btn_layout:
				if (saveCurrentGoal()) {
					GoalActivityItem.this.finish();
				}
				break;
			default:break;
			}
		}
	}

}
