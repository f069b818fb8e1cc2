/*
 * Shows a list of TrialRecords, one row per trial with its date, target amount, a progress bar and
 * a trophy icon. The constructor reads the chosen distance unit once from the Information
 * preferences. getView then formats the target by its type: 1 as a duration in seconds, 2 as a
 * distance in kilometres or miles, and 3 as calories. The bar's maximum is the target amount and
 * its progress is the matching tally; the trophy shows or hides by comparing the two.
 */
package com.samsung.android.app.atracker.trophy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<TrialRecord> {
    private final Context context;
    /**
     * Scratch fields, overwritten on each getView call; they hold the last row drawn.
     */
    private TrialRecord item;
    private SimpleDateFormat dateFormat;
    private TextView dateView;
    private TextView countView;
    private ImageView trophyView;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private String distanceUnit;
    private boolean isKilometer;

    public HistoryAdapter(Context context, int textViewResourceId, List<TrialRecord> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        prefs = this.context.getSharedPreferences("Information", Context.MODE_PRIVATE);
        // The stored index picks an entry of unit_distance, and it is 0 when unset. isKilometer is
        // true only when that entry equals the kilometre string, so any other entry means miles.
        distanceUnit = this.context.getResources().getStringArray(R.array.unit_distance)[prefs.getInt("index_distance_unit", 0)];
        if (distanceUnit.equals(this.context.getResources().getString(R.string.act_common_kilometer))) {
            isKilometer = true;
        } else {
            isKilometer = false;
        }
    }

    @SuppressLint("DefaultLocale")
    public String formatDuration(long seconds) {
        long hour = (seconds / 60) / 60;
        return String.format("%02d:%02d:%02d", hour, (seconds / 60) % 60, seconds % 60);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.history_list_item, null);
        }

        item = getItem(position);

        // The pattern comes from a string resource, and item.getDate() is taken as milliseconds.
        dateFormat = new SimpleDateFormat(context.getResources().getString(
                R.string.act_common_date_yyyy_mm_dd_eee));
        Date convertedDate = new Date(item.getDate());

        dateView = (TextView) row.findViewById(R.id.history_list_date);
        countView = (TextView) row.findViewById(R.id.history_list_count);
        progressBar = (ProgressBar) row.findViewById(R.id.history_progressbar);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.drawable_progress_walking));
        trophyView = (ImageView) row.findViewById(R.id.history_list_trophy);
        // Reset to visible because a recycled row may have had its trophy hidden.
        trophyView.setVisibility(View.VISIBLE);

        dateView.setText(dateFormat.format(convertedDate));
        // The target amount is the bar's maximum, so each case below sets progress in the same
        // unit.
        progressBar.setMax(item.getTargetStart());

        switch (item.getTarget()) {
            case 1:
                countView.setText(formatDuration(item.getTargetStart()));

                long time = item.getTime();
                // Negative times are clamped to 0 before the int cast.
                if (time <= 0) {
                    time = 0;
                }

                progressBar.setProgress((int) time);
                countView.setContentDescription(countView.getText().toString());
                break;
            case 2:
                if (isKilometer) {
                    // Converts metres to kilometres, so 2500 shows as 2.5 km; any target under
                    // 1000 is shown as 1.
                    float contentDistance = item.getTargetStart() / 1000.0F;
                    if (item.getTargetStart() < 1000) {
                        contentDistance = 1;
                    }
                    countView.setText(String.format("%.1f", contentDistance)
                            + " " + context.getResources().getString(R.string.act_common_kilometer));
                    // The spoken text joins the number and the talkback unit string with no space.
                    String contentDescription = String.valueOf(contentDistance)
                            + context.getResources().getString(R.string.act_talkback_km);
                    countView.setContentDescription(contentDescription);
                } else {
                    // Converts metres to miles rounded to one decimal: 5000 × 0.000621 = 3.105,
                    // times 10 rounds to 31, shown as 3.1 mi.
                    float disTemp = (float) (Math.round(item.getTargetStart() * 0.000621F * 10) / 10.0);
                    countView.setText(String.format("%.1f", disTemp)
                            + " " + context.getResources().getString(R.string.act_common_mile));
                    String contentDescription = String.valueOf(disTemp)
                            + context.getResources().getString(R.string.act_talkback_mile);
                    countView.setContentDescription(contentDescription);
                }
                progressBar.setProgress((int) item.getDistance());
                break;
            case 3:
                countView.setText(String.valueOf(item.getTargetStart()) + context.getResources().getString(R.string.act_common_calorie));
                progressBar.setProgress((int) item.getCalorie());
                countView.setContentDescription(countView.getText().toString());
                break;
            default:
                break;
        }

        // For target 2 or 3, the trophy shows once progress has reached the maximum, for example
        // 5000 of 5000.
        if (item.getTarget() >= 2) {
            if (progressBar.getMax() <= progressBar.getProgress()) {
                trophyView.setImageResource(R.drawable.s_band_trophy_1);
            } else {
                trophyView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Other targets compare step with 13.9% of the target: a targetStart of 1800 needs
            // more than 250.2, so 251 steps show the trophy.
            if (item.targetStart * 0.139F < item.step) {
                trophyView.setImageResource(R.drawable.s_band_trophy_1);
            } else {
                trophyView.setVisibility(View.INVISIBLE);
            }
        }

        return row;
    }

}
