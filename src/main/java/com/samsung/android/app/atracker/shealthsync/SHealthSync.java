/*
 * Bridges band events from CallbackDispatcher to the health app through broadcasts and
 * PreferenceHelper keys shared with SHealthReceiver. The constructor starts the provider disabled,
 * clears both handshake flags and registers four listeners. The pedometer listener persists the
 * latest totals, and the reset listener records a reset and asks the health app to start its
 * service. On a band sync, the sync listener sends the stored data if SHealthReceiver left a
 * pending request; otherwise it asks the health app to start its service, whose SERVICE_STATUS
 * reply SHealthReceiver then handles. Connect events enable or disable the provider.
 */
package com.samsung.android.app.atracker.shealthsync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.ConnectListener;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.DataResetListener;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.PedometerListener;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.SyncListener;
import com.samsung.android.app.atracker.date.ByteTimeUtil;

import java.util.Calendar;

/**
 * Listens to band events and forwards pedometer data and sync requests to
 * SHealth.
 */
public class SHealthSync {
    private static final String TAG = "[ActivityTracker][" + SHealthSync.class.getSimpleName() + "]";

    private CallbackDispatcher sbandManager;
    private Context context;
    private SHealthProvider healthProvider;

    /**
     * Latest decoded pedometer values. They are written only by the pedometer listener, and the
     * sync paths read only the persisted copies.
     */
    private int homeSteps;
    private long lastStreamingTime;
    private int homeCalories;
    private int homeDistance;

    /**
     * Instantiates a new shealth sync.
     * 
     * @param context
     *            the context
     */
    public SHealthSync(Context context) {
        AppLogger.logInfo(TAG, "ShealthSyncListner initialize..");
        this.context = context;
        healthProvider = new SHealthProvider(this.context);
        // The provider stays disabled until onSync or a qualifying connect event enables it.
        setProviderEnabled(false);
        // Clears handshake flags left over from an earlier run, so a stale request is not answered
        // on the first sync.
        PreferenceHelper.putBoolean(context, "received_request_sync", false);
        PreferenceHelper.putBoolean(context, "received_service_status", false);

        // The listener fields below are initialised before this constructor body runs, so they are
        // non-null when registered here.
        sbandManager = CallbackDispatcher.getInstance();
        sbandManager.registerListener(syncListener);
        sbandManager.registerListener(pedometerListener);
        sbandManager.registerListener(resetListener);
        sbandManager.registerListener(serviceStatusListener);
    }

    private SyncListener syncListener = new SyncListener() {

        @Override
        public void onSync() {
            AppLogger.logInfo(TAG, "OnSyncListener called");
            // Every band sync enables the provider, whether or not a request is pending.
            setProviderEnabled(true);
            // Set by SHealthReceiver when it had to ask the band to sync before it could answer a
            // request.
            if (PreferenceHelper.getBoolean(context, "received_request_sync")) {
                ShealthSyncDataBuilder shealthDataBuilder = new ShealthSyncDataBuilder();
                Bundle sendBundle = new Bundle();

                long receivedStartTime = PreferenceHelper.getLong(context, "received_start_time");
                long endTime = PreferenceHelper.getLong(context, "last_streaming_time");
                int lastStep = PreferenceHelper.getInt(context, "home_step");
                int lastCalories = PreferenceHelper.getInt(context, "home_calory");
                int lastDistance = PreferenceHelper.getInt(context, "home_distance");
                long lastSentTime = PreferenceHelper.getLong(context, "last_sent_time_saved");
                long lastSleepSentTime = PreferenceHelper.getLong(context, "last_sleep_sent_time_saved");
                boolean lastSent = PreferenceHelper.getBoolean(context, "last_sent");

                // A stored reset time moves both the start time and the sleep time to local
                // midnight of the reset day, with no twelve-hour offset; lastSentTime is left as
                // read. Example: a reset at 15:30 gives 00:00 of that day for both.
                if (PreferenceHelper.getLong(context, "last_reset_time") != 0) {
                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(PreferenceHelper.getLong(context, "last_reset_time"));
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);

                    lastSleepSentTime = now.getTimeInMillis();
                    receivedStartTime = now.getTimeInMillis();
                }
                AppLogger.logInfo(TAG, "stratTime: " + receivedStartTime + " endTime: " + endTime + " lastStep: "
                        + lastStep + " lastCalories: " + lastCalories + " lastDistance : " + lastDistance + " lastsentTime: " + lastSentTime);
                sendBundle.putLong("RECEIVED_START_TIME", receivedStartTime);
                sendBundle.putLong("LAST_STREAMING_TIME", endTime);
                sendBundle.putInt("LAST_STEP", lastStep);
                sendBundle.putInt("LAST_CALORIES", lastCalories);
                sendBundle.putInt("LAST_DISTANCE", lastDistance);
                sendBundle.putLong("LAST_SENT_TIME", lastSentTime);
                sendBundle.putLong("LAST_SLEEP_SENT_TIME", lastSleepSentTime);
                sendBundle.putBoolean("LAST_SENT", lastSent);
                Intent syncDataInfo = shealthDataBuilder.buildSyncIntent(sendBundle);

                // A null EXTRA_PEDOMETER array means there is nothing to send, so the built intent
                // goes out as error code 1.
                if (syncDataInfo.getParcelableArrayExtra("EXTRA_PEDOMETER") == null) {// no pedometer data to send
                    syncDataInfo.setAction("com.samsung.android.shealth.SBAND_SYNC_ERROR");
                    syncDataInfo.putExtra("EXTRA_ERROR_CODE", 1);
                    syncDataInfo.setPackage("com.sec.android.app.shealth");
                    context.sendBroadcast(syncDataInfo);
                } else {
                    // send sync data send intent
                    syncDataInfo.setAction("com.samsung.android.shealth.ACTION_SBAND_DATA_SEND");
                    syncDataInfo.setPackage("com.sec.android.app.shealth");
                    context.sendBroadcast(syncDataInfo);
                    AppLogger.logInfo(TAG, "com.samsung.android.shealth.ACTION_SBAND_DATA_SEND broadcast sent");
                }

                // Both flags are cleared so the next request starts the handshake over. last_sent
                // is not changed here.
                PreferenceHelper.putBoolean(context, "received_request_sync", false);
                PreferenceHelper.putBoolean(context, "received_service_status", false);
            } else {
                // With no pending request, the health app is asked to start its service. Its
                // SERVICE_STATUS reply leads SHealthReceiver to send ACTION_SBAND_SYNC.
                Intent serviceIntent = new Intent("com.samsung.android.shealth.SBAND.START_SERVICE");
                serviceIntent.putExtra("EXTRA_DEVICE", "ACTIVTIY TRACKER");
                serviceIntent.setPackage("com.sec.android.app.shealth");
                context.sendBroadcast(serviceIntent);
                AppLogger.logInfo(TAG, "SENT ACTION_START_SERVICE broadcast");
            }
        }
    };

    private PedometerListener pedometerListener = new PedometerListener() {

        @Override
        public void onPedometer(byte[] pedometerData) {
            AppLogger.logInfo(TAG, "OnPedometerListener called");

            // step (3 bytes), calories (2 bytes) and distance (2 bytes)
            if (pedometerData.length >= 7) {
                byte[] step = {0, 0, 0, 0};
                byte[] calories = {0, 0, 0, 0};
                byte[] distance = {0, 0, 0, 0};

                // Each field is copied into the tail of a zero-filled four-byte buffer, so the 3-
                // or 2-byte value can be converted with bytesToInt32.
                System.arraycopy(pedometerData, 0, step, 1, 3);
                System.arraycopy(pedometerData, 3, calories, 2, 2);
                System.arraycopy(pedometerData, 5, distance, 2, 2);

                Calendar now = Calendar.getInstance();
                // The timestamp is the phone's time when the data arrives. It is later sent as
                // LAST_STREAMING_TIME.
                lastStreamingTime = now.getTimeInMillis();
                AppLogger.logInfo(TAG, "latestStreamingTime : " + lastStreamingTime);

                homeSteps = ByteTimeUtil.bytesToInt32(step);
                homeCalories = ByteTimeUtil.bytesToInt32(calories);
                // Distance is stored as ten times the raw value; for example, 123 is stored as
                // 1230.
                homeDistance = ByteTimeUtil.bytesToInt32(distance) * 10;

                PreferenceHelper.putLong(context, "last_streaming_time", lastStreamingTime);
                PreferenceHelper.putInt(context, "home_step", homeSteps);
                PreferenceHelper.putInt(context, "home_calory", homeCalories);
                PreferenceHelper.putInt(context, "home_distance", homeDistance);
            }
        }
    };

    private DataResetListener resetListener = new DataResetListener() {

        @Override
        public void onDataReset(long time) {
            AppLogger.logInfo(TAG, "onDataResetTime called");
            // These keys make SHealthReceiver send a reset notice instead of data, until a
            // coaching response clears last_reset.
            PreferenceHelper.putLong(context, "last_reset_time", time);
            PreferenceHelper.putBoolean(context, "last_reset", true);

            Intent bandIntent = new Intent("com.samsung.android.shealth.SBAND.START_SERVICE");
            bandIntent.putExtra("EXTRA_DEVICE", "ACTIVTIY TRACKER");
            bandIntent.setPackage("com.sec.android.app.shealth");
            context.sendBroadcast(bandIntent);
            AppLogger.logInfo(TAG, "SENT ACTION_START_SERVICE broadcast");
        }
    };

    private ConnectListener serviceStatusListener = new ConnectListener() {

        @Override
        public void onConnect() {
            // The stored counter decides the action. At 0 or 1 it moves to 2 and enables the
            // provider; at 2 it moves to 3 without enabling it; from then on nothing changes.
            // Example: starting from 0, the first connect enables the provider, the second sets 3,
            // and later connects do nothing.
            switch (PreferenceHelper.getInt(context, "is_register_pref_atracker")) {
                case 0:
                case 1:
                    PreferenceHelper.putInt(context, "is_register_pref_atracker", 2);
                    setProviderEnabled(true);
                    break;
                case 2:
                    PreferenceHelper.putInt(context, "is_register_pref_atracker", 3);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDisconnect() {
            // Every disconnect disables the provider. Only onSync, or a connect while the counter
            // is 0 or 1, enables it again.
            setProviderEnabled(false);
        }
    };

    /**
     * The only place in this class that calls healthProvider.setEnabled.
     */
    private void setProviderEnabled(boolean isEnabled) {
        healthProvider.setEnabled(isEnabled);
    }

}
