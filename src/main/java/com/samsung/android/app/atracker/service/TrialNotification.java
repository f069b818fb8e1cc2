package com.samsung.android.app.atracker.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the pause button of the challenge notification (action "pause"). Each start hands the
 * "svString" extra to the listener that ATrackerMain sets.
 */
public class TrialNotification extends Service {
    private static TrialListener trialListener = null;

    public interface TrialListener {
        void onCommand(String command);
    }

    public static void setTrialListener(TrialListener listener) {
        trialListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && trialListener != null) {
            trialListener.onCommand(intent.getStringExtra("svString"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
