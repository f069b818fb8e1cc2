/*
 * Draws sleep efficiency as a row of percentage bars in one of three styles: hourly (0), per
 * weekday (1) or per ordinal week (2). Callers set the style, size and expand mode, then call
 * setData. setData turns GraphEntry sleep and awake figures into capped percentages in values,
 * stores the totals and an overall efficiency, and calls updateLayout. updateLayout sizes the bar
 * area and rebuilds one weighted column per value; updateLabels then rebuilds the x-axis row and
 * starts a timer that ends the drawing state. In expanded mode onDraw paints the percent scale,
 * clock icon and axis captions over the children, and taps and horizontal flings on the bars
 * become GraphGestureCallback calls.
 */
package com.samsung.android.app.atracker.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;

public class SleepLineGraph extends LinearLayout {
    Context context;
    Typeface typeface;
    private GestureDetector gestureDetector;
    View.OnTouchListener touchListener;
    /**
     * Receives tap and swipe events and is set through setOnDrawCallback; the gesture listener
     * calls it without a null check, so it must be set before the first tap or horizontal fling
     * reaches the bar area.
     */
    GraphGestureCallback drawCallback;
    private int graphHeight = 0;
    private int graphWidth = 0;
    /**
     * Style 0 sends setData to setDailyData and labels columns by hour, 1 to setWeeklyData with
     * weekday labels, 2 to setMonthlyData with ordinal labels; any other value makes setData do
     * nothing.
     */
    private int graphStyle = 0;
    /**
     * sleep and awake hold the sums of the last data set's sleep and awake fields; effi first
     * accumulates per-entry percentages and is then replaced by the overall sleep/(sleep+awake)
     * percentage.
     */
    private long sleep = 0L;
    private long awake = 0L;
    private float effi = 0.0f;
    /**
     * Hours of day (0 to 23) of the first bar and of the hour after the last bar in daily style;
     * both start at 12 and are rewritten by setDailyData.
     */
    private int startHour = 12;
    private int endHour = 12;
    /**
     * Set to true only by setDailyData for an empty data set in expanded mode; then only the first
     * expanded hour label is shown.
     */
    private boolean fullDay = false;
    /**
     * One bar height per column as a percent from 0 to 100, padding columns included; replaced on
     * every setData call and read by buildBars and updateLabels.
     */
    ArrayList<Long> values;
    String labels[];
    /**
     * Static, so each constructed instance overwrites these captions for all instances; the
     * constructor gives them an "X:" or "Y:" prefix and onDraw paints them only in expanded mode.
     */
    private static String hourLabel = "";
    private static String dayLabel = "";
    private static String weekLabel = "";
    private static String percentLabel = "";
    private boolean expanded = false;
    /**
     * labelLayout is the x-axis label row, cleared and refilled by every updateLabels; barLayout
     * holds the bar columns; the top and bottom label rows swap visibility with the expand mode.
     */
    LinearLayout labelLayout = null;
    LinearLayout barLayout;
    LinearLayout topLabelLayout;
    LinearLayout bottomLabelLayout;
    TextView startLabel;
    TextView endLabel;
    private static final String TAG = "[ActivityTracker][" + SleepLineGraph.class.getSimpleName() + "]";
    /**
     * Stays true from construction until 800 ms after updateLabels finishes; while it is true,
     * single taps on the bars are consumed without action.
     */
    boolean drawing = true;
    /**
     * Still 10 while initTopLabels runs, because the constructor reads the dimension only after
     * the init methods, so the "100 %" text is sized at 10 dip.
     */
    int labelTextSize = 10;
    Paint valuePaint;
    Paint hourPaint;
    Paint captionPaint;
    /**
     * Drawn by onDraw beside lastHour, only in expanded daily style.
     */
    Bitmap clockIcon;

    /**
     * The init calls must keep their order: initGesture attaches its listener to barLayout, which
     * exists only after initBottomLayouts, so moving it earlier would throw. Children end up
     * stacked as topLabelLayout, bottomLabelLayout, barLayout, labelLayout.
     */
    public SleepLineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.drawing = true;
        this.context = context;
        // A LinearLayout without a background skips onDraw by default, so without this the
        // expanded axis text would never be painted.
        setWillNotDraw(false);
        typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");

        this.startHour = 12;
        this.endHour = 12;

        this.setOrientation(LinearLayout.VERTICAL);
        initTopLabels();
        initBottomLayouts();
        initGesture();

        this.lastHour = 12;
        this.clockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.s_band_jogging_time);

        SleepLineGraph.hourLabel = "X:" + context.getResources().getString(R.string.act_body_abb_hour);
        SleepLineGraph.percentLabel = "Y:" + context.getResources().getString(R.string.act_common_percent);
        SleepLineGraph.dayLabel = "X:" + context.getResources().getString(R.string.act_body_day);
        SleepLineGraph.weekLabel = "X:" +  context.getResources().getString(R.string.act_body_abb_week);

        // The Paints use this pixel size directly, unlike the TextViews, which interpret their
        // sizes as dip.
        this.labelTextSize = getResources().getDimensionPixelSize(R.dimen.full_screen_graph_label_text_size);
        this.valuePaint = new Paint();
        this.valuePaint.setColor(Color.WHITE);
        this.valuePaint.setTextSize(labelTextSize);
        // valuePaint and hourPaint are right-aligned, so their text ends at the given x;
        // captionPaint is left-aligned and starts there.
        this.valuePaint.setTextAlign(Paint.Align.RIGHT);

        this.hourPaint = new Paint();
        this.hourPaint.setColor(Color.WHITE);
        this.hourPaint.setTextSize(labelTextSize);
        this.hourPaint.setTextAlign(Paint.Align.RIGHT);

        this.captionPaint = new Paint();
        this.captionPaint.setColor(Color.WHITE);
        this.captionPaint.setTextSize(labelTextSize);
        this.captionPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Builds two rows: a top row holding the fixed "100 %" scale text, visible in compact mode,
     * and a right-aligned bottom row holding the hour and percent unit texts, visible in expanded
     * mode.
     */
    private void initTopLabels(){

        topLabelLayout = new LinearLayout(context);

        // Height comes from a dimension and weight is 0, so the vertical parent gives this row no
        // extra space.
        LinearLayout.LayoutParams topLabelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sleep_graph_vertical_label_layout_padding_top), 0f);
        topLabelLayout.setPadding(0, 0, 0, 0);
        topLabelLayout.setLayoutParams(topLabelLayoutParams);
        topLabelLayout.setGravity(Gravity.BOTTOM);
        this.addView(topLabelLayout);
        //  create valueTextView
        TextView valueTextView = new TextView(context);
        valueTextView.setTextColor(Color.parseColor("#e6e6e6"));
        valueTextView.setText("100 %");
        valueTextView.setTypeface(typeface);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        valueTextView.setIncludeFontPadding(false);
        valueTextView.setHeight(context.getResources().getDimensionPixelSize(R.dimen.jog_graph_vertical_label_layout_height));
        valueTextView.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
        topLabelLayout.addView(valueTextView);

        bottomLabelLayout = new LinearLayout(context);

        // Row height comes from the full-size dimension, so it reserves room in expanded mode,
        // where updateLayout makes it visible.
        LinearLayout.LayoutParams bottomLabelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.jog_graph_vertical_label_layout_height_fullsize));
        bottomLabelLayout.setPadding(0, 0, 0, 0);
        bottomLabelLayout.setLayoutParams(bottomLabelLayoutParams);
        bottomLabelLayout.setGravity(Gravity.RIGHT);
        this.addView(bottomLabelLayout);

        LinearLayout unitLayout = new LinearLayout(context);
        unitLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        unitLayout.setOrientation(LinearLayout.VERTICAL);
        unitLayout.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));

        bottomLabelLayout.addView(unitLayout);

        TextView hourTextView = new TextView(context);
        hourTextView.setText(R.string.act_body_abb_hour);
        hourTextView.setTextColor(Color.argb(192, 255, 255, 255));
        hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // INVISIBLE instead of GONE, so the unit texts still reserve their space in the row while
        // showing nothing.
        hourTextView.setVisibility(View.INVISIBLE);
        hourTextView.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
        unitLayout.addView(hourTextView);

        TextView percnetTextView = new TextView(context);
        percnetTextView.setText(R.string.act_common_percent);
        percnetTextView.setTextColor(Color.argb(192, 255, 255, 255));
        percnetTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        percnetTextView.setVisibility(View.INVISIBLE);
        percnetTextView.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
        unitLayout.addView(percnetTextView);
    }

    /**
     * barLayout starts at a fixed height from a dimension until updateLayout replaces its layout
     * params; labelLayout is a fixed-height row for the x-axis labels.
     */
    private void initBottomLayouts(){
        barLayout = new LinearLayout(context);
        LayoutParams barLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sleep_line_grpah_height_port), 0f);
        barLayout.setGravity(Gravity.BOTTOM);
        barLayout.setLayoutParams(barLayoutParams);
        this.addView(barLayout);

        labelLayout = new LinearLayout(context);
        LayoutParams labelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, context
                .getResources().getDimensionPixelSize(R.dimen.jog_graph_label_textview_height));
        labelLayout.setLayoutParams(labelLayoutParams);
        this.addView(labelLayout);
    }

    /**
     * Maps a column index to a weekday abbreviation. When weekUnit is false the index is shifted
     * by one, so 0 gives Mon, 5 gives Sat, and 6 becomes 7 and falls to the default, Sun; when
     * true, 0 is Sun and 6 is Sat.
     */
    private void addDayLabel(int day, LinearLayout layer, boolean last) {
        TextView labelView = new TextView(context);

        // weeks starting on Monday shift the index by one day
        if (ATrackerMain.getInstance().weekUnit == false) {
            day++;
        }

        switch (day) {
            case 0:
                labelView.setText(R.string.act_common_abb_sun);
                break;
            case 1:
                labelView.setText(R.string.act_common_abb_mon);
                break;
            case 2:
                labelView.setText(R.string.act_common_abb_tue);
                break;
            case 3:
                labelView.setText(R.string.act_common_abb_wed);
                break;
            case 4:
                labelView.setText(R.string.act_common_abb_thu);
                break;
            case 5:
                labelView.setText(R.string.act_common_abb_fri);
                break;
            case 6:
                labelView.setText(R.string.act_common_abb_sat);
                break;
            default:
                labelView.setText(R.string.act_common_abb_sun);
                break;
        }

        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        labelView.setTypeface(typeface);
        labelView.setTextColor(Color.WHITE);

        labelView.setIncludeFontPadding(false);
        labelView.setGravity(Gravity.CENTER);
        labelView.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
        layer.addView(labelView);
    }

    /**
     * Adds an hour label to one column cell; hours below 10 get a leading space, so 7 is shown as
     * " 7".
     */
    private void addNumberLabel(int number, LinearLayout layer, boolean end, boolean visible) {
        TextView labelView = new TextView(context);
        if (number < 10)
            labelView.setText(" " + number);
        else
            labelView.setText("" + number);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        labelView.setTypeface(typeface);
        labelView.setTextColor(Color.WHITE);
        labelView.setIncludeFontPadding(false);
        labelView.setGravity(Gravity.CENTER);

        // An invisible label still takes its layout space, so the visible labels stay lined up
        // with their bars.
        if (visible){
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.INVISIBLE);
        }

        labelView.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
        layer.addView(labelView);
    }

    /**
     * Replaces all bar columns, one per value, each with weight 1 so they share the width evenly.
     * Inside a column a spacer (weight 1), the bar (weight 2) and a spacer (weight 1) centre the
     * bar at half the column width.
     */
    private void buildBars(boolean anim) {
        barLayout.removeAllViews();

        labels = new String[values.size()];


        int i = 0;
        int k=0;
        for (i=0; i < values.size(); i++) {
            LinearLayout lineGraphParentLayout = new LinearLayout(context);
            lineGraphParentLayout.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
            lineGraphParentLayout.setOrientation(LinearLayout.HORIZONTAL);
            lineGraphParentLayout.setGravity(Gravity.BOTTOM);
            lineGraphParentLayout.setTag("Line Graph " + i + " " + String.valueOf(values.get(i)));

            barLayout.addView(lineGraphParentLayout);

            // A bar's height is value/100 of the top padding plus graphHeight: with value 50,
            // padding 20 and graphHeight 180, it is 50 / 100 * 200 = 100 px. The setters cap
            // values at 100, so no bar exceeds the full height.
            float allHeight = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_top_padding) + getGraphHeight();
            // k advances in step with i, so it always reads the same index.
            float value = (float)values.get(k);
            k++;
            int barHeight = (int) (value / getMaxData() * allHeight);
            LinearLayout.LayoutParams fullBarLayoutParams = new LinearLayout.LayoutParams(0, barHeight, 2);

            LinearLayout.LayoutParams sideBarLayoutParams = new LinearLayout.LayoutParams(0, barHeight, 1);

            // add two line
            if (i == 0) {
                LinearLayout firstLine = new LinearLayout(context);
                firstLine.setLayoutParams(new LayoutParams(2, LayoutParams.MATCH_PARENT));
                firstLine.setBackgroundColor(Color.argb(32, 255, 255, 255));
                lineGraphParentLayout.addView(firstLine);
            }

            LinearLayout sideBarLayout1 = new LinearLayout(context);
            sideBarLayout1.setLayoutParams(sideBarLayoutParams);
            lineGraphParentLayout.addView(sideBarLayout1);

            LinearLayout fullBarLayout = new LinearLayout(context);
            fullBarLayout.setLayoutParams(fullBarLayoutParams);
            fullBarLayout.setBackgroundResource(R.drawable.s_band_sleep_graph_1);
            lineGraphParentLayout.addView(fullBarLayout);

            LinearLayout sideBarLayout2 = new LinearLayout(context);
            sideBarLayout2.setLayoutParams(sideBarLayoutParams);
            lineGraphParentLayout.addView(sideBarLayout2);


            if (i == values.size()-1) {
                LinearLayout secondLine = new LinearLayout(context);
                secondLine.setLayoutParams(new LayoutParams(2, LayoutParams.MATCH_PARENT));
                secondLine.setBackgroundColor(Color.argb(32, 255, 255, 255));
                lineGraphParentLayout.addView(secondLine);
            }

            // animation
            if (anim) {
                // Only the bar itself animates, sliding up from graphHeight pixels below to its
                // place over 500 ms.
                AnimationSet set = new AnimationSet(true);
                Animation heightAnim = new TranslateAnimation(0, 0, getGraphHeight(), 0);
                heightAnim.setDuration(500);
                set.addAnimation(heightAnim);
                fullBarLayout.startAnimation(set);
            }

            this.invalidate();

        }
    }

    private void addOrdinalLabel(int week, LinearLayout layer, boolean last) {
        TextView labelView = new TextView(context);

        if (week == 0) {
            labelView.setText(R.string.act_common_1st);
        } else if (week == 1) {
            labelView.setText(R.string.act_common_2nd);
        } else if (week == 2) {
            labelView.setText(R.string.act_common_3rd);
        } else if (week == 3) {
            labelView.setText(R.string.act_common_4th);
        } else {
            labelView.setText(R.string.act_common_5th);
        }

        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        labelView.setTextColor(Color.WHITE);

        labelView.setTypeface(typeface);

        labelView.setIncludeFontPadding(false);
        labelView.setGravity(Gravity.CENTER);
        labelView.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
        layer.addView(labelView);
    }

    /**
     * The listener feeds every non-null event to the GestureDetector and returns true, so
     * barLayout consumes whole touch sequences; the detector needs the down event to recognise
     * taps and flings.
     */
    private void initGesture() {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        };

        barLayout.setOnTouchListener(touchListener);
        barLayout.setContentDescription(context.getResources().getString(R.string.act_talkback_graph));
    }

    /**
     * Sizes the bar area and then rebuilds bars and labels. In both modes its height is
     * graphHeight minus the label row and the vertical label heights: graphHeight 300, label 30
     * and vertical label 20 give 250. Width is graphWidth when expanded and graphWidth plus a
     * padding dimension otherwise, so the setters must run before setData.
     */
    private void updateLayout(boolean anim) {
        int w = 0;

        LinearLayout.LayoutParams params;

        if (getExpand()) {
            params = new LinearLayout.LayoutParams(getGraphWidth(), getGraphHeight() - getResources().getDimensionPixelSize(R.dimen.jog_graph_label_textview_height) - getResources().getDimensionPixelSize(R.dimen.jog_graph_vertical_label_layout_height));
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.full_screen_graph_left_margin), 0, getResources().getDimensionPixelSize(R.dimen.full_screen_graph_right_margin), 0);
        } else {
            int leftMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_left);
            int topMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_top);
            int rightMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_right);
            int bottomMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_bottom);
            int padding = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_width_padding);
            w = getGraphWidth() + padding;

            params = new LinearLayout.LayoutParams(w, getGraphHeight() - getResources().getDimensionPixelSize(R.dimen.jog_graph_label_textview_height) - getResources().getDimensionPixelSize(R.dimen.jog_graph_vertical_label_layout_height));
            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        }

        barLayout.setLayoutParams(params);

        // Top, Bottom Label Layout
        if (getExpand()) {
            this.topLabelLayout.setVisibility(View.GONE);
            this.bottomLabelLayout.setVisibility(View.VISIBLE);
        }
        else {
            this.topLabelLayout.setVisibility(View.VISIBLE);
            this.bottomLabelLayout.setVisibility(View.GONE);
        }


        // Styles outside 0 to 2 build no bars here, but the labels are still refreshed below.
        switch (getGraphStyle()) {
            case 0:
                buildBars(anim);
                break;
            case 1:
                buildBars(anim);
                break;
            case 2:
                buildBars(anim);
                break;
        }

        updateLabels();
    }

    /**
     * Hour painted beside the clock icon in expanded daily style; set by updateLabels.
     */
    private int lastHour = 12;

    /**
     * Lines the label row up with the bar area, rebuilds one label cell per column (or two edge
     * cells), then starts the timer that clears drawing. It reads the last element of values, so
     * values must hold at least one entry.
     */
    private void updateLabels() {
        LinearLayout.LayoutParams params;

        if (getExpand()) {
           // Label (X-Axis) Watch Icon Layout
            if (getGraphStyle() == 0){
                int x = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_x_label_padding);
                params = new LinearLayout.LayoutParams(getGraphWidth(),  context.getResources().getDimensionPixelSize(R.dimen.jog_graph_label_textview_height));
                params.setMargins(x + getResources().getDimensionPixelSize(R.dimen.full_screen_graph_left_margin), 0, getResources().getDimensionPixelSize(R.dimen.full_screen_graph_right_margin), 0);
            } else {
                params = new LinearLayout.LayoutParams(getGraphWidth(),  context.getResources().getDimensionPixelSize(R.dimen.jog_graph_label_textview_height));
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.full_screen_graph_left_margin), 0, getResources().getDimensionPixelSize(R.dimen.full_screen_graph_right_margin), 0);
            }

        } else {
            if (getGraphStyle() == 0){
                // Label (X-Axis) Watch Icon Layout
                int leftMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_vertical_bottom_label_left);
                int topMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_vertical_bottom_label_top);
                int rightMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_vertical_bottom_label_right);
                int bottomMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_vertical_bottom_label_bottom);
                int padding = getResources().getDimensionPixelSize(R.dimen.sleepLine_vertical_bottom_label_width);
                int w = getGraphWidth() + padding;
                params = new LinearLayout.LayoutParams(w,  context.getResources().getDimensionPixelSize(R.dimen.jog_graph_label_textview_height));
                params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            } else {
                int leftMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_left);
                int topMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_top);
                int rightMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_right);
                int bottomMargin = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_margin_bottom);
                int padding = getResources().getDimensionPixelSize(R.dimen.sleepLine_graph_draw_width_padding);
                int w = getGraphWidth() + padding;

                params = new LinearLayout.LayoutParams(w,  context.getResources().getDimensionPixelSize(R.dimen.jog_graph_label_textview_height));
                params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            }
        }

        try {
            // Returning here skips the timer at the end, so drawing stays true and taps keep being
            // ignored.
            if (labelLayout == null) {
                AppLogger.logError(TAG, "horizontallayout is null ");
                return;
            }
            labelLayout.removeAllViews();
            labelLayout.setLayoutParams(params);
        } catch (Exception e) {
            AppLogger.logError(TAG, "failed to removeAllViews");
            return;
        }

        // Each label cell has weight 1, the same as a bar column, so labels sit under their bars.
        LinearLayout.LayoutParams labelparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

        int i = 0;

        if (getExpand()) {
            labels = new String[values.size()];
            int[] hours = new int[values.size()];

            for (i = 0; i < hours.length; i++) {
                // Hours wrap past midnight: a start of 22 gives 22, 23, 0, 1 and so on.
                hours[i] = (startHour + i) % 24;
            }

            // lastHour is the hour after the last column, with 24 wrapped to 0: a start of 22 with
            // 8 columns ends at 5 and gives 6; a start of 16 with 8 ends at 23 and gives 0.
            lastHour = hours[hours.length - 1] + 1;
            if (lastHour == 24) {
                lastHour = 0;
            }

            int s = values.size();

            for (i = 0; i < s; i++) {
                LinearLayout barlayer = new LinearLayout(context);
                barlayer.setLayoutParams(labelparams);
                if (getGraphStyle() == 0) {
                    barlayer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    barlayer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }

                labelLayout.addView(barlayer);
                switch (getGraphStyle()) {
                    case 0:
                        // With fullDay only the first of the 24 labels is visible; otherwise every
                        // column shows its hour.
                        if (fullDay) {
                            if (i == 0) {
                                addNumberLabel(hours[i], barlayer, false, true);
                            } else {
                                addNumberLabel(hours[i], barlayer, false, false);
                            }
                        }
                        else {
                            if (i == values.size() - 1) {
                                addNumberLabel(hours[i], barlayer, true, true);
                            } else {
                                addNumberLabel(hours[i], barlayer, false, true);
                            }
                        }
                        break;
                    case 1:
                        if (i == values.size() - 1)
                            addDayLabel(i, barlayer, true);
                        else
                            addDayLabel(i, barlayer, false);
                        break;

                    case 2:
                        if (i == values.size() - 1)
                            addOrdinalLabel(i, barlayer, true);
                        else
                            addOrdinalLabel(i, barlayer, false);
                        break;
                }
            }
        }
        else if (!getExpand()) {
            labels = new String[values.size()];
            int[] hours = new int[values.size()];

            for (i = 0; i < hours.length; i++) {
                hours[i] = (startHour + i) % 24;
            }

            // Here lastHour is not wrapped, so a start of 16 with 8 columns gives 24; daily style
            // overwrites it with endHour below.
            lastHour = hours[hours.length - 1] + 1;

            // Compact daily style shows only two half-width cells with the start and end hours at
            // the edges instead of one label per column.
            if (getGraphStyle() == 0) {
                // only the start and end hour are shown
                LinearLayout barlayer = new LinearLayout(context);
                barlayer.setLayoutParams(labelparams);
                barlayer.setGravity(Gravity.LEFT);
                labelLayout.addView(barlayer);
                LinearLayout barlayer1 = new LinearLayout(context);
                barlayer1.setLayoutParams(labelparams);
                barlayer1.setGravity(Gravity.RIGHT);
                labelLayout.addView(barlayer1);

                startLabel = new TextView(context);

                startLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                startLabel.setTypeface(typeface);
                startLabel.setTextColor(Color.WHITE);
                startLabel.setGravity(Gravity.LEFT);
                startLabel.setIncludeFontPadding(false);

                endLabel = new TextView(context);

                endLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                endLabel.setTypeface(typeface);
                endLabel.setTextColor(Color.WHITE);
                endLabel.setGravity(Gravity.RIGHT);
                endLabel.setIncludeFontPadding(false);

                startLabel.setText("" + startHour);
                startLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                barlayer.addView(startLabel);

                endLabel.setText("" + endHour);
                endLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                barlayer1.addView(endLabel);

                // Keeps lastHour in step with the compact end label.
                lastHour = endHour;
            }
            else {

                int s = values.size();

                // Compact weekly and monthly styles still get one centred label per column, as in
                // expanded mode.
                for (i = 0; i < s; i++) {
                    switch (getGraphStyle()) {
                        case 1: {
                            LinearLayout barlayer = new LinearLayout(context);
                            barlayer.setLayoutParams(labelparams);
                            if (getGraphStyle() == 0) {
                                barlayer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            } else {
                                barlayer.setGravity(Gravity.CENTER_HORIZONTAL);
                            }
                            labelLayout.addView(barlayer);
                            if (i == values.size() - 1)
                                addDayLabel(i, barlayer, true);
                            else
                                addDayLabel(i, barlayer, false);
                            break;
                        }
                        case 2: {
                            LinearLayout barlayer = new LinearLayout(context);
                            barlayer.setLayoutParams(labelparams);
                            if (getGraphStyle() == 0) {
                                barlayer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            } else {
                                barlayer.setGravity(Gravity.CENTER_HORIZONTAL);
                            }
                            labelLayout.addView(barlayer);
                            if (i == values.size() - 1)
                                addOrdinalLabel(i, barlayer, true);
                            else
                                addOrdinalLabel(i, barlayer, false);
                            break;
                        }
                    }
                }
            }
        }
        else {
            LinearLayout barlayer = new LinearLayout(context);
            barlayer.setLayoutParams(labelparams);
            barlayer.setGravity(Gravity.LEFT);
            labelLayout.addView(barlayer);
            LinearLayout barlayer1 = new LinearLayout(context);
            barlayer1.setLayoutParams(labelparams);
            barlayer1.setGravity(Gravity.RIGHT);
            labelLayout.addView(barlayer1);

            startLabel = new TextView(context);

            startLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            startLabel.setTypeface(typeface);
            startLabel.setTextColor(Color.WHITE);
            startLabel.setGravity(Gravity.LEFT);
            startLabel.setIncludeFontPadding(false);

            endLabel = new TextView(context);

            endLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            endLabel.setTypeface(typeface);
            endLabel.setTextColor(Color.WHITE);
            endLabel.setGravity(Gravity.RIGHT);
            endLabel.setIncludeFontPadding(false);

            switch (getGraphStyle()) {
                case 0:

                    startLabel.setText("" + startHour);
                    startLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                    barlayer.addView(startLabel);

                    endLabel.setText("" + endHour);
                    endLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                    barlayer1.addView(endLabel);

                    lastHour = endHour;
                    break;

                case 1:

                    if (ATrackerMain.getInstance().weekUnit) {
                        startLabel.setText(R.string.act_common_abb_sun);
                        startLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                        barlayer.addView(startLabel);

                        endLabel.setText(R.string.act_common_abb_sat);
                        endLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                        barlayer1.addView(endLabel);
                    }
                    else {
                        startLabel.setText(R.string.act_common_abb_mon);
                        startLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                        barlayer.addView(startLabel);

                        endLabel.setText(R.string.act_common_abb_sun);
                        endLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                        barlayer1.addView(endLabel);
                    }
                    break;
                case 2:
                    startLabel.setText(R.string.act_common_1st);
                    startLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                    barlayer.addView(startLabel);

                    endLabel.setText(R.string.act_common_5th);
                    endLabel.setContentDescription(context.getResources().getString(R.string.act_talkback_no_descript));
                    barlayer1.addView(endLabel);

                    break;
            }
        }

        // new Handler() binds to the calling thread's Looper, so drawing is cleared on that thread
        // 800 ms later; each call posts another clear and nothing sets drawing back to true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawing = false;
            }
        }, 800);
    }

    /**
     * Returns the smallest value, starting from 999999, so an empty list returns 999999; values is
     * null until the first setData.
     */
    public Long getMinData() {
        Long min = Long.valueOf(999999);
        int i = 0;
        int s = values.size();

        for (i = 0; i < s; i++) {
            if (min.longValue() > values.get(i).longValue())
                min = values.get(i);
        }
        return min;
    }

    /**
     * Fixed ceiling of 100 that buildBars uses as the full-height scale for percentage values.
     */
    public Long getMaxData() {
        Long max = Long.valueOf(100);
        return max;
    }

    /**
     * Dispatches on the current style, so setGraphStyle must run before this for the right
     * conversion and labels.
     */
    public void setData(ArrayList<GraphEntry> datas, boolean anim) {
        switch (getGraphStyle()) {
            case 0:
                setDailyData(datas, anim);
                break;
            case 1:
                setWeeklyData(datas, anim);
                break;
            case 2:
                setMonthlyData(datas, anim);
                break;
            default:
                break;
        }

    }

    /**
     * The cast truncates toward zero; effi holds a whole number after every setter.
     */
    public int getEffi() {
        return (int) this.effi;
    }

    public long getSleep() {
        return sleep;
    }

    public long getAwake() {
        return awake;
    }


    /**
     * Each entry's efficiency is sleep/(awake+sleep)*100, truncated and capped at 100 in values:
     * sleep 45 and awake 15 give 75. An entry with both zero gives 0/0, NaN, which the long cast
     * turns into 0.
     */
    public void setDailyData(ArrayList<GraphEntry> datas, boolean anim) {
        ArrayList<Long> ox = new ArrayList<>();
        ArrayList<Long> sleep_data = new ArrayList<>();

        int j = 0;
        int s = datas.size();
        for (j = 0; j < s; j++) {
            ox.add(datas.get(j).awake);
            sleep_data.add(datas.get(j).sleep);
        }

        long total_sum = 0;
        s = ox.size();
        for (j = 0; j < s; j++) {
            total_sum += ox.get(j);
        }
        this.awake = total_sum;

        total_sum = 0;
        s = sleep_data.size();
        for (j = 0; j < s; j++) {
            total_sum += sleep_data.get(j);
        }
        this.sleep = total_sum;

        // A fresh list replaces the old one, so buildBars and updateLabels see only this data set.
        if (values != null) {
            values.clear();
            values = null;
        }
        values = new ArrayList<Long>();

        // Effi
        fullDay = false;
        this.effi = 0;
        long temp = 0;
        for (j = 0; j < datas.size(); j++) {
            temp = (long) (((float) datas.get(j).sleep / (datas.get(j).awake + (float) datas.get(j).sleep)) * 100f);
            values.add(temp > 100 ? 100 : temp);
            this.effi += temp;
        }

        // With 1 to 7 entries the graph is padded to cover at least 8 hourly columns.
        if (datas.size() < 8 && datas.size() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(datas.get(0).time);
            this.startHour = cal.get(Calendar.HOUR_OF_DAY);

            // pad the graph so that it covers at least 8 hours
            ArrayList<Long> tempArr = new ArrayList<>();
            // Today at hour 12 minus 8 hours is always hour 4, so eightHoursAgo is 4 on every
            // call.
            Calendar calendar_8Shours = Calendar.getInstance();
            calendar_8Shours.set(Calendar.HOUR_OF_DAY, 12);
            calendar_8Shours.add(Calendar.HOUR, -8);

            int eightHoursAgo = calendar_8Shours.get(Calendar.HOUR_OF_DAY);

            AppLogger.logDebug(TAG, "최소 8시간 전으로 설정 해야 되는 값이 이거다 " + eightHoursAgo);
            // A start strictly between 4 and 12 gets leading zeros so the graph begins at 4: a
            // start of 7 with 3 entries gets 3 zeros (4, 5, 6), then 3 values, then 2 trailing
            // zeros to reach 8; start 4, end 12.
            if (startHour > eightHoursAgo && startHour < 12) {
                for (int k = 0; k < startHour - eightHoursAgo; k++) {
                    tempArr.add((long) 0);
                }
            } else {
                // Outside that window the graph starts at the first entry's hour: a start of 22
                // with 3 entries gets 5 trailing zeros, start 22 and end (22+8)%24 = 6.
                eightHoursAgo = startHour;
            }
            tempArr.addAll(values);
            if (tempArr.size() < 8) {
                int willAddsize = 8 - (tempArr.size());
                for (int l = 0; l < willAddsize; l++) {
                    tempArr.add((long) 0);
                }
            }
            values.clear();
            values.addAll(tempArr);
            this.startHour = eightHoursAgo;
            this.endHour = (this.startHour + values.size()) % 24;
        } else {
            if (datas.size() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(datas.get(0).time);
                this.startHour = cal.get(Calendar.HOUR_OF_DAY);

                // With 8 or more entries there is no padding; Calendar wraps the end past
                // midnight, so a first entry at 23 with 9 entries ends at 8.
                cal.add(Calendar.HOUR_OF_DAY, datas.size());
                this.endHour = cal.get(Calendar.HOUR_OF_DAY);
            } else {
                //EMPTY DATA
                if (getExpand()) {
                    fullDay = true;
                    for (int i = 0; i < 24; i++)
                        values.add((long) 0);
                } else {
                    fullDay = false;
                    for (int i = 0; i < 24; i++)
                        values.add((long) 0);
                }

                this.effi = 0;
                this.startHour = 12;
                this.endHour = (this.startHour + 24) % 24;
            }
        }

        // The overall efficiency replaces the per-entry sum: sleep 360 and awake 40 give
        // 360/400*100 = 90. A zero sleep total gives 0, so 0/0 never reaches the cast.
        if (sleep == 0) {
            this.effi = 0;
        } else {
            this.effi = (int) ((sleep / ((float) sleep + awake)) * 100f);
        }

        updateLayout(anim);
    }

    /**
     * Each entry's efficiency is sleep/minutes*100, truncated and capped at 100 in values: sleep
     * 420 over 480 minutes gives 87. Zero minutes with some sleep gives Infinity, which casts to
     * Long.MAX_VALUE and is capped to 100; both zero give NaN, which casts to 0.
     */
    public void setWeeklyData(ArrayList<GraphEntry> datas, boolean anim) {
        ArrayList<Long> ox = new ArrayList<>();
        ArrayList<Long> sleep_data = new ArrayList<>();
        ArrayList<Long> awake_data = new ArrayList<>();

        int j = 0;
        int s = datas.size();
        for (j = 0; j < s; j++) {
            ox.add(datas.get(j).awake);
            sleep_data.add(datas.get(j).sleep);
            awake_data.add(datas.get(j).minutes);
        }

        long total_sum = 0;
        s = ox.size();
        for (j = 0; j < s; j++) {
            total_sum += ox.get(j);
        }
        this.awake = total_sum;

        total_sum = 0;
        s = sleep_data.size();
        for (j = 0; j < s; j++) {
            total_sum += sleep_data.get(j);
        }
        this.sleep = total_sum;

        if (values != null) {
            values.clear();
            values = null;
        }
        values = new ArrayList<Long>();

        //Effi
        long temp = 0;
        this.effi = 0;
        for (j = 0; j < datas.size(); j++) {
            AppLogger.logDebug(TAG, "sleep count = " + datas.get(j).sleep);
            AppLogger.logDebug(TAG, "sleep minute = " + datas.get(j).minutes);
            temp = (long) (((float) datas.get(j).sleep / datas.get(j).minutes) * 100f);
            values.add(temp > 100 ? 100 : temp);

            this.effi += temp;
            AppLogger.logDebug(TAG, "wEEK EFFI = " + this.effi);
        }


        // Fewer than 7 entries are padded with trailing zeros to 7 columns, so the weekday labels
        // cover a full week; 7 or more are kept as they are.
        if (datas.size() < 7) {
            for (int i = 0; i < 7 - (datas.size()); i++) {
                values.add((long) 0);
            }
        }


        if (sleep == 0) {
            this.effi = 0;
        } else {
            this.effi = (int) ((sleep / ((float) sleep + awake)) * 100f);
        }

        updateLayout(anim);
    }

    /**
     * Uses the weekly per-entry formula with no padding, so there is one column per entry; labels
     * run 1st to 4th, and a fifth entry and any after it are all labelled 5th.
     */
    public void setMonthlyData(ArrayList<GraphEntry> datas, boolean anim) {
        int j = 0;

        ArrayList<Long> ox = new ArrayList<>();
        ArrayList<Long> sleep_data = new ArrayList<>();
        int s = datas.size();
        for (j = 0; j < s; j++) {
            ox.add(datas.get(j).awake);
            sleep_data.add(datas.get(j).sleep);
        }

        long total_sum = 0;
        s = ox.size();
        for (j = 0; j < s; j++) {
            total_sum += ox.get(j);
        }
        this.awake = total_sum;

        total_sum = 0;
        s = sleep_data.size();
        for (j = 0; j < s; j++) {
            total_sum += sleep_data.get(j);
        }
        this.sleep = total_sum;

        if (values != null) {
            values.clear();
            values = null;
        }

        values = new ArrayList<Long>();

        // EFFI
        long temp = 0;
        this.effi = 0;
        for (j = 0; j < datas.size(); j++) {
            AppLogger.logDebug(TAG, "sleep count = " + datas.get(j).sleep);
            AppLogger.logDebug(TAG, "sleep minute = " + datas.get(j).minutes);

            temp = (long) (((float) datas.get(j).sleep / datas.get(j).minutes) * 100f);
            values.add(temp > 100 ? 100 : temp);
            this.effi += temp;
        }

        // Same overall efficiency rule as the daily and weekly setters.
        if (sleep == 0) {
            this.effi = 0;
        } else {
            this.effi = (int) ((sleep / ((float) sleep + awake)) * 100f);
        }

        updateLayout(anim);
    }

    /**
     * Turns gestures on the bar area into GraphGestureCallback calls; when ATrackerMain reports
     * its drawer open, a tap or compact-mode fling only closes the drawer.
     */
    class SwipeGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // While the graph is still in its drawing state, a tap is consumed with no action.
            if (SleepLineGraph.this.getDrawingState()) {
                return true;
            } else {
                if (ATrackerMain.getInstance().isDrawerOpen()) {
                    ATrackerMain.getInstance().closeDrawer();
                } else {
                    drawCallback.onTap();
                }
                return super.onSingleTapUp(e);
            }

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Flings in expanded mode never change pages.
            if (SleepLineGraph.this.getExpand()){
                return false;
            } else {
                if (ATrackerMain.getInstance().isDrawerOpen()) {
                    ATrackerMain.getInstance().closeDrawer();
                } else {
                    try {
            /*
             * when velocityY is large, start vertical scroll
             */
                        if (Math.abs(e1.getY() - e2.getY()) > 250) {
                            return false;
                        }

            /*
             * right to left swipe .. go to next page
             */
                        if (e1.getX() - e2.getX() > 120
                                && Math.abs(velocityX) > 200) {
                            drawCallback.onSwipeNext();
                        }
            /*
             * left to right swipe .. go to previous page
             */
                        else if (e2.getX() - e1.getX() > 120
                                && Math.abs(velocityX) > 200) {
                            drawCallback.onSwipePrevious();

                        }
                    } catch (Exception e) {
                        // nothing
                    }

                }
            }

            // Every path returns false, so the fling is never reported as handled.
            return false;
        }
    }

    public interface GraphGestureCallback {
        void onSwipePrevious();

        void onSwipeNext();

        void onTap();
    }

    /**
     * The size, style and expand setters only store values; they take effect the next time setData
     * rebuilds the layout.
     */
    public int getGraphHeight() {
        return graphHeight;
    }

    public void setGraphHeight(int graphHeight) {
        this.graphHeight = graphHeight;
    }

    public int getGraphWidth() {
        return graphWidth;
    }

    public int getGraphStyle() {
        return graphStyle;
    }

    public void setGraphStyle(int graphStyle) {
        this.graphStyle = graphStyle;
    }

    public void setGraphWidth(int graphWidth) {
        this.graphWidth = graphWidth;
    }


    public void setOnDrawCallback(GraphGestureCallback callback) {
        drawCallback = callback;
    }

    public boolean getExpand() {
        return this.expanded;
    }

    public void setExpand(boolean isExpand) {
        this.expanded = isExpand;
    }

    public boolean getDrawingState() {
        return drawing;
    }

    /**
     * Paints extra axis text only in expanded mode, at positions read from dimensions; compact
     * mode relies on the top label row instead. The canvas is restored before the LinearLayout's
     * own drawing runs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        this.valuePaint.setTypeface(typeface);
        this.hourPaint.setTypeface(typeface);
        this.captionPaint.setTypeface(typeface);

        if (getExpand()){
            int top_x = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_Y_value_top_sacle_x);
            int top_y = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_Y_value_top_sacle_y);
            int middle_x = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_Y_value_middle_sacle_x);
            int middle_y = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_Y_value_middle_sacle_y);

            int image_x = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_x_label_image_sacle_x);
            int image_y = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_x_label_image_sacle_y);
            int image_24_x = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_x_label_24_sacle_x);
            int image_24_y = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_x_label_24_sacle_y);

            int xLabel_x = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_x_label_sacle_x);
            int xLabel_y = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_x_label_sacle_y);
            int yLabel_x = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_y_label_sacle_x);
            int yLabel_y = getResources().getDimensionPixelSize(R.dimen.sleepLine_fullscreen_y_label_sacle_y);

            //Y AXIS
            String value_max = "100" +" %";
            // valuePaint is right-aligned, so the scale text ends at the given x.
            canvas.drawText(value_max , top_x, top_y, this.valuePaint);

            String value_middle = "50" + " %";
            canvas.drawText(value_middle,  middle_x, middle_y, this.valuePaint);

            if (getGraphStyle() == 0) {
                // X AXIS
                canvas.drawBitmap(this.clockIcon, image_x, image_y, this.valuePaint);

                // lastHour is set by updateLabels, so this shows the hour after the last column.
                String hour_24 = String.valueOf(lastHour);
                canvas.drawText(hour_24, image_24_x, image_24_y, this.hourPaint);
            }

            // X LABEL
            switch (getGraphStyle()) {
                case 0:
                    canvas.drawText(SleepLineGraph.hourLabel, xLabel_x, xLabel_y, this.captionPaint);
                    break;
                case 1:
                    canvas.drawText(SleepLineGraph.dayLabel, xLabel_x, xLabel_y, this.captionPaint);
                    break;
                case 2:
                    canvas.drawText(SleepLineGraph.weekLabel, xLabel_x, xLabel_y, this.captionPaint);
                    break;
            }

            //Y LABEL (BOTTOM)
            canvas.drawText(SleepLineGraph.percentLabel, yLabel_x, yLabel_y, this.captionPaint);
        }

        canvas.restore();
        super.onDraw(canvas);
    }
}
