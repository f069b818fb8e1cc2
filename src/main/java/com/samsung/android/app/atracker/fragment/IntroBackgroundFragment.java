/*
 * Shows a full-screen intro background: building the view sets the window's fullscreen flag and
 * hides the activity's action bar, and a configuration change rebuilds the layout inside the
 * existing root.
 */
package com.samsung.android.app.atracker.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.samsung.android.app.atracker.R;

public class IntroBackgroundFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_intro_background, container, false);
		// hide the status & action bar at this fragment
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getActionBar().hide();
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilding re-runs onCreateView(), which sets the fullscreen flag and hides the action bar again.
		ViewGroup root = (ViewGroup) getView();
		// Clearing root first leaves only the new layout; it is inflated unattached and added
		// here, so root becomes its parent.
		root.removeAllViews();
		root.addView(onCreateView((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), root, null));
		super.onConfigurationChanged(newConfig);
	}
}
