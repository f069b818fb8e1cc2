/*
 * Image view that adds the trophystatus attribute to its drawable state while its value flag is
 * set. State-list drawables in resources can then pick a different image for that case.
 */
package com.samsung.android.app.atracker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.samsung.android.app.atracker.R;

public class CustomImageView extends ImageView {

	/** Attributes that are set when value is checked. */
	private static final int[] drawableStateAttrs = { R.attr.trophystatus };

	private boolean value;

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context) {
		super(context);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState;
		if (value == true) {
			// One extra slot is reserved because mergeDrawableStates copies into the free space
			// left in the array. With value true and extraSpace 0, the base states get one spare
			// slot and trophystatus fills it.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, drawableStateAttrs);
		} else {
			drawableState = super.onCreateDrawableState(extraSpace);
		}
		return drawableState;
	}

	public void setValue(boolean value) {
		// Drawable state is rebuilt only when the flag actually changes, so repeated equal calls
		// cost nothing.
		if (this.value != value) {
			this.value = value;
			refreshDrawableState();
		}
	}

}
