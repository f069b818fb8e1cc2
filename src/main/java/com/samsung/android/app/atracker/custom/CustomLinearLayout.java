/*
 * Layout that dispatches touches to its children as usual, then closes the ATrackerMain drawer if
 * it is open. In that case it reports the touch as not handled.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.samsung.android.app.atracker.ATrackerMain;

public class CustomLinearLayout extends LinearLayout {

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// Children get the event first. Returning false on ACTION_DOWN stops Android from sending
		// the rest of that gesture here.
		boolean retVal = super.dispatchTouchEvent(ev);

		if( ATrackerMain.getInstance().isDrawerOpen() == true )
		{
			ATrackerMain.getInstance().closeDrawer();
			retVal = false;
		}
		return retVal;
	}
}
