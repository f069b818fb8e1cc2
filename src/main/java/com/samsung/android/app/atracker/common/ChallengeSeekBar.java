/*
 * A SeekBar whose touch input can be switched off while it keeps its normal look.
 */
package com.samsung.android.app.atracker.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ChallengeSeekBar extends SeekBar {

    private boolean enabled = true;

    public ChallengeSeekBar(Context context) {
        super(context);
    }

    public ChallengeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChallengeSeekBar(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When disabled, every touch is swallowed: returning true claims the event without passing it
     * on to the SeekBar.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return this.enabled ? super.dispatchTouchEvent(ev) : true;
    }

    /**
     * Only the local flag changes; super.setEnabled is not called, so the view's own enabled state
     * stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
