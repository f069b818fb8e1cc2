/*
 * Profile-name field whose focusability toggles with use: any touch makes the field from
 * ProfileFragment2.getProfileNameEdit() focusable, while Back or Done makes it unfocusable. Done
 * also hides the keyboard and moves the cursor to the start.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.fragment.ProfileFragment2;

// Force to hide the IME when user enter the "DONE" button on the IME.
public class CustomEditTextProfileName extends EditText {

	private InputMethodManager inputMethodManager;

	public CustomEditTextProfileName(Context context) {
		super(context);
	}

	public CustomEditTextProfileName(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditTextProfileName(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only the key code is checked, so both down and up events of Back clear focusability.
		if (event.getKeyCode() == event.KEYCODE_BACK) {
			ProfileFragment2.getInstance().getProfileNameEdit().setFocusable(false);
			ProfileFragment2.getInstance().getProfileNameEdit().setFocusableInTouchMode(false);
		}

		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Super runs before focusability is restored, so the touch that re-enables it is handled
		// while the field may still be unfocusable; later events of the gesture see it focusable.
		boolean retVal = super.dispatchTouchEvent(ev);

		ProfileFragment2.getInstance().getProfileNameEdit().setFocusable(true);
		ProfileFragment2.getInstance().getProfileNameEdit().setFocusableInTouchMode(true);
		return retVal;
	}

	@Override
	public void onEditorAction(int actionCode) {
		// The input method service comes from the ATrackerMain instance, not from this view's
		// context.
		inputMethodManager = (InputMethodManager) ATrackerMain.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (actionCode == EditorInfo.IME_ACTION_DONE) {
			// Flag 0 hides the keyboard without conditions on how it was shown.
			inputMethodManager.hideSoftInputFromWindow(ProfileFragment2
							.getInstance().getProfileNameEdit()
							.getWindowToken(), 0);
			ProfileFragment2.getInstance().getProfileNameEdit().setFocusable(false);
			ProfileFragment2.getInstance().getProfileNameEdit().setFocusableInTouchMode(false);
			
			// Cursor moves to index 0, so the start of the name is shown.
			setSelection(0);
		}
		super.onEditorAction(actionCode);
	}
}
