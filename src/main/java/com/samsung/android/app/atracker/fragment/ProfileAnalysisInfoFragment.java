/*
 * Shows a summary screen of step and sleep statistics from the tracker database: best day,
 * weekday, week, month and active hour, daily averages, and totals for distance, calories and
 * sleep. onCreateView sets up a custom action bar, opens the step and sleep cursors, then runs
 * loadStatistics, which walks each cursor from its last row to its first and fills the shared
 * best, sum, average and first/last time fields plus the daily list that groupByWeek and
 * groupByMonth fold into weekly and monthly buckets. The three update methods then render those
 * fields and register a row's click listener only when the value it depends on is non-zero. A
 * click routes through onClick to showAnalysisDialog, which builds a detail dialog from the same
 * fields. onDestroy and onConfigurationChanged close the cursors, and the latter rebuilds the
 * whole view by calling onCreateView again.
 */
package com.samsung.android.app.atracker.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.graph.ActivityRecord;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The fragment is its own View.OnClickListener, so the header button and every statistic row share
 * one onClick dispatcher. Most fields hold state that loadStatistics computes and that the update
 * methods and showAnalysisDialog later read.
 */
@SuppressLint("DefaultLocale")
public class ProfileAnalysisInfoFragment extends Fragment implements
		View.OnClickListener {

	public static final String LOG_TAG = "[ActivityTracker]["
			+ ProfileAnalysisInfoFragment.class.getSimpleName() + "]";
	private Context context;
	private ActionBar actionBar;
	private View customActionBarView;
	private TextView headerText;
	private View headerBtnLayout;

	/**
	 * Opened on the "Information" file; only its index_distance_unit entry is read, as an index
	 * into the unit_distance array.
	 */
	private SharedPreferences preferences;

	/**
	 * The detail dialog last created by showAnalysisDialog; it is dismissed before a new one is
	 * built, and the dialog view's click handler dismisses whatever this field holds at click
	 * time.
	 */
	private AlertDialog dialog;

	private TextView bestDayText;
	private TextView bestDayOfWeekText;
	private TextView bestWeekText;
	private TextView bestMonthText;
	private TextView bestActiveTimeText;
	private TextView averageStepsText;
	private TextView averageCaloriesText;
	private TextView averageSleepText;
	private TextView averageAwakeText;
	private TextView averageBedText;
	private TextView sumDistanceUnitText;
	private TextView sumDistanceText;
	private TextView sumCaloriesText;
	private TextView sumSleepText;

	/**
	 * bestDayRow holds the best_day_layout view, while bestDayLayout holds
	 * best_day_of_week_layout; onClick and showAnalysisDialog switch on those ids, so the two must
	 * stay matched.
	 */
	private View bestDayRow;
	private View bestMonthLayout;
	private View bestWeekLayout;
	private View bestDayLayout;
	private View bestActiveTimeLayout;
	private View averageStepsLayout;
	private View averageCaloriesLayout;
	private View averageSleepLayout;
	private View averageAwakeLayout;
	private View averageBedLayout;
	private View sumDistanceLayout;
	private View sumCaloriesLayout;
	private View sumSleepLayout;
	private View dialogView;

	/**
	 * The step and sleep cursors are opened in onCreateView and the day cursor in loadStatistics;
	 * all three are released only through closeCursors.
	 */
	private Cursor stepCursor;
	private Cursor sleepCursor;
	private Cursor dayCursor;

	/**
	 * weekFormat and monthFormat are built from the same year-month pattern; the week row adds an
	 * ordinal week-of-month label to tell weeks of one month apart.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat weekdayFormat;
	private SimpleDateFormat monthFormat;
	private SimpleDateFormat weekFormat;

	private Calendar calendar;
	private CalendarHelper calendarRangeHelper;
	/**
	 * Set in onCreateView from the chosen unit before updateSums and the distance dialog read it;
	 * false means distances are converted to miles.
	 */
	private boolean useKilometers = true;

	/**
	 * Filled from the day cursor: the highest column-2 value and the column-1 time of that row. A
	 * zero count makes the active-time row show noMeasureText and stay unclickable.
	 */
	private long bestActiveSteps = 0;
	private long bestActiveTime = 0;

	private String noMeasureText = "";
	private String periodFormat = "";
	private String infoFormat = "";
	/**
	 * Built in onCreateView as two zero-padded numbers, each followed by a localized hour or
	 * minute abbreviation; callers pass hours then minutes.
	 */
	private String durationFormat = "";

	/**
	 * firstDayTime comes from the last step row and lastDayTime from the first, because
	 * loadStatistics walks the cursors backwards. The sleep pair follows the same order, but
	 * lastSleepTime only moves on rows that have sleep data.
	 */
	private long firstDayTime = 0;
	private long lastDayTime = 0;
	private long firstSleepTime = 0;
	private long lastSleepTime = 0;

	/**
	 * Step totals of the best day, week and month; only showAnalysisDialog reads them.
	 */
	private long bestWeekSteps = 0;
	private long bestMonthSteps = 0;
	private long bestDaySteps = 0;

	/**
	 * dailyRecords holds one record per step-cursor row, in reverse cursor order; groupByWeek and
	 * groupByMonth read it, so it must be complete before they run.
	 */
	private ArrayList<ActivityRecord> dailyRecords;
	private ArrayList<ActivityRecord> weeklyRecords;
	private ArrayList<ActivityRecord> monthlyRecords;

	/**
	 * Scratch holder for the record being built in loadStatistics; it is set back to null after
	 * each add.
	 */
	private ActivityRecord record = null;

	/**
	 * Zero in any of these means no best value was found, and updateBestRecords then blanks that
	 * row and leaves it unclickable.
	 */
	private long bestDayTime = 0;
	private long bestWeekTime = 0;
	private long bestMonthTime = 0;

	/**
	 * dayCount is the step cursor's row count and sleepDayCount counts only sleep rows with a
	 * non-zero column 4 or 5; both are divisors for the averages and are checked for zero before
	 * dividing.
	 */
	private long dayCount = 0;
	private long sleepDayCount = 0;

	/**
	 * sumActiveTime is treated as minutes, since updateSums splits it by 1440 per day and 60 per
	 * hour; sumDistance is divided by 1000 to give kilometres.
	 */
	private long sumSteps = 0;
	private long sumCalories = 0;
	private long sumDistance = 0;
	private long sumActiveTime = 0;
	private long sumSoftSleepTime = 0;
	private long sumActualSleepTime = 0;
	private long sumAverageWakeUp12Time = 0;
	private long sumAverageWakeUp24Time = 0;

	/**
	 * averageWakeUp12Time backs the bed-time row and averageWakeUp24Time the wake-up row;
	 * averageActiveTime24 is the average sleep duration in minutes.
	 */
	private long averageSteps = 0;
	private long averageCalories = 0;
	private long averageActiveTime24 = 0;
	private long averageWakeUp12Time = 0;
	private long averageWakeUp24Time = 0;

	private Drawable actionBarBackground;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {

		// Inflated without attaching, because the caller adds the returned view itself, either the
		// framework or onConfigurationChanged through addView.
		View rootView = inflater.inflate(
				R.layout.fragment_profile_analysis_info, container, false);
		context = getActivity();
		actionBar = getActivity().getActionBar();

		// Inflated with no parent; setCustomView below supplies match-parent layout params when it
		// is placed in the action bar.
		customActionBarView = inflater.inflate(R.layout.action_bar_custom, null);

		// These display options are reversed in onDestroy() when the fragment is torn down.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		// Kept in a field so onDestroy can drop the reference.
		actionBarBackground = context.getResources().getDrawable(
				R.drawable.s_band_action_bar_bg);
		actionBar.setBackgroundDrawable(actionBarBackground);

		ActionBar.LayoutParams param = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);

		actionBar.setCustomView(customActionBarView, param);

		headerBtnLayout = customActionBarView
				.findViewById(R.id.header_btn_layout);

		headerText = (TextView) customActionBarView
				.findViewById(R.id.header_text);

		headerText.setText(R.string.act_header_my_activity);

		// The header button's click pops this fragment off the back stack in onClick.
		headerBtnLayout.setOnClickListener(this);

		preferences = getActivity().getSharedPreferences("Information",
				Context.MODE_PRIVATE);

		// The stored index picks an entry from unit_distance, defaulting to 0 when the preference
		// is unset; the stored value must be a valid index into that array.
		String unit = context.getResources().getStringArray(
				R.array.unit_distance)[preferences.getInt(
				"index_distance_unit", 0)];

		bestDayRow = rootView.findViewById(R.id.best_day_layout);
		bestDayLayout = rootView.findViewById(R.id.best_day_of_week_layout);
		bestWeekLayout = rootView.findViewById(R.id.best_week_layout);
		bestMonthLayout = rootView.findViewById(R.id.best_month_layout);

		bestActiveTimeLayout = rootView
				.findViewById(R.id.best_active_time_layout);

		averageStepsLayout = rootView.findViewById(R.id.average_steps_layout);
		averageCaloriesLayout = rootView
				.findViewById(R.id.average_calorie_layout);
		averageSleepLayout = rootView
				.findViewById(R.id.average_sleep_time_layout);
		averageAwakeLayout = rootView
				.findViewById(R.id.average_awake_time_layout);
		averageBedLayout = rootView.findViewById(R.id.average_bed_time_layout);

		sumDistanceLayout = rootView.findViewById(R.id.sum_distance_layout);
		sumCaloriesLayout = rootView.findViewById(R.id.sum_calorie_layout);
		sumSleepLayout = rootView.findViewById(R.id.sum_sleep_time_layout);

		bestDayText = (TextView) rootView.findViewById(R.id.best_day);
		bestDayOfWeekText = (TextView) rootView
				.findViewById(R.id.best_day_of_week);
		bestWeekText = (TextView) rootView.findViewById(R.id.best_week);
		bestMonthText = (TextView) rootView.findViewById(R.id.best_month);

		bestActiveTimeText = (TextView) rootView
				.findViewById(R.id.best_active_time);

		averageStepsText = (TextView) rootView.findViewById(R.id.average_steps);
		averageCaloriesText = (TextView) rootView
				.findViewById(R.id.average_calorie);
		averageSleepText = (TextView) rootView
				.findViewById(R.id.average_sleep_time);
		averageAwakeText = (TextView) rootView
				.findViewById(R.id.average_awake_time);
		averageBedText = (TextView) rootView
				.findViewById(R.id.average_bed_time);

		sumDistanceUnitText = (TextView) rootView
				.findViewById(R.id.sum_distance_unit);
		sumDistanceText = (TextView) rootView.findViewById(R.id.sum_distance);
		sumCaloriesText = (TextView) rootView.findViewById(R.id.sum_calorie);
		sumSleepText = (TextView) rootView.findViewById(R.id.sum_sleep_time);

		// All patterns come from string resources, so displayed dates follow the localized
		// formats.
		dateFormat = new SimpleDateFormat(
				context.getResources().getString(
						R.string.act_common_date_yyyy_mm_dd));
		weekdayFormat = new SimpleDateFormat(context.getResources().getString(
				R.string.act_common_date_EEEE));
		weekFormat = new SimpleDateFormat(context.getResources().getString(
				R.string.act_common_date_yyyy_mm));
		monthFormat = new SimpleDateFormat(context.getResources().getString(
				R.string.act_common_date_yyyy_mm));

		periodFormat = context.getResources().getString(
				R.string.act_body_period_display);

		infoFormat = context.getResources().getString(
				R.string.act_body_analysis_info_text);

		noMeasureText = context.getResources().getString(
				R.string.act_body_no_measure_time);

		durationFormat = "%02d"
				+ context.getResources().getString(
						R.string.act_common_abb_hour)
				+ " %02d"
				+ context.getResources().getString(R.string.act_common_abb_minute);

		// calendar fixes "now" for this pass: the step query is bounded by the start of today and
		// the sleep query by this instant, and loadStatistics bounds the day cursor by the
		// previous day of the same instant.
		calendar = Calendar.getInstance();
		calendarRangeHelper = new CalendarHelper(Calendar.getInstance());

		// The cursors must be set before loadStatistics, which reads them through the getters.
		// They are closed in onDestroy().
		setStepCursor(BandConnectionManager
				.getTrackerDatabase()
				.queryTodayPedosBefore(DateUtils.toMillis(DateUtils.startOfDay((calendar.getTimeInMillis())))));

		setSleepCursor(BandConnectionManager.getTrackerDatabase().queryTodaySleepsUntil(calendar.getTimeInMillis()));

		// The lists are created fresh on every call, including the rebuild in
		// onConfigurationChanged, and must exist before loadStatistics adds to them.
		dailyRecords = new ArrayList<>();
		weeklyRecords = new ArrayList<>();
		monthlyRecords = new ArrayList<>();

		// Only an exact match with the kilometre string selects kilometres; any other entry is
		// treated as miles and the label is replaced with the mile string.
		if (unit.equals(context.getResources().getString(R.string.act_common_kilometer)) == true) {
			useKilometers = true;
			sumDistanceUnitText.setText(unit);
			sumDistanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_km));
		} else {
			useKilometers = false;
			sumDistanceUnitText.setText(context.getResources().getString(
					R.string.act_common_mile));
			sumDistanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_mile));
		}

		// Order matters: loadStatistics fills every field that the three update methods render,
		// and useKilometers above must already be set when updateSums runs.
		loadStatistics();
		updateBestRecords();
		updateAverages();
		updateSums();

		return rootView;
	}

	@SuppressLint("SimpleDateFormat")
	private void updateAverages() {
		// averageSteps gates both rows, so the calories row shows "0" and is unclickable whenever
		// the steps average is zero.
		if (averageSteps == 0) {
			averageStepsText.setText("0");
			averageCaloriesText.setText("0");

			averageStepsLayout.setClickable(false);
			averageCaloriesLayout.setClickable(false);
		} else {
			averageStepsLayout.setClickable(true);
			averageCaloriesLayout.setClickable(true);

			averageStepsLayout.setOnClickListener(this);
			averageCaloriesLayout.setOnClickListener(this);

			averageStepsText.setText(String.valueOf(averageSteps));
			averageCaloriesText.setText(String.valueOf(averageCalories));
		}

		// Both are computed in loadStatistics as a day start plus an averaged offset, so
		// formatTimeForSetting can show them as a clock time.
		String averageBedTimeText = DateUtils.formatTimeForSetting(averageWakeUp12Time, context);

		String averageWakeUpTimeText = DateUtils.formatTimeForSetting(averageWakeUp24Time, context);

		// With averageActiveTime24 at 450, this gives 7 hours and 30 minutes, printed as 07 and 30
		// through durationFormat.
		String averageSleep = String.format(durationFormat,
				averageActiveTime24 / 60, averageActiveTime24 % 60);

		// One zero check on the duration blanks all three sleep rows; when sleepDayCount is zero,
		// every sleep average stays at its reset value of zero.
		if (averageActiveTime24 == 0) {
			averageAwakeText.setText(noMeasureText);
			averageBedText.setText(noMeasureText);
			averageSleepText.setText(noMeasureText);

			averageSleepLayout.setClickable(false);
			averageAwakeLayout.setClickable(false);
			averageBedLayout.setClickable(false);
		} else {
			averageSleepText.setText(averageSleep);
			// Screen readers get the duration with hour and minute words rather than the
			// abbreviated text.
			averageSleepText.setContentDescription(DateUtils.replaceColon(context, DateUtils.formatDuration(averageActiveTime24), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));
			averageAwakeText.setText(averageWakeUpTimeText);
			averageBedText.setText(averageBedTimeText);

			averageSleepLayout.setClickable(true);
			averageAwakeLayout.setClickable(true);
			averageBedLayout.setClickable(true);

			averageSleepLayout.setOnClickListener(this);
			averageAwakeLayout.setOnClickListener(this);
			averageBedLayout.setOnClickListener(this);
		}
	}

	private void updateSums() {
		// Splits total minutes into days, hours and minutes: 3000 minutes is 2 days (2880 minutes)
		// with 120 left, which is 2 hours and 0 minutes.
		long days = sumActiveTime / (1440);
		long hours = (sumActiveTime % (1440)) / 60;
		long minutes = (sumActiveTime % (1440)) % 60;

		if (sumActiveTime != 0) {
			sumSleepLayout.setClickable(true);
			sumSleepLayout.setOnClickListener(this);

			// The day count is prefixed only when at least one full day is present; below 1440
			// minutes only hours and minutes are shown.
			if (days > 0) {
				sumSleepText .setText(String.valueOf(days)
									+ context.getResources().getString(R.string.act_common_abb_day)
									+ " "
									+ String.format(durationFormat, hours, minutes));

				sumSleepText.setContentDescription(String.valueOf(days)
									+ context.getResources().getString(R.string.act_common_abb_day)
									+ DateUtils.replaceColon(context, DateUtils.formatDuration((hours * 60) + minutes), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));
			} else {
				sumSleepText.setText(String.format(durationFormat, hours, minutes));

				// With days at zero, sumActiveTime equals hours times 60 plus minutes, so the
				// total can be passed directly.
				sumSleepText.setContentDescription(DateUtils.replaceColon(context, DateUtils.formatDuration(sumActiveTime), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));
			}

		} else {
			sumSleepLayout.setClickable(false);
			sumSleepText.setText(noMeasureText);
		}

		// Distance and calories clickability are keyed on sumSteps, not on their own totals.
		if (sumSteps == 0) {
			sumDistanceText.setText("0.00");
			sumCaloriesText.setText("0");

			sumDistanceLayout.setClickable(false);
			sumCaloriesLayout.setClickable(false);
		} else {
			// Dividing by 1000 gives kilometres: a sumDistance of 5000 becomes 5.00.
			float sumKilometers = (float) sumDistance / 1000;

			if (useKilometers == true) {
				sumDistanceText.setText(String.format("%.2f", sumKilometers));
			} else {
				// kilometres to miles, rounded to two decimals
				float sumMiles = sumKilometers * 0.621382F;
				// For 5.0 km, sumMiles is 3.10691; times 100 is 310.691, rounded to 311, and
				// divided back gives 3.11.
				double roundNumber = Math.round(sumMiles * 100.0F) / 100.0;

				sumDistanceText.setText(String.format("%.2f", roundNumber));
			}

			sumCaloriesText.setText(String.valueOf(sumCalories));
			sumDistanceLayout.setClickable(true);
			sumCaloriesLayout.setClickable(true);

			sumDistanceLayout.setOnClickListener(this);
			sumCaloriesLayout.setOnClickListener(this);
		}

	}

	/**
	 * Renders the best day, weekday, active time, week and month rows; a zero value blanks the row
	 * and leaves it unclickable, and a row registers the click listener only when it has a value.
	 */
	private void updateBestRecords() {
		if (bestDayTime == 0) {
			bestDayText.setText("");
			bestDayOfWeekText.setText("");
			bestDayRow.setClickable(false);
			bestDayLayout.setClickable(false);
		} else {
			// The date row and the weekday row show the same bestDayTime, one as a full date and
			// one as the day name.
			bestDayText.setText(dateFormat.format(bestDayTime));
			bestDayOfWeekText.setText(weekdayFormat.format(bestDayTime));
			bestDayRow.setClickable(true);
			bestDayLayout.setClickable(true);
			bestDayRow.setOnClickListener(this);
			bestDayLayout.setOnClickListener(this);
		}

		// This row is keyed on bestActiveSteps rather than on bestActiveTime.
		if (bestActiveSteps == 0) {
			bestActiveTimeText.setText(noMeasureText);
			bestActiveTimeLayout.setClickable(false);
		} else {
			String bestActiveTimeString = DateUtils.formatTimeForSetting(
					bestActiveTime, context);
			bestActiveTimeText.setText(bestActiveTimeString);
			bestActiveTimeLayout.setClickable(true);
			bestActiveTimeLayout.setOnClickListener(this);
		}

		if (bestWeekTime == 0) {
			bestWeekText.setText("");
			bestWeekLayout.setClickable(false);
		} else {
			String weekTimeText = weekFormat.format(bestWeekTime);
			String weekOfDayText = "";

			// getWeekOfMonth's result picks an ordinal label: 1 to 5 map to their own strings, and
			// any other value falls to the 6th label. showAnalysisDialog repeats the same mapping,
			// so the two must change together.
			long weekOfTime = DateUtils.getWeekOfMonth(bestWeekTime);

			switch ((int) weekOfTime) {
			case 1:
				weekOfDayText = context.getResources().getString(R.string.act_common_1st);
				break;
			case 2:
				weekOfDayText = context.getResources().getString(R.string.act_common_2nd);
				break;
			case 3:
				weekOfDayText = context.getResources().getString(R.string.act_common_3rd);
				break;
			case 4:
				weekOfDayText = context.getResources().getString(R.string.act_common_4th);
				break;
			case 5:
				weekOfDayText = context.getResources().getString(R.string.act_common_5th);
				break;
			default:
				weekOfDayText = context.getResources().getString(R.string.act_common_6th);
				break;
			}

			String weekFullLayoutText = weekTimeText + " " + weekOfDayText;

			bestWeekText.setText(weekFullLayoutText);
			bestWeekLayout.setClickable(true);
			bestWeekLayout.setOnClickListener(this);
		}

		if (bestMonthTime == 0) {
			bestMonthText.setText("");
			bestMonthLayout.setClickable(false);
		} else {
			bestMonthText.setText(monthFormat.format(bestMonthTime));
			bestMonthLayout.setClickable(true);
			bestMonthLayout.setOnClickListener(this);
		}

	}

	/**
	 * Reads the day, step and sleep cursors from last row to first and sets every best, sum,
	 * average and first/last time field, then fills the weekly and monthly lists from
	 * dailyRecords. The cursors are read in place and left open here; closeCursors closes them.
	 */
	private void loadStatistics() {
		Cursor stepsCursor = getStepCursor();
		Cursor sleepCursor = getSleepCursor();

		long dailySumSteps = 0;
		long dailySumCalories = 0;
		long dailySumDistance = 0;
		long dailySumSoftSleepTime = 0;
		long dailySumActualSleepTime = 0;
		long dailySumActiveTime = 0;

		long bestDay = 0;
		long bestStep = 0;

		// The day cursor is kept in a field so closeCursors can release it along with the other
		// two.
		dayCursor = BandConnectionManager.getTrackerDatabase().queryPedometersUntil(calendarRangeHelper.getPreviousDayMillis(calendar.getTimeInMillis()));

		if (dayCursor != null) {
			// Walking backwards with <= means that among rows tied for the top column-2 value, the
			// one nearest the first row wins: if positions 3 and 0 both hold 900, position 0's
			// time is kept.
			dayCursor.moveToLast();

			do {
				if (bestDay <= dayCursor.getLong(2)) {
					bestDay = dayCursor.getLong(2);

					bestActiveSteps = dayCursor.getLong(2);

					bestActiveTime = DateUtils.toMillis(
							dayCursor.getLong(1));
				}
			} while (dayCursor.moveToPrevious());
		}

		// Reset before recomputing, so a rerun from onConfigurationChanged with empty counts
		// leaves them at zero rather than at earlier values.
		averageSteps = 0;
		averageCalories = 0;
		averageActiveTime24 = 0;
		averageWakeUp12Time = 0;
		averageWakeUp24Time = 0;

		if (stepsCursor != null) {
			// Every row counts as a day, including rows with zero steps, so such rows lower the
			// averages.
			dayCount = stepsCursor.getCount();

			stepsCursor.moveToLast();

			// Taken from the last row before the loop starts, so it is the period start only if
			// the cursor is ordered by ascending time.
			firstDayTime = DateUtils.toMillis(
					stepsCursor.getLong(1));

			do {
				long dayInMillis = DateUtils.toMillis(
						stepsCursor.getLong(1));

				// Strict < keeps the first maximum met; since the walk starts at the last row,
				// ties go to the row nearest the end of the cursor.
				if (bestStep < stepsCursor.getLong(2)) { // daySteps
					bestStep = stepsCursor.getLong(2);
					bestDayTime = dayInMillis;
					bestDaySteps = bestStep;
				}

				// Each row becomes one daily record with time, distance (column 3), calories
				// (column 4), steps (column 2) and level (column 5).
				record = new ActivityRecord();

				record.setTime(dayInMillis);
				record.setDistance(stepsCursor.getLong(3));
				record.setCalories(stepsCursor.getLong(4));
				record.setSteps(stepsCursor.getLong(2));
				record.setLevel(stepsCursor.getInt(5));

				dailyRecords.add(record);
				record = null;

				dailySumSteps += stepsCursor.getLong(2);
				dailySumCalories += stepsCursor.getLong(4);
				dailySumDistance += stepsCursor.getLong(3);

				// Overwritten on every pass, so it ends as the first row's time.
				lastDayTime = DateUtils.toMillis(
						stepsCursor.getLong(1));

			} while (stepsCursor.moveToPrevious());

			sumSteps = dailySumSteps;
			sumCalories = dailySumCalories;
			sumDistance = dailySumDistance;

			long bestWeekStep = 0;
			long bestMonthStep = 0;

			// Grouping runs only after the loop, because both groupers read the complete
			// dailyRecords list.
			weeklyRecords.addAll(groupByWeek());
			monthlyRecords.addAll(groupByMonth());

			// Strict < gives ties to the earliest bucket in list order; if every total is zero,
			// bestWeekTime keeps its previous value, zero on the first run.
			for (int i = 0, size = weeklyRecords.size(); i < size; i++) {
				long weeklySteps = weeklyRecords.get(i).steps;

				if (bestWeekStep < weeklySteps) {
					bestWeekStep = weeklySteps;
					bestWeekTime = weeklyRecords.get(i).time;
					bestWeekSteps = bestWeekStep;
				}
			}

			for (int i = 0, size = monthlyRecords.size(); i < size; i++) {
				long monthlySteps = monthlyRecords.get(i).steps;

				if (bestMonthStep < monthlySteps) {
					bestMonthStep = monthlySteps;
					bestMonthTime = monthlyRecords.get(i).time;
					bestMonthSteps = bestMonthStep;
				}
			}
		}

		if (sleepCursor != null) {
			sleepCursor.moveToLast();

			sleepDayCount = 0;

			// Taken from the last row whether or not that row has sleep data, unlike
			// lastSleepTime, which only qualifying rows set.
			firstSleepTime = DateUtils.toMillis(
					sleepCursor.getLong(1));

			do { // skip days without any sleep data
				// A day counts toward the sleep sums and sleepDayCount only if column 4 or column
				// 5 is non-zero. Column 6 is summed into sumActiveTime only for those days. The bed
				// and wake times (columns 4 and 5) are summed as times of day, from the start of the
				// wake-up day, so a bed time before midnight counts as negative.
				if (!(sleepCursor.getLong(4) == 0 && sleepCursor.getLong(5) == 0)) {
					dailySumActiveTime += sleepCursor.getLong(6);
					dailySumSoftSleepTime += sleepCursor.getLong(4) - DateUtils.startOfDay(sleepCursor.getLong(5));
					dailySumActualSleepTime += sleepCursor.getLong(5) - DateUtils.startOfDay(sleepCursor.getLong(5));

					// lastSleepTime ends as the qualifying row nearest the first position, and its
					// day later anchors the averaged bed and wake offsets.
					lastSleepTime = DateUtils.toMillis(
							sleepCursor.getLong(1));

					sleepDayCount += 1;
				}
			} while (sleepCursor.moveToPrevious());

			// Assigned only when the sleep cursor exists; without one these fields keep whatever
			// they already held.
			sumActiveTime = dailySumActiveTime;
			sumSoftSleepTime = dailySumSoftSleepTime;
			sumActualSleepTime = dailySumActualSleepTime;
		}

		// Integer division truncates: 25000 steps over 3 days gives 8333.
		if (dayCount > 0) {
			averageSteps = sumSteps / dayCount;
			averageCalories = sumCalories / dayCount;
		}

		if (sleepDayCount > 0) {
			averageActiveTime24 = sumActiveTime / sleepDayCount;
			// The averaged offsets are anchored on the start of lastSleepTime's day so they can be
			// formatted as a clock time; offsets of -60 and -30 average to -45, a point 45 units
			// before that day's start.
			averageWakeUp12Time = DateUtils.startOfDay(lastSleepTime) + sumSoftSleepTime / sleepDayCount;
			averageWakeUp24Time = DateUtils.startOfDay(lastSleepTime) + sumActualSleepTime / sleepDayCount;
		}

	}

	/**
	 * Folds adjacent daily records into weekly buckets: previousTime is the time of the day that
	 * opened the current bucket and index points at that bucket. A record joins the bucket only
	 * when calendarRangeHelper puts it in the same week as that opening day, so records of one
	 * week merge only when they are adjacent in the list.
	 */
	private ArrayList<ActivityRecord> groupByWeek() {
		int index = -1;
		long previousTime = 0;

		ArrayList<ActivityRecord> weeklyActivityRecords = new ArrayList<>();

		for (int i = 0, size = dailyRecords.size(); i < size; i++) {
			long currentTime = dailyRecords.get(i).time;

			// Zero-time records are logged and left out of every bucket. For the first kept
			// record, previousTime is 0 and index is -1, so the same-week test must fail there or
			// set(-1, ...) would throw.
			if (currentTime == 0) {
				AppLogger.logVerbose(LOG_TAG, "1970. 01. 01");
			} else if (calendarRangeHelper.isSameWeek(previousTime, currentTime)) {
				// The merged bucket takes the newly added day's time and the summed steps,
				// calories, distance, level and extra, so a bucket's time ends as its last merged
				// day, which becomes bestWeekTime when that bucket wins.
				weeklyActivityRecords
						.set(index,
								new ActivityRecord(
										dailyRecords.get(i).time,
										(weeklyActivityRecords.get(index).steps + dailyRecords
												.get(i).steps),
										(weeklyActivityRecords.get(index).calories + dailyRecords
												.get(i).calories),
										(weeklyActivityRecords.get(index).distance + dailyRecords
												.get(i).distance),
										(weeklyActivityRecords.get(index).level + dailyRecords
												.get(i).level),
										(weeklyActivityRecords.get(index).extra + dailyRecords
												.get(i).extra)));
			} else {
				weeklyActivityRecords.add(new ActivityRecord(
						dailyRecords.get(i).time, dailyRecords.get(i).steps,
						dailyRecords.get(i).calories, dailyRecords.get(i).distance,
						dailyRecords.get(i).level, dailyRecords.get(i).extra));

				// index and previousTime move only when a bucket opens; merges leave them alone.
				index++;

				previousTime = currentTime;
			}
		}
		return weeklyActivityRecords;
	}

	/**
	 * Folds records the same way as groupByWeek but by calendar month, with no zero-time skip, and
	 * builds records with the constructor that takes no extra value.
	 */
	private ArrayList<ActivityRecord> groupByMonth() {
		int index = -1;
		long previousTime = 0;

		ArrayList<ActivityRecord> monthlyActivityRecords = new ArrayList<>();

		for (int i = 0, size = dailyRecords.size(); i < size; i++) {
			long currentTime = dailyRecords.get(i).time;

			if (calendarRangeHelper.isSameMonth(previousTime, currentTime)) {
				monthlyActivityRecords.set(
						index,
						new ActivityRecord(dailyRecords.get(i).time,
								(monthlyActivityRecords.get(index).steps + dailyRecords
										.get(i).steps),
								(monthlyActivityRecords.get(index).calories + dailyRecords
										.get(i).calories),
								(monthlyActivityRecords.get(index).distance + dailyRecords
										.get(i).distance),
								(monthlyActivityRecords.get(index).level + dailyRecords
										.get(i).level)));
			} else {
				monthlyActivityRecords.add(new ActivityRecord(
						dailyRecords.get(i).time, dailyRecords.get(i).steps,
						dailyRecords.get(i).calories, dailyRecords.get(i).distance,
						dailyRecords.get(i).level));

				index++;

				previousTime = currentTime;
			}
		}

		return monthlyActivityRecords;
	}

	/**
	 * onCreateView sets the step and sleep cursors through these accessors and loadStatistics
	 * reads them back; closeCursors uses the fields directly.
	 */
	private Cursor getStepCursor() {
		return stepCursor;
	}

	private void setStepCursor(Cursor stepCursor) {
		this.stepCursor = stepCursor;
	}

	private Cursor getSleepCursor() {
		return sleepCursor;
	}

	private void setSleepCursor(Cursor sleepCursor) {
		this.sleepCursor = sleepCursor;
	}

	/**
	 * Builds and shows a detail dialog for the clicked row id, filling title, body, unit and date
	 * from the fields loadStatistics set; each call inflates a fresh dialog view. An id outside
	 * the switch leaves all four texts empty.
	 */
	public void showAnalysisDialog(int id) {

		dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.analysis_dialog, null);

		String dialogTitle = "";
		String dialogBody = "";
		String dialogUnit = "";
		String dialogDate = "";

		// Only a dialog that is showing is dismissed and cleared; otherwise the old one is simply
		// replaced when builder.create() assigns the field below.
		if (dialog != null) {
			if (dialog.isShowing() == true) {
				dialog.dismiss();
				dialog = null;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);

		TextView unitText = (TextView) dialogView
				.findViewById(R.id.analysis_unit);
		TextView bodyText = (TextView) dialogView
				.findViewById(R.id.analysis_body);
		TextView dateText = (TextView) dialogView
				.findViewById(R.id.analysis_date);

		switch (id) {
		// best_day_layout is the bestDayRow view; its dialog shows bestDaySteps with the full
		// date, and the weekday case below shows the same count with the day name.
		case R.id.best_day_layout:
			dialogTitle = context.getResources().getString(R.string.act_header_day);
			dialogUnit = context.getResources().getString(R.string.act_common_steps_small);
			dialogBody = String.valueOf(bestDaySteps);
			dialogDate = String.format(infoFormat, dateFormat.format(bestDayTime));
			break;

		case R.id.best_day_of_week_layout:
			dialogTitle = context.getResources().getString(R.string.act_mbody_day_of_the_week);
			dialogUnit = context.getResources().getString(R.string.act_common_steps_small);
			dialogBody = String.valueOf(bestDaySteps);
			dialogDate = String.format(infoFormat, weekdayFormat.format(bestDayTime));
			break;

		case R.id.best_week_layout:
			dialogTitle = context.getResources().getString(R.string.act_header_week);
			dialogUnit = context.getResources().getString(R.string.act_common_steps_small);
			dialogBody = String.valueOf(bestWeekSteps);

			// Builds the week label the same way as updateBestRecords, so both show the same text.
			String weekTimeText = weekFormat.format(bestWeekTime);
			String weekOfDayText = "";

			long weekOfTime = DateUtils.getWeekOfMonth(bestWeekTime);

			switch ((int) weekOfTime) {
			case 1:
				weekOfDayText = context.getResources().getString(R.string.act_common_1st);
				break;
			case 2:
				weekOfDayText = context.getResources().getString(R.string.act_common_2nd);
				break;
			case 3:
				weekOfDayText = context.getResources().getString(R.string.act_common_3rd);
				break;
			case 4:
				weekOfDayText = context.getResources().getString(R.string.act_common_4th);
				break;
			case 5:
				weekOfDayText = context.getResources().getString(R.string.act_common_5th);
				break;
			default:
				weekOfDayText = context.getResources().getString(R.string.act_common_6th);
				break;
			}

			String weekFullLayoutText = weekTimeText + " " + weekOfDayText;
			dialogDate = String.format(infoFormat, weekFullLayoutText);
			break;

		case R.id.best_month_layout:
			dialogTitle = context.getResources().getString(R.string.act_header_month);
			dialogUnit = context.getResources().getString(R.string.act_common_steps_small);
			dialogBody = String.valueOf(bestMonthSteps);
			dialogDate = String.format(infoFormat, monthFormat.format(bestMonthTime));
			break;

		// The date line here is a clock time from formatTimeForSetting, not a period passed
		// through infoFormat.
		case R.id.best_active_time_layout:
			dialogTitle = context.getResources().getString(R.string.act_mbody_time_of_day);
			dialogUnit = context.getResources().getString(R.string.act_common_steps_small);
			dialogBody = String.valueOf(bestActiveSteps);
			dialogDate = DateUtils.formatTimeForSetting(
					bestActiveTime, context);
			break;

		case R.id.average_steps_layout:
			dialogTitle = context.getResources().getString(R.string.act_common_steps_big);
			dialogUnit = context.getResources().getString(R.string.act_common_steps_small);
			dialogBody = String.valueOf(averageSteps);
			dialogDate = String.format(periodFormat,
					dateFormat.format(firstDayTime),
					dateFormat.format(lastDayTime));
			break;

		case R.id.average_calorie_layout:
			dialogTitle = context.getResources().getString(R.string.act_body_calories_common);
			dialogUnit = context.getResources().getString(R.string.act_common_calorie);
			dialogBody = String.valueOf(averageCalories);
			dialogDate = String.format(periodFormat,
					dateFormat.format(firstDayTime),
					dateFormat.format(lastDayTime));
			unitText.setContentDescription(context.getResources().getString(R.string.act_talkback_kilocalories));
			break;

		case R.id.average_sleep_time_layout:
			dialogTitle = context.getResources().getString(R.string.act_common_sleep_duration_abb);
			dialogBody = String.valueOf(String.format(durationFormat,
					averageActiveTime24 / 60, averageActiveTime24 % 60));
			dialogDate = String.format(periodFormat,
					dateFormat.format(firstSleepTime),
					dateFormat.format(lastSleepTime));

			bodyText.setContentDescription(DateUtils.replaceColon(context, DateUtils
							.formatDuration(averageActiveTime24), context.getResources()
					.getString(R.string.act_talkback_hours), context
					.getResources().getString(R.string.act_talkback_minutes)));
			break;

		case R.id.average_awake_time_layout:
			dialogTitle = context.getResources().getString(R.string.act_mbody_wake_up_time);

			// In 12-hour mode the hour and minute go into the body and AM/PM into the unit line;
			// otherwise the unit stays empty and the body is the full formatted time.
			if (DateUtils.getTimeFormatSetting(context).equals("12")) {
				dialogBody = DateUtils.formatHourMinute12(averageWakeUp24Time);
				dialogUnit = DateUtils.formatAmPm(averageWakeUp24Time);
			} else {
				dialogBody = DateUtils.formatTimeForSetting(averageWakeUp24Time,
						context);
			}

			dialogDate = String.format(periodFormat,
					dateFormat.format(firstSleepTime),
					dateFormat.format(lastSleepTime));
			break;

		case R.id.average_bed_time_layout:
			dialogTitle = context.getResources().getString(
					R.string.act_mbody_abb_to_fall_asleep);

			// Same 12-hour split as the wake-up case, applied to the bed-time value.
			if (DateUtils.getTimeFormatSetting(context).equals("12")) {
				dialogBody = DateUtils.formatHourMinute12(averageWakeUp12Time);
				dialogUnit = DateUtils.formatAmPm(averageWakeUp12Time);
			} else {
				dialogBody = DateUtils.formatTimeForSetting(averageWakeUp12Time,
						context);
			}

			dialogDate = String.format(periodFormat,
					dateFormat.format(firstSleepTime),
					dateFormat.format(lastSleepTime));
			break;

		case R.id.sum_distance_layout:
			dialogTitle = context.getResources().getString(
					R.string.act_body_distance_common);

			// Same kilometre and mile conversion as updateSums, so the dialog and the row show the
			// same number.
			float sumKilometers = (float) sumDistance / 1000;

			if (useKilometers == true) {
				dialogBody = String.format("%.2f", sumKilometers);
				dialogUnit = context.getResources().getString(R.string.act_common_kilometer);
				unitText.setContentDescription(context.getResources().getString(R.string.act_talkback_km));
			} else {
				float sumMiles = sumKilometers * 0.621382F;
				double roundNumber = Math.round(sumMiles * 100.0F) / 100.0;

				dialogBody = String.format("%.2f", roundNumber);
				dialogUnit = context.getResources().getString(
						R.string.act_common_mile);
				unitText.setContentDescription(context.getResources().getString(R.string.act_talkback_mile));
			}

			dialogDate = String.format(periodFormat,
					dateFormat.format(firstDayTime),
					dateFormat.format(lastDayTime));
			break;
		case R.id.sum_calorie_layout:
			dialogTitle = context.getResources().getString(
					R.string.act_body_calories_common);
			dialogUnit = context.getResources().getString(R.string.act_common_calorie);
			dialogBody = String.valueOf(sumCalories);
			dialogDate = String.format(periodFormat,
					dateFormat.format(firstDayTime),
					dateFormat.format(lastDayTime));
			unitText.setContentDescription(context.getResources().getString(R.string.act_talkback_kilocalories));
			break;
		case R.id.sum_sleep_time_layout:
			// Same day, hour and minute split as updateSums: 3000 minutes gives 2 days, 2 hours
			// and 0 minutes.
			long days = sumActiveTime / (1440);
			long hours = (sumActiveTime % (1440)) / 60;
			long minutes = (sumActiveTime % (1440)) % 60;

			if (days > 0) {
				dialogBody = String
						.valueOf(days)
						+ context.getResources().getString(
								R.string.act_common_abb_day)
						+ " "
						+ String.format(durationFormat, hours, minutes);

				// The spoken form passes an hours:minutes string to replaceColon together with the
				// hour and minute words.
				bodyText.setContentDescription(
						String.valueOf(days) +
						context.getResources().getString(R.string.act_common_abb_day) +
						DateUtils.replaceColon(context, String.format("%02d:%02d", hours, minutes), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));

			} else {
				dialogBody = String.format(durationFormat, hours, minutes);
				bodyText.setContentDescription(DateUtils.replaceColon(context, String.format("%02d:%02d", hours, minutes), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));
			}

			dialogTitle = context.getResources().getString(
					R.string.act_common_sleep_duration_abb);
			dialogDate = String.format(periodFormat,
					dateFormat.format(firstSleepTime),
					dateFormat.format(lastSleepTime));
			break;
		}

		// The listener reads the dialog field when clicked, by which time it holds the dialog
		// created below, so tapping the content closes it.
		dialogView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The body text shrinks as it grows longer: 13 or more characters get 35dip, 11 or 12 get
		// 40, 9 or 10 get 50, 7 or 8 get 55, and 6 or fewer get 67, so "8333" stays at 67.
		int length = dialogBody.length();

		if (length >= 13) {
			bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
		} else if (length >= 11) {
			bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		} else if (length > 10) {
			bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
		} else if (length > 8) {
			bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
		} else if (length > 6) {
			bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
		} else {
			bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 67);
		}

		builder.setTitle(dialogTitle);
		unitText.setText(dialogUnit);
		bodyText.setText(dialogBody);
		dateText.setText(dialogDate);

		// Assigned to the field before show(), so the next call and the content click handler can
		// reach it.
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onDestroy() {
		// Restores the standard action bar, drops the drawable reference and closes the cursors
		// before handing off to the superclass.
		AppLogger.logVerbose(LOG_TAG, "onDestroy()");

		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);

		if (actionBarBackground != null) {
			actionBarBackground = null;
		}

		closeCursors();

		super.onDestroy();
	}

	/**
	 * Each cursor is nulled after closing, so the call from onConfigurationChanged followed later
	 * by the one from onDestroy never closes a cursor twice.
	 */
	private void closeCursors() {
		if (stepCursor != null) {
			stepCursor.close();
			stepCursor = null;
		}
		if (sleepCursor != null) {
			sleepCursor.close();
			sleepCursor = null;
		}
		if (dayCursor != null) {
			dayCursor.close();
			dayCursor = null;
		}
	}

	@Override
	public void onClick(View v) {
		// The header button pops the back stack; every statistic row id goes straight to
		// showAnalysisDialog, which switches on the same ids, so a new row needs a case in both
		// places.
		switch (v.getId()) {
		case R.id.header_btn_layout:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.best_day_layout:
		case R.id.best_day_of_week_layout:
		case R.id.best_week_layout:
		case R.id.best_month_layout:
		case R.id.best_active_time_layout:
		case R.id.average_steps_layout:
		case R.id.average_calorie_layout:
		case R.id.average_sleep_time_layout:
		case R.id.average_awake_time_layout:
		case R.id.average_bed_time_layout:
		case R.id.sum_distance_layout:
		case R.id.sum_calorie_layout:
		case R.id.sum_sleep_time_layout:
			showAnalysisDialog(v.getId());
			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the screen in place: the old children are removed, the cursors closed, and
		// onCreateView reruns to requery the database, recompute the statistics and set up the
		// action bar again.
		ViewGroup viewGroup = (ViewGroup) this.getView();
		viewGroup.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Closed first because onCreateView opens fresh cursors into the same fields, which would
		// otherwise leave the old ones open with no reference.
		closeCursors();
		// The root view is passed only as the container for layout params, since onCreateView
		// inflates without attaching; addView then attaches the new tree.
		View view = onCreateView(inflater, viewGroup, null);
		viewGroup.addView(view);

		super.onConfigurationChanged(newConfig);
	}

}
