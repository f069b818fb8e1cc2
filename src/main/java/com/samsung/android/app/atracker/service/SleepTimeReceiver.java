package com.samsung.android.app.atracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.callback.SleepSyncParser;

/**
 * Receives the RECV_SLEEP_ALARM alarm that SleepSyncParser.scheduleAlarm sets for 17:59:59 and
 * hands it on to the parser, which closes the day's sleep record.
 */
public class SleepTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // saveEveningRecord cancels the alarm through ATrackerMain's instance, which the alarm
        // was also set with, so nothing is done once the main screen is gone.
        if ("RECV_SLEEP_ALARM".equals(intent.getAction()) && ATrackerMain.getInstance() != null) {
            SleepSyncParser.getInstance().saveEveningRecord();
        }
    }
}
