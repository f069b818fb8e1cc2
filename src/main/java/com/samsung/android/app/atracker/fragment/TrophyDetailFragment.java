/*
 * Shows the detail screen for one trophy. onCreateView reads the trophy's view id from the
 * "ACTION" argument, asks the tracker database how often that trophy was earned and when it was
 * last earned, then picks an image variant and a description string and fills the layout. While
 * the screen is shown, the action bar holds a custom header whose button pops the fragment back
 * stack, and onDestroy switches the standard home, up and title display back on. A configuration
 * change rebuilds the content by calling onCreateView again inside the existing root view.
 * onDestroy relies on the actionBar field that onCreateView stores.
 */
package com.samsung.android.app.atracker.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.TrophyHelper;

import java.text.SimpleDateFormat;

public class TrophyDetailFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

	/**
	 * Log prefix for this class. With the simple class name it reads
	 * "[ActivityTracker][TrophyDetailFragment]".
	 */
	public static final String TAG = "[ActivityTracker]["
			+ TrophyDetailFragment.class.getSimpleName() + "]";

	/**
	 * Host activity, taken at the start of onCreateView. It is used for resources and to build the
	 * TrophyHelper.
	 */
	private Context context;
	private ActionBar actionBar;
	private View customActionBarView;
	private View headerButtonLayout;
	private TextView headerText;
	private Drawable actionBarBackground;
	/**
	 * Both are set by the trophy switch. count chooses the image variant and whether the bottom
	 * count and date texts are shown.
	 */
	private int count, imageResId;
	/**
	 * Last award time from getLastTrophyTime, later passed to dateFormat as milliseconds since the
	 * epoch.
	 */
	private long timestamp;
	private TextView detailText, detailCountText, detailDateText;
	private ImageView detailImage;
	/**
	 * Description text for the selected trophy. It is a fixed string for most trophies and a
	 * formatted one for walking_13 and sleep_11.
	 */
	private String detailMessage;
	private SimpleDateFormat dateFormat;
	private TrophyHelper trophyHelper;

	/**
	 * View id of the tapped trophy, compared against the R.id.trophy_* constants in onCreateView.
	 */
	private int actionType;

	/**
	 * Builds the action bar header and looks up the trophy data. The lint suppression covers a
	 * SimpleDateFormat built with the default locale from a pattern stored in resources.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		View profileTrophyLayout = inflater.inflate(
				R.layout.fragment_profile_trophy_detail, container, false);

		// Turns a trophy key plus a variant number into a drawable resource id, used by every case
		// of the switch below.
		trophyHelper = new TrophyHelper(context);

		actionBarBackground = context.getResources().getDrawable(
				R.drawable.s_band_action_bar_bg);
		// Kept in a field so that onDestroy can restore the same action bar later.
		actionBar = getActivity().getActionBar();
		// Inflated with no parent because setCustomView attaches it. The LayoutParams built below
		// therefore supply its size.
		customActionBarView = inflater.inflate(R.layout.action_bar_custom, null);

		// Only the custom view is shown. Home, up and title stay hidden until onDestroy() restores them.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(actionBarBackground);
		// MATCH_PARENT in both directions so the custom header fills the whole action bar.
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customActionBarView, layout);

		headerButtonLayout = customActionBarView
				.findViewById(R.id.header_btn_layout);
		headerText = (TextView) customActionBarView
				.findViewById(R.id.header_text);
		headerText.setText(R.string.act_header_medal_info);

		// The fragment itself listens for clicks, and onClick dispatches on the view id.
		headerButtonLayout.setOnClickListener(this);

		// Sets the same header string as the title of the main activity through its singleton
		// instance, as well as in the custom header.
		ATrackerMain.getInstance().setTitle(
				context.getResources().getString(
						R.string.act_header_medal_info));

		// Asks the host to include this fragment in its options menu callbacks.
		setHasOptionsMenu(true);

		// The date pattern comes from a string resource, so the shown date layout follows the
		// localized resources.
		dateFormat = new SimpleDateFormat(context.getResources().getString(
				R.string.act_common_date_yyyy_mm_dd_eee));

		detailImage = (ImageView) profileTrophyLayout
				.findViewById(R.id.detail_image);
		detailText = (TextView) profileTrophyLayout
				.findViewById(R.id.detail_text);
		detailCountText = (TextView) profileTrophyLayout
				.findViewById(R.id.detail_bottom_cnt_text);
		detailDateText = (TextView) profileTrophyLayout
				.findViewById(R.id.detail_bottom_date_text);

		// Look up count, last date, image variant and description of the selected trophy
		actionType = getArguments().getInt("ACTION", 1);
		// Every case runs the same four steps with its own key ("walking_N", "sleep_N" or
		// "jogging_N"): count awards, choose variant 2 when the count is zero and variant 0
		// otherwise, read the last award time, and pick the description. For example,
		// trophy_walking_4 with a count of 3 gets the variant 0 image, the weekly message, "X 3"
		// and its last date. With a count of 0 it gets the variant 2 image and the bottom texts
		// are hidden.
		switch (actionType) {
		case R.id.trophy_walking_1:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_1");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_1", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_1", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_1");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_today);
			break;
		case R.id.trophy_walking_3:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_3");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_3", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_3", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_3");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_today_30_times);
			break;
		case R.id.trophy_walking_4:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_4");
			if (count == 0) {
				imageResId =trophyHelper.getTrophyDrawable("walking_4", 2);
			} else {
				imageResId =trophyHelper.getTrophyDrawable("walking_4", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_4");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_week);
			break;
		case R.id.trophy_walking_6:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_6");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_6", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_6", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_6");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_week_4_times);
			break;
		case R.id.trophy_walking_7:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_7");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_7", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_7", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_7");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_month);
			break;
		case R.id.trophy_walking_9:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_9");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_9", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_9", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_9");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_distance_1km);
			break;
		case R.id.trophy_walking_10:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_10");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_10", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_10", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_10");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_distance_10km);
			break;
		case R.id.trophy_walking_11:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_11");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_11", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_11", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_11");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_distance_marathon);
			break;
		case R.id.trophy_walking_12:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_12");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_12", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_12", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_12");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_every_20km);
			break;
		case R.id.trophy_walking_13:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("walking_13");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("walking_13", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("walking_13", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("walking_13");
			// Unlike the fixed messages, this one formats act_body_not_reached with the activity
			// header name as its argument.
			detailMessage = String.format(getResources().getString(
					R.string.act_body_not_reached), context.getResources()
					.getString(R.string.act_header_activity));
			break;
		case R.id.trophy_sleep_1:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_1");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_1", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_1", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_1");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_today);
			break;
		case R.id.trophy_sleep_3:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_3");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_3", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_3", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_3");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_today_30_times);
			break;
		case R.id.trophy_sleep_4:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_4");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_4", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_4", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_4");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_week);
			break;
		case R.id.trophy_sleep_6:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_6");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_6", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_6", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_6");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_week_4_times);
			break;
		case R.id.trophy_sleep_7:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_7");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_7", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_7", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_7");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_month);
			break;
		case R.id.trophy_sleep_9:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_9");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_9", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_9", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_9");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_10h_sleep);
			break;
		case R.id.trophy_sleep_10:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_10");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_10", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_10", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_10");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_12h_sleep);
			break;
		case R.id.trophy_sleep_11:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("sleep_11");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("sleep_11", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("sleep_11", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("sleep_11");
			// Same formatted message as walking_13, but with the sleep header name as the
			// argument.
			detailMessage = String.format(getResources().getString(
					R.string.act_body_not_reached), context.getResources()
					.getString(R.string.act_header_sleep));
			break;
		case R.id.trophy_jogging_1:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("jogging_1");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("jogging_1", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("jogging_1", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("jogging_1");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_challenge);
			break;
		case R.id.trophy_jogging_4:
			count = BandConnectionManager.getTrackerDatabase()
					.countTrophies("jogging_4");
			if (count == 0) {
				imageResId = trophyHelper.getTrophyDrawable("jogging_4", 2);
			} else {
				imageResId = trophyHelper.getTrophyDrawable("jogging_4", 0);
			}
			timestamp = BandConnectionManager.getTrackerDatabase()
					.getLastTrophyTime("jogging_4");
			detailMessage = context.getResources().getString(
					R.string.act_body_abb_medal_avg_5km);
			break;
		// Any other id, including the default of 1 when "ACTION" is absent, leaves count,
		// imageResId, timestamp and detailMessage at their earlier values. On a first run these
		// are the field defaults 0, 0, 0 and null.
		default:
			break;
		}

		// These lines apply whatever the switch left in the fields, so the switch must finish
		// before any view is filled.
		detailText.setText(detailMessage);
		detailImage.setImageDrawable(getResources().getDrawable(imageResId));
		// With no awards there is no count or date worth showing, so both bottom texts are removed
		// from the layout rather than just hidden.
		if (count == 0) {
			detailCountText.setVisibility(View.GONE);
			detailDateText.setVisibility(View.GONE);
		} else {
			detailCountText.setVisibility(View.VISIBLE);
			detailDateText.setVisibility(View.VISIBLE);
		}
		// Set even when hidden, so the view always holds the current count. A count of 5 shows as
		// "X 5".
		detailCountText.setText("X " + count);
		// The long is boxed to a Long, which DateFormat.format(Object) reads as milliseconds since
		// the epoch.
		detailDateText.setText(dateFormat.format(timestamp));
		// Returned without being attached to the container. The framework attaches it, and
		// onConfigurationChanged adds it itself.
		return profileTrophyLayout;
	}

	/**
	 * Uses the actionBar stored by onCreateView, and calls super.onDestroy only after the action
	 * bar is restored.
	 */
	@Override
	public void onDestroy() {
		AppLogger.logVerbose(TAG, "onDestroy()");
		// This undoes the custom action bar set up in onCreateView(). setDisplayOptions replaces every
		// display flag at once, and the calls after it then set the home, title and custom flags
		// one by one.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		super.onDestroy();
	}

	/**
	 * Only the custom header button is handled. Clicks from any other view fall to the empty
	 * default case.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_layout:
			// The header button acts only when getActivity().getSupportFragmentManager().getBackStackEntryCount() is above zero, so a click does nothing
			// otherwise.
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				// popBackStack is asynchronous, so the entry is removed when the fragment manager
				// next runs its pending operations, not before this method returns.
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the current content with a freshly built layout instead of letting the system
	 * recreate the fragment.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// getView returns the root that onCreateView gave back, and the cast needs that root to be
		// a ViewGroup. Only its children are cleared, so the new layout becomes a child of the
		// original root rather than replacing it.
		ViewGroup viewGroup = (ViewGroup) getView();
		viewGroup.removeAllViews();
		// The layout is rebuilt by calling onCreateView() again with no saved state, so the action bar setup,
		// the TrophyHelper and the trophy lookup all run again and pick up current counts.
		// inflate() does not attach the new view, so it is added here after the old views are
		// removed.
		viewGroup.addView(onCreateView(
				(LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE), viewGroup, null));
		// The base class is notified only after the new content is in place.
		super.onConfigurationChanged(newConfig);
	}
}
