/*
 * Builds each row of a history list from a GraphEntry whose value is a duration in minutes. The
 * row shows that duration as hours and minutes with a spoken description, draws a progress bar
 * against the entry's goal, and labels the date according to the mode given at construction (day,
 * week or month). It inflates the same row layout as JogHistoryAdapter but sets its own unit text
 * and progress drawable. Every view is set again on each getView call, so a recycled row carries
 * nothing over. In day mode a trophy appears when the duration reaches the goal. In week mode,
 * weeks 5 and 6 may be relabelled as the next month's first week.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.graph.GraphEntry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SleepHistoryAdapter extends ArrayAdapter<GraphEntry> {
    public static final String TAG = "[ActivityTracker][" + SleepHistoryAdapter.class.getSimpleName() + "]";
    private final Context context;
    private GraphEntry item;
    private SimpleDateFormat dateFormat;
    private TextView dateText;
    private TextView countText;
    private TextView unitText;
    private ImageView trophyView;
    private ProgressBar progressBar;
    /**
     * Holds the current row's minutes; overwritten in every getView call.
     */
    private long duration;
    private int mode = 0;

    public SleepHistoryAdapter(Context context, int textViewResourceId, List<GraphEntry> objects, int mode) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.mode = mode;
    }

    /**
     * Splits minutes into hours and the remainder, padding each to two digits but not capping
     * hours: 135 gives "02" hour and "15" minute words, and 1500 gives "25" and "00".
     */
    private String formatDuration(long durationInMinutes) {
        return String.format("%02d"
                + context.getResources().getString(R.string.act_common_hour)
                + " %02d"
                + context.getResources().getString(R.string.act_common_minute),
                durationInMinutes / 60,
                durationInMinutes % 60);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Created locally on each call, so changes made to calendar for one row never reach
        // another.
        Calendar calendar = Calendar.getInstance();
        Calendar compareCalendar = Calendar.getInstance();
        CalendarHelper timeConverter = new CalendarHelper();

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is shared with the other history list, so the unit text and progress
            // drawable below must be set on every row.
            v = vi.inflate(R.layout.history_jog_list_item, null);
        }
        item = getItem(position);

        duration = item.getValue();

        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee));
        Date d = new Date(item.getTimeMillis());
        dateText = (TextView) v.findViewById(R.id.history_list_date);
        countText = (TextView) v.findViewById(R.id.history_list_count);
        unitText = (TextView) v.findViewById(R.id.history_list_unit);
        unitText.setText(R.string.act_common_abb_sleep_small);
        progressBar = (ProgressBar) v.findViewById(R.id.history_jog_progressbar);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.drawable_progress_sleep));
        trophyView = (ImageView) v.findViewById(R.id.history_list_trophy);
        trophyView.setVisibility(View.INVISIBLE);
        countText.setText(formatDuration(duration));
        // The spoken form uses unpadded numbers joined by a colon, e.g. 135 minutes gives "2:15",
        // which DateUtils.replaceColon receives with the talkback hour and minute words.
        countText.setContentDescription(DateUtils.replaceColon(
                context,
                String.valueOf(duration / 60 + ":" + duration % 60),
                context.getResources().getString(R.string.act_talkback_hours),
                context.getResources().getString(R.string.act_talkback_minutes)));
        AppLogger.logDebug(TAG, " \uc2ac\ub9bd \uc804\uccb4 \uac12\uc740 = " + (int) item.getGoal());
        // setMax runs before setProgress because ProgressBar clamps progress to the current max;
        // goal 480 with 510 minutes reads as 480.
        progressBar.setMax((int) item.getGoal());
        progressBar.setProgress((int) duration);

        // mode: 0 = day, 1 = week, 2 = month
        switch (mode) {
            case 0:
                dateText.setText(dateFormat.format(d));
                // Thanks to that clamp, a duration at or above the goal makes progress equal max:
                // goal 480 with 480 or 510 minutes shows the trophy, 479 does not.
                if (progressBar.getMax() <= progressBar.getProgress()) {
                    trophyView.setVisibility(View.VISIBLE);
                    trophyView.setImageResource(R.drawable.s_band_trophy_1);
                } else {
                    trophyView.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                int week = DateUtils.getWeekOfMonth(d);

                // The calendars are set only in week mode, the only branch that reads them; the
                // week end is taken from the same instant as d.
                calendar.setTime(d);
                compareCalendar.setTime(new Date(timeConverter.getWeekEndMillis(d.getTime())));

                // Weeks 1, 2, 3, 5 and 6 have their own cases; 4 and any other value fall to
                // default and get the 4th-week label.
                switch (week) {
                    case 1:
                        String firstTitle = DateUtils
                                .formatDate(calendar.getTime(),
                                        context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                + " "
                                + context.getResources().getString(R.string.act_common_1st);
                        dateText.setText(firstTitle);
                        break;
                    case 2:
                        String secondTitle = DateUtils
                                .formatDate(calendar.getTime(),
                                        context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                + " "
                                + context.getResources().getString(R.string.act_common_2nd);
                        dateText.setText(secondTitle);
                        break;
                    case 3:
                        String thirdTitle = DateUtils
                                .formatDate(calendar.getTime(),
                                        context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                + " "
                                + context.getResources().getString(R.string.act_common_3rd);
                        dateText.setText(thirdTitle);
                        break;
                    case 5:
                        String fifthTitle;
                        // a week ending in the next month is labelled as that month's first week
                        if (calendar.get(Calendar.MONTH) != compareCalendar.get(Calendar.MONTH)) {
                            // This branch adds one to the year and sets the month to
                            // AppConstants.startIndex instead of adding one to the month; the day
                            // of month is left unchanged.
                            if (calendar.get(Calendar.MONTH) == AppConstants.yearMonths) {
                                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                                calendar.set(Calendar.MONTH, AppConstants.startIndex);
                            } else {
                                // The day is set to 1 before the month advances because Calendar
                                // is lenient: 31 January moved straight to February would roll
                                // into early March, while 1 January becomes 1 February.
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                            }

                            fifthTitle = DateUtils
                                    .formatDate(calendar.getTime(),
                                            context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                    + " "
                                    + context.getResources().getString(R.string.act_common_1st);
                            dateText.setText(fifthTitle);
                        } else {
                            fifthTitle = DateUtils
                                    .formatDate(calendar.getTime(),
                                            context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                    + " "
                                    + context.getResources().getString(R.string.act_common_5th);
                            dateText.setText(fifthTitle);
                        }
                        break;
                    case 6:
                        // Week 6 is always relabelled as the next month's 1st week, with no check
                        // of where the week ends.
                        if (calendar.get(Calendar.MONTH) == AppConstants.yearMonths) {
                            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                            calendar.set(Calendar.MONTH, AppConstants.startIndex);
                        } else {
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                        }
                        String sixthTitle = DateUtils
                                .formatDate(calendar.getTime(),
                                        context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                + " "
                                + context.getResources().getString(R.string.act_common_1st);
                        dateText.setText(sixthTitle);
                        break;
                    default:
                        // Formats d directly; calendar was set from d and is not changed on this
                        // path, so the result is the same.
                        String forthTitle = DateUtils
                                .formatDate(d,
                                        context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                + " "
                                + context.getResources().getString(R.string.act_common_4th);
                        dateText.setText(forthTitle);
                        break;
                }
                break;
            // Month mode labels the row with only the year and month of the entry date.
            case 2:
                String fourthTitle = DateUtils.formatDate(d,
                        context.getResources().getString(R.string.act_common_date_yyyy_mm));
                dateText.setText(fourthTitle);
                break;
        }

        // For a mode other than 0, 1 or 2, the date text is left as the recycled row had it.
        return v;

    }
}
