/*
 * Button whose touches first go through normal button handling; then, if ATrackerMain reports its
 * drawer open, the drawer is closed and the touch is reported as not handled.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.samsung.android.app.atracker.ATrackerMain;

public class CustomButton extends Button {

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
        // Dispatching first lets the button react before the drawer closes. A false result on
        // ACTION_DOWN means Android sends the rest of that gesture elsewhere.
        boolean retVal = super.dispatchTouchEvent(ev);

        if( ATrackerMain.getInstance().isDrawerOpen() == true )
        {
        	ATrackerMain.getInstance().closeDrawer();
        	retVal = false;
        }

        return retVal;
    }
}
