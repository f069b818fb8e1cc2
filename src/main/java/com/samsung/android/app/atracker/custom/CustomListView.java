/*
 * List view that scrolls and clicks as usual, then closes the ATrackerMain drawer if it is open.
 * In that case it reports the touch as unhandled.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.samsung.android.app.atracker.ATrackerMain;

public class CustomListView extends ListView {

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// The list processes the touch first. A false result on ACTION_DOWN means the rest of that
		// gesture is not sent here.
		boolean retVal = super.dispatchTouchEvent(ev);

		if( ATrackerMain.getInstance().isDrawerOpen() == true )
		{
			ATrackerMain.getInstance().closeDrawer();
			retVal = false;
		}

		return retVal;
	}
}
