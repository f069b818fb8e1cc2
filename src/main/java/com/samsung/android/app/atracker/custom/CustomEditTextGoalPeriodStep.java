/*
 * Edit field for the step period that locks the GoalActivityItem period scroll view on key presses
 * and, on a finger lift, forces the keyboard and then unlocks or relocks the view. Locking scrolls
 * to y 0, hides the scrollbar and adds a listener that swallows all touches. Unlocking removes it,
 * shows the scrollbar and jumps to y 1000. The touch path runs only while isPeriodInputValid(true)
 * reports false.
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

public class CustomEditTextGoalPeriodStep extends EditText {

	private InputMethodManager inputMethodManager;
	private Context context;

	public CustomEditTextGoalPeriodStep(Context context) {
		super(context);
		this.context = context;
	}

	public CustomEditTextGoalPeriodStep(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public CustomEditTextGoalPeriodStep(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	// for disable up/down scroll when the IME is shown
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Pre-IME dispatch sees each key-down before the input method, so each key press re-locks
		// the scroll view.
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
		// clearFocus needs a focused view to act on, so requestFocus comes first; on Back the
		// field ends up unfocused.
		if (event.getKeyCode() == event.KEYCODE_BACK) {
			this.requestFocus();
			this.clearFocus();
		}

		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean retVal = super.dispatchTouchEvent(ev);

		// The check with argument true must fail and the event must be ACTION_UP. Otherwise only
		// the super result is returned.
		if ((GoalActivityItem.getInstance().isPeriodInputValid(true) == false)
				&& (ev.getAction() == MotionEvent.ACTION_UP)) {

			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The field is focused before showSoftInput so the keyboard attaches to this view.
			requestFocus();
			inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);

			// If text input is accepted, the listener is removed so the view can scroll. If not,
			// the lock is put back.
			if (inputMethodManager.isAcceptingText()) {

				if (GoalActivityItem.getInstance().getGoalDummyView() != null) {
					GoalActivityItem.getInstance().getPeriodScrollView()
							.scrollTo(0, 1000);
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
		}
		return retVal;
	}
}
