/*
 * Keeps the GoalActivityItem period scroll view locked while this field takes keys, and unlocks it
 * when a touch finds the input method accepting text. Locking scrolls to y 0, hides the vertical
 * scrollbar and installs a touch listener that consumes every touch. Unlocking removes that
 * listener, restores the scrollbar and smooth-scrolls to y 1000. Key events lock; each touch picks
 * one state or the other.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.samsung.android.app.atracker.GoalActivityItem;

public class CustomEditTextGoal extends EditText {

	private InputMethodManager inputMethodManager;
	private Context context;

	public CustomEditTextGoal(Context context) {
		super(context);
		this.context = context;
	}

	public CustomEditTextGoal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public CustomEditTextGoal(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	// for disable up/down scroll when the IME is shown
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Pre-IME dispatch sees every key-down, Back included, before the input method does, so
		// each key press re-applies the lock.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			GoalActivityItem.getInstance().getPeriodScrollView()
					.scrollTo(0, 0);
			GoalActivityItem.getInstance().getPeriodScrollView()
					.setVerticalScrollBarEnabled(false);
			GoalActivityItem
					.getInstance()
					.getPeriodScrollView()
					.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent ev) {
							// disable all
							return true; // Touch event Disappear!!
						}
					});
		}
		// clearFocus only acts on a focused view, so focus is requested first; together they leave
		// the field unfocused on Back.
		if (event.getKeyCode() == event.KEYCODE_BACK) {
			this.requestFocus();
			this.clearFocus();
		}

		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Runs for every touch action, not only ACTION_UP, and the super result is returned
		// unchanged.
		boolean retVal = super.dispatchTouchEvent(ev);

		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInputFromInputMethod(getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);

		// With no GoalActivityItem instance the method returns false, after the keyboard request
		// above has already been sent.
		if (GoalActivityItem.getInstance() == null)
			return false;

		if (inputMethodManager.isAcceptingText()) {

			// Both branches touch the scroll view only while getGoalDummyView() is non-null.
			if (GoalActivityItem.getInstance().getGoalDummyView() != null) {

				GoalActivityItem.getInstance().getPeriodScrollView()
						.smoothScrollTo(0, 1000);
				GoalActivityItem.getInstance().getPeriodScrollView()
						.setOnTouchListener(null);
				GoalActivityItem.getInstance().getPeriodScrollView()
						.setVerticalScrollBarEnabled(true);

			}
		} else {

			if (GoalActivityItem.getInstance().getGoalDummyView() != null) {

				GoalActivityItem.getInstance().getPeriodScrollView()
						.scrollTo(0, 0);
				GoalActivityItem.getInstance().getPeriodScrollView()
						.setVerticalScrollBarEnabled(false);
				GoalActivityItem
						.getInstance()
						.getPeriodScrollView()
						.setOnTouchListener(new OnTouchListener() {
							public boolean onTouch(View v, MotionEvent ev) {
								// disable all
								return true; // Touch event Disappear!!
							}
						});
			}
		}
		return retVal;
	}
}
