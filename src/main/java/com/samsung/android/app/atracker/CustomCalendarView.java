/*
 * Shows a month-grid calendar in an Activity and hands the day the user picks back to the caller
 * through setResult. It has two modes. Outside goal mode, the range runs from markedDates.get(0)
 * up to today, and a tap returns the date plus the index of the matching marked date. In goal
 * mode, the range is minTime..maxTime and a tap returns the date plus viewType. displayCalendar is
 * the shared state: nextMonth, previousMonth and the date-set listener move it, and
 * refreshCalendar then rebuilds the adapter, labels and arrow states from it. onCreate must run
 * first; it reads every intent extra and registers the midnight listener, which onDestroy removes.
 */
package com.samsung.android.app.atracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.CalendarAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class CustomCalendarView extends Activity implements View.OnClickListener {

    /**
     * Prefix for every AppLogger line written by this activity.
     */
    public static final String TAG = "[ActivityTracker][" + CustomCalendarView.class.getSimpleName() + "]";
    /**
     * The month on screen; the same object is passed to the CalendarAdapter constructor, and
     * refreshCalendar rebuilds the grid without passing it again.
     */
    public GregorianCalendar displayCalendar;
    /**
     * Snapshot of the creation time; the upper limit outside goal mode and the base that the
     * date-set listener clones.
     */
    public GregorianCalendar todayCalendar;
    /**
     * Set from markedDates.get(0) outside goal mode and read only by the date-set listener as its
     * lower limit.
     */
    public GregorianCalendar minCalendar;
    public Context appContext;
    public GridView gridView;
    public CalendarAdapter adapter;
    /**
     * Read from the intent outside goal mode; get(0) is used as the lower limit, so this list must
     * be non-empty, and a match's index is returned as the page.
     */
    public ArrayList<Long> markedDates;
    /**
     * Raw step and sleep dates, read only when stepSleepType is 3, then de-duplicated and sorted
     * before reaching the adapter.
     */
    public ArrayList<Long> stepDates;
    public ArrayList<Long> sleepDates;
    public ArrayList<String> stringList;
    public TextView titleView;
    public ImageView prevMonthIcon;
    public ImageView nextMonthIcon;
    public TextView prevMonthText;
    public TextView nextMonthText;
    public TextView dowOne;
    public TextView dowTwo;
    public TextView dowThree;
    public TextView dowFour;
    public TextView dowFive;
    public TextView dowSix;
    public TextView dowSeven;
    public LinearLayout prevMonthLayout;
    public LinearLayout nextMonthLayout;
    public LinearLayout dayOfWeekLayout;
    /**
     * Title pattern for the month header, loaded from resources in onCreate.
     */
    public String dateFormat;
    /**
     * Millis of the last tapped in-month cell; stays 0 until a cell is tapped.
     */
    public long selectedDate;
    /**
     * Month to open on outside goal mode; defaults to the creation time when the caller sends no
     * date.
     */
    public long initialDate;
    /**
     * Chooses which limits apply: markedDates/today when false, minTime/maxTime when true.
     */
    public boolean goalMode = false;
    /**
     * Both limits are start-of-day values and are set only in goal mode, so they stay 0 outside
     * it.
     */
    public long minTime = 0;
    public long maxTime = 0;
    /**
     * Read only in goal mode and echoed back unchanged by returnWithDate.
     */
    public int viewType = 0;
    /**
     * Defaults to Sunday-first; onCreate replaces it with ATrackerMain's weekUnit when that
     * activity exists.
     */
    public boolean sundayFirst = true;
    /**
     * The value 3 makes onCreate build the adapter from separate step and sleep lists instead of
     * markedDates.
     */
    public int stepSleepType = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no calendar
     * activity is alive.
     */
    private static CustomCalendarView instance = null;
    private BandConnectionManager trackerManager = null;
    private CallbackDispatcher stateHolder = null;
    /**
     * Registered in onCreate and removed in onDestroy. At midnight the new day's empty records are added only
     * while it is connected.
     */
    private CallbackDispatcher.MidnightListener stateCallback = new CallbackDispatcher.MidnightListener() {
        @Override
        public void onMidnight() {
            if (trackerManager.isConnected()) {
                trackerManager.updateMidnightDb();
            }
        }
    };
    /**
     * Last values from the date picker; the month is zero-based, as DatePickerDialog delivers it.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * Returns the live activity, or null before onCreate or after onDestroy.
     */
    public static CustomCalendarView getInstance() {
        return instance;
    }

    /**
     * Goal-mode result. The launching intent is reused, so the caller's own extras come back along
     * with the date and viewType.
     */
    public void returnWithDate(final long selDate) {
        Intent intent = getIntent();
        intent.putExtra("custom_calendar_date", selDate);
        intent.putExtra("custom_calendar_type_view", viewType);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Result outside goal mode; position is the index in markedDates of the first entry on the
     * same day as selDate.
     */
    public void returnWithDateAndPage(final long selDate, final int position) {
        Intent intent = getIntent();
        intent.putExtra("custom_calendar_date", selDate);
        intent.putExtra("custom_calendar_page", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * At the last month of the year it jumps to day 1 of the first month of the next year, e.g.
     * December 2023 becomes January 1, 2024; otherwise only the MONTH field is incremented.
     */
    protected void nextMonth() {
        if (displayCalendar.get(GregorianCalendar.MONTH) == displayCalendar.getActualMaximum(GregorianCalendar.MONTH)) {
            displayCalendar.set(
                    (displayCalendar.get(GregorianCalendar.YEAR) + 1),
                    displayCalendar.getActualMinimum(GregorianCalendar.MONTH),
                    1);
        } else {
            displayCalendar.set(GregorianCalendar.MONTH,
                    displayCalendar.get(GregorianCalendar.MONTH) + 1);

        }

    }

    /**
     * At the first month it jumps to day 1 of the last month of the previous year, e.g. January
     * 2024 becomes December 1, 2023; otherwise MONTH is decremented.
     */
    protected void previousMonth() {
        if (displayCalendar.get(GregorianCalendar.MONTH) == displayCalendar.getActualMinimum(GregorianCalendar.MONTH)) {
            displayCalendar.set((displayCalendar.get(GregorianCalendar.YEAR) - 1),
                    displayCalendar.getActualMaximum(GregorianCalendar.MONTH),
                    1);
        } else {
            displayCalendar.set(GregorianCalendar.MONTH,
                    displayCalendar.get(GregorianCalendar.MONTH) - 1);

        }
    }

    /**
     * Rebuilds the grid after displayCalendar moves, then relabels the title and the neighbouring
     * month names. Each arrow's layout, text and icon are enabled or disabled together. Disabling
     * the layout also stops its clicks from reaching onClick, so the user cannot page past the
     * limits.
     */
    public void refreshCalendar() {
        adapter.buildCalendar();
        adapter.notifyDataSetChanged();
        titleView.setText(android.text.format.DateFormat.format(dateFormat, displayCalendar));
        prevMonthText.setText(android.text.format.DateFormat.format("MMM", DateUtils.previousMonth(this.displayCalendar)));
        nextMonthText.setText(android.text.format.DateFormat.format("MMM", DateUtils.nextMonth(this.displayCalendar)));
        // Outside goal mode the limits are today for the next arrow and markedDates.get(0) for the
        // previous arrow; in goal mode they are maxTime and minTime.
        if (!goalMode) {
            if (DateUtils.isSameDayOrBefore(todayCalendar.getTimeInMillis(), displayCalendar.getTimeInMillis())) {
                nextMonthLayout.setEnabled(false);
                nextMonthText.setEnabled(false);
                nextMonthIcon.setEnabled(false);
            } else {
                nextMonthLayout.setEnabled(true);
                nextMonthText.setEnabled(true);
                nextMonthIcon.setEnabled(true);
            }
            if (DateUtils.isSameDayOrAfter(markedDates.get(0), displayCalendar.getTimeInMillis())) {
                prevMonthLayout.setEnabled(false);
                prevMonthText.setEnabled(false);
                prevMonthIcon.setEnabled(false);
            } else {
                prevMonthLayout.setEnabled(true);
                prevMonthText.setEnabled(true);
                prevMonthIcon.setEnabled(true);
            }
        } else {
            if (DateUtils.isSameDayOrBefore(maxTime, displayCalendar.getTimeInMillis())) {
                nextMonthLayout.setEnabled(false);
                nextMonthText.setEnabled(false);
                nextMonthIcon.setEnabled(false);
            } else {
                nextMonthLayout.setEnabled(true);
                nextMonthText.setEnabled(true);
                nextMonthIcon.setEnabled(true);
            }
            if (DateUtils.isSameDayOrAfter(minTime, displayCalendar.getTimeInMillis())) {
                prevMonthLayout.setEnabled(false);
                prevMonthText.setEnabled(false);
                prevMonthIcon.setEnabled(false);
            } else {
                prevMonthLayout.setEnabled(true);
                prevMonthText.setEnabled(true);
                prevMonthIcon.setEnabled(true);
            }
        }
    }

    /**
     * Only the two arrow layouts have cases here; a tap on titleView, which is also registered,
     * matches no case and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.perv_calendar_layout:
            previousMonth();
            refreshCalendar();
            break;
        case R.id.next_calendar_layout:
            nextMonth();
            refreshCalendar();

            break;
        }
    }

    /**
     * Every intent extra is read before the adapter is built, because the mode and the lists
     * decide which constructor is used. Views are looked up after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_calendar);
        appContext = getApplicationContext();
        instance = this;

        // todayCalendar and minCalendar are cloned here, so they stay fixed while displayCalendar
        // later moves between months.
        displayCalendar = (GregorianCalendar) GregorianCalendar.getInstance();

        todayCalendar = (GregorianCalendar) displayCalendar.clone();
        minCalendar = (GregorianCalendar) displayCalendar.clone();
        selectedDate = 0;
        stringList = new ArrayList<String>();
        // Without the extra, the current time is used, so the grid opens on this month.
        initialDate = getIntent().getLongExtra("custom_calendar_select", todayCalendar.getTimeInMillis());
        goalMode = getIntent().getBooleanExtra("custom_calendar_type_goal", false);
        dateFormat = appContext.getResources().getString(R.string.act_common_date_mmmm_yyyy);
        stepSleepType = getIntent().getIntExtra("custom_calendar_type_step_sleep", 0);
        trackerManager = BandConnectionManager.getInstance(getApplicationContext());
        stateHolder = CallbackDispatcher.getInstance();
        // Paired with unregisterListener in onDestroy; skipping the removal would leave the
        // dispatcher holding this activity's callback.
        stateHolder.registerListener(stateCallback);
        if (ATrackerMain.getInstance() != null) {
            sundayFirst = ATrackerMain.getInstance().weekUnit;
        }

        if (goalMode == false) {
            // The extra must be an ArrayList of Long and must be non-empty, because get(0) follows
            // at once.
            markedDates = (ArrayList<Long>) getIntent().getSerializableExtra("custom_calendar_intent");
            minCalendar.setTimeInMillis(markedDates.get(0));

            // In goal mode this step does not run, so the grid opens on the current month whatever
            // initialDate holds.
            displayCalendar.setTimeInMillis(initialDate);
            if (stepSleepType != 3) {
                adapter = new CalendarAdapter(this, displayCalendar, sundayFirst, markedDates, stepSleepType);
            } else {
                stepDates = (ArrayList<Long>) getIntent().getSerializableExtra("custom_calendar_step");
                sleepDates = (ArrayList<Long>) getIntent().getSerializableExtra("custom_calendar_sleep");
                // A HashSet drops duplicate timestamps before an ascending sort, e.g. [5, 3, 5]
                // gives [3, 5]. An empty list stays empty, but both extras must be present or
                // size() fails.
                ArrayList<Long> stepList = new ArrayList<Long>();
                if (stepDates.size() > 0) {
                    HashSet<Long> listToSet = new HashSet<>(stepDates);
                    for (Long s : listToSet) {
                        stepList.add(s);
                    }
                    Collections.sort(stepList);
                }
                ArrayList<Long> sleepList = new ArrayList<Long>();
                if (sleepDates.size() > 0) {
                    HashSet<Long> listToSet = new HashSet<>(sleepDates);
                    for (Long s : listToSet) {
                        sleepList.add(s);
                    }
                    Collections.sort(sleepList);
                }

                adapter = new CalendarAdapter(this, displayCalendar, sundayFirst, stepList, sleepList, stepSleepType);
            }
        } else {
            // Each limit is moved to the start of its day; a missing extra is treated as 0 before
            // that.
            minTime = DateUtils.startOfDay(getIntent().getLongExtra("custom_calendar_min_time", 0));
            maxTime = DateUtils.startOfDay(getIntent().getLongExtra("custom_calendar_max_time", 0));
            viewType = getIntent().getIntExtra("custom_calendar_type_view", 0);
            adapter = new CalendarAdapter(this, displayCalendar, sundayFirst);
        }

        gridView = (GridView) findViewById(R.id.calendar_grid);
        dayOfWeekLayout = (LinearLayout) findViewById(R.id.day_of_week_layout);
        gridView.setAdapter(adapter);

        titleView = (TextView) findViewById(R.id.calendar_title);
        prevMonthText = (TextView) findViewById(R.id.perv_calendar_tv);
        nextMonthText = (TextView) findViewById(R.id.next_calendar_tv);
        dowOne = (TextView) findViewById(R.id.dow_one);
        dowTwo = (TextView) findViewById(R.id.dow_two);
        dowThree = (TextView) findViewById(R.id.dow_three);
        dowFour = (TextView) findViewById(R.id.dow_four);
        dowFive = (TextView) findViewById(R.id.dow_five);
        dowSix = (TextView) findViewById(R.id.dow_six);
        dowSeven = (TextView) findViewById(R.id.dow_seven);

        prevMonthLayout = (LinearLayout) findViewById(R.id.perv_calendar_layout);
        prevMonthIcon = (ImageView) findViewById(R.id.perv_calendar);

        nextMonthIcon = (ImageView) findViewById(R.id.next_calendar);
        nextMonthLayout = (LinearLayout) findViewById(R.id.next_calendar_layout);

        // For a Monday-first week the seven headers are relabelled Mon through Sun, and the first,
        // sixth and seventh are recoloured. The Sunday-first case keeps the layout's own labels
        // and colours.
        if (!sundayFirst) {
            dowOne.setText(appContext.getResources().getString(R.string.act_common_mon));
            dowTwo.setText(appContext.getResources().getString(R.string.act_common_tue));
            dowThree.setText(appContext.getResources().getString(R.string.act_common_wed));
            dowFour.setText(appContext.getResources().getString(R.string.act_common_thu));
            dowFive.setText(appContext.getResources().getString(R.string.act_common_fri));
        dowSix.setText(appContext.getResources().getString(R.string.act_common_sat));
        dowSeven.setText(appContext.getResources().getString(R.string.act_common_sun));

            dowOne.setTextColor(appContext.getResources().getColor(R.color.calendar_body_day_of_week_gray));
            dowSix.setTextColor(appContext.getResources().getColor(R.color.calendar_body_day_of_week_blue));
            dowSeven.setTextColor(appContext.getResources().getColor(R.color.calendar_body_day_of_week_red));
        }

        // Same labels and arrow rules as refreshCalendar, without buildCalendar or
        // notifyDataSetChanged, since the adapter was only just attached.
        titleView.setText(android.text.format.DateFormat.format(dateFormat, displayCalendar));
        prevMonthText.setText(android.text.format.DateFormat.format("MMM", DateUtils.previousMonth(this.displayCalendar)));
        nextMonthText.setText(android.text.format.DateFormat.format("MMM", DateUtils.nextMonth(this.displayCalendar)));
        if (!goalMode) {
            if (DateUtils.isSameDayOrBefore(todayCalendar.getTimeInMillis(), displayCalendar.getTimeInMillis())) {
                nextMonthLayout.setEnabled(false);
                nextMonthText.setEnabled(false);
                nextMonthIcon.setEnabled(false);
            } else {
                nextMonthLayout.setEnabled(true);
                nextMonthText.setEnabled(true);
                nextMonthIcon.setEnabled(true);
            }
            if (DateUtils.isSameDayOrAfter(markedDates.get(0), displayCalendar.getTimeInMillis())) {
                prevMonthLayout.setEnabled(false);
                prevMonthText.setEnabled(false);
                prevMonthIcon.setEnabled(false);
            } else {
                prevMonthLayout.setEnabled(true);
                prevMonthText.setEnabled(true);
                prevMonthIcon.setEnabled(true);
            }
        } else {
            if (DateUtils.isSameDayOrBefore(maxTime, displayCalendar.getTimeInMillis())) {
                nextMonthLayout.setEnabled(false);
                nextMonthText.setEnabled(false);
                nextMonthIcon.setEnabled(false);
            } else {
                nextMonthLayout.setEnabled(true);
                nextMonthText.setEnabled(true);
                nextMonthIcon.setEnabled(true);
            }
            if (DateUtils.isSameDayOrAfter(minTime, displayCalendar.getTimeInMillis())) {
                prevMonthLayout.setEnabled(false);
                prevMonthText.setEnabled(false);
                prevMonthIcon.setEnabled(false);
            } else {
                prevMonthLayout.setEnabled(true);
                prevMonthText.setEnabled(true);
                prevMonthIcon.setEnabled(true);
            }
        }
        prevMonthLayout.setOnClickListener(this);
        nextMonthLayout.setOnClickListener(this);
        titleView.setOnClickListener(this);

        // A tap on a spill-over cell pages the month, as long as the limit allows it; a tap on an
        // in-month cell selects that day.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                // Cell text is "year-month-day"
                String[] itemData = CalendarAdapter.days.get(position).getDate().split("-");
                // Leading zeros are stripped before parsing, so "07" becomes 7.
                int day = Integer.parseInt(itemData[2].replaceFirst("^0*", ""));
                // Position alone cannot tell months apart, so day size is used as well. A day
                // above 10 in positions 0–7 must belong to the previous month (e.g. 29 at position
                // 2), and a day of 14 or less past position 27 must belong to the next month (e.g.
                // 3 at position 30).
                if ((day > 10) && (position < 8)) {
                    // Leading cell from the previous month
                    if (goalMode == false) {
                        // Same test that disables the previous arrow, so a leading cell at the
                        // lower limit does nothing.
                        if (DateUtils.isSameDayOrAfter(markedDates.get(0), displayCalendar.getTimeInMillis())) {
                            return;
                        }
                    } else {
                        if (DateUtils.isSameDayOrAfter(minTime, displayCalendar.getTimeInMillis())) {
                            return;
                        }
                    }
                    previousMonth();
                    refreshCalendar();

                } else if ((day <= 14) && (position > 27)) {
                    // Trailing cell from the next month
                    if (goalMode == false) {
                        // Same test that disables the next arrow, so a trailing cell at the upper
                        // limit does nothing.
                        if (DateUtils.isSameDayOrBefore(todayCalendar.getTimeInMillis(), displayCalendar.getTimeInMillis())) {
                            return;
                        }
                    } else {
                        if (DateUtils.isSameDayOrBefore(maxTime, displayCalendar.getTimeInMillis())) {
                            return;
                        }
                    }

                    nextMonth();
                    refreshCalendar();
                } else {
                    // The day is parsed from the cell's string parts rather than from
                    // displayCalendar, so the year and month come from the cell itself.
                    selectedDate = DateUtils.parseDateMillis(itemData[0], itemData[1], itemData[2]);
                    AppLogger.logDebug(TAG, "SelectedDate ::" + DateUtils.formatFullDate(selectedDate));
                    if (goalMode == false) {

                        // Linear search; the first marked date on the same day ends the activity
                        // with its index. If nothing matches, a toast is shown and the activity
                        // stays open.
                        final int size = markedDates.size();
                        for (int i = 0; i < size; i++) {
                            AppLogger.logDebug(TAG, "DateStack::" + markedDates.get(i));
                            if (DateUtils.isSameDay(selectedDate, markedDates.get(i))) {
                                returnWithDateAndPage(selectedDate, i);
                                return;
                            }
                        }
                        showToast(appContext.getResources().getString(R.string.act_tpop_no_data_this_date));
                    } else {
                        // minTime and maxTime are start-of-day values. A day below minTime gets
                        // the past-date toast, one above maxTime gets the one-month toast, and
                        // only days in between are returned.
                        if (selectedDate < minTime) {
                            showToast(appContext.getResources().getString(R.string.act_tpop_cannot_select_past));
                        } else if (selectedDate > maxTime) {
                            showToast(appContext.getResources().getString(R.string.act_tpop_end_date_within_1_month));
                        } else {
                            returnWithDate(selectedDate);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        // The static reference is cleared first, so getInstance stops returning this activity; the
        // midnight listener is removed after the super call.
        instance = null;
        super.onDestroy();
        stateHolder.unregisterListener(stateCallback);
    }

    /**
     * Validates a picked date against the same limits as the arrows before moving displayCalendar.
     * A rejected date only shows a toast and leaves the displayed month as it was.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            if (goalMode == false) {

                // The clone keeps today's time of day, so the earlier-day and later-day checks
                // compare calendar days, not exact instants.
                GregorianCalendar dateCal = (GregorianCalendar) todayCalendar.clone();
                dateCal.set(GregorianCalendar.YEAR, selectedYear);
                dateCal.set(GregorianCalendar.MONTH, selectedMonth);
                dateCal.set(GregorianCalendar.DAY_OF_MONTH, selectedDay);
                if (DateUtils.isEarlierDay(todayCalendar.getTimeInMillis(), dateCal.getTimeInMillis())) {
                    showToast(appContext.getResources().getString(R.string.act_tpop_end_date_within_1_month));
                } else if (DateUtils.isLaterDay(minCalendar.getTimeInMillis(), dateCal.getTimeInMillis())) {
                    showToast(appContext.getResources().getString(R.string.act_tpop_cannot_select_past));
                } else {
                    displayCalendar.set(GregorianCalendar.YEAR, selectedYear);
                    displayCalendar.set(GregorianCalendar.MONTH, selectedMonth);
                    displayCalendar.set(GregorianCalendar.DAY_OF_MONTH, selectedDay);
                }
            } else {
                GregorianCalendar dateCal = (GregorianCalendar) todayCalendar.clone();
                dateCal.set(GregorianCalendar.YEAR, selectedYear);
                dateCal.set(GregorianCalendar.MONTH, selectedMonth);
                dateCal.set(GregorianCalendar.DAY_OF_MONTH, selectedDay);
                // maxTime is the upper limit here, checked first; minTime is the lower limit,
                // checked second.
                if (DateUtils.isEarlierDay(maxTime, dateCal.getTimeInMillis())) {
                    showToast(appContext.getResources().getString(R.string.act_tpop_end_date_within_1_month));
                } else if (DateUtils.isLaterDay(minTime, dateCal.getTimeInMillis())) {
                    showToast(appContext.getResources().getString(R.string.act_tpop_cannot_select_past));
                } else {
                    displayCalendar.set(GregorianCalendar.YEAR, selectedYear);
                    displayCalendar.set(GregorianCalendar.MONTH, selectedMonth);
                    displayCalendar.set(GregorianCalendar.DAY_OF_MONTH, selectedDay);
                }
            }

            // Runs even after a rejection, redrawing the unchanged month.
            refreshCalendar();

        }
    };
}
