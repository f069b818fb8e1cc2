/*
 * Renders step counts as a vertical bar chart inside a vertical LinearLayout. The layout stacks,
 * top to bottom, a max-value label row, an expanded-mode info row, the bar container and an x-axis
 * label row. Callers set style, size and expand state through the setters, then pass
 * ActivityRecord lists to setData. The per-style setter sums step, distance, calorie and movement
 * totals, stores each record's steps in values and calls updateLayout. That rebuilds one bar
 * column per value, scaled against getMaxData, and then the x labels; onDraw adds axis text only
 * in expanded mode.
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
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import java.util.ArrayList;

public class StreamingLineGraph extends LinearLayout {
	public static final String logTag = "[ActivityTracker]["
			+ StreamingLineGraph.class.getSimpleName() + "]";

	public static String stepsLabel = "";

	/**
	 * Axis titles painted by onDraw in expanded mode; being static, they are refilled from
	 * resources, with an "X:" or "Y:" prefix, each time a graph is constructed.
	 */
	private static String hourXLabel = "";
	private static String dayXLabel = "";
	private static String weekXLabel = "";
	private static String stepsYLabel = "";
	/**
	 * Per-bar step counts, one per record from the last setData call; while null, getMaxData falls
	 * back to 1000.
	 */
	ArrayList<Long> values;
	/**
	 * Receives swipe and tap events from the gesture listener.
	 */
	OnDrawListener drawCallback;
	/**
	 * Holds one weighted column per value, rebuilt on every layout update; it is the only view
	 * wired to the touch listener.
	 */
	LinearLayout barContainer;
	LinearLayout xLabelLayout;
	LinearLayout yLabelLayout;
	LinearLayout expandedLabelLayout;

	private int graphHeight;
	private int graphWidth;
	/**
	 * Selects the bar builder, the x-label kind and the onDraw text: 0 numeric labels with
	 * highlightable bars, 1 weekday labels, 2 ordinal labels; setData ignores any other value.
	 */
	private int graphStyle;
	/**
	 * These totals are recomputed by each setData call and exposed through the getters.
	 */
	private long calorie;
	private long step;
	private long distance;
	private int movementTime;
	private boolean expand;
	/**
	 * True from construction until 800 ms after updateXLabels completes; while true, single taps
	 * are consumed without reaching drawCallback.
	 */
	boolean drawing;

	/**
	 * Index of the last value above zero; in style 0, while exercising with the band connected,
	 * that column's bar uses the second drawable.
	 */
	private int highlightIndex;

	/**
	 * Replaced in the constructor by the full-screen label dimension in pixels; the 10 is only an
	 * interim value.
	 */
	int labelTextSize;

	Context context;
	/**
	 * Label in the compact max-value row showing getMaxData, refreshed on each bar build and
	 * x-label rebuild.
	 */
	TextView maxLabel;
	TextView startLabel;
	TextView endLabel;
	private BandConnectionManager dataManager;
	/* for y label */
	Paint yLabelPaint;
	Paint labelPaint;
	Paint xLabelPaint;
	Typeface typeface;
	/**
	 * Icon drawn beside the "24" label in expanded style 0.
	 */
	Bitmap bitmap;

	private GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	String[] labels;

	/**
	 * Setup order matters: the label rows are added before the bar container and x-label row, so
	 * they sit above them in this vertical layout, and setupTouch must follow initLineLayout
	 * because it attaches the listener to barContainer.
	 */
	public StreamingLineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.dataManager = BandConnectionManager.getInstance(this.context);
		this.graphHeight = 0;
		this.graphWidth = 0;
		xLabelLayout = null;

		graphStyle = 0;
		calorie = 0;
		step = 0;
		distance = 0;
		movementTime = 0;
		expand = false;
		drawing = true;
		labelTextSize = 10;
		highlightIndex = 0;

		AppLogger.logVerbose(logTag, "StreamingLineGraph");
		drawing = true;
		this.context = context;

		// Loaded from the app assets and applied to all three Paints at the start of every onDraw.
		typeface = Typeface.createFromAsset(this.context.getAssets(),
				"Roboto-Regular.ttf");
		// ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the
		// expanded-mode axis text.
		setWillNotDraw(false);

		setOrientation(VERTICAL);

		initLabelViews();
		initLineLayout();
		setupTouch();

		/* for y label */
		yLabelPaint = new Paint();
		labelPaint = new Paint();
		xLabelPaint = new Paint();
		bitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.s_band_jogging_time);

		// These static strings are shared by all instances, so the most recently constructed graph
		// sets them for every one.
		stepsLabel = this.context.getResources().getString(
				R.string.act_common_steps_small);
		hourXLabel = "X:"
				+ this.context.getResources().getString(
						R.string.act_body_abb_hour);
		stepsYLabel = "Y:"
				+ this.context.getResources().getString(
						R.string.act_common_steps_big);
		dayXLabel = "X:"
				+ this.context.getResources().getString(R.string.act_body_day);
		weekXLabel = "X:"
				+ this.context.getResources().getString(
						R.string.act_body_abb_week);

		labelTextSize = getResources().getDimensionPixelSize(
				R.dimen.full_screen_graph_label_text_size);

		yLabelPaint.setColor(Color.WHITE);
		yLabelPaint.setTextSize(labelTextSize);
		// Right alignment makes each y value's x coordinate its right edge, so numbers of
		// different widths line up against the axis.
		yLabelPaint.setTextAlign(Paint.Align.RIGHT);

		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setTextAlign(Paint.Align.RIGHT);

		xLabelPaint.setColor(Color.WHITE);
		xLabelPaint.setTextSize(labelTextSize);
		// Axis titles are left-aligned, so they start at their x coordinate.
		xLabelPaint.setTextAlign(Paint.Align.LEFT);
	}

	private void setupTouch() {
		gestureDetector = new GestureDetector(context, new GestureListener());
		// Returning true for every event keeps barContainer receiving the full down, move and up
		// sequence that GestureDetector needs to recognise flings and taps; a null event is simply
		// skipped.
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (event != null) {
					gestureDetector.onTouchEvent(event);
				}
				return true;
			}
		};

		barContainer.setOnTouchListener(touchListener);
		barContainer.setContentDescription(context.getResources().getString(
				R.string.act_talkback_graph));
	}

	/**
	 * Translates gestures on the bar area into closing the main screen's drawer or calls on
	 * drawCallback.
	 */
	class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Any touch-down first closes the drawer when it is open, before a fling or tap is
			// recognised.
			if (ATrackerMain.getInstance() != null
					&& ATrackerMain.getInstance().isDrawerOpen()) {
				ATrackerMain.getInstance().closeDrawer();
			}
			return super.onDown(event);
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			// Flings do nothing in expanded mode, and an open drawer is closed instead of paging.
			// Otherwise vertical travel must stay within 250 px and horizontal travel exceed 120
			// px at more than 200 px/s. A fling from x=400 to x=250 (150 px) at velocity -900
			// calls onSwipeLeft; the mirror case calls onSwipeRight.
			if (!getExpand()) {
				if (ATrackerMain.getInstance().isDrawerOpen()) {
					ATrackerMain.getInstance().closeDrawer();
				} else {
					try {
						float distanceTravelled = event1.getY() - event2.getY();
						if (!(Math.abs(distanceTravelled) > 250)) {
							if (event1.getX() - event2.getX() > 120
									&& Math.abs(velocityX) > 200) {
								drawCallback.onSwipeLeft();
							} else if (event2.getX() - event1.getX() > 120
									&& Math.abs(velocityX) > 200) {
								drawCallback.onSwipeRight();
							}
						}
					} catch (Exception e) {
					}
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// While drawing is still true the tap is consumed without action; afterwards it closes
			// an open drawer, or else reports onSingleTap.
			if (!getDrawingState()) {
				if (ATrackerMain.getInstance().isDrawerOpen()) {
					ATrackerMain.getInstance().closeDrawer();
				} else {
					drawCallback.onSingleTap();
				}

				return super.onSingleTapUp(event);
			}
			return true;
		}
	}

	/**
	 * Implemented by the host to page on left or right swipes and to react to taps on the bars.
	 */
	public interface OnDrawListener {
		public void onSwipeLeft();

		public void onSwipeRight();

		public void onSingleTap();
	}

	public void applyLayoutParams(LinearLayout.LayoutParams layoutParams) {

		this.setLayoutParams(layoutParams);
	}

	/**
	 * Shows twice the index, so consecutive columns read as even numbers: index 5 shows "10".
	 */
	private void addNumberLabel(int number, LinearLayout parent,
			boolean lastItem) {
		TextView tv = new TextView(context);
		tv.setText("" + number * 2);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		tv.setTextColor(Color.WHITE);
		tv.setIncludeFontPadding(false);
		tv.setGravity(Gravity.CENTER);
		tv.setContentDescription(context.getResources().getString(
				R.string.act_talkback_no_descript));
		parent.addView(tv);
	}

	/**
	 * Maps index 0 to 3 onto 1st to 4th; every other index shows 5th.
	 */
	private void addOrdinalLabel(int index, LinearLayout parent,
			boolean lastItem) {
		TextView tv = new TextView(context);
		if (index == 0) {
			tv.setText(R.string.act_common_1st);
		} else if (index == 1) {
			tv.setText(R.string.act_common_2nd);

		} else if (index == 2) {
			tv.setText(R.string.act_common_3rd);
		} else if (index == 3) {
			tv.setText(R.string.act_common_4th);
		} else {
			tv.setText(R.string.act_common_5th);
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		tv.setTextColor(Color.WHITE);
		tv.setIncludeFontPadding(false);
		tv.setGravity(Gravity.CENTER);
		tv.setContentDescription(context.getResources().getString(
				R.string.act_talkback_no_descript));
		parent.addView(tv);
	}

	/**
	 * Unless the app's weekUnit flag is set, the index shifts by one so the week starts on Monday.
	 * Index 0 then shows Mon, and index 6 becomes 7, which falls to the default and shows Sun.
	 */
	private void addWeekdayLabel(int dayIndex, LinearLayout parent,
			boolean lastItem) {
		TextView tv = new TextView(context);

		if (!ATrackerMain.getInstance().weekUnit) {
			dayIndex++;
		}

		switch (dayIndex) {
		case 0:
			tv.setText(R.string.act_common_abb_sun);
			break;
		case 1:
			tv.setText(R.string.act_common_abb_mon);
			break;
		case 2:
			tv.setText(R.string.act_common_abb_tue);
			break;
		case 3:
			tv.setText(R.string.act_common_abb_wed);
			break;
		case 4:
			tv.setText(R.string.act_common_abb_thu);
			break;
		case 5:
			tv.setText(R.string.act_common_abb_fri);
			break;
		case 6:
			tv.setText(R.string.act_common_abb_sat);
			break;
		default:
			tv.setText(R.string.act_common_abb_sun);
		}

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		tv.setTextColor(Color.WHITE);
		tv.setIncludeFontPadding(false);
		tv.setGravity(Gravity.CENTER);
		tv.setContentDescription(context.getResources().getString(
				R.string.act_talkback_no_descript));
		parent.addView(tv);
	}

	/**
	 * Slides the bar up over 500 ms, from graphHeight pixels below its resting place to its final
	 * position.
	 */
	private void animateIn(View bar) {
		AnimationSet animationSet = new AnimationSet(true);

		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
				0.00f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
				getGraphHeight(), Animation.ABSOLUTE, 0.0f);

		ta.setDuration(500);
		animationSet.addAnimation(ta);

		bar.startAnimation(animationSet);
	}

	/**
	 * Each value becomes a column of weight 1 split into pre (weight 1), bar (weight 2) and after
	 * (weight 1), so the bar spans about half the column and is centred. All three share the bar
	 * height, so the column's bottom gravity aligns them. Translucent 2 px divider lines go left
	 * of the first column and right of the last, or right of every column when expanded.
	 */
	private void buildBarsHighlight(boolean animate, boolean execercising) {
		int i = 0, m = 0;
		barContainer.removeAllViews();
		labels = new String[values.size()];

		for (Long value : values) {
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					0, -1, 1);
			ll.setLayoutParams(llParams);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.BOTTOM);
			ll.setTag("Line Graph " + i + " " + String.valueOf(values.get(i)));
			barContainer.addView(ll);

			int availableHeight = 0;
			// Heights scale into graphHeight minus 96 px. With graphHeight 496, value 750 and
			// getMaxData 1000, the bar is 750/1000*400 = 300 px, truncated to an int.
			availableHeight = getGraphHeight() - 96;

			float h = ((values.get(m)) / (float) (getMaxData())) * (float) availableHeight;
			int step = (int) h;

			android.widget.LinearLayout.LayoutParams paddingBarParams = new LinearLayout.LayoutParams(
					0, step, 2);
			android.widget.LinearLayout.LayoutParams paddingEmptyParams = new LinearLayout.LayoutParams(
					0, step, 1);

			if (i == 0) {
				LinearLayout left = new LinearLayout(context);
				LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
						2, -1);
				left.setLayoutParams(leftLayoutParams);
				left.setBackgroundColor(Color.argb(80, 255, 255, 255));
				ll.addView(left);
			}

			LinearLayout pre = new LinearLayout(context);
			pre.setLayoutParams(paddingEmptyParams);
			ll.addView(pre);

			LinearLayout bar = new LinearLayout(context);
			bar.setLayoutParams(paddingBarParams);

			// Only the last non-zero column is highlighted, and only while exercising with the
			// band connected; dataManager is fetched here if it is still null.
			if (execercising) {
				if (dataManager == null) {
					dataManager = BandConnectionManager.getInstance(context);
				}

				if (highlightIndex == i && dataManager.isConnected()) {
					bar.setBackgroundResource(R.drawable.s_band_jogging_graph_2);
				} else {
					bar.setBackgroundResource(R.drawable.s_band_jogging_graph_1);
				}
			} else {
				bar.setBackgroundResource(R.drawable.s_band_jogging_graph_1);
			}

			ll.addView(bar);

			LinearLayout after = new LinearLayout(context);
			after.setLayoutParams(paddingEmptyParams);
			ll.addView(after);

			if (i == values.size() - 1 || getExpand()) {
				LinearLayout right = new LinearLayout(context);
				LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
						2, -1);
				right.setLayoutParams(leftLayoutParams);
				right.setBackgroundColor(Color.argb(80, 255, 255, 255));
				ll.addView(right);
			}
			if (animate) {
				animateIn(bar);
			}
			// Set inside the loop, so it changes here only when values is non-empty; updateXLabels
			// sets it again in any case.
			maxLabel.setText("" + getMaxData());
			invalidate();
			m++;
			i++;
		}
	}

	/**
	 * Builds the same columns as buildBarsHighlight, but every bar uses the first drawable and the
	 * divider lines are more opaque (alpha 128 instead of 80).
	 */
	private void buildBarsPlain(boolean animate) {
		int i = 0, m = 0;
		barContainer.removeAllViews();
		labels = new String[values.size()];

		for (Long value : values) {
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					0, -1, 1);
			ll.setLayoutParams(llParams);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.BOTTOM);
			ll.setTag("Line Graph " + i + " " + String.valueOf(values.get(i)));
			barContainer.addView(ll);

			int availableHeight = 0;

			availableHeight = getGraphHeight() - 96;

			float h = ((values.get(m)) / (float) (getMaxData())) * (float) availableHeight;
			int step = (int) h;

			android.widget.LinearLayout.LayoutParams paddingBarParams = new LinearLayout.LayoutParams(
					0, step, 2);
			android.widget.LinearLayout.LayoutParams paddingEmptyParams = new LinearLayout.LayoutParams(
					0, step, 1);

			if (i == 0) {
				LinearLayout left = new LinearLayout(context);
				LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
						2, -1);
				left.setLayoutParams(leftLayoutParams);
				left.setBackgroundColor(Color.argb(128, 255, 255, 255));
				ll.addView(left);
			}

			LinearLayout pre = new LinearLayout(context);
			pre.setLayoutParams(paddingEmptyParams);
			ll.addView(pre);

			LinearLayout bar = new LinearLayout(context);
			bar.setLayoutParams(paddingBarParams);

			bar.setBackgroundResource(R.drawable.s_band_jogging_graph_1);

			ll.addView(bar);

			LinearLayout after = new LinearLayout(context);
			after.setLayoutParams(paddingEmptyParams);
			ll.addView(after);

			if (i == values.size() - 1 || getExpand()) {
				LinearLayout right = new LinearLayout(context);
				LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
						2, -1);
				right.setLayoutParams(leftLayoutParams);
				right.setBackgroundColor(Color.argb(128, 255, 255, 255));
				ll.addView(right);
			}

			if (animate) {
				animateIn(bar);
			}
			maxLabel.setText("" + getMaxData());
			invalidate();
			m++;
			i++;
		}
	}

	/**
	 * Builds the same columns, drawables and dividers as buildBarsPlain; updateLayout picks it for
	 * style 2.
	 */
	private void buildBarsAlt(boolean animate) {
		int i = 0, m = 0;
		barContainer.removeAllViews();
		labels = new String[values.size()];

		for (Long value : values) {
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					0, -1, 1);
			ll.setLayoutParams(llParams);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.BOTTOM);
			ll.setTag("Line Graph " + i + " " + String.valueOf(values.get(i)));
			barContainer.addView(ll);

			int availableHeight = 0;
			availableHeight = getGraphHeight() - 96;

			float h = ((values.get(m)) / (float) (getMaxData())) * (float) availableHeight;
			int step = (int) h;

			android.widget.LinearLayout.LayoutParams paddingBarParams = new LinearLayout.LayoutParams(
					0, step, 2);
			android.widget.LinearLayout.LayoutParams paddingEmptyParams = new LinearLayout.LayoutParams(
					0, step, 1);

			if (i == 0) {
				LinearLayout left = new LinearLayout(context);
				LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
						2, -1);
				left.setLayoutParams(leftLayoutParams);
				left.setBackgroundColor(Color.argb(128, 255, 255, 255));
				ll.addView(left);
			}

			LinearLayout pre = new LinearLayout(context);
			pre.setLayoutParams(paddingEmptyParams);
			ll.addView(pre);

			LinearLayout bar = new LinearLayout(context);
			bar.setLayoutParams(paddingBarParams);

			bar.setBackgroundResource(R.drawable.s_band_jogging_graph_1);

			ll.addView(bar);

			LinearLayout after = new LinearLayout(context);
			after.setLayoutParams(paddingEmptyParams);
			ll.addView(after);

			if (i == values.size() - 1 || getExpand()) {
				LinearLayout right = new LinearLayout(context);
				LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
						2, -1);
				right.setLayoutParams(leftLayoutParams);
				right.setBackgroundColor(Color.argb(128, 255, 255, 255));
				ll.addView(right);
			}

			if (animate) {
				animateIn(bar);
			}
			maxLabel.setText("" + getMaxData());
			invalidate();
			m++;
			i++;
		}
	}

	/**
	 * Reads graphWidth, graphHeight, graphStyle and expand, so those setters must run before
	 * setData; values must already hold the new data, which each per-style setter ensures.
	 */
	private void updateLayout(boolean animate, boolean exercising) {
		AppLogger.logVerbose(logTag, "Layout width = " + getGraphWidth());
		android.widget.LinearLayout.LayoutParams paddingLayoutParams;
		// The bar area's height is graphHeight minus one x-label row and one max-label row.
		// Expanded mode uses the plain width with full-screen side margins; compact mode adds a
		// width padding and the compact draw margins.
		if (getExpand() == true) {
			paddingLayoutParams = new LinearLayout.LayoutParams(
					getGraphWidth(),
					getGraphHeight()
							- getResources()
									.getDimensionPixelSize(
											R.dimen.jog_graph_label_textview_height)
							- getResources()
									.getDimensionPixelSize(
											R.dimen.jog_graph_vertical_label_layout_height));
			paddingLayoutParams.setMargins(
					getResources().getDimensionPixelSize(
							R.dimen.full_screen_graph_left_margin), 0,
					getResources().getDimensionPixelSize(
							R.dimen.full_screen_graph_right_margin), 0);
		} else {

			int graph_draw_margin_left = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_graph_draw_margin_left);
			int graph_draw_margin_top = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_graph_draw_margin_top);
			int graph_draw_margin_right = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_graph_draw_margin_right);
			int graph_draw_margin_bottom = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_graph_draw_margin_bottom);

			int graph_draw_width_padding = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_graph_draw_width_padding);

			paddingLayoutParams = new LinearLayout.LayoutParams(
					getGraphWidth() + graph_draw_width_padding,
					getGraphHeight()
							- getResources()
									.getDimensionPixelSize(
											R.dimen.jog_graph_label_textview_height)
							- getResources()
									.getDimensionPixelSize(
											R.dimen.jog_graph_vertical_label_layout_height));
			paddingLayoutParams.setMargins(graph_draw_margin_left,
					graph_draw_margin_top, graph_draw_margin_right,
					graph_draw_margin_bottom);
		}

		barContainer.setLayoutParams(paddingLayoutParams);

		// Compact mode shows the max-value row. Expanded mode hides it, because onDraw paints the
		// y values itself, and shows the info row instead.
		if (getExpand() == true) {
			yLabelLayout.setVisibility(View.GONE);
			expandedLabelLayout.setVisibility(View.VISIBLE);
		} else {
			yLabelLayout.setVisibility(View.VISIBLE);
			expandedLabelLayout.setVisibility(View.GONE);
		}

		// With a style outside 0 to 2 no builder runs, and barContainer keeps the columns from the
		// previous build.
		switch (getGraphStyle()) {
		case 0:
			buildBarsHighlight(animate, exercising);
			break;
		case 1:
			buildBarsPlain(animate);
			break;
		case 2:
			buildBarsAlt(animate);
			break;
		}

		// X labels are rebuilt after the bars so their count matches the values just laid out.
		updateXLabels();

	}

	/**
	 * Builds the compact max-value row, whose label starts at "1000" to match getMaxData with no
	 * data, and the expanded info row.
	 */
	private void initLabelViews() {
		yLabelLayout = new LinearLayout(context);
		LinearLayout.LayoutParams paddingLayoutParams = new LinearLayout.LayoutParams(
				-1,
				context.getResources()
						.getDimensionPixelSize(
								R.dimen.jog_graph_vertical_label_layout_height));

		int left_margin = getResources().getDimensionPixelSize(
				R.dimen.streamingLine_vertical_top_label_left_margin);

		int y_top_padding = context.getResources().getDimensionPixelSize(
				R.dimen.jog_graph_vertical_label_layout_padding_top);
		yLabelLayout.setPadding(left_margin, 0, y_top_padding, 0);

		yLabelLayout.setLayoutParams(paddingLayoutParams);
		yLabelLayout.setGravity(Gravity.BOTTOM);
		addView(yLabelLayout);

		maxLabel = new TextView(context);
		maxLabel.setTextColor(Color.WHITE);
		maxLabel.setText("1000");
		maxLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		maxLabel.setIncludeFontPadding(false);

		maxLabel.setHeight(context
				.getResources()
				.getDimensionPixelSize(R.dimen.jog_graph_label_textview_height));
		maxLabel.setContentDescription(context.getResources().getString(
				R.string.act_talkback_no_descript));
		yLabelLayout.addView(maxLabel);

		expandedLabelLayout = new LinearLayout(context);
		paddingLayoutParams = new LinearLayout.LayoutParams(
				-1,
				context.getResources()
						.getDimensionPixelSize(
								R.dimen.jog_graph_vertical_label_layout_height_fullsize));
		expandedLabelLayout.setPadding(0, 0, 0, 0);
		expandedLabelLayout.setLayoutParams(paddingLayoutParams);
		expandedLabelLayout.setGravity(Gravity.RIGHT);
		addView(expandedLabelLayout);

		LinearLayout infoLayout = new LinearLayout(context);
		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, -1));
		infoLayout.setOrientation(LinearLayout.VERTICAL);

		infoLayout
				.setContentDescription(context.getResources().getString(
						R.string.act_talkback_no_descript));
		expandedLabelLayout.addView(infoLayout);

		TextView dateInfoLabel = new TextView(context);
		dateInfoLabel.setText(R.string.act_body_abb_hour);
		dateInfoLabel.setTextColor(Color.argb(192, 255, 255, 255));
		dateInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		// INVISIBLE rather than GONE, so these labels keep their space in the info row while
		// showing nothing.
		dateInfoLabel.setVisibility(View.INVISIBLE);
		dateInfoLabel.setContentDescription(context.getResources().getString(
				R.string.act_talkback_no_descript));
		infoLayout.addView(dateInfoLabel);

		TextView stepInfoLabel = new TextView(context);
		stepInfoLabel.setText(R.string.act_common_steps_big);
		stepInfoLabel.setTextColor(Color.argb(192, 255, 255, 255));
		stepInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		stepInfoLabel.setVisibility(View.INVISIBLE);
		stepInfoLabel.setContentDescription(context.getResources().getString(
				R.string.act_talkback_no_descript));
		infoLayout.addView(stepInfoLabel);
	}

	/**
	 * The bar container starts at full width and a fixed portrait height until updateLayout
	 * replaces its params; the x-label row below it is one label height tall.
	 */
	private void initLineLayout() {
		barContainer = new LinearLayout(context);
		LinearLayout.LayoutParams paddingLayoutParams = new LinearLayout.LayoutParams(
				-1, context.getResources().getDimensionPixelSize(
						R.dimen.jog_line_grpah_height_port));
		barContainer.setGravity(Gravity.BOTTOM);
		barContainer.setLayoutParams(paddingLayoutParams);

		addView(barContainer);
		xLabelLayout = new LinearLayout(context);
		paddingLayoutParams = new LinearLayout.LayoutParams(-1,
				context.getResources().getDimensionPixelSize(
						R.dimen.jog_graph_label_textview_height));
		xLabelLayout.setLayoutParams(paddingLayoutParams);
		addView(xLabelLayout);

	}

	/**
	 * First sizes xLabelLayout to line up under the bars, then rebuilds one equal-weight cell per
	 * value, then refreshes maxLabel and schedules drawing to clear.
	 */
	private void updateXLabels() {
		android.widget.LinearLayout.LayoutParams paddingLayoutParams = null;
		if (getExpand() == true) {
			// In expanded style 0 the left margin is reduced by a gap dimension, shifting the
			// numeric labels left relative to the bars.
			if (getGraphStyle() == 0) {
				int gap_of_barsize_fullscreen = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_fullscreen_x_label_padding);

				paddingLayoutParams = new LinearLayout.LayoutParams(
						getGraphWidth(),
						context.getResources()
								.getDimensionPixelSize(
										R.dimen.jog_graph_label_textview_height));

				paddingLayoutParams
						.setMargins(
								getResources().getDimensionPixelSize(
										R.dimen.full_screen_graph_left_margin)
										- gap_of_barsize_fullscreen, 0,
								getResources().getDimensionPixelSize(
										R.dimen.full_screen_graph_right_margin), 0);
			} else {
				paddingLayoutParams = new LinearLayout.LayoutParams(
						getGraphWidth(),
						context.getResources()
								.getDimensionPixelSize(
										R.dimen.jog_graph_label_textview_height));
				paddingLayoutParams.setMargins(
						getResources().getDimensionPixelSize(
								R.dimen.full_screen_graph_left_margin), 0,
						getResources().getDimensionPixelSize(
								R.dimen.full_screen_graph_right_margin), 0);
			}
		} else {
			// Compact style 0 uses its own margin and width dimensions; the other styles reuse the
			// bar container's compact margins, so their labels align with the columns.
			if (getGraphStyle() == 0) {
				int graph_draw_margin_left = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_vertical_bottom_label_left);
				int graph_draw_margin_top = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_vertical_bottom_label_top);
				int graph_draw_margin_right = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_vertical_bottom_label_right);
				int graph_draw_margin_bottom = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_vertical_bottom_label_bottom);

				int graph_draw_width_padding = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_vertical_bottom_label_width);

				paddingLayoutParams = new LinearLayout.LayoutParams(
						getGraphWidth() + graph_draw_width_padding,
						context.getResources()
								.getDimensionPixelSize(
										R.dimen.jog_graph_label_textview_height));
				paddingLayoutParams.setMargins(graph_draw_margin_left,
						graph_draw_margin_top, graph_draw_margin_right,
						graph_draw_margin_bottom);

			} else {
				int graph_draw_margin_left = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_graph_draw_margin_left);
				int graph_draw_margin_top = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_graph_draw_margin_top);
				int graph_draw_margin_right = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_graph_draw_margin_right);
				int graph_draw_margin_bottom = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_graph_draw_margin_bottom);

				int graph_draw_width_padding = getResources()
						.getDimensionPixelSize(
								R.dimen.streamingLine_graph_draw_width_padding);

				paddingLayoutParams = new LinearLayout.LayoutParams(
						getGraphWidth() + graph_draw_width_padding,
						context.getResources()
								.getDimensionPixelSize(
										R.dimen.jog_graph_label_textview_height));
				paddingLayoutParams.setMargins(graph_draw_margin_left,
						graph_draw_margin_top, graph_draw_margin_right,
						graph_draw_margin_bottom);

			}
		}
		// A null row or a failure while clearing ends the rebuild early, before the labels,
		// maxLabel or the drawing reset are touched.
		try {
			if (xLabelLayout == null) {
				AppLogger.logError(logTag, "horizontallayout is null");
				return;
			}
			xLabelLayout.removeAllViews();
			xLabelLayout.setLayoutParams(paddingLayoutParams);
		} catch (Exception e) {
			AppLogger.logError(logTag, "failed to removeAllViews");
			return;
		}

		int i = 0;
		android.widget.LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				-1, -1, 1);
		// Expanded mode puts a label in every column.
		if (getExpand() == true) {
			labels = new String[values.size()];
			LinearLayout ll = null;
			for (i = 0; i < values.size(); i++) {
				ll = new LinearLayout(context);
				ll.setLayoutParams(llp);
				ll.setGravity(Gravity.CENTER);
				xLabelLayout.addView(ll);
				switch (getGraphStyle()) {
				case 0:
					if (i == (values.size() - 1)) {
						addNumberLabel(i, ll, true);
					} else
						addNumberLabel(i, ll, false);
					break;
				case 1:
					if (i == (values.size() - 1)) {
						addWeekdayLabel(i, ll, true);
					} else
						addWeekdayLabel(i, ll, false);
					break;
				case 2:
					if (i == (values.size() - 1)) {
						addOrdinalLabel(i, ll, true);
					} else
						addOrdinalLabel(i, ll, false);
					break;
				}
			}
		} else if (getExpand() == false) {
			// Compact mode labels every column for styles 1 and 2, but style 0 labels only even
			// indices and then appends one extra cell after the last column. With 12 values the
			// labels read 0, 4, 8, 12, 16 and 20 under columns 0 to 10, and the extra cell, built
			// with i = 12, reads 24.
			labels = new String[values.size()];
			LinearLayout ll = null;
			for (i = 0; i < values.size(); i++) {

				ll = new LinearLayout(context);
				ll.setLayoutParams(llp);
				ll.setGravity(Gravity.CENTER_HORIZONTAL);
				xLabelLayout.addView(ll);
				switch (getGraphStyle()) {
				case 0:
					if (i % 2 == 0) {
						if (i == (values.size() - 1)) {
							addNumberLabel(i, ll, true);
						} else
							addNumberLabel(i, ll, false);
					}
					break;
				case 1:
					if (i == (values.size() - 1)) {
						addWeekdayLabel(i, ll, true);
					} else
						addWeekdayLabel(i, ll, false);
					break;
				case 2:
					if (i == (values.size() - 1)) {
						addOrdinalLabel(i, ll, true);
					} else
						addOrdinalLabel(i, ll, false);
					break;
				}
			}
			if (getGraphStyle() == 0) {
				LinearLayout endll = null;
				endll = new LinearLayout(context);
				endll.setLayoutParams(llp);
				endll.setGravity(Gravity.CENTER_HORIZONTAL);
				xLabelLayout.addView(endll);

				addNumberLabel(i, endll, true);
			}
		} else {
			LinearLayout startll = new LinearLayout(context);
			startll.setLayoutParams(llp);
			startll.setGravity(Gravity.LEFT);
			xLabelLayout.addView(startll);

			LinearLayout endll = new LinearLayout(context);
			endll.setLayoutParams(llp);
			endll.setGravity(Gravity.RIGHT);
			xLabelLayout.addView(endll);

			startLabel = new TextView(context);
			startLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			startLabel.setTextColor(Color.WHITE);
			startLabel.setGravity(Gravity.LEFT);
			startLabel.setIncludeFontPadding(false);
			endLabel = new TextView(context);
			endLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			endLabel.setTextColor(Color.WHITE);
			endLabel.setGravity(Gravity.RIGHT);
			endLabel.setIncludeFontPadding(false);
			switch (getGraphStyle()) {
			case 0:
				startLabel.setText("0");
				startll.addView(startLabel);
				endLabel.setText("24");
				endll.addView(endLabel);
				break;
			case 1:
				if (ATrackerMain.getInstance().weekUnit) {
					startLabel.setText(R.string.act_common_abb_sun);
					startll.addView(startLabel);
					endLabel.setText(R.string.act_common_abb_sat);
					endll.addView(endLabel);
				} else {

					startLabel.setText(R.string.act_common_abb_mon);
					startll.addView(startLabel);
					endLabel.setText(R.string.act_common_abb_sun);
					endll.addView(endLabel);
				}
				break;
			case 2:
				startLabel.setText(R.string.act_common_1st);
				startll.addView(startLabel);
				endLabel.setText(R.string.act_common_5th);
				endll.addView(endLabel);
				break;
			}
		}

		// 800 ms outlasts the 500 ms bar animation, so taps stay ignored until the bars have
		// settled. new Handler binds to the calling thread's Looper, so this must run on a thread
		// that has one, such as the UI thread.
		maxLabel.setText("" + getMaxData());
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				drawing = false;
			}
		}, 800);
	}

	/**
	 * Draws axis text straight onto the canvas only in expanded mode; compact mode relies on the
	 * child label views. All positions come from dimension resources, so moving text means
	 * changing those values.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		AppLogger.logVerbose(logTag, "onDraw getExpand() = " + getExpand());

		yLabelPaint.setTypeface(typeface);
		labelPaint.setTypeface(typeface);
		xLabelPaint.setTypeface(typeface);

		if (getExpand()) {

			/* for Y labels */

			int streamingLine_fullscreen_Y_value_top_sacle_x = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_Y_value_top_sacle_x);
			int streamingLine_fullscreen_Y_value_top_sacle_y = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_Y_value_top_sacle_y);

			int streamingLine_fullscreen_Y_value_middle_sacle_x = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_Y_value_middle_sacle_x);
			int streamingLine_fullscreen_Y_value_middle_sacle_y = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_Y_value_middle_sacle_y);

			// The top value is getMaxData and the middle one is half of it by integer division: a
			// max of 2500 draws 2500 and 1250.
			canvas.drawText(getMaxData() + " ",
					streamingLine_fullscreen_Y_value_top_sacle_x,
					streamingLine_fullscreen_Y_value_top_sacle_y, yLabelPaint);
			canvas.drawText((getMaxData() / 2) + " ",
					streamingLine_fullscreen_Y_value_middle_sacle_x,
					streamingLine_fullscreen_Y_value_middle_sacle_y, yLabelPaint);

			/* for X-1 labels */

			int streamingLine_fullscreen_x_label_image_sacle_x = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_x_label_image_sacle_x);
			int streamingLine_fullscreen_x_label_image_sacle_y = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_x_label_image_sacle_y);

			int streamingLine_fullscreen_x_label_24_sacle_x = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_x_label_24_sacle_x);
			int streamingLine_fullscreen_x_label_24_sacle_y = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_x_label_24_sacle_y);

			// Style 0 also gets the bitmap and a "24" end mark on the x axis.
			if (getGraphStyle() == 0) {
				canvas.drawBitmap(bitmap,
						streamingLine_fullscreen_x_label_image_sacle_x,
						streamingLine_fullscreen_x_label_image_sacle_y,
						yLabelPaint);
				canvas.drawText("24", streamingLine_fullscreen_x_label_24_sacle_x,
						streamingLine_fullscreen_x_label_24_sacle_y,
						labelPaint);
			}

			/* for X-2 labels */

			int streamingLine_fullscreen_x_label_sacle_x = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_x_label_sacle_x);
			int streamingLine_fullscreen_x_label_sacle_y = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_x_label_sacle_y);

			// The x-axis title follows the style; other style values draw none.
			switch (getGraphStyle()) {
			case 0:
				canvas.drawText(hourXLabel,
						streamingLine_fullscreen_x_label_sacle_x,
						streamingLine_fullscreen_x_label_sacle_y,
						xLabelPaint);
				break;
			case 1:
				canvas.drawText(dayXLabel,
						streamingLine_fullscreen_x_label_sacle_x,
						streamingLine_fullscreen_x_label_sacle_y,
						xLabelPaint);
				break;
			case 2:
				canvas.drawText(weekXLabel,
						streamingLine_fullscreen_x_label_sacle_x,
						streamingLine_fullscreen_x_label_sacle_y,
						xLabelPaint);
				break;
			}

			/* for Y title */

			int streamingLine_fullscreen_y_label_sacle_x = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_y_label_sacle_x);
			int streamingLine_fullscreen_y_label_sacle_y = getResources()
					.getDimensionPixelSize(
							R.dimen.streamingLine_fullscreen_y_label_sacle_y);

			// Drawn with the left-aligned paint, so the y title starts at its x coordinate.
			canvas.drawText(stepsYLabel,
					streamingLine_fullscreen_y_label_sacle_x,
					streamingLine_fullscreen_y_label_sacle_y,
					xLabelPaint);
		}

		// restore pairs with the save at the top, and the default drawing runs after the custom
		// text.
		canvas.restore();
		super.onDraw(canvas);
	}

	/**
	 * Routes to the per-style setter; a style outside 0 to 2 leaves the data and layout unchanged.
	 */
	public void setData(ArrayList<com.samsung.android.app.atracker.graph.ActivityRecord> data,
			boolean animate, boolean exercising) {
		switch (getGraphStyle()) {
		case 0:
			setHourData(data, animate, exercising);
			break;
		case 1:
			setDayData(data, animate, exercising);
			break;
		case 2:
			setWeekData(data, animate, exercising);
			break;
		}
	}

	/**
	 * Totals step, distance and calorie as longs and movementTime as an int over all records,
	 * copies each step into a fresh values list, then rebuilds. For steps [0, 120, 0, 45, 0], step
	 * becomes 165 and highlightIndex 3. An empty list gives zero totals, no columns and a max of
	 * 1000.
	 */
	public void setHourData(ArrayList<ActivityRecord> data, boolean animate,
			boolean execercising) {
		int i = 0;
		ArrayList<Long> steps = new ArrayList<Long>();
		ArrayList<Long> distances = new ArrayList<Long>();
		ArrayList<Long> calories = new ArrayList<Long>();
		movementTime = 0;

		for (i = 0; i < data.size(); i++) {
			steps.add(Long.valueOf(data.get(i).step));
			distances.add(Long.valueOf(data.get(i).distance));
			calories.add(Long.valueOf(data.get(i).calorie));
			movementTime += data.get(i).movementTime;
		}

		long _distance = 0;
		for (i = 0; i < distances.size(); i++) {
			_distance += distances.get(i);
		}
		distance = _distance;

		long _calorie = 0;
		for (i = 0; i < calories.size(); i++) {
			_calorie += calories.get(i);
		}
		calorie = _calorie;

		long _step = 0;
		for (i = 0; i < steps.size(); i++) {
			_step += steps.get(i);
		}
		step = _step;

		// values is replaced rather than appended to, so each call shows only the records passed
		// in.
		if (values != null) {
			values.clear();
			values = null;
		}

		values = new ArrayList<Long>();
		int valueSize = data.size();
		for (i = 0; i < valueSize; i++) {
			values.add(steps.get(i));
		}

		// Later indices overwrite earlier ones, so the last positive index wins. If no value is
		// above zero, highlightIndex keeps the index from an earlier call.
		for (i = 0; i < values.size(); i++) {
			if (values.get(i) > 0) {
				highlightIndex = i;
			}
		}

		updateLayout(animate, execercising);
	}

	/**
	 * Uses the same totals, values and highlight logic as setHourData; only the style that routes
	 * here differs.
	 */
	public void setDayData(ArrayList<com.samsung.android.app.atracker.graph.ActivityRecord> data,
			boolean animate, boolean execercising) {
		int i = 0;
		ArrayList<Long> steps = new ArrayList<Long>();
		ArrayList<Long> distances = new ArrayList<Long>();
		ArrayList<Long> calories = new ArrayList<Long>();
		movementTime = 0;

		for (i = 0; i < data.size(); i++) {
			steps.add(Long.valueOf(data.get(i).step));
			distances.add(Long.valueOf(data.get(i).distance));
			calories.add(Long.valueOf(data.get(i).calorie));
			movementTime += data.get(i).movementTime;
		}


		long _distance = 0;
		for (i = 0; i < distances.size(); i++) {
			_distance += distances.get(i);
		}
		distance = _distance;

		long _calorie = 0;
		for (i = 0; i < calories.size(); i++) {
			_calorie += calories.get(i);
		}
		calorie = _calorie;

		long _step = 0;
		for (i = 0; i < steps.size(); i++) {
			_step += steps.get(i);
		}
		step = _step;

		if (values != null) {
			values.clear();
			values = null;
		}

		values = new ArrayList<Long>();
		int valueSize = data.size();
		for (i = 0; i < valueSize; i++) {
			values.add(steps.get(i));
		}

		for (i = 0; i < values.size(); i++) {
			if (values.get(i) > 0) {
				highlightIndex = i;
			}
		}
		updateLayout(animate, execercising);
	}

	/**
	 * Uses the same totals, values and highlight logic as setHourData, reached through style 2.
	 */
	public void setWeekData(ArrayList<com.samsung.android.app.atracker.graph.ActivityRecord> data,
			boolean animate, boolean execercising) {
		int i = 0;
		ArrayList<Long> steps = new ArrayList<Long>();
		ArrayList<Long> distances = new ArrayList<Long>();
		ArrayList<Long> calories = new ArrayList<Long>();
		movementTime = 0;

		for (i = 0; i < data.size(); i++) {
			steps.add(Long.valueOf(data.get(i).step));
			distances.add(Long.valueOf(data.get(i).distance));
			calories.add(Long.valueOf(data.get(i).calorie));
			movementTime += data.get(i).movementTime;
		}


		long _distance = 0;
		for (i = 0; i < distances.size(); i++) {
			_distance += distances.get(i);
		}
		distance = _distance;

		long _calorie = 0;
		for (i = 0; i < calories.size(); i++) {
			_calorie += calories.get(i);
		}
		calorie = _calorie;

		long _step = 0;
		for (i = 0; i < steps.size(); i++) {
			_step += steps.get(i);
		}
		step = _step;

		if (values != null) {
			values.clear();
			values = null;
		}

		values = new ArrayList<Long>();
		int valueSize = data.size();
		for (i = 0; i < valueSize; i++) {
			values.add(steps.get(i));
		}

		for (i = 0; i < values.size(); i++) {
			if (values.get(i) > 0) {
				highlightIndex = i;
			}
		}

		updateLayout(animate, execercising);
	}

	public long getCalorie() {
		return calorie;
	}

	public long getDistance() {
		return distance;
	}

	/**
	 * Read by onSingleTapUp, which ignores taps while this is true.
	 */
	public boolean getDrawingState() {
		return drawing;
	}

	public boolean getExpand() {
		return expand;
	}

	public int getGraphHeight() {
		return graphHeight;
	}

	public int getGraphStyle() {
		return graphStyle;
	}

	public int getGraphWidth() {
		return graphWidth;
	}

	/**
	 * Serves both as the bar scale and as the displayed top label; because it ends up strictly
	 * above every non-negative value, no bar reaches the full available height. With values null
	 * it returns 1000.
	 */
	public Long getMaxData() {
		int i = 0, limit = 0;
		Long max = (long) -1, previousMax = max, temp_max = max;
		if (values == null) {
			max = (long) 1000;
		} else {
			// temp_max takes the current value when it exceeds the running maximum and otherwise
			// keeps it, so after the loop max is the largest value, or -1 for an empty list.
			for (i = 0, limit = values.size(); i < limit; i++) {
				temp_max = (previousMax < values.get(i)) ? values.get(i)
						: max;
				previousMax = max = temp_max;
			}
			// Rounds up to the next multiple of 500 strictly above max, with a floor of 1000: 1234
			// gives 1500, 1500 gives 2000 and 600 gives 1000. For an empty list, -1/500 truncates
			// to 0, giving 500 and then the 1000 floor.
			max = (long) (((int) (max / 500L) + 1) * 500);

			if (max < 1000) {
				max = (long) 1000;
			}
		}

		return max;
	}

	/**
	 * Keeps a running minimum that starts at 999999, so an empty list returns 999999 and no result
	 * exceeds that cap; values must be non-null.
	 */
	public Long getMinData() {
		int i = 0, limit = 0;
		Long min = (long) 999999, previousMin = min, temp_min = min;
		for (i = 0, limit = values.size(); i < limit; i++) {
			temp_min = (previousMin > values.get(i)) ? values.get(i)
					: min;

			previousMin = min = temp_min;
		}

		return min;
	}

	public int getMovementTime() {
		return movementTime;
	}

	public long getStep() {
		return step;
	}

	/**
	 * Takes effect on the next setData and onDraw; it does not relayout or invalidate by itself.
	 */
	public void setExpand(boolean expanded) {
		expand = expanded;
	}

	/**
	 * Set this before setData, since bar heights scale into this value minus 96.
	 */
	public void setGraphHeight(int graphHeight) {
		this.graphHeight = graphHeight;
	}

	/**
	 * Read by setData, updateLayout, updateXLabels and onDraw, so change it before calling
	 * setData.
	 */
	public void setGraphStyle(int barGraphStyle) {
		graphStyle = barGraphStyle;
	}

	public void setGraphWidth(int graphWidth) {
		this.graphWidth = graphWidth;
	}

	/**
	 * Set this before gestures can arrive, because the gesture listener calls the callback
	 * directly.
	 */
	public void setOnDrawCallback(OnDrawListener callback) {
		drawCallback = callback;
	}
}
