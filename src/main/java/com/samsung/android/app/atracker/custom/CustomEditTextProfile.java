/*
 * Locks the ProfileFragment scroll view at the top whenever keys arrive or Done is pressed, and on
 * each finger lift forces the keyboard and chooses between unlocking and relocking. Locking
 * scrolls to y 0, hides the vertical scrollbar and installs a listener that consumes every touch.
 * Unlocking removes that listener, shows the scrollbar and scrolls to y 1000. The scroll view is
 * shared with the stride field, so either field's calls override the other's last state.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.samsung.android.app.atracker.fragment.ProfileFragment;

// For disable profile edittext scroll(up and down)
// trigger : click profile edittext
public class CustomEditTextProfile extends EditText {

	private InputMethodManager inputMethodManager;
	private Context context;

	public CustomEditTextProfile(Context context) {
		super(context);
		this.context = context;
	}

	public CustomEditTextProfile(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CustomEditTextProfile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	// for disable up/down scroll when the IME is shown
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Pre-IME dispatch sees each key-down before the input method acts, so any key press,
		// including Back, re-locks the view.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			ProfileFragment.getInstance().getScrollView().scrollTo(0, 0);
			ProfileFragment.getInstance().getScrollView()
					.setVerticalScrollBarEnabled(false);
			ProfileFragment.getInstance().getScrollView()
					.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent ev) {
							// disable all
							return true; // Touch event Disappear!!
						}
					});
		}

		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean retVal = super.dispatchTouchEvent(ev);

		// The null check and ACTION_UP test mean down and move events only reach super; one tap
		// triggers the keyboard once.
		if ((ev != null) && (ev.getAction() == MotionEvent.ACTION_UP)) {
			// Focus first, so the forced keyboard opens for this field.
			requestFocus();
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
			// An active input connection means the keyboard took the field, so scrolling is
			// allowed again. Otherwise the lock is re-applied, as when the keyboard fails to
			// appear.
			if (inputMethodManager.isAcceptingText()) {

				// Both branches act only while getDummyView() is non-null.
				if (ProfileFragment.getInstance().getDummyView() != null) {
					ProfileFragment.getInstance().getScrollView()
							.scrollTo(0, 1000);
					ProfileFragment.getInstance().getScrollView()
							.setOnTouchListener(null);
					ProfileFragment.getInstance().getScrollView()
							.setVerticalScrollBarEnabled(true);
				}
			} else {

				if (ProfileFragment.getInstance().getDummyView() != null) {

					ProfileFragment.getInstance().getScrollView()
							.scrollTo(0, 0);
					ProfileFragment.getInstance().getScrollView()
							.setVerticalScrollBarEnabled(false);
					ProfileFragment.getInstance().getScrollView()
							.setOnTouchListener(new OnTouchListener() {
								public boolean onTouch(View v, MotionEvent ev) {
									// disable all
									return true; // Touch event Disappear!!
								}
							});
				}
			}
		}
		return retVal;
	}

	@Override
	public void onEditorAction(int actionCode) {
		// Done re-locks the view at y 0 before the default editor action runs; other action codes
		// pass straight to super.
		if (actionCode == EditorInfo.IME_ACTION_DONE) {
			ProfileFragment.getInstance().getScrollView().scrollTo(0, 0);
			ProfileFragment.getInstance().getScrollView()
					.setVerticalScrollBarEnabled(false);
			ProfileFragment.getInstance().getScrollView()
					.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent ev) {
							// disable all
							return true; // Touch event Disappear!!
						}
					});
		}
		super.onEditorAction(actionCode);
	}

}
