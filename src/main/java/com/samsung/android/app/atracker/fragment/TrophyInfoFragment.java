/*
 * Shows a medal screen that counts how many times each trophy was earned and marks each medal as
 * earned or not. onCreateView installs a custom action bar with a back header, binds twenty medal
 * views and their count labels in bindViews, then calls updateTrophyCounts. updateTrophyCounts
 * queries the tracker database, tallies rows by trophy key and writes an "X n" label and an earned
 * flag to each medal. The medal views and the header all send clicks to one onClick, which either
 * pops the back stack or opens a TrophyDetailFragment. The query cursor stays in a field until the
 * next update or onDestroy, which also restores the standard action bar.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.custom.CustomImageView;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

/**
 * One onClick serves the header and all twenty medals, so each clickable view must keep a distinct
 * id that the switch in onClick names.
 */
public class TrophyInfoFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Prefix for every AppLogger call in this class, so its log lines can be filtered by fragment
     * name.
     */
    public static final String TAG = "[ActivityTracker][" + TrophyInfoFragment.class.getSimpleName() + "]";
	private ActionBar actionBar;
	private View actionBarView;
	private View headerBtnLayout;
	private TextView headerText;
	private Drawable actionBarBackground;
	private Context context;
	private EditText searchInput;
	/**
	 * Owned by this fragment: updateTrophyCounts closes the old cursor before it stores a new one,
	 * and onDestroy closes it and sets it to null.
	 */
	private Cursor cursor;
	private static TrophyInfoFragment instance;
	
	/**
	 * Each medal view pairs with the TextView of the same suffix below it and with the tally of
	 * the same suffix further down. Only these twenty trophy keys have views, so a row with any
	 * other key is counted nowhere and shown nowhere.
	 */
	private CustomImageView trophyWalking1;
	private CustomImageView trophyWalking3;
	private CustomImageView trophyWalking4;
	private CustomImageView trophyWalking6;
	private CustomImageView trophyWalking7;
	private CustomImageView trophyWalking9;
	private CustomImageView trophyWalking10;
	private CustomImageView trophyWalking11;
	private CustomImageView trophyWalking12;
	private CustomImageView trophyWalking13;
	private CustomImageView trophySleep1;
	private CustomImageView trophySleep3;
	private CustomImageView trophySleep4;
	private CustomImageView trophySleep6;
	private CustomImageView trophySleep7;
	private CustomImageView trophySleep9;
	private CustomImageView trophySleep10;
	private CustomImageView trophySleep11;
	private CustomImageView trophyJogging1;
	private CustomImageView trophyJogging4;
	private TextView trophyWalking1Count;
	private TextView trophyWalking3Count;
	private TextView trophyWalking4Count;
	private TextView trophyWalking6Count;
	private TextView trophyWalking7Count;
	private TextView trophyWalking9Count;
	private TextView trophyWalking10Count;
	private TextView trophyWalking11Count;
	private TextView trophyWalking12Count;
	private TextView trophyWalking13Count;
	private TextView trophySleep1Count;
	private TextView trophySleep3Count;
	private TextView trophySleep4Count;
	private TextView trophySleep6Count;
	private TextView trophySleep7Count;
	private TextView trophySleep9Count;
	private TextView trophySleep10Count;
	private TextView trophySleep11Count;
	private TextView trophyJogging1Count;
	private TextView trophyJogging4Count;
	
	/**
	 * Per-key tallies, filled from the cursor by updateTrophyCounts. They are reset to 0 at the
	 * start of every update, so calling it twice does not double the counts.
	 */
	private int walking1Count = 0;
	private int walking3Count = 0;
	private int walking4Count = 0;
	private int walking6Count = 0;
	private int walking7Count = 0;
	private int walking9Count = 0;
	private int walking10Count = 0;
	private int walking11Count = 0;
	private int walking12Count = 0;
	private int walking13Count = 0;
	private int sleep1Count = 0;
	private int sleep3Count = 0;
	private int sleep4Count = 0;
	private int sleep6Count = 0;
	private int sleep7Count = 0;
	private int sleep9Count = 0;
	private int sleep10Count = 0;
	private int sleep11Count = 0;
	private int jogging1Count = 0;
	private int jogging4Count = 0;
	
	/**
	 * Builds the screen in a fixed order: context is set first because bindViews reads strings
	 * through it, and bindViews must run before updateTrophyCounts, which writes to the bound
	 * views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		AppLogger.logDebug(TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.fragment_profile_trophy_info, container, false);
		instance = this;
		context = getActivity();
		
		// The layout background and the action bar background both come from the same band
		// drawable set.
		v.setBackground(context.getResources().getDrawable(R.drawable.s_band_bg));
		
		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
    	    	
    	// Uses the framework ActionBar of the host activity, not a support-library bar, so these
    	// changes affect the whole activity until onDestroy resets them.
    	actionBar = getActivity().getActionBar();
    	actionBarView = inflater.inflate(R.layout.action_bar_custom, null);
		
		// setDisplayOptions replaces every display flag with only DISPLAY_SHOW_CUSTOM; the next
		// four calls then state each flag explicitly.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	actionBar.setDisplayHomeAsUpEnabled(false);
    	actionBar.setDisplayShowHomeEnabled(false);
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setDisplayShowCustomEnabled(true);
    	actionBar.setBackgroundDrawable(actionBarBackground);

    	// MATCH_PARENT in both directions makes the custom view fill the whole bar, so the title
    	// and back area span its full width.
    	ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
    	actionBar.setCustomView(actionBarView, params);
    	
    	headerBtnLayout = (View) actionBarView.findViewById(R.id.header_btn_layout);  
    	headerText = (TextView) actionBarView.findViewById(R.id.header_text);    	

    	headerText.setText(R.string.act_header_medals);

    	// A tap on the header area reaches onClick under the header_btn_layout case.
    	headerBtnLayout.setOnClickListener(this);

    	// The activity title is set to the same medals string as the header text.
    	ATrackerMain.getInstance().setTitle(context.getResources().getString(R.string.act_header_medals));
		setHasOptionsMenu(true);

		bindViews(v);
		
		updateTrophyCounts();
		
		return v;
	}
	
	/**
	 * Public so it can be called again to refresh the medals. Trace: rows with keys walking_1,
	 * walking_1 and sleep_3 give walking1Count 2 and sleep3Count 1, so the labels read "X 2" and
	 * "X 1", those two medals get setValue(true) and the other eighteen get setValue(false).
	 */
	public void updateTrophyCounts() {
		walking1Count = 0;
		walking3Count = 0;
		walking4Count = 0;
		walking6Count = 0;
		walking7Count = 0;
		walking9Count = 0;
		walking10Count = 0;
		walking11Count = 0;
		walking12Count = 0;
		walking13Count = 0;
		sleep1Count = 0;
		sleep3Count = 0;
		sleep4Count = 0;
		sleep6Count = 0;
		sleep7Count = 0;
		sleep9Count = 0;
		sleep10Count = 0;
		sleep11Count = 0;
		jogging1Count = 0;
		jogging4Count = 0;
		
		// The previous cursor is closed before the field is overwritten; otherwise each refresh
		// would leave an open cursor behind.
		if(cursor != null) {
			cursor.close();
		}
		// The database comes from a static getter on BandConnectionManager, so this fragment holds
		// no reference to it between updates.
		cursor = BandConnectionManager.getTrackerDatabase().queryTrophies();
		// A null or empty cursor skips counting, so every count stays 0 and every medal gets
		// setValue(false). The cursor is kept in the field; the next update or onDestroy() closes it.
		if(cursor != null && cursor.moveToFirst()) {

			// column 2 holds the trophy key
			do {
				// Each branch reads column 2 again. Matching is exact and case-sensitive, and the
				// literal is on the left of equals, so a null key matches nothing and the row is
				// skipped.
				if("walking_1".equals(cursor.getString(2))) { 
					walking1Count++;
				} else if("walking_3".equals(cursor.getString(2))) {
					walking3Count++;
				} else if("walking_4".equals(cursor.getString(2))) {
					walking4Count++;
				} else if("walking_6".equals(cursor.getString(2))) {
					walking6Count++;
				} else if("walking_7".equals(cursor.getString(2))) {
					walking7Count++;
				} else if("walking_9".equals(cursor.getString(2))) {
					walking9Count++;
				} else if("walking_10".equals(cursor.getString(2))) {
					walking10Count++;
				} else if("walking_11".equals(cursor.getString(2))) {
					walking11Count++;
				} else if("walking_12".equals(cursor.getString(2))) {
					walking12Count++;
				} else if("walking_13".equals(cursor.getString(2))) {
					walking13Count++;
				} else if("sleep_1".equals(cursor.getString(2))) {
					sleep1Count++;
				} else if("sleep_3".equals(cursor.getString(2))) {
					sleep3Count++;
				} else if("sleep_4".equals(cursor.getString(2))) {
					sleep4Count++;
				} else if("sleep_6".equals(cursor.getString(2))) {
					sleep6Count++;
				} else if("sleep_7".equals(cursor.getString(2))) {
					sleep7Count++;
				} else if("sleep_9".equals(cursor.getString(2))) {
					sleep9Count++;
				} else if("sleep_10".equals(cursor.getString(2))) {
					sleep10Count++;
				} else if("sleep_11".equals(cursor.getString(2))) {
					sleep11Count++;
				} else if("jogging_1".equals(cursor.getString(2))) {
					jogging1Count++;
				} else if("jogging_4".equals(cursor.getString(2))) {
					jogging4Count++;
				}
			} while(cursor.moveToNext());
			
		}
		
		// When a count is 0 only the earned flag changes; the count TextView is not written, so it
		// keeps whatever text it already had.
		if(walking1Count > 0) {
			// The label is "X " followed by the count, for example 3 becomes "X 3".
			trophyWalking1Count.setText("X " + String.valueOf(walking1Count)); 
			// Passes the earned state to the medal view; the same true/false pattern repeats for
			// each of the twenty keys below.
			trophyWalking1.setValue(true);		    		
		} else {
			trophyWalking1.setValue(false);
		}
		
	    if(walking3Count > 0) {
			trophyWalking3Count.setText("X " + String.valueOf(walking3Count)); 
			trophyWalking3.setValue(true);		    		
		} else {
			trophyWalking3.setValue(false);
		}
		
		if(walking4Count > 0) {
			trophyWalking4Count.setText("X " + String.valueOf(walking4Count)); 
			trophyWalking4.setValue(true);		    		
		} else {
			trophyWalking4.setValue(false);
		}
		if(walking6Count > 0) {
			trophyWalking6Count.setText("X " + String.valueOf(walking6Count)); 
			trophyWalking6.setValue(true);		    		
		} else {
			trophyWalking6.setValue(false);
		}
		if(walking7Count > 0) {
			trophyWalking7Count.setText("X " + String.valueOf(walking7Count)); 
			trophyWalking7.setValue(true);		    		
		} else {
			trophyWalking7.setValue(false);
		}
		if(walking9Count > 0) {
			trophyWalking9Count.setText("X " + String.valueOf(walking9Count)); 
			trophyWalking9.setValue(true);		    		
		} else {
			trophyWalking9.setValue(false);
		}
		
		if(walking10Count > 0) {
			trophyWalking10Count.setText("X " + String.valueOf(walking10Count)); 
			trophyWalking10.setValue(true);		    		
		} else {
			trophyWalking10.setValue(false);
		}
		
		if(walking11Count > 0) {
			trophyWalking11Count.setText("X " + String.valueOf(walking11Count)); 
			trophyWalking11.setValue(true);		    		
		} else {
			trophyWalking11.setValue(false);
		}
		if(walking12Count > 0) {
			trophyWalking12Count.setText("X " + String.valueOf(walking12Count)); 
			trophyWalking12.setValue(true);		    		
		} else {
			trophyWalking12.setValue(false);
		}
		if(walking13Count > 0) {
			trophyWalking13Count.setText("X " + String.valueOf(walking13Count)); 
			trophyWalking13.setValue(true);		    		
		} else {
			trophyWalking13.setValue(false);
		}
		if(sleep1Count > 0) {
			trophySleep1Count.setText("X " + String.valueOf(sleep1Count)); 
			trophySleep1.setValue(true);		    		
		} else {
			trophySleep1.setValue(false);
		}
		if(sleep3Count > 0) {
			trophySleep3Count.setText("X " + String.valueOf(sleep3Count)); 
			trophySleep3.setValue(true);		    		
		} else {
			trophySleep3.setValue(false);
		}
		if(sleep4Count > 0) {
			trophySleep4Count.setText("X " + String.valueOf(sleep4Count)); 
			trophySleep4.setValue(true);		    		
		} else {
			trophySleep4.setValue(false);
		}
		if(sleep6Count > 0) {
			trophySleep6Count.setText("X " + String.valueOf(sleep6Count)); 
			trophySleep6.setValue(true);		    		
		} else {
			trophySleep6.setValue(false);
		}
		if(sleep7Count > 0) {
			trophySleep7Count.setText("X " + String.valueOf(sleep7Count)); 
			trophySleep7.setValue(true);		    		
		} else {
			trophySleep7.setValue(false);
		}
		if(sleep9Count > 0) {
			trophySleep9Count.setText("X " + String.valueOf(sleep9Count)); 
			trophySleep9.setValue(true);		    		
		} else {
			trophySleep9.setValue(false);
		}
		if(sleep10Count > 0) {
			trophySleep10Count.setText("X " + String.valueOf(sleep10Count)); 
			trophySleep10.setValue(true);		    		
		} else {
			trophySleep10.setValue(false);
		}
		if(sleep11Count > 0) {
			trophySleep11Count.setText("X " + String.valueOf(sleep11Count));
			trophySleep11.setValue(true);		    		
		} else {
			trophySleep11.setValue(false);
		}
		if(jogging1Count > 0) {
			trophyJogging1Count.setText("X " + String.valueOf(jogging1Count)); 
			trophyJogging1.setValue(true);		    		
		} else {
			trophyJogging1.setValue(false);
		}
		if(jogging4Count > 0) {
			trophyJogging4Count.setText("X " + String.valueOf(jogging4Count)); 
			trophyJogging4.setValue(true);		    		
		} else {
			trophyJogging4.setValue(false);
		}
	}
	
	/**
	 * Public, and depends on context already being set, because the strings at the end are read
	 * through it. The view passed in must contain every id looked up here, and each trophy id must
	 * be a CustomImageView, or the casts fail.
	 */
	public void bindViews(View v) {
	    trophyWalking1 = (CustomImageView) v.findViewById(R.id.trophy_walking_1);
	    trophyWalking3 = (CustomImageView) v.findViewById(R.id.trophy_walking_3);
	    trophyWalking4 = (CustomImageView) v.findViewById(R.id.trophy_walking_4);
	    trophyWalking6 = (CustomImageView) v.findViewById(R.id.trophy_walking_6);
	    trophyWalking7 = (CustomImageView) v.findViewById(R.id.trophy_walking_7);
	    trophyWalking9 = (CustomImageView) v.findViewById(R.id.trophy_walking_9);
	    trophyWalking10 = (CustomImageView) v.findViewById(R.id.trophy_walking_10);
	    trophyWalking11 = (CustomImageView) v.findViewById(R.id.trophy_walking_11);
	    trophyWalking12 = (CustomImageView) v.findViewById(R.id.trophy_walking_12);
	    trophyWalking13 = (CustomImageView) v.findViewById(R.id.trophy_walking_13);
	    trophySleep1 = (CustomImageView) v.findViewById(R.id.trophy_sleep_1);
	    trophySleep3 = (CustomImageView) v.findViewById(R.id.trophy_sleep_3);
	    trophySleep4 = (CustomImageView) v.findViewById(R.id.trophy_sleep_4);
	    trophySleep6 = (CustomImageView) v.findViewById(R.id.trophy_sleep_6);
	    trophySleep7 = (CustomImageView) v.findViewById(R.id.trophy_sleep_7);
	    trophySleep9 = (CustomImageView) v.findViewById(R.id.trophy_sleep_9);
	    trophySleep10 = (CustomImageView) v.findViewById(R.id.trophy_sleep_10);
	    trophySleep11 = (CustomImageView) v.findViewById(R.id.trophy_sleep_11);
	    trophyJogging1 = (CustomImageView) v.findViewById(R.id.trophy_jogging_1);
	    trophyJogging4 = (CustomImageView) v.findViewById(R.id.trophy_jogging_4);
	    
	    trophyWalking1Count = (TextView) v.findViewById(R.id.trophy_walking_1_count);
	    trophyWalking3Count = (TextView) v.findViewById(R.id.trophy_walking_3_count);
	    trophyWalking4Count = (TextView) v.findViewById(R.id.trophy_walking_4_count);
	    trophyWalking6Count = (TextView) v.findViewById(R.id.trophy_walking_6_count);
	    trophyWalking7Count = (TextView) v.findViewById(R.id.trophy_walking_7_count);
	    trophyWalking9Count = (TextView) v.findViewById(R.id.trophy_walking_9_count);
	    trophyWalking10Count = (TextView) v.findViewById(R.id.trophy_walking_10_count);
	    trophyWalking11Count = (TextView) v.findViewById(R.id.trophy_walking_11_count);
	    trophyWalking12Count = (TextView) v.findViewById(R.id.trophy_walking_12_count);
	    trophyWalking13Count = (TextView) v.findViewById(R.id.trophy_walking_13_count);
	    trophySleep1Count = (TextView) v.findViewById(R.id.trophy_sleep_1_count);
	    trophySleep3Count = (TextView) v.findViewById(R.id.trophy_sleep_3_count);
	    trophySleep4Count = (TextView) v.findViewById(R.id.trophy_sleep_4_count);
	    trophySleep6Count = (TextView) v.findViewById(R.id.trophy_sleep_6_count);
	    trophySleep7Count = (TextView) v.findViewById(R.id.trophy_sleep_7_count);
	    trophySleep9Count = (TextView) v.findViewById(R.id.trophy_sleep_9_count);
	    trophySleep10Count = (TextView) v.findViewById(R.id.trophy_sleep_10_count);
	    trophySleep11Count = (TextView) v.findViewById(R.id.trophy_sleep_11_count);
	    trophyJogging1Count = (TextView) v.findViewById(R.id.trophy_jogging_1_count);
	    trophyJogging4Count = (TextView) v.findViewById(R.id.trophy_jogging_4_count);

	    // Every medal is clickable, earned or not; onClick does not check the counts.
	    trophyWalking1.setOnClickListener(this);
	    trophyWalking3.setOnClickListener(this);
	    trophyWalking4.setOnClickListener(this);
	    trophyWalking6.setOnClickListener(this);
	    trophyWalking7.setOnClickListener(this);
	    trophyWalking9.setOnClickListener(this);
	    trophyWalking10.setOnClickListener(this);
	    trophyWalking11.setOnClickListener(this);
	    trophyWalking12.setOnClickListener(this);
	    trophyWalking13.setOnClickListener(this);
	    trophySleep1.setOnClickListener(this);
	    trophySleep3.setOnClickListener(this);
	    trophySleep4.setOnClickListener(this);
	    trophySleep6.setOnClickListener(this);
	    trophySleep7.setOnClickListener(this);
	    trophySleep9.setOnClickListener(this);
	    trophySleep10.setOnClickListener(this);
	    trophySleep11.setOnClickListener(this);
	    trophyJogging1.setOnClickListener(this);
	    trophyJogging4.setOnClickListener(this);
	    
	    // Both strings use the same not-reached template, filled with the activity header in one
	    // and the sleep header in the other.
	    String walkingNotReached = String.format(context.getResources().getString(R.string.act_body_not_reached), context.getResources().getString(R.string.act_header_activity));
	    String sleepNotReached = String.format(context.getResources().getString(R.string.act_body_not_reached), context.getResources().getString(R.string.act_header_sleep));
	    
	    // Only these two medals get this accessibility description; the others keep the one set in
	    // the layout, if any.
	    trophyWalking13.setContentDescription(walkingNotReached);
	    trophySleep11.setContentDescription(sleepNotReached);

	}
	
	
	/**
	 * Runs its teardown in order: action bar flags, keyboard, cursor, then the superclass.
	 */
	@Override
	public void onDestroy() {
	    
		AppLogger.logDebug(TAG, "onDestroy()");
	    
		// setDisplayOptions replaces every flag with DISPLAY_HOME_AS_UP; the calls after it turn
		// home, title and the up arrow back on and turn off the custom view set in onCreateView.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);

			// Any exception while hiding the keyboard is logged and swallowed, so the cursor is
			// still closed and super.onDestroy() still runs.
			try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			} catch (Exception ex) {
				AppLogger.logError(TAG, ">hiddenKeyboard error : " + ex.toString());
			}
		
		// Setting the field to null after closing keeps a later updateTrophyCounts from closing
		// the same cursor again.
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Dispatches on the id of the clicked view; an id that no case names does nothing.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.header_btn_layout:		
			// Pops only when the back stack has an entry; with an empty stack the header tap has
			// no effect.
			if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) getActivity().getSupportFragmentManager().popBackStack();
			// 뒤로 가자.
			break;
		case R.id.trophy_walking_1:
	    case R.id.trophy_walking_3:
	    case R.id.trophy_walking_4:
	    case R.id.trophy_walking_6:
	    case R.id.trophy_walking_7:
	    case R.id.trophy_walking_9:
	    case R.id.trophy_walking_10:
	    case R.id.trophy_walking_11:
	    case R.id.trophy_walking_12:
	    case R.id.trophy_walking_13:
	    case R.id.trophy_sleep_1:
	    case R.id.trophy_sleep_3:
	    case R.id.trophy_sleep_4:
	    case R.id.trophy_sleep_6:
	    case R.id.trophy_sleep_7:
	    case R.id.trophy_sleep_9:
	    case R.id.trophy_sleep_10:
	    case R.id.trophy_sleep_11:
	    case R.id.trophy_jogging_1:
	    case R.id.trophy_jogging_4:
	    	// A new detail fragment is created on every tap. The clicked medal's view id is passed
	    	// along with it, and that id is how the detail screen is told which medal was chosen.
	    	TrophyDetailFragment trophyDetailFragment = new TrophyDetailFragment();
			ATrackerMain.getInstance().showFragmentWithAction(trophyDetailFragment, v.getId());
			break;
			
		}
	}
   
	/**
	 * Runs for configuration changes that do not recreate the activity. The view is rebuilt by
	 * hand in place of a normal recreation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			// The result of getView() must be a ViewGroup or this cast throws ClassCastException.
			ViewGroup root = (ViewGroup) getView();
			// The old children are removed first so the rebuilt tree replaces them instead of
			// stacking under them.
			root.removeAllViews();
			// This rebuilds the whole view by calling onCreateView() again with no saved state. That reruns
			// the action bar setup, the view binding and a fresh cursor query.
			root.addView(onCreateView((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE), root, null));
			// The superclass is called only after the new view is in place.
			super.onConfigurationChanged(newConfig);
	}
}
