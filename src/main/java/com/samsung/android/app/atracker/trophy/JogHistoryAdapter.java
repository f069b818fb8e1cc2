/*
 * Builds each row of a history list from an ActivityRecord: the row shows the value, a progress
 * bar against the record's goal, and a date label whose form depends on the mode given at
 * construction (day, week or month). getView reuses a recycled row when one is passed in and
 * resets every view on it. In day mode a trophy appears when the value reaches the goal. In week
 * mode the label is the year and month plus an ordinal week from DateUtils.getWeekOfMonth, and
 * weeks 5 and 6 can be moved to the next month's first week. The per-row fields are overwritten on
 * each getView call, so they only ever describe the row being built.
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
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.graph.ActivityRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class JogHistoryAdapter extends ArrayAdapter<ActivityRecord> {
    public static final String TAG = "[ActivityTracker][" + JogHistoryAdapter.class.getSimpleName() + "]";
    /**
     * Kept for resource lookups and the inflater service in getView.
     */
    private final Context context;
    private ActivityRecord item;
    private SimpleDateFormat dateFormat;
    private TextView dateText;
    private TextView countText;
    private ImageView trophyView;
    private ProgressBar progressBar;
    private Calendar calendar = null;
    private Calendar compareCalendar = null;
    private CalendarHelper timeConverter = null;
    /**
     * Set once at construction: 0 day, 1 week, 2 month as the switch below reads it; any other
     * value sets no date text, so a recycled row keeps its previous label.
     */
    private int mode = 0;

    public JogHistoryAdapter(Context context, int textViewResourceId, List<ActivityRecord> items, int mode) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New calendars on every call, so date fields changed for one row (as weeks 5 and 6 do)
        // cannot carry over to the next.
        timeConverter = new CalendarHelper();
        calendar = Calendar.getInstance();
        compareCalendar = Calendar.getInstance();

        View v = convertView;

        // Only a null convertView inflates a new layout; a recycled row still carries its old
        // text, progress and trophy, which is why every view is set again below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.history_jog_list_item, null);
        }
        item = getItem(position);

        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee));
        Date d = new Date(item.getTimeMillis());
        dateText = (TextView) v.findViewById(R.id.history_list_date);
        countText = (TextView) v.findViewById(R.id.history_list_count);
        progressBar = (ProgressBar) v.findViewById(R.id.history_jog_progressbar);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.drawable_progress_walking));
        trophyView = (ImageView) v.findViewById(R.id.history_list_trophy);
        // Hidden first so that a recycled row that showed a trophy loses it unless day mode turns
        // it back on.
        trophyView.setVisibility(View.INVISIBLE);
        countText.setText(String.valueOf(item.getValue()));
        AppLogger.logDebug(TAG, "progress Max = " + (int) item.getGoal());
        // The goal is truncated to int, and setMax runs before setProgress because ProgressBar
        // clamps progress to the current max; e.g. goal 8000 with value 9500 reads as progress
        // 8000.
        progressBar.setMax((int) item.getGoal());
        progressBar.setProgress((int) item.getValue());

        calendar.setTime(d);
        // The end of the record's week, from CalendarHelper, is read only by week case 5 to
        // compare its month with the record's own month.
        compareCalendar.setTime(new Date(timeConverter.getWeekEndMillis(item.getTimeMillis())));

        // mode: 0 = day, 1 = week, 2 = month
        switch (mode) {
            case 0:
                dateText.setText(dateFormat.format(d));
                // Because of the clamp, any value at or above the goal makes progress equal max:
                // goal 8000 with value 8000 or 9500 shows the trophy, 7999 does not.
                if (progressBar.getMax() <= progressBar.getProgress()) {
                    trophyView.setVisibility(View.VISIBLE);
                    trophyView.setImageResource(R.drawable.s_band_trophy_1);
                } else {
                    trophyView.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                // Weeks 1, 2, 3, 5 and 6 have their own cases; 4 and any other value fall to
                // default and get the 4th-week label.
                int week = DateUtils.getWeekOfMonth(d);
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
                                // is lenient: 31 January moved straight to February becomes 31
                                // February and rolls into early March, while 1 January becomes 1
                                // February.
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                            }

                            String sixthTitle = DateUtils
                                    .formatDate(calendar.getTime(),
                                            context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                    + " "
                                    + context.getResources().getString(R.string.act_common_1st);
                            dateText.setText(sixthTitle);
                        } else {
                            String fifthTitle = DateUtils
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
                            // Same ordering as in case 5: the day reset stops a late date such as
                            // 30 or 31 from rolling past the next month.
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                        }
                        String fifthTitle = DateUtils
                                .formatDate(calendar.getTime(),
                                        context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                + " "
                                + context.getResources().getString(R.string.act_common_1st);
                        dateText.setText(fifthTitle);
                        break;
                    default:
                        String forthTitle = DateUtils
                                .formatDate(calendar.getTime(),
                                        context.getResources().getString(R.string.act_common_date_yyyy_mm))
                                + " "
                                + context.getResources().getString(R.string.act_common_4th);
                        dateText.setText(forthTitle);
                        break;
                }
                break;
            // Month mode labels the row with only the year and month of the record date.
            case 2:
                String fourthTitle = DateUtils.formatDate(d,
                        context.getResources().getString(R.string.act_common_date_yyyy_mm));
                dateText.setText(fourthTitle);
                break;
        }

        return v;
    }

}
