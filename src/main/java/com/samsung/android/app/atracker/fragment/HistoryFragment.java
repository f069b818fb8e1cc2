/*
 * Shows one of three history lists chosen by the "ACTION" intent extra: 1000 for daily step
 * records, 1001 for challenge trial records and 1002 for sleep records. onCreateView reads the
 * extras and binds the views, then loadData opens database cursors through BandConnectionManager,
 * turns their rows into record lists and shows either the list or the empty view. refreshStepList
 * and refreshSleepList group those records by day, week or month according to dayPeriod, build an
 * adapter sorted newest first and bind it through applyAdapter. Tab clicks change dayPeriod and
 * rebuild the list. Item clicks pass the chosen record to History_graph_activity. The cursors are
 * held in fields and closed by closeCursors when the view is destroyed or rebuilt.
 */
package com.samsung.android.app.atracker.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.graph.ActivityRecord;
import com.samsung.android.app.atracker.graph.GraphEntry;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.HistoryAdapter;
import com.samsung.android.app.atracker.trophy.JogHistoryAdapter;
import com.samsung.android.app.atracker.trophy.SleepHistoryAdapter;
import com.samsung.android.app.atracker.trophy.TrialRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

@SuppressLint("SimpleDateFormat")
public class HistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Prefix used on every log line written by this class.
	 */
	public static final String LOG_TAG = "[ActivityTracker][" + HistoryFragment.class.getSimpleName() + "]";

	/**
	 * Read from the "ACTION" extra in onCreateView; 1000 is steps, 1001 is trial history and 1002
	 * is sleep, and every switch in this class branches on it.
	 */
	private int actionType;
	private SimpleDateFormat timeFormat;
	private Context context;
	private ListView listView;
	private View emptyView;
	private View listDivider;
	private LinearLayout tabBar;
	private TextView dayTab;
	private TextView weekTab;
	private TextView monthTab;

	/**
	 * The cursors stay open after loading because getStepGoal and getSleepGoal rescan rangeCursor
	 * for each record; closeCursors closes all four.
	 */
	private Cursor dayCursor = null;
	private Cursor sleepCursor = null;
	private Cursor summaryCursor = null;
	private Cursor rangeCursor = null;

	/**
	 * Current time, with the first day of the week taken from the app setting; the build methods
	 * use its start of day as the cutoff for which rows are listed.
	 */
	private            Calendar       calendar        = null;
	private            CalendarHelper dateRange       = null;
	private            long           currentTime     = 0;

	/**
	 * dayItems backs the step adapter, while stepItems keeps the per-day records that the week and
	 * month groupings are rebuilt from on each tab change.
	 */
	private            ArrayList<ActivityRecord> dayItems        = null;
	private            ArrayList<ActivityRecord> stepItems       = null;
	private            ActivityRecord            stepItem        = null;

	/**
	 * sleepItems backs the sleep adapter, while sleepRecords keeps the per-day sleep records that
	 * the week and month groupings are built from.
	 */
	private            ArrayList<GraphEntry>     sleepItems      = null;
	private            ArrayList<GraphEntry>     sleepRecords    = null;
	private            GraphEntry                sleepItem       = null;

	private            SleepHistoryAdapter       sleepAdapter    = null;
	private            JogHistoryAdapter         dayAdapter      = null;
	private            History_graph_activity    graphActivity;

	private            ArrayList<TrialRecord>    historyItems    = null;
	private            HistoryAdapter            historyAdapter  = null;
	private            TrialRecord               historyItem     = null;

	/**
	 * 0 is day, 1 is week and 2 is month, matching the three tabs; it starts from the "TABINDEX"
	 * extra.
	 */
	private 		   int dayPeriod 			  = 0;
	/**
	 * Step count from the "CURRENTSTREAM_STEP" extra; buildDayItems uses it in place of today's
	 * stored step value.
	 */
	private 		   long extraStep 			  = 0;

	private Cursor getRangeCursor() {
		return rangeCursor;
	}

	private void setRangeCursor(Cursor rc) {
		this.rangeCursor = rc;
	}

	private Cursor getSleepCursor() {
		return this.sleepCursor;
	}

	private void setSleepCursor(Cursor sleepCursor) {
		this.sleepCursor = sleepCursor;
	}

	private Cursor getDayCursor() {
		return dayCursor;
	}

	private void setDayCursor(Cursor dayCursor) {
		this.dayCursor = dayCursor;
	}

	private Cursor getSummaryCursor() {
		return summaryCursor;
	}

	private void setSummaryCursor(Cursor summaryCursor) {
		this.summaryCursor = summaryCursor;
	}

	private int getDayPeriod() {
		return dayPeriod;
	}

	private void setDayPeriod(int dayPeriod) {
		this.dayPeriod = dayPeriod;
	}

	private long getExtraStep() {
		return extraStep;
	}

	private void setExtraStep(long extraStep) {
		this.extraStep = extraStep;
	}

	public HistoryFragment() {

	}

	/**
	 * Set initial history cursor , historyItem inside of array and Adapters
	 */
	private void loadData() {
		calendar = Calendar.getInstance();

		// The weekUnit flag picks Sunday-first weeks when true and Monday-first weeks otherwise.
		if (ATrackerMain.getInstance().weekUnit == true) {
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		} else {
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
		}

		dateRange   = new CalendarHelper(Calendar.getInstance());
		currentTime = calendar.getTimeInMillis();

		switch (actionType) {
		// The range cursor has to be set before buildDayItems runs, because getStepGoal reads it
		// for every row; otherwise each goal falls back to 10000.
		case 1000: // step data
			stepItems   = new ArrayList<ActivityRecord>();
			setDayCursor(queryDayCursorFromManager(currentTime));
			setRangeCursor(queryRangeCursor(currentTime));
			if (null != getDayCursor()) {
				// buildDayItems returns null only when there is no cursor, which is checked here,
				// so stepItems stays a non-null list for the size check below.
				stepItems = buildDayItems(currentTime);
			}
			if (stepItems.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				listDivider.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listDivider.setVisibility(View.VISIBLE);
			}
			refreshStepList();
			break;

		case 1001: // history data
			historyItems = new ArrayList<TrialRecord>();
			// queryHistoryCursor fills historyItems as a side effect, so the size check that
			// follows already sees the loaded rows.
			setSummaryCursor(queryHistoryCursor());
			if (historyItems.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				listDivider.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listDivider.setVisibility(View.VISIBLE);
			}

			if (getSummaryCursor() != null) {
				historyAdapter = new HistoryAdapter(context, R.layout.history_list_item, historyItems);
				historyAdapter.sort(new Comparator<TrialRecord>() {

					@Override
					public int compare(TrialRecord lhs, TrialRecord rhs) {
						// Later dates sort first, so the newest trial is at the top.
						return (lhs.date > rhs.date) ? -1 : 1;
					}
				});
			}
			break;

		case 1002: // sleep data
			sleepRecords     = new ArrayList<GraphEntry>();
			// timeFormat must exist before buildSleepItems runs, because getSleepGoal parses each
			// day's goal time with it.
			timeFormat  = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_hh_mm));
			setSleepCursor(queryDayCursor(currentTime));
			setRangeCursor(queryRangeCursor(currentTime));
			if (null != getSleepCursor()) {
				sleepRecords = buildSleepItems();
			}
			if (sleepRecords.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				listDivider.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listDivider.setVisibility(View.VISIBLE);
			}

			// refreshSleepList binds the adapter itself; onCreateView binds it once more after
			// loadData returns.
			refreshSleepList();
			break;
		}
	}

	private void applyAdapter() {
		// Any actionType other than the three known values leaves the list's adapter unchanged.
		switch (actionType) {
		case 1000:
			this.listView.setAdapter(dayAdapter);
			break;

		case 1001:
			this.listView.setAdapter(historyAdapter);
			break;

		case 1002:
			this.listView.setAdapter(sleepAdapter);
			break;
		}
	}

	/**
	 * Groups the step records by month.
	 */
	private ArrayList<ActivityRecord> buildMonthStepItems() {
		int cnt = 0;
		int pos = -1;
		// The group key starts at 0, so the first record normally opens a new group; after that,
		// each record is compared with the date of the record that opened the current group.
		long tempYearMonth = 0;
		ArrayList<ActivityRecord> result = new ArrayList<ActivityRecord>();
		ArrayList<ActivityRecord> temp = new ArrayList<ActivityRecord>();

		// Only records next to each other are merged, so the grouping depends on stepItems keeping
		// same-month records together; for example, 3 Mar, 10 Mar and 2 Apr give a March entry
		// with dayCount 2 and an April entry with dayCount 1.
		result.addAll(stepItems);
		for (int i = 0, c = result.size(); i < c; i++) {
			long date = result.get(i).date;

			if(dateRange.isSameMonth(tempYearMonth, date) == true) {
				pos = temp.size() - 1;
				cnt++;

				// The group entry is replaced by one whose step, calorie, distance, goal and flag
				// are running sums, whose date is the latest merged record's date and whose
				// dayCount is cnt.
				temp.set(pos, new ActivityRecord(result.get(i).date, temp.get(pos).step + result.get(i).step,
												 temp.get(pos).calorie + result.get(i).calorie, temp.get(pos).distance + result.get(i).distance, temp.get(pos).goal + result.get(i).goal, temp.get(pos).flag + result.get(i).flag , cnt));
			} else {
				cnt = 1;
				temp.add(new ActivityRecord(result.get(i).date, result.get(i).step, result.get(i).calorie, result.get(i).distance, result.get(i).goal, result.get(i).flag, cnt));
				tempYearMonth = date;
			}
		}

		for (int i = 0, d = temp.size(); i < d; i++) {
			AppLogger.logDebug(LOG_TAG,"Month data = " + DateUtils.formatFullDate(temp.get(i).date) + "day count = "+ temp.get(i).dayCount);
			// Each day of the month without a record adds a goal of 10000; for example, a 30-day
			// month with 20 recorded days and summed goals of 200000 ends with a goal of 300000.
			temp.get(i).goal = temp.get(i).goal + (daysInMonth(temp.get(i).date) - temp.get(i).dayCount )*10000;
		}
		return temp;
	}

	/**
	 * Groups the step records by week.
	 */
	private ArrayList<ActivityRecord> buildWeekStepItems() {
		int cnt = 0;
		int pos = -1;
		long tempYearWeek = 0;
		ArrayList<ActivityRecord> result = new ArrayList<ActivityRecord>();
		ArrayList<ActivityRecord> temp = new ArrayList<ActivityRecord>();

		result.addAll(stepItems);
		for (int i = 0, c = result.size(); i < c; i++) {
			long date = result.get(i).date;
			// Records dated at epoch zero are only logged and are left out of every week group.
			if(date == 0){
				AppLogger.warn(LOG_TAG, "1970. 01. 01");
			} else {
				if(dateRange.isSameWeek(tempYearWeek, date) == true)
				{
					pos = temp.size() - 1;
					cnt++;

					temp.set(pos, new ActivityRecord(result.get(i).date, temp.get(pos).step + result.get(i).step,
													 temp.get(pos).calorie + result.get(i).calorie, temp.get(pos).distance + result.get(i).distance, temp.get(pos).goal + result.get(i).goal, temp.get(pos).flag + result.get(i).flag, cnt));
				} else {
					cnt = 1;
					temp.add(new ActivityRecord(result.get(i).date, result.get(i).step, result.get(i).calorie, result.get(i).distance, result.get(i).goal, result.get(i).flag, cnt));
					tempYearWeek = date;
				}
			}
		}

		for (int i = 0, d = temp.size(); i < d; i++) {
			AppLogger.logDebug(LOG_TAG,"week data = " + DateUtils.formatFullDate(temp.get(i).date) + "day count = "+ temp.get(i).dayCount);
			// Missing days are padded the same way, using the number of days daysInWeek counts for
			// the group's date.
			temp.get(i).goal = temp.get(i).goal + (daysInWeek(temp.get(i).date) - temp.get(i).dayCount )*10000;
		}

		return temp;
	}

	/**
	 * Groups the sleep records by month.
	 */
	private ArrayList<GraphEntry> buildMonthSleepItems() {
		int cnt = 0;
		int pos = -1;
		long tempYearMonth = 0;
		ArrayList<GraphEntry> result = new ArrayList<GraphEntry>();
		ArrayList<GraphEntry> temp = new ArrayList<GraphEntry>();

		result.addAll(sleepRecords);
		for (int i = 0, c = result.size(); i < c; i++) {
			long date = result.get(i).date;

			if(dateRange.isSameMonth(tempYearMonth, date) == true) {
				pos = temp.size() - 1;
				cnt++;

				// The awake and sleep values and the goals are summed; dayCount records how many
				// daily entries were merged.
				temp.set(pos, new GraphEntry(result.get(i).date, temp.get(pos).awake + result.get(i).awake,
											 temp.get(pos).sleep + result.get(i).sleep, temp.get(pos).goal + result.get(i).goal, 0, cnt));
			} else {
				cnt = 1;
				temp.add(new GraphEntry(result.get(i).date, result.get(i).awake, result.get(i).sleep,  result.get(i).goal, 0, cnt));
				tempYearMonth = date;
			}
		}

		for (int i = 0, d = temp.size(); i < d; i++) {
			AppLogger.logDebug(LOG_TAG,"Month data = " + DateUtils.formatFullDate(temp.get(i).date) + "day count = "+ temp.get(i).dayCount);
			// Each missing day adds 480 to the goal, which is the same fallback getSleepGoal
			// returns when a day has no parseable goal.
			temp.get(i).goal = temp.get(i).goal + (daysInMonth(temp.get(i).date) - temp.get(i).dayCount )*480;
		}

		return temp;
	}

	/**
	 * Groups the sleep records by week.
	 */
	private ArrayList<GraphEntry> buildWeekSleepItems() {
		int cnt = 0;
		int pos = -1;
		long tempYearWeek = 0;
		ArrayList<GraphEntry> result = new ArrayList<GraphEntry>();
		ArrayList<GraphEntry> temp = new ArrayList<GraphEntry>();

		result.addAll(sleepRecords);

		for (int i = 0, k = result.size(); i < k; i++) {
			// Logs each input record before grouping, for debugging only.
			AppLogger.logDebug(LOG_TAG, DateUtils.formatFullDate(result.get(i).date) + " SD.get(i).minute = "+result.get(i).sleep);
		}

		for (int i = 0, c = result.size(); i < c; i++) {
			long date = result.get(i).date;

			// Grouping follows the same pattern as buildWeekStepItems, except that records dated
			// at epoch zero are not skipped here.
			if(dateRange.isSameWeek(tempYearWeek, date) == true) {
				pos = temp.size() - 1;
				cnt++;

				temp.set(pos, new GraphEntry(result.get(i).date, temp.get(pos).awake + result.get(i).awake,
											 temp.get(pos).sleep + result.get(i).sleep, temp.get(pos).goal + result.get(i).goal, 0, cnt));
				AppLogger.logDebug(LOG_TAG, DateUtils.formatFullDate(result.get(i).date) + " SD.get(i).minute = "+result.get(i).sleep);
			}
			else
			{
				cnt = 1;
				temp.add(new GraphEntry(result.get(i).date, result.get(i).awake, result.get(i).sleep, result.get(i).goal, 0, cnt));
				AppLogger.warn(LOG_TAG, "============================");
				AppLogger.logDebug(LOG_TAG, DateUtils.formatFullDate(result.get(i).date) + " SD.get(i).minute = "+result.get(i).sleep);
				tempYearWeek = date;
			}
		}

		for (int i = 0, d = temp.size(); i < d; i++) {
			AppLogger.logDebug(LOG_TAG,"week data = " + DateUtils.formatFullDate(temp.get(i).date) + "day count = "+ temp.get(i).dayCount);
			temp.get(i).goal = temp.get(i).goal + (daysInWeek(temp.get(i).date) - temp.get(i).dayCount )*480;
		}

		return temp;
	}

	/**
	 * Get days in week
	 * param(long week)  param
	 * return int type value
	 */
	private int daysInWeek(long week) {
		int nDays = 0;
		// mCalendar holds the given date and is used only for the week-of-month comparison in the
		// else branch.
		Calendar mCalendar = Calendar.getInstance();

		mCalendar.setTimeInMillis(week);
		AppLogger.logDebug(LOG_TAG, " 그 주의 첫 번째 날 = "+DateUtils.formatFullDate(dateRange.getWeekStartMillis(week)));
		AppLogger.logDebug(LOG_TAG, " 그 주의 마지막 날 = "+DateUtils.formatFullDate(dateRange.getWeekEndMillis(week)));
		// When dateRange treats the week's start and end as the same week, the count is the whole
		// days between them plus one; an end 6 days and 23 hours after the start truncates to 6
		// and gives 7.
		if(dateRange.isSameWeek(dateRange.getWeekStartMillis(week), dateRange.getWeekEndMillis(week))){
			long nD = dateRange.getWeekEndMillis(week) - dateRange.getWeekStartMillis(week);
			nD /=24*60*60*1000;
			AppLogger.logDebug(LOG_TAG, "그 주의 전체 일 수는 = "+nD);
			nDays = (int)nD+1;
		} else {
			AppLogger.warn(LOG_TAG, "주 차가 다름");
			// Otherwise it walks seven days from the week start and counts only those whose
			// WEEK_OF_MONTH, as computed by a default Calendar, equals the given date's, so a week
			// split by a month boundary counts only the days on the date's side.
			Calendar mCal = Calendar.getInstance();
			mCal.setTimeInMillis(dateRange.getWeekStartMillis(week));

			int equal_week = mCalendar.get(Calendar.WEEK_OF_MONTH);

			for(int i = 0; i < 7; i++){
				if(equal_week == mCal.get(Calendar.WEEK_OF_MONTH)) {
					nDays++;
				}
				mCal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return nDays;
	}

	/**
	 * Get days in month
	 * param(long month)  param
	 * return int type value
	 */
	private int daysInMonth(long month) {
		// getActualMaximum gives 28 to 31, depending on the month and year of the timestamp in the
		// default time zone.
		Calendar mCalendar = Calendar.getInstance();

		mCalendar.setTimeInMillis(month);
		AppLogger.logDebug(LOG_TAG, "Amount of days of month is "+ mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Loads the history records into historyItems.
	 * return Cursor type value, or null if there is no history
	 */
	public Cursor queryHistoryCursor() {
		Cursor c = null;

		// Trial columns 1 to 7 are read as date, time, distance, calorie, step, target and target
		// start.
		c = BandConnectionManager.getTrackerDatabase().queryTrials();
		if (null != c) {
			// Rows are read from last to first; the adapter sorts them by date afterwards anyway.
			c.moveToLast();
			do {
				historyItem  = new TrialRecord();
				historyItem.setDate(c.getLong(1));
				historyItem.setTime(c.getLong(2));
				historyItem.setDistance(c.getLong(3));
				historyItem.setCalorie(c.getLong(4));
				historyItem.setStep(c.getLong(5));
				historyItem.setTarget(c.getInt(6));
				historyItem.setTargetStart(c.getInt(7));
				historyItems.add(historyItem);
				historyItem  = null;
			} while (c.moveToPrevious());
		}

		// The cursor is returned still open so that loadData can store it and closeCursors can
		// close it.
		return c;
	}

	/**
	 * Get Step goal each day data.
	 * param(long calendarTime)  calendarTime
	 * return long type value
	 */
	public long getStepGoal(long calendarTime) {
		// Scans the whole range cursor for the row whose column 1 falls on the same day as the
		// given time and returns its column 2; with no cursor or no match, the goal is 10000.
		Cursor c = getRangeCursor();

		if (null != c) {
			c.moveToFirst();
			do {
				// Because this runs once per day record, building the list costs the number of
				// days times the number of goal rows.
				if (DateUtils.isSameDay(c.getLong(1), DateUtils.toMillis(calendarTime)))
					return c.getLong(2);
			} while (c.moveToNext());
		}
		return 10000;
	}

	private Cursor queryRangeCursor(long current) {
		Cursor c = null;

		// Goal rows up to the given time; column 1 is a date, column 2 the step goal and column 3
		// the sleep goal as a time string.
		c = BandConnectionManager.getTrackerDatabase().queryGoalsUntil(current);

		return (null == c) ? null  : c;
	}

	/**
	 * Get the sleep data cursor, moved to its last row.
	 * param(long calendarTime)     calendarTime
	 * return Cursor type value
	 */
	private Cursor queryDayCursor(long calendarTime) {
		Cursor c = null;

		// The sleep cursor is read by buildSleepItems, which takes column 1 as the date and column
		// 6 as the awake value.
		c = BandConnectionManager.getTrackerDatabase().queryTodaySleeps();
		if (null != c) {
			c.moveToLast();
		} else {
			c = null;
		}

		return c;
	}

	/*
	 * Get the step data cursor.
	 * param(long calendarTime)     calendarTime
	 * return Cursor type value
	 */
	private Cursor queryDayCursorFromManager(long calendarTime) {
		Cursor c = null;

		// The step cursor is read by buildDayItems, which takes column 1 as the date, 2 as steps,
		// 3 as distance, 4 as calories and 5 as the flag.
		c = BandConnectionManager.getTrackerDatabase().queryTodayPedos();

		return (null == c) ? null  : c;
	}

	/**
	 * Get Sleep Goal each day data
	 * param(long calendarTime)     calendarTime
	 * return long type value
	 */
	public long getSleepGoal(long calendarTime) {
		Cursor c = getRangeCursor();

		if (null != c) {
			c.moveToFirst();
			do {
				if (DateUtils.isSameDay(c.getLong(1), DateUtils.toMillis(calendarTime))) {
					try {
						// The matching row's column 3 is parsed with timeFormat and turned into
						// minutes; under an hour-minute pattern, 07:30 gives 7*60+30 = 450.
						return timeFormat.parse(c.getString(3)).getHours()* 60+timeFormat.parse(c.getString(3)).getMinutes();
					} catch (ParseException e) {
						// A parse failure is printed and the scan goes on to later rows; if
						// nothing parses, the result is 480.
						e.printStackTrace();
					}
				}
			} while (c.moveToNext());
		}
		return 480;
	}

	private void refreshSleepList() {
		// A new list is made on each call, so the new adapter never shares a backing list with the
		// one it replaces.
		sleepItems = new ArrayList<GraphEntry>();

		switch (getDayPeriod()) {
		case 0: // day
			dayTab.setSelected(true);
			weekTab.setSelected(false);
			monthTab.setSelected(false);
			if (null != getSleepCursor()) {
				// The day view lists sleepRecords as they are; the week and month views list
				// grouped copies.
				sleepItems.addAll(sleepRecords);
				if (sleepAdapter != null)
					sleepAdapter.clear();

				sleepAdapter = null;
				sleepAdapter = new SleepHistoryAdapter(context, R.layout.history_jog_list_item,sleepItems,getDayPeriod());
			}
			break;

		case 1: // week
			dayTab.setSelected(false);
			weekTab.setSelected(true);
			monthTab.setSelected(false);
			if (null != getSleepCursor()) {
				sleepItems.addAll(buildWeekSleepItems());
				if (sleepAdapter != null) {
					sleepAdapter.clear();
				}
				sleepAdapter = null;
				sleepAdapter = new SleepHistoryAdapter(context, R.layout.history_jog_list_item, sleepItems, getDayPeriod());
			}
			break;

		case 2: // month
			dayTab.setSelected(false);
			weekTab.setSelected(false);
			monthTab.setSelected(true);
			if (null != getSleepCursor()) {
				sleepItems.addAll(buildMonthSleepItems());
				if (sleepAdapter != null) {
					sleepAdapter.clear();
				}
				sleepAdapter = null;
				sleepAdapter = new SleepHistoryAdapter(context, R.layout.history_jog_list_item, sleepItems, getDayPeriod());
			}
			break;
		}

		// The sort is guarded by the same cursor check, because the adapter is only rebuilt when
		// the cursor exists.
		if (null != getSleepCursor()) {
			sleepAdapter.sort(new Comparator<GraphEntry>() {
				@Override
				public int compare(GraphEntry lhs, GraphEntry rhs) {
					return (lhs.date > rhs.date) ? -1 : 1;
				}
			});
		}

		applyAdapter();
	}

	private void refreshStepList() {
		// Works the same way as refreshSleepList, but for step records and dayAdapter.
		dayItems = new ArrayList<ActivityRecord>();

		switch (getDayPeriod()) {
		case 0: // day
			dayTab.setSelected(true);
			weekTab.setSelected(false);
			monthTab.setSelected(false);
			if (null != getDayCursor()) {

				dayItems.addAll(stepItems);
				if (dayAdapter != null)
					dayAdapter.clear();
				dayAdapter = null;
				dayAdapter = new JogHistoryAdapter(context,
							R.layout.history_jog_list_item,
							dayItems,
							getDayPeriod());


			}
			break;

		case 1: // week
			dayTab.setSelected(false);
			weekTab.setSelected(true);
			monthTab.setSelected(false);
			if (null != getDayCursor()) {
				dayItems.addAll(buildWeekStepItems());
				if (dayAdapter != null)
					dayAdapter.clear();
				dayAdapter = null;
				dayAdapter = new JogHistoryAdapter(context, R.layout.history_jog_list_item, dayItems, getDayPeriod());
			}
			break;

		case 2: // month
			dayTab.setSelected(false);
			weekTab.setSelected(false);
			monthTab.setSelected(true);
			if (null != getDayCursor()) {
				dayItems.addAll(buildMonthStepItems());

				if (dayAdapter != null)
					dayAdapter.clear();
				dayAdapter = null;
				dayAdapter = new JogHistoryAdapter(context, R.layout.history_jog_list_item, dayItems, getDayPeriod());
			}
			break;
		}

		if (null != getDayCursor()) {
			dayAdapter.sort(new Comparator<ActivityRecord>() {
				@Override
				public int compare(ActivityRecord lhs, ActivityRecord rhs) {
					return (lhs.date > rhs.date) ? -1 : 1;
				}
			});
		}
		applyAdapter();
	}

	/**
	 * Builds the daily sleep records up to today from the sleep cursor.
	 */
	private ArrayList<GraphEntry> buildSleepItems() {
		// Requires a non-null sleep cursor, which loadData checks before calling.
		Cursor c = getSleepCursor();
		ArrayList<GraphEntry> result = new ArrayList<GraphEntry>();

		c.moveToLast();
		do {
			long date = DateUtils.fromMillis(c.getLong(1));

			// Rows dated after the start of today are skipped.
			if(DateUtils.startOfDay(calendar.getTimeInMillis()) >= date) {
				 sleepItem= new GraphEntry();

				 // Only the awake value, date and goal are set on each daily entry here.
				 long awake = c.getLong(6);
				 sleepItem.setAwake(awake);
				 sleepItem.setDate(date);

				 sleepItem.setGoal(getSleepGoal(date));
				 // Days with a non-zero awake value are always listed; days without one are listed
				 // only if they match the current night's date as checked below.
				 if (awake != 0) {
					 result.add(sleepItem);
				 } else {
					 // Without a record only the current night is listed
					 if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
						 // Before noon, the listed row is the one on the same day as
						 // DateUtils.nextHalfDayBoundary of now; from noon on, it is the row dated
						 // today.
						 if(DateUtils.isSameDay(DateUtils.nextHalfDayBoundary(calendar.getTimeInMillis()), date)) {
							result.add(sleepItem);
						 }
					 } else {
						 if(DateUtils.isSameDay(calendar.getTimeInMillis(), date)) {
							 result.add(sleepItem);
						 }
				     }
				  }
				  sleepItem = null;
			   }
			} while (c.moveToPrevious());
	        return result;
	}

	private ArrayList<ActivityRecord> buildDayItems(long calendarTime) {
		Cursor c = getDayCursor();
		ArrayList<ActivityRecord> result = null;

		if (null != c) {
			c.moveToLast();
			result = new ArrayList<ActivityRecord>();
			// This local Calendar shadows the field of the same name and is used only to recognise
			// today's row.
			Calendar currentTime = Calendar.getInstance();

			do {
				long date = DateUtils.fromMillis(c.getLong(1));

				if(DateUtils.startOfDay(calendar.getTimeInMillis()) >= date) {
					stepItem = new ActivityRecord();
					stepItem.setDate(date);
					stepItem.setDistance(c.getLong(3));
					stepItem.setCalorie(c.getLong(4));
					stepItem.setStep(c.getLong(2));
					stepItem.setGoal(getStepGoal(date));
					stepItem.setFlag(c.getInt(5));

					// Today's row is always listed, with its steps replaced by extraStep, or 0
					// when extraStep is not positive; earlier days are listed only when their
					// stored step count is non-zero.
					if(DateUtils.isSameDay(currentTime.getTimeInMillis(), date)) {
						if(getExtraStep() > 0) {
							stepItem.setStep(getExtraStep());
						} else {
							stepItem.setStep(0);
						}
						result.add(stepItem);
					} else {
						if(c.getLong(2) != 0)
							result.add(stepItem);
					}
					stepItem  = null;
				}
			} while (c.moveToPrevious());

			for (int i = 0, c1 = result.size(); i < c1; i++) {
				AppLogger.logDebug(LOG_TAG, DateUtils.formatFullDate(result.get(i).date));
			}
		}
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		View v = inflater.inflate(R.layout.history_item, c, false);

		Intent data = getActivity().getIntent();

		// Requires the hosting activity's intent to carry extras; without an "ACTION" value,
		// getInt returns 0, which matches no case, so no list is loaded.
		actionType    = data.getExtras().getInt("ACTION");
		int tab_index = data.getExtras().getInt("TABINDEX", 0);
		long step 	  = data.getExtras().getLong("CURRENTSTREAM_STEP", 0);

		graphActivity = History_graph_activity.getInstance();
		tabBar 		  = (LinearLayout)v.findViewById(R.id.tab_bar);
		dayTab        = (TextView) v.findViewById(R.id.tab_day);
	 	weekTab       = (TextView) v.findViewById(R.id.tab_week);
	 	monthTab      = (TextView) v.findViewById(R.id.tab_month);
		dayTab.setOnClickListener(this);
		weekTab.setOnClickListener(this);
		monthTab. setOnClickListener(this);

		emptyView = v.findViewById(R.id.history_day_empty);

		listView  = (ListView)v.findViewById(R.id.history_day_list);
		listDivider = v.findViewById(R.id.list_divide_list);

		listView.setOnItemClickListener(this);
		// Makes the hosting window fullscreen each time the view is created.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setDayPeriod(tab_index); //Set tab
		setExtraStep(step);

		// Trial history has no day, week or month grouping, so its tab bar is hidden.
		if(actionType == 1001) {
			tabBar.setVisibility(View.GONE);
		}

		// loadData fills the lists and adapters, and applyAdapter then binds the adapter matching
		// actionType.
		loadData(); //Set list data
		applyAdapter();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if(actionType == 1001){
			// Only the trial history list reports its resume to the graph activity.
			graphActivity.onHistoryListResumed();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		sleepItems = null;

		// Closes the cursors opened by loadData when the view is torn down.
		closeCursors();
	}

	private void closeCursors() {
		// Each cursor is closed only if it was opened; the fields still hold the closed cursors
		// afterwards.
		if (getDayCursor() != null) {
			getDayCursor().close();
		}

		if (getSleepCursor() != null) {
			getSleepCursor().close();
		}

		if (getSummaryCursor() != null) {
			getSummaryCursor().close();
		}

		if (getRangeCursor() != null) {
			getRangeCursor().close();
		}
	}

	@Override
	public void onClick(View v) {
		// Sets the period and then rebuilds the list; any actionType other than 1000 rebuilds the
		// sleep list, and for 1001 the tab bar is hidden, so these clicks cannot happen.
		switch (v.getId()) {
		case R.id.tab_day:
			setDayPeriod(0);
			if (actionType == 1000) {
				refreshStepList();
			} else {
				refreshSleepList();
			}
			break;
		case R.id.tab_week:
			setDayPeriod(1);
			if (actionType == 1000) {
				refreshStepList();
			} else {
				refreshSleepList();
			}
			break;
		case R.id.tab_month:
			setDayPeriod(2);
			if (actionType == 1000) {
				refreshStepList();
			} else {
				refreshSleepList();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ViewGroup parent = (ViewGroup) getView();
		// Rebuilds the view in place: it clears the current root, closes the old cursors, reruns
		// onCreateView to reload all data and attaches the new view, then calls super last.
		parent.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		closeCursors();
		parent.addView(onCreateView(inflater, parent, null));

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Closes the day, sleep and summary cursors before moving to a detail screen; the range
		// cursor is left open.
		if(getDayCursor() != null) {
			getDayCursor().close();
		}

		if(getSleepCursor() != null) {
			getSleepCursor().close();
		}

		if(getSummaryCursor() != null) {
			getSummaryCursor().close();
		}

		switch (actionType) {
		case 1000:

			// The step record's values are written into the hosting activity's own intent, which
			// is then passed to showDetailGraph along with the current period and extraStep.
			Object item = parent.getAdapter().getItem(position);
			ActivityRecord data = (ActivityRecord)item;
			Intent intent = getActivity().getIntent();
			intent.putExtra("DATE", data.date);
			intent.putExtra("STEP", data.step);
			intent.putExtra("DISTANCE", data.distance);
			intent.putExtra("CALORIE", data.calorie);

			intent.putExtra("DAY_PERIOD", getDayPeriod());
			intent.putExtra("EXTRA_STEP", getExtraStep());

			graphActivity.showDetailGraph(intent);
			break;
		case 1001:
			// A trial opens a ChallengeLogFragment; a zero or negative time is sent as 0, target
			// start goes under "TARGETVALUE" and target under "TARGETSTATE".
			TrialRecord trial = (TrialRecord)parent.getAdapter().getItem(position);
			Bundle bundle = new Bundle();
			bundle.putInt("RESULT", Activity.RESULT_OK);
			bundle.putLong("DATE", trial.getDate());
			bundle.putLong("TIME", (trial.getTime() > 0) ? trial.getTime() : 0);
			bundle.putLong("DISTANCE", trial.getDistance());
			bundle.putLong("CALORIE", trial.getCalorie());
			bundle.putLong("STEP", trial.getStep());
			bundle.putInt("TARGETVALUE", trial.getTargetStart());
			bundle.putInt("TARGETSTATE", trial.getTarget());

			ChallengeLogFragment mHistory = new ChallengeLogFragment();
			mHistory.setArguments(bundle);
			graphActivity.showFragment(mHistory);
			break;

		case 1002:
			// The sleep record's date, sleep and awake values are written into the activity's
			// intent for the detail graph, together with the current period.
			GraphEntry sleepData = (GraphEntry)parent.getAdapter().getItem(position);
			Intent intentSleep = getActivity().getIntent();
			intentSleep.putExtra("SLEEPDATE", sleepData.date);
			intentSleep.putExtra("SLEEP", sleepData.sleep);
			intentSleep.putExtra("AWAKE", sleepData.awake);

			intentSleep.putExtra("DAY_PERIOD", getDayPeriod());

			graphActivity.showDetailGraph(intentSleep);

			break;
		default:
			break;
		}
	}
}
