package com.samsung.android.app.atracker.service;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.SoundEffectPlayer;

/**
 * Counts the digit views up from 0 to target in FRAMES steps, FRAME_DELAY ms apart, posting each
 * value to the main thread. Mode 1 shows a count right-aligned over the views, one digit per view
 * (the callers hide the leading views). Mode 2 shows minutes as hours and minutes: the last two
 * views hold the minute digits, the two before them the hour digits, and any view before those a
 * higher hour digit, or " " while the hours have fewer digits. After the last value the loop sound
 * the callers start with handleLoopEffect(5) is closed with handleLoopEffect(6). An interrupt ends
 * the thread without touching the views or the sound.
 */
public class StepAnimator extends Thread {
    public static final String TAG = "[ActivityTracker][" + StepAnimator.class.getSimpleName() + "]";

    private static final int FRAMES = 30;
    private static final int FRAME_DELAY = 20;

    private final TextView[] views;
    private final int target;
    private final int mode;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public StepAnimator(TextView[] views, int target, int mode) {
        this.views = views;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        for (int frame = 1; frame <= FRAMES; frame++) {
            try {
                Thread.sleep(FRAME_DELAY);
            } catch (InterruptedException e) {
                AppLogger.logVerbose(TAG, "interrupted");
                return;
            }
            if (isInterrupted()) {
                return;
            }
            final int value = (int) ((long) target * frame / FRAMES);
            final boolean last = (frame == FRAMES);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showValue(value);
                    if (last && SoundEffectPlayer.getInstance() != null) {
                        SoundEffectPlayer.getInstance().handleLoopEffect(6);
                    }
                }
            });
        }
    }

    private void showValue(int value) {
        int count = views.length;
        if (mode == 2) {
            int hours = value / 60;
            int minutes = value % 60;
            views[count - 1].setText(String.valueOf(minutes % 10));
            views[count - 2].setText(String.valueOf(minutes / 10));
            for (int i = count - 3, divisor = 1; i >= 0; i--, divisor *= 10) {
                if (i >= count - 4 || hours >= divisor) {
                    views[i].setText(String.valueOf((hours / divisor) % 10));
                } else {
                    views[i].setText(" ");
                }
            }
        } else {
            for (int i = count - 1, remaining = value; i >= 0; i--, remaining /= 10) {
                views[i].setText(String.valueOf(remaining % 10));
            }
        }
    }
}
