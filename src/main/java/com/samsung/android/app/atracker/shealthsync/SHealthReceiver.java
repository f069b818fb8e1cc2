/*
 * Runs the receiving half of a broadcast handshake with the health app, with state shared through
 * PreferenceHelper keys that SHealthSync also reads and writes. A SERVICE_STATUS reply with a true
 * result sets received_service_status and sends ACTION_SBAND_SYNC. A following sync request then
 * builds and sends pedometer data straight from the stored values. Without that flag, the request
 * instead asks the band to sync and sets received_request_sync, so SHealthSync's onSync sends the
 * data later. Error reports clear both flags. The coaching response commits the last-sent markers,
 * or finishes a pending reset.
 */
package com.samsung.android.app.atracker.shealthsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;

import java.util.Calendar;

/**
 * The Class SHealthReceiver.
 */
public class SHealthReceiver extends BroadcastReceiver {
    private final String logTag = "[ActivityTracker][" + SHealthReceiver.class.getSimpleName() + "]";
    /**
     * Re-read from BandConnectionManager.peekInstance() right after the non-null check on each
     * broadcast, so every branch below works with the manager found in the same call.
     */
    private BandConnectionManager aTrackerManager = null;

    /*
     * (non-Javadoc)
     *  Receive the intent coming from SHealth
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logVerbose(logTag, "<onReceive>" + intent.getAction());
        // This check runs before the action is looked at. Any broadcast, even an error report, is
        // answered with error code 3 and a service start while the service or band manager is
        // missing.
        if (ATrackerService.getInstance() == null || BandConnectionManager.peekInstance() == null) {
            AppLogger.logDebug(logTag, "Service is Dead. send sync error message ");
            Intent syncDataInfo = new Intent("com.samsung.android.shealth.SBAND_SYNC_ERROR");
            syncDataInfo.putExtra("EXTRA_ERROR_CODE", 3);
            syncDataInfo.setPackage("com.sec.android.app.shealth");
            context.sendBroadcast(syncDataInfo);
            AppLogger.logInfo(logTag,
                    "SENT EXTRA_ERROR_CODE broadcast. Cause : EXTRA_ERROR_CODE_DEVICE_DISCONNECTED");
            // The incoming request is dropped rather than queued. Only the service is started
            // here.
            context.startService(new Intent(context, ATrackerService.class));
            return;
        } else {
            aTrackerManager = BandConnectionManager.peekInstance();
        }
        if (intent.getAction().equals("com.samsung.android.shealth.ACTION_SBAND_REQUEST_SYNC")) {
            Bundle recvBundle = intent.getExtras();
            // Bundle.getLong returns 0 for a missing key, so a request without EXTRA_START_TIME
            // takes the same reset path as an explicit 0.
            long receivedStartTime = recvBundle.getLong("EXTRA_START_TIME");
            // A start time of 0 removes every *_saved marker that the coaching-response branch
            // writes. This discards the record of what was last delivered before the snapshot
            // below is read.
            if (receivedStartTime == 0) {
                PreferenceHelper.remove(context, "last_sent_time_saved");
                PreferenceHelper.remove(context, "last_sleep_sent_time_saved");
                PreferenceHelper.remove(context, "last_sent_streaming_pedo_step_saved");
                PreferenceHelper.remove(context, "last_sent_streaming_pedo_calories_saved");
                PreferenceHelper.remove(context, "last_sent_streaming_pedo_distance_saved");
                PreferenceHelper.remove(context, "last_sent_streaming_pedo_step_10munutes_saved");
                PreferenceHelper.remove(context, "last_sent_streaming_pedo_calories_10munutes_saved");
                PreferenceHelper.remove(context, "last_sent_streaming_pedo_distance_10munutes_saved");
            }

            // Stored so that SHealthSync's onSync can rebuild the same request later, when this
            // call has to go through the band first.
            PreferenceHelper.putLong(context, "received_start_time", receivedStartTime);
            AppLogger.logDebug(logTag, "EXTRA_START_TIME : " + receivedStartTime);
            // Only the SERVICE_STATUS branch sets this true, and the SHealthSync constructor
            // clears it. True means the health app has already answered, so data is sent now from
            // stored values without contacting the band.
            if (PreferenceHelper.getBoolean(context, "received_service_status")) {
                // last_reset is set by SHealthSync's reset listener. While it is set, only a reset
                // notice is sent and the pedometer snapshot is skipped.
                if (!PreferenceHelper.getBoolean(context, "last_reset")) {
                    Bundle sendBundle = new Bundle();
                    // last_streaming_time and the home_* values are written by SHealthSync's
                    // pedometer listener. The *_saved times come from the coaching-response
                    // branch.
                    long endTime = PreferenceHelper.getLong(context, "last_streaming_time");
                    int lastStep = PreferenceHelper.getInt(context, "home_step");
                    int lastCalories = PreferenceHelper.getInt(context, "home_calory");
                    int lastDistance = PreferenceHelper.getInt(context, "home_distance");
                    long lastSentTime = PreferenceHelper.getLong(context, "last_sent_time_saved");
                    long lastSleepSentTime = PreferenceHelper.getLong(context, "last_sleep_sent_time_saved");
                    boolean lastSent = PreferenceHelper.getBoolean(context, "last_sent");

                    // A stored reset time overrides all three times with local midnight of the
                    // reset day. Example: a reset at 15:30 has hour 15, so the offset is +12 h,
                    // giving lastSentTime 00:00 and the sleep time 12:00 of that day. A reset at
                    // 09:00 instead puts the sleep time at 12:00 of the previous day. Only the
                    // bundle changes; the preference saved above keeps the requested start time.
                    if (PreferenceHelper.getLong(context, "last_reset_time") != 0) {
                        Calendar now = Calendar.getInstance();
                        now.setTimeInMillis(PreferenceHelper.getLong(context, "last_reset_time"));
                        int hour = now.get(Calendar.HOUR_OF_DAY);
                        long sleepOffset;

                        if (hour < 12) {
                            sleepOffset = -1 * 43200000L;
                        } else {
                            sleepOffset = 43200000L;
                        }
                        // The hour is read before these fields are cleared, because truncating
                        // first would always give hour 0 and a negative offset.
                        now.set(Calendar.HOUR_OF_DAY, 0);
                        now.set(Calendar.MINUTE, 0);
                        now.set(Calendar.SECOND, 0);
                        now.set(Calendar.MILLISECOND, 0);

                        lastSentTime = now.getTimeInMillis();
                        lastSleepSentTime = lastSentTime + sleepOffset;
                        receivedStartTime = lastSentTime;
                    }
                    sendBundle.putLong("RECEIVED_START_TIME", receivedStartTime);
                    sendBundle.putLong("LAST_STREAMING_TIME", endTime);
                    sendBundle.putInt("LAST_STEP", lastStep);
                    sendBundle.putInt("LAST_CALORIES", lastCalories);
                    sendBundle.putInt("LAST_DISTANCE", lastDistance);
                    sendBundle.putLong("LAST_SENT_TIME", lastSentTime);
                    sendBundle.putLong("LAST_SLEEP_SENT_TIME", lastSleepSentTime);
                    sendBundle.putBoolean("LAST_SENT", lastSent);
                    ShealthSyncDataBuilder shealthDataBuilder = new ShealthSyncDataBuilder();
                    // The builder's result decides the reply. A null EXTRA_PEDOMETER array means
                    // there is nothing to send.
                    Intent syncDataInfo = shealthDataBuilder.buildSyncIntent(sendBundle);

                    // The error reply reuses the built intent, so any other extras the builder
                    // added go out with error code 1.
                    if (syncDataInfo.getParcelableArrayExtra("EXTRA_PEDOMETER") == null) {// no pedometer data to send
                        syncDataInfo.setAction("com.samsung.android.shealth.SBAND_SYNC_ERROR");
                        syncDataInfo.putExtra("EXTRA_ERROR_CODE", 1);
                        syncDataInfo.setPackage("com.sec.android.app.shealth");
                        context.sendBroadcast(syncDataInfo);
                    } else {
                        syncDataInfo.setAction("com.samsung.android.shealth.ACTION_SBAND_DATA_SEND");
                        syncDataInfo.setPackage("com.sec.android.app.shealth");
                        context.sendBroadcast(syncDataInfo);
                    }
                    // Logged after either broadcast, including the error case.
                    AppLogger.logInfo(logTag, "SENT ACTION_DATA_SEND broadcast");
                    // Clearing both flags makes the next request go through the band path again.
                    // last_sent is set true even when error code 1 was sent.
                    PreferenceHelper.putBoolean(context, "received_request_sync", false);
                    PreferenceHelper.putBoolean(context, "received_service_status", false);
                    PreferenceHelper.putBoolean(context, "last_sent", true);
                } else {
                    // The reset notice carries only the stored reset time under PEDOMETER inside
                    // EXTRA_RESET. Neither flag is cleared here; last_reset is cleared later by
                    // the coaching-response branch.
                    Intent syncDataInfo = new Intent();
                    Bundle sendResetBundle = new Bundle();
                    sendResetBundle.putLong("PEDOMETER", PreferenceHelper.getLong(context, "last_reset_time"));
                    syncDataInfo.putExtra("EXTRA_RESET", sendResetBundle);
                    syncDataInfo.setAction("com.samsung.android.shealth.ACTION_SBAND_DATA_SEND");
                    syncDataInfo.setPackage("com.sec.android.app.shealth");
                    context.sendBroadcast(syncDataInfo);
                }
            } else {
                AppLogger.logInfo(logTag, "mATrackerManager.getSyncStatus() : " + aTrackerManager.isSyncing());
                if (aTrackerManager.isConnected()) {
                    // A band sync already in progress is answered with error code 2, logged as
                    // sync processing.
                    if (aTrackerManager.isSyncing()) {
                        Intent sendIntent = new Intent("com.samsung.android.shealth.SBAND_SYNC_ERROR");
                        sendIntent.putExtra("EXTRA_ERROR_CODE", 2);
                        sendIntent.setPackage("com.sec.android.app.shealth");
                        context.sendBroadcast(sendIntent);
                        AppLogger.logInfo(logTag, "SENT EXTRA_ERROR_CODE broadcast Cause : EXTRA_ERROR_CODE_SYNC_PROCESSING --");
                        PreferenceHelper.putBoolean(context, "received_service_status", false);
                    } else {
                        // Set before requestSyncData, so SHealthSync's onSync sees a pending
                        // request and sends data instead of asking the health app to start its
                        // service.
                        PreferenceHelper.putBoolean(context, "received_request_sync", true);
                        if (!aTrackerManager.isSyncing()) {
                            // When the band refuses the request, code 2 is sent.
                            // received_request_sync stays true in that case.
                            if (!aTrackerManager.requestSyncData()) {
                                Intent sendIntent = new Intent("com.samsung.android.shealth.SBAND_SYNC_ERROR");
                                sendIntent.putExtra("EXTRA_ERROR_CODE", 2);
                                sendIntent.setPackage("com.sec.android.app.shealth");
                                context.sendBroadcast(sendIntent);
                                AppLogger.logInfo(logTag, "SENT EXTRA_ERROR_CODE broadcast Cause : EXTRA_ERROR_CODE_SYNC_PROCESSING");
                                PreferenceHelper.putBoolean(context, "received_service_status", false);
                            }
                        }
                    }
                } else {
                    // A band that is not connected is answered with code 3, the same code used for
                    // a missing service.
                    Intent sendIntent = new Intent("com.samsung.android.shealth.SBAND_SYNC_ERROR");
                    sendIntent.putExtra("EXTRA_ERROR_CODE", 3);
                    sendIntent.setPackage("com.sec.android.app.shealth");
                    context.sendBroadcast(sendIntent);
                    AppLogger.logInfo(logTag, "SENT EXTRA_ERROR_CODE broadcast. Cause : EXTRA_ERROR_CODE_DEVICE_DISCONNECTED");
                    PreferenceHelper.putBoolean(context, "received_service_status", false);
                }
            }
        } else if (intent.getAction().equals("com.samsung.android.shealth.HEALTH_SYNC_ERROR")) {
            Bundle errorBundle = intent.getExtras();
            // Both flags are cleared first, so whatever the error code, the next request restarts
            // the handshake from the service-status step.
            PreferenceHelper.putBoolean(context, "received_service_status", false);
            PreferenceHelper.putBoolean(context, "received_request_sync", false);
            // Code 0 is answered with code 2 if the band is still syncing, otherwise with code 0,
            // logged as time out. Code 1 is only logged, and any other code gets no reply.
            if (errorBundle.getInt("EXTRA_ERROR_CODE") == 0) {
                Intent timeInfo = new Intent("com.samsung.android.shealth.SBAND_SYNC_ERROR");
                if (aTrackerManager.isSyncing()) {
                    timeInfo.putExtra("EXTRA_ERROR_CODE", 2);
                    AppLogger.logInfo(logTag, "SENT EXTRA_ERROR_CODE broadcast. Cause : EXTRA_ERROR_CODE_SYNC_PROCESSING");
                } else {
                    timeInfo.putExtra("EXTRA_ERROR_CODE", 0);
                    AppLogger.logInfo(logTag, "SENT EXTRA_ERROR_CODE broadcast. Cause : EXTRA_ERROR_CODE_TIME_OUT");
                }
                timeInfo.setPackage("com.sec.android.app.shealth");
                context.sendBroadcast(timeInfo);
            } else if (errorBundle.getInt("EXTRA_ERROR_CODE") == 1) {
                AppLogger.logDebug(logTag, "Received EXTRA_ERROR_CODE_WRONG_DATA intent from SHealth");
            }
        } else if (intent.getAction().equals("com.samsung.android.shealth.SBAND.SERVICE_STATUS")) {
            // A missing EXTRA_RESULT counts as false, which only logs an error and leaves
            // received_service_status unchanged.
            boolean result = intent.getBooleanExtra("EXTRA_RESULT", false);
            if (result) {
                //send sync intent
                Intent syncToShealth = new Intent("com.samsung.android.shealth.ACTION_SBAND_SYNC");
                syncToShealth.setPackage("com.sec.android.app.shealth");
                context.sendBroadcast(syncToShealth);
                AppLogger.logInfo(logTag, "SENT ACTION_ATRACKER_SYNC broadcast");
                // Lets the next sync request take the immediate-send path above.
                PreferenceHelper.putBoolean(context, "received_service_status", true);
            } else {
                AppLogger.logError(logTag, "Shealth is not ready");
            }
        } else if (intent.getAction().equals("com.samsung.android.shealth.ACTION_SBAND_COACHING_RESPONSE")) {
            AppLogger.logDebug(logTag, "receive ACTION_BAND_COACHING_RESPONSE intent from Shealth");
            // Without a pending reset, the response commits the working last_sent_* values into
            // the *_saved keys that the sync request path reads. Later syncs then count from what
            // was last acknowledged.
            if (!PreferenceHelper.getBoolean(context, "last_reset")) {
                PreferenceHelper.putLong(context, "last_sent_time_saved", PreferenceHelper.getLong(context, "last_sent_time"));
                PreferenceHelper.putLong(context, "last_sleep_sent_time_saved", PreferenceHelper.getLong(context, "last_sleep_sent_time"));
                PreferenceHelper.putList(context, "last_sent_streaming_pedo_step_saved", PreferenceHelper.getList(context, "last_sent_streaming_pedo_STEP"));
                PreferenceHelper.putList(context, "last_sent_streaming_pedo_calories_saved", PreferenceHelper.getList(context, "last_sent_streaming_pedo_calories"));
                PreferenceHelper.putList(context, "last_sent_streaming_pedo_distance_saved", PreferenceHelper.getList(context, "last_sent_streaming_pedo_distance"));
                PreferenceHelper.putInt(context, "last_sent_streaming_pedo_step_10munutes_saved", PreferenceHelper.getInt(context, "last_sent_streaming_pedo_step_10munutes"));
                PreferenceHelper.putFloat(context, "last_sent_streaming_pedo_calories_10munutes_saved", PreferenceHelper.getFloat(context, "last_sent_streaming_pedo_calories_10munutes"));
                PreferenceHelper.putFloat(context, "last_sent_streaming_pedo_distance_10munutes_saved", PreferenceHelper.getFloat(context, "last_sent_streaming_pedo_distance_10munutes"));
                PreferenceHelper.putBoolean(context, "last_sent", true);
                // Once the normal data has been acknowledged, the reset time is dropped, so later
                // syncs stop overriding their times with midnight.
                if (PreferenceHelper.getLong(context, "last_reset_time") != 0) {
                    PreferenceHelper.putLong(context, "last_reset_time", 0L);
                }
            } else {

                // With a pending reset, the response ends the reset: the flag is cleared, and
                // every saved marker and the home_* snapshot are zeroed. last_reset_time is kept
                // here, so the next sync still starts at midnight of the reset day, until a later
                // coaching response clears it.
                PreferenceHelper.putBoolean(context, "last_reset", false);

                PreferenceHelper.putLong(context, "last_sent_time_saved", 0L);
                PreferenceHelper.putLong(context, "last_sleep_sent_time_saved", 0L);
                PreferenceHelper.putList(context, "last_sent_streaming_pedo_step_saved", null);
                PreferenceHelper.putList(context, "last_sent_streaming_pedo_calories_saved", null);
                PreferenceHelper.putList(context, "last_sent_streaming_pedo_distance_saved", null);
                PreferenceHelper.putInt(context, "last_sent_streaming_pedo_step_10munutes_saved", 0);
                PreferenceHelper.putFloat(context, "last_sent_streaming_pedo_calories_10munutes_saved", 0.0f);
                PreferenceHelper.putFloat(context, "last_sent_streaming_pedo_distance_10munutes_saved", 0.0f);

                PreferenceHelper.putBoolean(context, "last_sent", false);

                PreferenceHelper.putLong(context, "last_streaming_time", 0L);
                PreferenceHelper.putInt(context, "home_step", 0);
                PreferenceHelper.putInt(context, "home_calory", 0);
                PreferenceHelper.putInt(context, "home_distance", 0);
            }
        }
    }
}
