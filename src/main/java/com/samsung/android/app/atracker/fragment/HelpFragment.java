/*
 * Shows help as swipeable pages in a ViewPager fed by HelpPagerAdapter, under an action bar with
 * an up arrow, the help title and the band background. A row of page marks tracks the selected
 * page: the page-change listener moves the highlight from the mark at currentPage to the new one.
 * A configuration change rebuilds the whole view inside the existing root by running onCreateView
 * again.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.trophy.HelpPagerAdapter;

public class HelpFragment extends Fragment {
	public Context context;
	private LayoutInflater inflater;
	private ActionBar actionBar;
	private Drawable actionBarBackground;
	private HelpPagerAdapter adapter;
	private int currentPage;

	private ViewPager pager;
	private LinearLayout pageMarkLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_help, container, false);

		this.inflater = inflater;
		this.context = getActivity();

		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
		actionBar = getActivity().getActionBar();
		// setDisplayOptions(int) replaces every display flag with just home-as-up, so the setters
		// below must follow it to turn home and title back on and custom off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setTitle(R.string.act_header_help);
		actionBar.setBackgroundDrawable(actionBarBackground);

		adapter = new HelpPagerAdapter(context, this.inflater);

		pager = (ViewPager) v.findViewById(R.id.pager);
		pager.setAdapter(adapter);

		pageMarkLayout = (LinearLayout) v.findViewById(R.id.page_mark);
		// Matches the pager, which starts on its first page; a rebuild in onConfigurationChanged
		// creates a new pager and resets this to 0 as well.
		currentPage = 0;

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// Each page needs a mark child at the same index, or getChildAt returns null.
				// Moving from page 0 to page 2 resets mark 0 to the plain circle, whitens mark 2
				// and stores 2.
				pageMarkLayout.getChildAt(currentPage).setBackgroundResource(R.drawable.first_launch_circle);
				pageMarkLayout.getChildAt(position).setBackgroundResource(R.drawable.first_launch_white_circle);

				currentPage = position;
			}
		});

		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ViewGroup root = (ViewGroup) getView();
		root.removeAllViews();
		root.addView(onCreateView((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), root, null));
		super.onConfigurationChanged(newConfig);
	}
}
