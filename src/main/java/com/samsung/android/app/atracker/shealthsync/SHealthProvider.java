package com.samsung.android.app.atracker.shealthsync;

import android.content.Context;

import com.samsung.android.app.atracker.common.AppLogger;

/**
 * Holds whether the tracker is offered to SHealth as a data provider: off at start and on
 * disconnect, on at first connection and after each finished sync (see SHealthSync).
 */
public class SHealthProvider {
    private static final String TAG = "[ActivityTracker][" + SHealthProvider.class.getSimpleName() + "]";

    private boolean enabled;

    public SHealthProvider(Context context) {
    }

    public void setEnabled(boolean isEnabled) {
        AppLogger.logInfo(TAG, "setEnabled : " + isEnabled);
        enabled = isEnabled;
    }
}
