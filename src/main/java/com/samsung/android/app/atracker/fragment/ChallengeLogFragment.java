/*
 * Shows the result of a finished challenge: onCreateView reads the result values from the fragment
 * arguments, fills the text views, and sets up a read-only ChallengeSeekBar whose position and
 * thumb image show how far the result got toward the goal. layoutDividers then stacks the result
 * rows in an order chosen by the goal type. onConfigurationChanged rebuilds the screen by calling
 * onCreateView again with a null saved state. Both the header button and the history button pop
 * the fragment back stack. Drawables and dimensions are loaded once per instance, guarded by
 * mIsResourcesLoaded.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.ChallengeSeekBar;
import com.samsung.android.app.atracker.date.DateUtils;

import java.text.SimpleDateFormat;

public class ChallengeLogFragment extends android.support.v4.app.Fragment implements
		Button.OnClickListener {
	public static final String TAG = "[ActivityTracker][" + ChallengeLogFragment.class.getSimpleName() + "]";
	private Context context;
	private ActionBar actionBar;
	private TextView headerText;
	private View headerBtnLayout;
	private View customActionBarView;
	private ChallengeSeekBar progressBar = null;
	private TextView stepText;
	private TextView distanceText;
	private TextView calorieText;
	private TextView timeText;
	private TextView dateText;
	private TextView stepLabel;
	private TextView distanceUnitText;
	private TextView stepMeterText;
	private TextView stepKcalText;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat amPmDateFormat;
	/**
	 * Set in every onCreateView call from the stored distance-unit preference. It picks kilometres
	 * or miles for the distance and goal texts.
	 */
	private boolean useKilometers = true;
	private Button historyRecordButton;
	private SharedPreferences preferences;
	private Drawable thumbStill;
	private Drawable thumbRunning;
	private Drawable thumbDefault;
	private RelativeLayout layout2;
	private RelativeLayout layout3;
	private RelativeLayout layout4;
	private View divider1;
	private View divider2;
	private View divider3;
	private View divider4;
	/**
	 * Pixel heights that layoutDividers gives to every divider (lineViewHeight) and every result
	 * row (labelChangeHeight).
	 */
	private int lineViewHeight;
	private int labelChangeHeight;
	/**
	 * Becomes true after the first onCreateView. Later calls from onConfigurationChanged reuse the
	 * drawables and dimensions loaded by the first call instead of reading them again.
	 */
	private boolean mIsResourcesLoaded = false;
	private Drawable actionBarBackground;

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View view =
				inflater.inflate(
						R.layout.fragment_challenge_log,
						container,
						false);
		// Everything below reads resources and the action bar through the host activity, so the
		// fragment must be attached when this runs.
		context = getActivity();
		if (!mIsResourcesLoaded)
		{
			actionBarBackground =  context.getResources().getDrawable(
					R.drawable.s_band_action_bar_bg);
			thumbStill = context.getResources().getDrawable(R.drawable.s_band_runing_01);
			thumbRunning = context.getResources().getDrawable(R.drawable.s_band_runing_run);
			thumbDefault = context.getResources().getDrawable(R.drawable.s_band_runing);
			lineViewHeight = context.getResources().getDimensionPixelSize(R.dimen.line_view_height);
			labelChangeHeight = context.getResources().getDimensionPixelSize(R.dimen.label_change_height);
			mIsResourcesLoaded = true;
		}
		actionBar = getActivity().getActionBar();
		actionBar.setBackgroundDrawable(actionBarBackground);
		// A fresh custom action bar view is inflated on every call and replaces the old one. The
		// header text and click listener below are attached to that new view.
		customActionBarView = inflater.inflate(R.layout.action_bar_custom, null);
		actionBar
			.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);

		actionBar.setCustomView(customActionBarView, params);
		headerBtnLayout = (View) customActionBarView
				.findViewById(R.id.header_btn_layout);
		headerText = (TextView) customActionBarView
				.findViewById(R.id.header_text);
		headerText.setText(R.string.act_header_challenges);
		// A tap on the header layout reaches onClick, which pops the back stack.
		headerBtnLayout.setOnClickListener(this);
		progressBar = (ChallengeSeekBar) view
				.findViewById(R.id.log_trial_progressBar);
		stepText = (TextView) view.findViewById(R.id.log_step_tv);
		distanceText = (TextView) view.findViewById(R.id.log_distance_tv);
		distanceUnitText = (TextView) view.findViewById(R.id.log_distance_unit);
		calorieText = (TextView) view.findViewById(R.id.log_calorie_tv);
		timeText = (TextView) view.findViewById(R.id.log_time_tv);
		dateText = (TextView) view.findViewById(R.id.log_current_date_linear);
		stepLabel = (TextView) view.findViewById(R.id.log_step_textview);
		stepMeterText = (TextView) view.findViewById(R.id.log_step_meter_tv);
		stepKcalText = (TextView) view.findViewById(R.id.log_step_kcal_tv);
		// The two formats come from string resources. The 12-hour format is used only when
		// DateUtils.getTimeFormatSetting returns "12".
		dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee_hh_mm));
		amPmDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee_hh_mm_aa));
		// The stored "index_distance_unit" (default 0) indexes into the unit_distance array, so it
		// must be a valid index into that array.
		preferences = getActivity().getSharedPreferences(
				"Information", Context.MODE_PRIVATE);
		historyRecordButton = (Button) view.findViewById(R.id.log_history_record_btn);
		historyRecordButton.setOnClickListener(this);
		layout2 = (RelativeLayout)view.findViewById(R.id.layout_2);
		layout3 = (RelativeLayout)view.findViewById(R.id.layout_3);
		layout4 = (RelativeLayout)view.findViewById(R.id.layout_4);
		divider1 = (View) view.findViewById(R.id.lineView1);
		divider2 = (View) view.findViewById(R.id.lineView2);
		divider3 = (View) view.findViewById(R.id.lineView3);
		divider4 = (View) view.findViewById(R.id.lineView4);

		String unitKilometer = context.getResources()
				.getStringArray(R.array.unit_distance)[preferences.getInt("index_distance_unit", 0)];

		// The unit label itself decides the unit. Only an exact match with the kilometre string
		// counts as kilometres, and any other entry is handled as miles.
		if (unitKilometer.equals(context.getResources().getString(
				R.string.act_common_kilometer)))
		{
			useKilometers = true;
			distanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_km));
		}
		else
		{
			useKilometers = false;
			distanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_mile));
		}

		// The same label is shown next to the distance and next to the goal value.
		distanceUnitText.setText(unitKilometer);
		stepMeterText.setText(unitKilometer);


		// Values are filled only when there is no saved state. onConfigurationChanged passes null,
		// so a rebuild fills them again from the arguments.
		if (savedInstanceState == null)
		{
			final Bundle args = getArguments();
			if (args != null)
			{
				// Any RESULT other than RESULT_OK leaves every value view as the layout defines
				// it.
				if (args.getInt("RESULT") == Activity.RESULT_OK)
				{
					// Missing keys read as 0. The code treats time and a type-1 goal as seconds
					// (split by 60) and distance and a type-2 goal as metres (divided by 1000 for
					// km).
					long date = args.getLong("DATE", 0);
					long time = args.getLong("TIME", 0);
					long distance = args.getLong("DISTANCE", 0);
					long calorie = args.getLong("CALORIE", 0);
					long step = args.getLong("STEP", 0);
					int lastGoalValue = args.getInt("TARGETVALUE", 0);
					int lastGoalType= args.getInt("TARGETSTATE", 0);
					int progress = 0;

					// The bar's maximum is the raw goal value, and every later progress figure is
					// measured against it.
					progressBar.setMax(lastGoalValue);
					stepText.setText(String.valueOf(step));
					calorieText.setText(String.valueOf(calorie));
					if (DateUtils.getTimeFormatSetting(context).equals("12")) {
						dateText.setText(amPmDateFormat.format(date));
					} else {
						dateText.setText(dateFormat.format(date));
					}

					switch (lastGoalType)
					{
						case 1: // time goal
							// Shows the goal as hours and minutes. For example, 5400 s gives
							// 5400/60/60 = 1 and 5400/60%60 = 30, so the label is "01:30".
							stepLabel.setText(String.format("%02d:%02d", lastGoalValue / 60 / 60, lastGoalValue / 60 % 60));
							// Progress sits 5% of the maximum behind the real value, while the
							// secondary progress keeps the raw time. For example, max 3600 and
							// time 1800 give progress 1620 and secondary 1800.
							progress = (int) (time - progressBar.getMax() * 0.05);
							progressBar.setSecondaryProgress((int) time);
							// Once the time passes the goal, the shown time is capped at the goal
							// value.
							if(time > lastGoalValue)
							{
								timeText.setText(String.format("%02d:%02d:%02d", lastGoalValue / 60 / 60, lastGoalValue / 60 % 60, lastGoalValue % 60));
							}
							else
							{
								timeText.setText(String.format("%02d:%02d:%02d", time / 60 / 60, time / 60 % 60, time % 60));
							}
							stepMeterText.setVisibility(View.GONE);
							stepKcalText.setVisibility(View.GONE);
							if(useKilometers)
							{
								distanceText.setText(String.format("%.2f", (double)distance/ 1000.0));
							}
							else
							{
								// Converts metres to miles rounded to two decimals. For example,
								// 10000 m gives 10000 * 0.000621 = 6.21, then 621 after scaling by
								// 100, then 6.21.
								double mile = (Math.round(distance * 0.000621F * 100.0F) / 100.0);
								distanceText.setText(String.format("%.2f", mile));
							}
							break;
						case 2: // distance goal
							if (useKilometers)
							{
								// A goal under 1000 m is shown as 1.0 km. The bar's max was
								// already set above and keeps the original goal value.
								if (lastGoalValue < 1000)
								{
									lastGoalValue = 1000;
									stepLabel.setText(String.format("%.1f", (float) lastGoalValue / 1000));
									distanceText.setText(String.format("%.2f", (double)distance/ 1000.0));
								}
								else
								{
									// For example, a goal of 2500 m gives the label "2.5".
									stepLabel.setText(String.format("%.1f", (float) lastGoalValue / 1000));
									distanceText.setText(String.format("%.2f", (double)distance/ 1000.0));
								}
							}
							else
							{
								// Both values are rounded to one decimal of a mile. A 5000 m goal
								// gives 3.105, then 31 after scaling and rounding, so the label is
								// "3.1". The distance text uses two decimals, so it ends in 0, for
								// example "3.10".
								double mile = (Math.round(lastGoalValue * 0.000621F * 10.0F) / 10.0);
								stepLabel.setText(String.format("%.1f", (float) mile));
								double mile2 = (Math.round(distance * 0.000621F * 10.0F) / 10.0);
								distanceText.setText(String.format("%.2f", mile2));
							}
							stepMeterText.setVisibility(View.VISIBLE);
							stepKcalText.setVisibility(View.GONE);
							// Uses the raw metres against the raw goal kept as the maximum, not
							// the 1000 m floor used only for the kilometre label.
							progress = (int) (distance - progressBar.getMax() * 0.05);
							progressBar.setSecondaryProgress((int) distance);
							timeText.setText(String.format("%02d:%02d:%02d", time / 60 / 60, time / 60 % 60, time % 60));
							break;
						case 3: // calorie goal
							// The calorie goal is shown as the plain integer, and the kcal label
							// is shown instead of the metre label.
							stepLabel.setText(String.valueOf(lastGoalValue));
							calorieText.setText(String.valueOf(calorie));
							stepMeterText.setVisibility(View.GONE);
							stepKcalText.setVisibility(View.VISIBLE);
							progress = (int) (calorie - progressBar.getMax() * 0.05);
							progressBar.setSecondaryProgress((int) calorie);
							timeText.setText(String.format("%02d:%02d:%02d", time / 60 / 60, time / 60 % 60, time % 60));
							if(useKilometers)
							{
								distanceText.setText(String.format("%.2f", (double)distance/ 1000.0));
							}
							else
							{
								double mile = (Math.round(distance * 0.000621F * 100.0F) / 100.0);
								distanceText.setText(String.format("%.2f", mile));
							}
							break;
						default:
							break;
					}

					// Clamps the shown progress. Below 7% of the maximum it is lifted to 7%. At or
					// past the maximum the secondary bar is filled and the thumb stops at 95%.
					// Otherwise progress is used as computed. An unknown goal type leaves progress
					// at 0, so it is lifted to 7%.
					if(progress < progressBar.getMax() * 0.07)
					{
						progressBar.setProgress((int) (progressBar.getMax() * 0.07));
					}
					else if (progressBar.getMax() <= progress)
					{
						progressBar.setSecondaryProgress((int) progressBar.getMax());
						progressBar.setProgress((int) (progressBar.getMax() * 0.95));
					}
					else
					{
						progressBar.setProgress((int) progress);
					}


					// The thumb is chosen from the unclamped progress: up to 30% of the maximum
					// gives the still image, up to 70% gives the running image, and anything above
					// gives the default image. For example, progress 1620 of 3600 is above 1080
					// but not above 2520, so it gets the running thumb.
					if((progressBar.getMax() * 0.3) >= progress)
					{
						progressBar.setThumb(thumbStill);
					}
					else if ((progressBar.getMax() * 0.7) >= progress)
					{
						progressBar.setThumb(thumbRunning);
					}
					else
					{
						progressBar.setThumb(thumbDefault);
					}

					// Disabling the bar keeps the user from dragging the result.
					progressBar.setEnabled(false);
					layoutDividers(lastGoalType);
					// Makes accessibility services read the time exactly as it is shown.
					timeText.setContentDescription(timeText.getText().toString());
				}
			}

		}
		return view;
	}


	// Stacks the result rows below layout_1 in an order that depends on the goal type.
	private void layoutDividers(int goalType)
	{
		RelativeLayout.LayoutParams dividerParams;
		RelativeLayout.LayoutParams layoutParams;
		// Each divider sits below the row before it, and each row sits below the divider before
		// it, so every row depends on the one above. Rows follow layout_1 in this order: type 1
		// gives 4, 2, 3; type 2 gives 2, 3, 4; type 3 gives 3, 4, 2. The type numbers match the
		// goal-type switch in onCreateView.
		switch (goalType) {
			case 1:
				// Each call builds new LayoutParams, so any rules or margins the XML gave these
				// views are replaced. Widths fill the parent, dividers take lineViewHeight and
				// rows take labelChangeHeight.
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_1);
				divider1.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView1);
				layout4.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_4);
				divider2.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView2);
				layout2.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_2);
				divider3.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView3);
				layout3.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_3);
				divider4.setLayoutParams(dividerParams);

				break;
			case 2:
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_1);
				divider1.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView1);
				layout2.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_2);
				divider2.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView2);
				layout3.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_3);
				divider3.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView3);
				layout4.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_4);
				divider4.setLayoutParams(dividerParams);

				break;
			case 3:
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_1);
				divider1.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView1);
				layout3.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_3);
				divider2.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView2);
				layout4.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_4);
				divider3.setLayoutParams(dividerParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, labelChangeHeight);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.lineView3);
				layout2.setLayoutParams(layoutParams);
				dividerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lineViewHeight);
				dividerParams.addRule(RelativeLayout.BELOW, R.id.layout_2);
				divider4.setLayoutParams(dividerParams);
				break;
			// Any other goal type keeps the positions defined in the layout XML.
			default:
				break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Both buttons only pop the back stack. The history case falls through into default, which
		// does nothing more.
		switch (v.getId()) {
		case R.id.header_btn_layout:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.log_history_record_btn:
			getActivity().getSupportFragmentManager().popBackStack();
		default:
			break;
		}
	}

	/**
	 * Rebuilds the content inside the ViewGroup from getView() rather than keeping the old views. The
	 * action bar's custom view is inflated and set again, and the arguments are reapplied because
	 * the saved state passed is null.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The cast requires the fragment's root view to be a ViewGroup. Its children are cleared
		// so the rebuilt content does not stack on the old views.
		ViewGroup v = (ViewGroup)getView();
		v.removeAllViews();

		// The root is passed only as the container. onCreateView inflates without attaching, so
		// the new view is added explicitly below. This call also sets up the action bar again and
		// reads the unit preference again.
		final View newView = onCreateView((LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE), v, null);

		v.addView(newView);
		// The base class is told of the change only after the content has been rebuilt.
		super.onConfigurationChanged(newConfig);
	}



}
