/*
 * Layout that passes touches to its children, then closes the ATrackerMain drawer if it reports
 * open. Unlike the other drawer-closing views, it then claims the touch as handled.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.samsung.android.app.atracker.ATrackerMain;

public class CustomLinearLayoutContentDummy extends LinearLayout {

	public CustomLinearLayoutContentDummy(Context context) {
		super(context);
	}

	public CustomLinearLayoutContentDummy(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLinearLayoutContentDummy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// Children see the event first. Returning true on ACTION_DOWN keeps the gesture's later
		// events coming to this layout while the drawer closes.
		boolean retVal = super.dispatchTouchEvent(ev);

		if( ATrackerMain.getInstance().isDrawerOpen() == true )
		{
			ATrackerMain.getInstance().closeDrawer();
			retVal = true;
		}

		return retVal;
	}
}
