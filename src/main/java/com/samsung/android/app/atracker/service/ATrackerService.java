/*
 * Runs a background service that drives a wearable band through fixed sequences of numbered
 * commands and turns what the band reports into the app's step, calorie, distance and sleep
 * tables. A starter method puts one of the static sequences into commandArray and posts its first
 * code to commandHandler. Each handled code sends a request through BandConnectionManager. The
 * sequence advances only when executeNextCommand or stopThread is called, which moves commandIndex
 * on and posts the next code. CmdThread acts as a watchdog that resends the first code and posts
 * the failure code 245 after about 45 seconds, while initConnect returns all sequence state to
 * idle. Streaming values are cached in preferences per quarter hour by updateStreamingData2 and
 * later written to the database by updateDbFromSavedStreaming, and refreshTodayRecords,
 * updatePeriodSums and updateDaySleep rebuild the per-day summary tables from the stored rows.
 */
package com.samsung.android.app.atracker.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.PedometerSyncParser;
import com.samsung.android.app.atracker.callback.ProtocolConstants;
import com.samsung.android.app.atracker.callback.SleepSyncParser;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.SyncRawRecord;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.fragment.DeviceSettingFragment;
import com.samsung.android.app.atracker.graph.ActivityRecord;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.manager.PopupActivity;
import com.samsung.android.app.atracker.shealthsync.SHealthSync;
import com.samsung.android.app.atracker.trophy.DaySleepInfo;
import com.samsung.android.app.atracker.trophy.StepRecord;
import com.samsung.android.app.atracker.trophy.StepRecord2;
import com.samsung.android.app.atracker.trophy.TrialRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class ATrackerService extends Service {
    static final String TAG = "[ActivityTracker][" + ATrackerService.class.getSimpleName() + "]";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running; several handler cases reach the service through it rather than through this.
     */
    private static ATrackerService instance = null;
    /**
     * Each sequence array lists commandHandler message codes in the order they run: the starter
     * posts element 0 and executeNextCommand posts each later one. Sequences are told apart with
     * Arrays.equals, so two arrays with the same contents would count as the same sequence.
     * sequenceFull ends in 255, the code that finishes a connection.
     */
    public static final int[] sequenceFull = {
        139, 140, 133, 250, 20, 142, 16, 242, 2, 42, 251, 22, 21, 138, 17, 18, 7, 43, 255
        };
    /**
     * Same as sequenceFull except that 6 follows 20; startConnect picks it for reason 1.
     */
    public static final int[] sequenceWithSix = {
        139, 140, 133, 250, 20, 6, 142, 16, 242, 2, 42, 251, 22, 21, 138, 17, 18, 7, 43, 255
        };
    /**
     * Used by startConnect for a band that is not registered. Cases 16, 20 and 21 and
     * checkSetupStatus behave differently while this array is active; for instance 16 and 20 are
     * always sent instead of being skipped after a success.
     */
    public static final int[] sequenceShort = {
        139, 140, 16, 138, 17, 18, 7, 20, 254, 21, 43, 255
        };
    /**
     * Started by tryStartConnect or by startConnect reason 2; it ends in 241, whose case returns
     * the state to idle through initConnect.
     */
    public static final int[] sequenceConnect = {
        142, 16, 2, 42, 251, 138, 241
        };
    /**
     * Started by startConnectSequence; its last code, 243, refreshes the UI and tells listeners
     * the time changed.
     */
    public static final int[] sequenceSetStep = {
        142, 16, 242, 42, 251, 22, 21, 17, 18, 243
        };
    /**
     * Started by startSyncSequence; when case 244 sees this array it resets the band and its
     * stored data, and case 251 then shows a notice.
     */
    public static final int[] sequenceSync = {
        2, 42, 251, 244, 241
        };
    /**
     * Set by setAtrackerStep; scheduleProblemCheck compares against this exact array object and
     * clears the state if it is still active five seconds later.
     */
    public static final int[] sequenceTimeSet = {
        16, 21, 18, 241
        };
    public static final int[] sequenceProfileA = {
        11, 246, 241
        };
    public static final int[] sequenceProfileB = {
        2, 42, 251, 244, 11, 246, 241
        };
    /**
     * Started by startConnect reason 3: the first three codes open a session, start the firmware
     * session after 1 s and start the update after 1.5 s, and 241 then records firmware success.
     */
    public static final int[] sequenceFirmware = {
        247, 248, 249, 241
        };

    public int defaultCommand = 21;
    /**
     * The active sequence, or null when idle. tryStartConnect, setAtrackerStep and
     * startConnectSequence test for null before starting, and isConnecting reports it.
     */
    private int[] commandArray = null;
    /**
     * Counts retries of failed commands in stopThread; once it exceeds 5 the next call gives up
     * and stops the connection. initConnect and any accepted step set it back to 0.
     */
    private int failCount = 0;
    /**
     * The watchdog for reasons 0 and 1 of startConnect; null means none exists, which is also what
     * lets startConnect begin a new sequence.
     */
    private CmdThread cmdThread = null;
    public AlarmManager alarmManager;
    /**
     * Built in initTimeAlarm and cancelled there and in onDestroy.
     */
    private PendingIntent calendarAlarmIntent = null;
    private PendingIntent midnightAlarmIntent = null;
    /**
     * The two intents differ only in the action set in onCreate, which is what keeps their
     * PendingIntents, both with request code 0, distinct.
     */
    Intent fixedTimeIntent = new Intent();
    Intent midnightIntent = new Intent();
    public NotificationManager notificationManager;
    /**
     * Set by setPendingStep together with pendingStep. While true, case 22 sends pendingStep, case
     * 21 sends today's summary and case 242 refreshes the home screen. initConnect clears it.
     */
    public boolean stepPending = false;
    /**
     * Set when request 16 is sent outside sequenceShort, when 20 is sent, and by setAtrackerStep.
     * While true, case 21 sends the summary instead of skipping. initConnect clears it.
     */
    public boolean waitingResponse = false;
    public boolean resultPending = false;
    /**
     * Sent by case 22 as a single byte, so only its low 8 bits reach the band; for example 300
     * goes out as 44.
     */
    private int pendingStep = 0;
    /**
     * Set when a firmware sequence completes on a registered band; the delayed check in case 255
     * shows popup 10 once and clears it.
     */
    public boolean syncPending;
    /**
     * The result passed to the latest executeNextCommand call. Cases 20, 240, 250 and 251 and
     * sendSetTime branch on it, so a step sees whether the one before it succeeded.
     */
    private boolean lastResult;
    /**
     * Position in commandArray of the command now running; startConnect and initConnect set it to
     * 0, and only executeNextCommand moves it forward.
     */
    private int commandIndex;
    /**
     * The code the handler last processed. executeNextCommand posts nothing while it is still 0,
     * that is before the handler has run any message.
     */
    private int connectSequence = 0;
    public Context context;
    /**
     * Created in updateDaySleep; checkGoalsExpired uses it, so updateDaySleep must have run before
     * a goal check.
     */
    public CalendarHelper dayHelper;
    private boolean syncFlag = false;
    /**
     * Written in onCreate from isHealthAppInstalled.
     */
    public static boolean healthAppInstalled = false;
    public SHealthSync shealthSync;

    public BandConnectionManager atrackerManager;
    /**
     * Returned by onBind; LocalBinder declares no methods of its own.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    /**
     * Stops the watchdog by flipping its running flag and drops the reference so startConnect can
     * create a new one. The thread sees the flag only when its current 3-second sleep ends; if
     * that sleep was its fifteenth, it still posts 245.
     */
    private synchronized void stopCmdThread() {
        if (cmdThread != null){
           cmdThread.toggleRunning();
           cmdThread = null;
        }
    }

    /**
     * Zeroes the twelve per-quarter cache entries and the last streaming time. With the time at 0,
     * updateDbFromSavedStreaming does nothing until updateStreamingData2 stores a new sample; it
     * runs after a sync and when a connection completes.
     */
    private void resetStreamingValues(){
        PreferenceHelper.putInt(context, "last_streaming_calories_0", 0);
        PreferenceHelper.putInt(context, "last_streaming_distance_0", 0);
        PreferenceHelper.putInt(context, "last_streaming_step_0", 0);
        PreferenceHelper.putInt(context, "last_streaming_calories_15", 0);
        PreferenceHelper.putInt(context, "last_streaming_distance_15", 0);
        PreferenceHelper.putInt(context, "last_streaming_step_15", 0);
        PreferenceHelper.putInt(context, "last_streaming_calories_30", 0);
        PreferenceHelper.putInt(context, "last_streaming_distance_30", 0);
        PreferenceHelper.putInt(context, "last_streaming_step_30", 0);
        PreferenceHelper.putInt(context, "last_streaming_calories_45", 0);
        PreferenceHelper.putInt(context, "last_streaming_distance_45", 0);
        PreferenceHelper.putInt(context, "last_streaming_step_45", 0);
        PreferenceHelper.putLong(context, "last_streaming_pedo_time", 0L);
    }

    /**
     * Watchdog for the connect sequences: every 3 seconds it resends the first command while
     * commandIndex is still 0. After 15 rounds, about 45 seconds, it posts 245, the
     * connection-failure case, and ends. The messages go through commandHandler, so the commands
     * themselves are sent on the handler's thread, not on this one.
     */
    class CmdThread extends Thread implements Runnable {
        private volatile boolean running = false;

        public CmdThread() {
            this.running = true;
        }

        /**
         * Flips running; the loop ends when the flag is false at its next check.
         */
        public void toggleRunning() {
            running = !running;
        }

        @Override
        public void run() {
            super.run();
            // Counts rounds. Round 0 sends nothing because the starter already posted the first
            // command; rounds 1 to 14 may resend it, so there are at most 14 resends.
            int i = 0;
            while (running) {
                AppLogger.logVerbose(TAG,
                        "<CmdThread> - thread count = " + i);
                // resend the first command while it has not been answered
                int[] cmds = commandArray;
                // commandArray is read once into cmds so the null test and the element read use
                // the same array even if initConnect clears the field meanwhile.
                if (i > 0 && cmds != null && commandIndex == 0)
                    commandHandler.sendEmptyMessage(cmds[0]);

                i++;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // i reaches 15 after the fifteenth 3-second sleep, so failure is reported about 45
                // seconds after the start unless the thread was stopped first.
                if (i > 14) {
                    AppLogger.logError(TAG, "<CmdThread> - Connection failed");
                    commandHandler.sendEmptyMessage(245);

                    break;
                }
            }
        }
    }

    /**
     * Turns the quarter-hour cache written by updateStreamingData2 into pedometer rows, then
     * rewrites the today total for the day of the last streaming time. Nothing happens when
     * last_streaming_pedo_time is 0, as it is after resetStreamingValues.
     */
    private void updateDbFromSavedStreaming() {
        AppLogger.logVerbose(TAG, "[SWK]updateDbfromSavedStreamingData()");
        if (PreferenceHelper.getLong(context, "last_streaming_pedo_time") != 0L){
            int last_stored_step = 0;
            int last_stored_distance = 0;
            int last_stored_calorie = 0;

            long current_time_in_miliseconds = 0;
            // 15 minutes in ms. The value named day is four of these, 3,600,000 ms or one hour, so
            // (time % day) / nanopeds is the quarter of the hour, 0 to 3, counted on hours aligned
            // to the epoch.
            long nanopeds = 15L * 60L * 1000L;
            long day = 15L * 60L * 1000L * 4L;

            long converted_time = PreferenceHelper.getLong(context, "last_streaming_pedo_time");

            // -1 means the pedometer table has no rows; otherwise it is the timestamp of the
            // latest stored row.
            long last_db_time = TrackerDatabase.getInstance(context).getLastPedometerTime();
            // With no rows the walk starts at the quarter boundary at or before the streaming
            // time; for example a streaming time 37 minutes past the hour gives the 30-minute
            // boundary.
            if (last_db_time == -1){
                //db is empty
                current_time_in_miliseconds =  converted_time
                        - (converted_time % nanopeds);
            }
            else {
                // Otherwise the walk starts from the latest stored row, and that day's stored
                // totals are loaded so the first new slot stores only the amount streamed beyond
                // them.
                current_time_in_miliseconds = last_db_time;
                long last_db_day = DateUtils.startOfDay(last_db_time);
                AppLogger.logVerbose(TAG, "[SWK]lastDbDayTime = "
                        + DateUtils.formatFullDate(last_db_day));
                Bundle day_values
                        = TrackerDatabase.getInstance(context).getTodayPedoBundle(last_db_day);
                if (day_values != null){
                    last_stored_step = day_values.getInt("STEP");
                    last_stored_distance = day_values.getInt("DIS");
                    last_stored_calorie = day_values.getInt("CAL");
                }
                AppLogger.logDebug(TAG, "[SWK]day db values"
                        + "step : " + last_stored_step  + "calories : " + last_stored_calorie
                        + "distance : " + last_stored_distance);
            }

            // Set when the streaming time and the start point fall in the same quarter. The start
            // then moves back one quarter so that quarter is written again, and every later
            // iteration subtracts from zero instead of from the stored totals. Example with an
            // empty table and streaming at 10:37: start 10:30, same slot 2, start becomes 10:15;
            // the loop writes one row at 10:30 and stops, since 10:37 is only 7 minutes past it.
            boolean reset_valid_flag = false;

            if ((converted_time % day) / nanopeds ==
                    (current_time_in_miliseconds % day) / nanopeds){
                /* updated the current value */
                reset_valid_flag = true;
                current_time_in_miliseconds -= nanopeds;
            }

            int last_streaming_step = 0;
            int last_streaming_distance = 0;
            int last_streaming_calorie = 0;

            // Writes one row per quarter after the start while more than 15 minutes remain before
            // the streaming time. Example: latest row 10:00 and streaming 10:52 give slots 0 and
            // 3, which differ, so rows go to 10:15, 10:30 and 10:45 and the loop stops with 7
            // minutes left.
            while ((converted_time - current_time_in_miliseconds) > nanopeds){
                // Constructed with timestamp 0 and zero values. When the slot's step is 0 none of
                // the setters below run, and this record is still passed to savePedometer.
                StepRecord loop_data = new StepRecord(0L, 0, 0, 0, 0);

                current_time_in_miliseconds += nanopeds;

                // The slot picks which cache entries to read. The row then stores the difference
                // from the last values used, not the raw values.
                switch ((int) ((current_time_in_miliseconds % day) / nanopeds)){
                case 0:
                    last_streaming_step = PreferenceHelper.getInt(context,
                            "last_streaming_step_0");
                    last_streaming_distance = PreferenceHelper.getInt(context,
                            "last_streaming_distance_0");
                    last_streaming_calorie = PreferenceHelper.getInt(context,
                            "last_streaming_calories_0");
                    break;
                case 1:
                    last_streaming_step = PreferenceHelper.getInt(context,
                            "last_streaming_step_15");
                    last_streaming_distance = PreferenceHelper.getInt(context,
                            "last_streaming_distance_15");
                    last_streaming_calorie = PreferenceHelper.getInt(context,
                            "last_streaming_calories_15");
                    break;
                case 2:
                    last_streaming_step = PreferenceHelper.getInt(context,
                            "last_streaming_step_30");
                    last_streaming_distance = PreferenceHelper.getInt(context,
                            "last_streaming_distance_30");
                    last_streaming_calorie = PreferenceHelper.getInt(context,
                            "last_streaming_calories_30");
                    break;
                case 3:
                    last_streaming_step = PreferenceHelper.getInt(context,
                            "last_streaming_step_45");
                    last_streaming_distance = PreferenceHelper.getInt(context,
                            "last_streaming_distance_45");
                    last_streaming_calorie = PreferenceHelper.getInt(context,
                            "last_streaming_calories_45");
                    break;
                default:
                    break;
                }

                AppLogger.logDebug(TAG, "[SWK]streaming Pedometer data time : "
                        + DateUtils.formatFullDate(current_time_in_miliseconds)
                        + "step : " + last_streaming_step
                        + "calories : " + last_streaming_calorie
                        + "distance : " + last_streaming_distance);

                if (reset_valid_flag){
                    last_stored_calorie = 0;
                    last_stored_distance = 0;
                    last_stored_step = 0;
                }

                // A zero step leaves the stored values as they are, so they carry over to the next
                // slot's difference. Example: stored 1,000 steps and a slot value of 1,250 give a
                // row of 250 steps; active is set to 1 whenever that difference is non-zero.
                if (last_streaming_step != 0){
                    loop_data.setTimestamp(
                            current_time_in_miliseconds);
                    loop_data.setStep(last_streaming_step - last_stored_step);
                    loop_data.setDistance(last_streaming_distance - last_stored_distance);
                    loop_data.setCalorie(last_streaming_calorie - last_stored_calorie);
                    if (loop_data.getStep() != 0){
                        loop_data.setActive(1);
                    }

                    last_stored_calorie = last_streaming_calorie;
                    last_stored_distance = last_streaming_distance;
                    last_stored_step = last_streaming_step;
                }

                /* update current values */
                TrackerDatabase.getInstance(context).savePedometer(loop_data, true);
                AppLogger.logDebug(TAG, "[SWK]Add Pedometer data time : "
                        + DateUtils.formatFullDate(loop_data.getTimestamp())
                        + "step : " + loop_data.getStep()
                        + "calories : " + loop_data.getCalorie()
                        + "distance : " + loop_data.getDistance());

            }

            // After the walk, today's totals are recomputed from the rows getPedometersFrom
            // returns for the streaming time's day and written with insertTodayPedo, so the
            // summary includes the rows just saved.
            int dayStep = 0;
            int dayCal = 0;
            int dayDis = 0;
            int dayAct = 0;
            ArrayList<StepRecord> fill_pedo =
                    TrackerDatabase.getInstance(context).getPedometersFrom(
                            DateUtils.startOfDay(converted_time));
            if (fill_pedo != null){
                for (StepRecord record : fill_pedo) {
                    dayStep += record.getStep();
                    dayCal += record.getCalorie();
                    dayDis += record.getDistance();
                    dayAct = record.getActive() + dayAct;
                }
            }
            StepRecord2 surplusRec = new StepRecord2();
            surplusRec.setDate(DateUtils.startOfDay(converted_time));
            surplusRec.setStep(dayStep);
            surplusRec.setCalorie(dayCal);
            surplusRec.setDistance(dayDis);
            surplusRec.setActive(dayAct);
            /* Update TodayPedo Data */
            TrackerDatabase.getInstance(context).insertTodayPedo(surplusRec);
        }
    }

    /**
     * Runs each sequence code on the thread that created the service, which for an Android service
     * is the main thread. Most cases send one request and wait; the next code is posted only by
     * executeNextCommand, called here for codes that finish or are skipped at once, or by
     * stopThread. connectSequence records every code, even when atrackerManager is null and
     * nothing is sent.
     */
    Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            connectSequence = msg.what;
            if (atrackerManager != null) {
                AppLogger.logVerbose(TAG, "<handleMessage> - [msg.what] = " + msg.what);
                switch (connectSequence) {
                // Sends command 2 and advances 200 ms later with false without waiting for a
                // reply, so the next step sees lastResult false.
                case 2: {
                    atrackerManager.sendCommand((byte) 2, null);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executeNextCommand(false);
                        }
                    }, 200);
                    break;
                }

                case 6:
                    atrackerManager.sendCmdRequest((byte) 6, null);
                    break;

                case 7: {
                    AppLogger.logInfo(TAG, "<handleMessage> - REQ_LINK_LOSS ");

                    atrackerManager.sendCmdRequest((byte) 7, null);

                    break;
                }

                case 11: {
                    AppLogger.logInfo(TAG, "<handleMessage> - REQ_SET_MODE_OTA ");

                    atrackerManager.sendCmdRequest((byte) 11, null);

                    break;
                }

                case 16:
                    sendSetTime();

                    break;

                case 17:
                    sendUserProfile();

                    break;

                // Sends request 18 with a single zero byte and waits for stopThread to advance.
                case 18: {
                    byte[] n1 = new byte[1];
                    n1[0] = 0;
                    atrackerManager.sendCmdRequest((byte) 18, n1);

                    break;
                }

                // Outside sequenceShort a successful previous step skips 20, passing false on;
                // otherwise request 20 is sent and waitingResponse set. A failed result for 20 in
                // stopThread shows popup 2 and disconnects instead of retrying.
                case 20:
                    if (lastResult && !Arrays.equals(commandArray, sequenceShort)) {
                        executeNextCommand(false);
                        break;
                    }
                    atrackerManager.sendCmdRequest((byte) 20, null);
                    waitingResponse = true;

                    break;

                // Skipped with true only outside sequenceShort and when stepPending,
                // waitingResponse and syncPending are all false; otherwise today's totals are read
                // from the pedometer rows and sent.
                case 21: {
                    if (!stepPending && !Arrays.equals(commandArray, sequenceShort) && !waitingResponse && !syncPending) {
                        executeNextCommand(true);
                    } else {
                        ActivityRecord todayRecord = new ActivityRecord();
                        todayRecord = buildTodaySummary();

                        // buildTodaySummary puts the step sum in stopTime, column 3 in runTime and
                        // column 4 in walkTime; here walkTime is used as calories and runTime
                        // divided by 10 as distance, matching the tenfold distance kept by
                        // updateStreamingData2.
                        int mStep = (int) todayRecord.getStopTime();
                        int mCalory = (int) todayRecord.getWalkTime();
                        int mDistance = (int) todayRecord.getRunTime() / 10;

                        PreferenceHelper.putInt(context, "home_step", mStep);
                        PreferenceHelper.putInt(context, "home_calory", mCalory);
                        PreferenceHelper.putInt(context, "home_distance", mDistance);
                        ATrackerMain.homeStep = mStep;
                        ATrackerMain.jogStep = mCalory;
                        ATrackerMain.walkStep = mDistance;
                        AppLogger
                                .logDebug(
                                        TAG,
                                        "<SET_CURRENT_STEP> - step : " + mStep + "  Calorie : "
                                                + mCalory + "  Distance : " + mDistance);

                        // Payload, big-endian: 3 bytes of step, 2 of calories, 2 of distance.
                        // Example: step 12,345, calories 250 and runTime 8,760 (distance 876) give
                        // 00 30 39, 00 FA, 03 6C. Higher bits are dropped, so steps above
                        // 16,777,215 or calories or distance above 65,535 wrap.
                        byte[] n4 = new byte[7];
                        n4[0] = (byte) ((mStep >> 16) & 0xff);
                        n4[1] = (byte) ((mStep >> 8) & 0xff);
                        n4[2] = (byte) (mStep & 0xff);
                        n4[3] = (byte) ((mCalory >> 8) & 0xff);
                        n4[4] = (byte) (mCalory & 0xff);
                        n4[5] = (byte) ((mDistance >> 8) & 0xff);
                        n4[6] = (byte) (mDistance & 0xff);
                        atrackerManager.sendCommand((byte) 21, n4);
                    }

                    break;
                }

                // With a step pending, its value goes out as one byte and the case waits;
                // otherwise 22 is skipped with true.
                case 22:
                    if (stepPending) {
                        byte[] n5 = new byte[1];
                        n5[0] = (byte) pendingStep;
                        atrackerManager.sendCommand((byte) 22, n5);
                        break;
                    }
                    executeNextCommand(true);

                    break;

                // Popup 3 appears only when the main screen exists and is not paused and
                // connectMode is neither 2 nor 5. The export flag moves from 1 to 2 here, and case
                // 241 starts the export when it finds 2; any other value is reset to 0.
                case 42: {
                    if (ATrackerMain.getInstance() != null
                            && !ATrackerMain.getInstance().paused
                            && atrackerManager.connectMode != 2
                            && atrackerManager.connectMode != 5) {
                        atrackerManager.showPopupActivity(3);
                    }

                    setSyncFlag(false);
                    BandConnectionManager.setSyncMode(1);
                    if (ATrackerMain.getInstance() != null) {
                        ATrackerMain.getInstance().dismissReconnectDialog();
                    }
                    if (PreferenceHelper.getInt(ATrackerService.getInstance(), "is_export_flag") == 1) {
                        PreferenceHelper.putInt(ATrackerService.getInstance(), "is_export_flag", 2);
                    } else
                        PreferenceHelper.putInt(ATrackerService.getInstance(), "is_export_flag", 0);
                    // Sends command 3 and does not advance. stopThread passes 42 on even on a
                    // failed result, since it is one of the three codes it never retries.
                    atrackerManager.sendCommand((byte) 3, null);
                    resultPending = false;

                    break;
                }

                case 43:
                    atrackerManager.sendCmdRequest((byte) 43, null);

                    break;

                // Code 133 goes to the band as request 26; stopThread never retries it.
                case 133:
                    atrackerManager.sendCmdRequest((byte) 26, null);

                    break;

                // 138, 139, 140 and 142 all send command 10 and differ only in the one-byte
                // payload: 1, 2, 3 and 5.
                case 138: {
                    byte[] n6 = new byte[1];
                    n6[0] = 1;
                    atrackerManager.sendCommand((byte) 10, n6);

                    break;
                }

                case 139: {
                    byte[] n6 = new byte[1];
                    n6[0] = 2;
                    atrackerManager.sendCommand((byte) 10, n6);

                    break;
                }

                case 140: {
                    byte[] n6 = new byte[1];
                    n6[0] = 3;
                    atrackerManager.sendCommand((byte) 10, n6);

                    break;
                }

                // Clears the manager's timeChanged flag before sending; stopThread never retries
                // 142.
                case 142: {
                    atrackerManager.timeChanged = false;
                    byte[] n6 = new byte[1];
                    n6[0] = 5;
                    atrackerManager.sendCommand((byte) 10, n6);

                    break;
                }

                case 240: {
                    AppLogger.logInfo(TAG, "SETUP_WIZARD      mResult = "
                            + lastResult);
                    // A true lastResult continues; a false one clears the sequence, calls
                    // resetDataFromDB(false), stops the connection, disconnects and returns the
                    // main screen to its intro.
                    if (lastResult) {
                        executeNextCommand(true);
                    } else {
                        initConnect();
                        atrackerManager.resetDataFromDB(false);
                        stopConnection();
                        atrackerManager.disconnect();
                        if (ATrackerMain.getInstance() != null) {
                            ATrackerMain.getInstance().connected = true;
                            ATrackerMain.getInstance().closeDrawer();
                            ATrackerMain.getInstance().callIntroFragment();
                        }
                    }
                    break;
                }

                case 241: {
                    AppLogger.logError(TAG, "CONNECT_COMPLETED");
                    if (commandArray != null) {
                        if (Arrays.equals(commandArray, sequenceFirmware)) {
                            PreferenceHelper.putBoolean(context,
                                    "is_firmware_update_success", true);
                            if ( atrackerManager.isRegistered() )
                                syncPending = true;
                        }
                    }

                    // On a firmware sequence the success flag is written and, for registered bands, a
                    // sync is queued. Case 255 is what acts on syncPending.
                    atrackerManager.connectMode = 0;
                    if (PreferenceHelper
                            .getBoolean(
                                    ATrackerService.getInstance(),
                                    "system_time_changed")) {
                        AppLogger.logInfo(
                                TAG,
                                "CONNECT_COMPLETED  isSysTimeChanged ");
                        PreferenceHelper
                                .putBoolean(
                                        ATrackerService.getInstance(),
                                        "system_time_changed",
                                        false);

                        Long lastSyncTime = PreferenceHelper.getLong(
                                context, "last_sync_time");
                        Long curTime = new Date().getTime();
                        // The streaming cache goes to the database only when the last sync was
                        // today and under 900,000 ms (15 minutes) ago; for example a sync at 10:00
                        // with the time now 10:10 gives 600,000 and triggers the refresh.
                        if (DateUtils.isSameDay(Calendar.getInstance()
                                .getTimeInMillis(), lastSyncTime)
                                && (int) (Math
                                .abs(curTime - lastSyncTime)) < 900000) {
                            AppLogger
                                    .logVerbose(
                                            TAG,
                                            "CONNECT_COMPLETED - setCurrentValueDB");
                            refreshDbFromStreaming();
                        }

                        // Order matters: the time zone is updated, then the alarms are re-armed,
                        // then today's tables are rebuilt and listeners told, and only then is
                        // setAtrackerStep queued.
                        BandConnectionManager.peekInstance().setTime();
                        atrackerManager.timeChanged = false;
                        ATrackerService.getInstance().initTimeAlarm();
                        AppLogger
                                .logInfo(
                                        TAG,
                                        "ATrackerService.getServiceObject().TimeZoneChangeDBUpdate()");
                        ATrackerService.getInstance().refreshTodayRecords();
                        atrackerManager.callbackDispatcher.notifyTimeZoneComplete();
                        ATrackerService.getInstance().setAtrackerStep();
                        if (BandConnectionManager.peekInstance()
                                .connectMode == 1) {
                            BandConnectionManager.peekInstance().setLinkState(1);
                        }
                    }
                    // Export starts here only after case 42 has moved the flag to 2, and the flag
                    // is reset so it runs once.
                    if (PreferenceHelper
                            .getInt(
                                    ATrackerService.getInstance(),
                                    "is_export_flag") == 2) {
                        BandConnectionManager.peekInstance().startExport();
                        PreferenceHelper
                                .putInt(
                                        ATrackerService.getInstance(),
                                        "is_export_flag", 0);
                    }
                    // Requests current data if a relevant screen is showing, then returns the
                    // sequence state to idle, which ends sequenceConnect, sequenceSync,
                    // sequenceFirmware, sequenceTimeSet and both profile sequences.
                    refreshMainUi();
                    initConnect();
                    break;
                }

                // Refreshes the home screen, or marks it for refresh while paused, and rebuilds
                // today's tables only when a step update is pending; either way it continues with
                // true.
                case 242: {
                    if (stepPending) {
                        if (ATrackerMain.getInstance() != null) {
                            if (!ATrackerMain.getInstance().paused) {
                               ATrackerMain.getInstance().callHomeFragment();
                            } else {
                                ATrackerMain.getInstance().pendingRefresh = true;
                            }
                        }
                        refreshTodayRecords();
                        atrackerManager.callbackDispatcher.notifyTimeZoneComplete();
                    }
                    executeNextCommand(true);

                    break;
                }

                // The last code of sequenceSetStep: the UI is refreshed, the sequence state
                // cleared and listeners told of the time change.
                case 243: {
                    refreshMainUi();
                    initConnect();
                    atrackerManager.callbackDispatcher.notifyTimeChange();

                    break;
                }

                // Waits 1 s before acting, and does nothing if the sequence was cleared in that
                // time. In sequenceSync the band and the local data are reset; in any other
                // sequence the streaming cache is saved. Either way the sequence then continues
                // with true.
                case 244: {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (commandArray != null) {
                                if (Arrays.equals(commandArray, sequenceSync)) {
                                    atrackerManager.cmdResetDevice();
                                    resetDeviceData();
                                } else {
                                    refreshDbFromStreaming();
                                }
                                executeNextCommand(true);
                            }
                        }
                    }, 1000);

                    break;
                }

                // Posted by the watchdog after about 45 seconds. The connection is stopped and,
                // when the main screen exists, a toast is shown, plus the reconnect dialog if it
                // is not paused.
                case 245: {
                    AppLogger.logInfo(TAG, "<handleMessage> - CONNECTION_FAIL");
                    stopConnection();
                    if (ATrackerMain.getInstance() != null
                            && ATrackerMain.getInstance() != null
                            && !ATrackerMain.getInstance().paused) {
                        ATrackerMain.getInstance().showReconnectDialog();
                    }
                    if (ATrackerMain.getInstance() != null)
                        Toast.makeText(ATrackerMain.getInstance(),
                                R.string.act_tpop_failed_to_connect_tracker,
                                Toast.LENGTH_SHORT).show();

                    break;
                }

                // Marks the firmware update unsuccessful, disconnects and schedules autoConnect(3)
                // 8 seconds later; the sequence state is left as it was.
                case 246: {
                    PreferenceHelper.putBoolean(
                            context,
                            "is_firmware_update_success", false);
                    disconnect();

                    AppLogger.logInfo(TAG, "<handleMessage> - RECONNECTION");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BandConnectionManager.peekInstance().autoConnect(3);
                        }
                    }, 8000);

                    break;
                }

                case 247: {
                    AppLogger.logInfo(TAG, "<handleMessage> - OPEN_SESSION");

                    atrackerManager
                        .sendSessionCommand(ProtocolConstants.versionTagA);

                    break;
                }

                // Each delay is counted from when its own code is handled, not from the start of
                // the sequence.
                case 248: {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            atrackerManager
                                    .startFirmwareSession(ProtocolConstants.timeSyncPayload);
                        }
                    }, 1000);

                    break;
                }

                case 249: {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            atrackerManager.startFirmwareUpdate();
                        }
                    }, 1500);

                    break;
                }

                // Continues when the previous step succeeded; otherwise shows popup 0 and waits,
                // since nothing here advances the sequence.
                case 250:
                    if (lastResult) {
                        executeNextCommand(true);
                        break;
                    }
                    atrackerManager.showPopupActivity(0);

                    break;

                // Ends a data sync. On success it saves the parsed pedometer and sleep data,
                // rebuilds the day sums, notifies listeners, sends the goal, clears expired goals
                // and continues; on failure it shows a toast and stops the connection.
                case 251: {
                    AppLogger.logError(TAG, "SYNC_COMPLETED  mResult = " + lastResult);
                    atrackerManager.setSyncStatus(false);
                    resetStreamingValues();
                    if (lastResult) {
                        setSyncFlag(true);
                        // The sync time is kept in ATrackerMain and in preferences, where cases
                        // 241 and 255 compare it with the current time.
                        ATrackerMain.lastSyncTime = new Date().getTime();
                        PreferenceHelper.putLong(context,
                                "last_sync_time",
                                ATrackerMain.lastSyncTime);
                        PedometerSyncParser.getInstance().saveToDb();
                        SleepSyncParser.getInstance().saveToDb();
                        updatePeriodSums();
                        atrackerManager.callbackDispatcher.notifySync();
                        atrackerManager.setGoal();
                        PreferenceHelper.putBoolean(
                                ATrackerService.getInstance(),
                                "proximity_link_loss_status",
                                true);

                        checkGoalsExpired();
                        executeNextCommand(true);
                    } else {
                        if (ATrackerMain.getInstance() != null
                                && !ATrackerMain.getInstance().paused) {
                            Toast.makeText(ATrackerMain.getInstance(),
                                    R.string.act_tpop_sync_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                        stopConnection();
                        initConnect();
                    }

                    if (ATrackerMain.getInstance() != null)
                        ATrackerMain.getInstance().setOnImportDB(false);

                    // On failure stopConnection has already set commandArray to null, so the reset
                    // notice 2.5 seconds later follows only a successful sync run as sequenceSync.
                    if (commandArray != null && Arrays.equals(commandArray, sequenceSync)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BandConnectionManager.peekInstance().showMessageDialog(
                                        R.string.act_header_abb_pop_notice,
                                        R.string.act_pop_after_reset_guide_user, false);
                            }
                        }, 2500);

                    }
                    break;
                }

                // Toggles the watchdog to stop it but keeps the reference. On a first connection,
                // or with no main screen, the sequence continues; otherwise the profile screen
                // opens and the sequence waits here.
                case 252: {
                    if (cmdThread != null)
                        cmdThread.toggleRunning();

                    AppLogger.logInfo(TAG, "<handleMessage> - GET_USER_PROFILE "
                                    + "firstConnect="
                                    + BandConnectionManager.peekInstance().isFirstConnection());
                    if (BandConnectionManager.peekInstance().isFirstConnection()
                            || ATrackerMain.getInstance() == null) {

                        executeNextCommand(true);

                    } else {
                        ATrackerMain.getInstance().connected = true;
                        ATrackerMain.getInstance().callProfileInfoFragment();
                    }
                    break;
                }

                case 254: {
                    atrackerManager.saveConnectedDevice();
                    executeNextCommand(true);

                    break;
                }

                // Finishes sequenceShort, sequenceFull and sequenceWithSix. It marks the band
                // connected, resets retries and the streaming cache, and repeats the time-change
                // handling of case 241; the syncPending check waits 2 seconds, or 5 when that
                // handling ran.
                case 255: {
                    AppLogger.logInfo(TAG, "CONNECT_COMPLETED");
                    if (ATrackerMain.getInstance() != null) {
                        ATrackerMain.getInstance().connected = true;
                    }
                    resetStreamingValues();
                    atrackerManager.setAutoConnectEnabled(false);
                    atrackerManager.connectMode = 0;
                    int delay = 2000;
                    checkSetupStatus();
                    PreferenceHelper.putBoolean(
                            ATrackerService.getInstance(),
                            "proximity_link_loss_status",
                            true);
                    if (!atrackerManager.isFirstConnection()) {
                        atrackerManager.setFirstConnection(true);
                    }
                    atrackerManager.setConnected(true);
                    atrackerManager.retryCount = 0;
                    atrackerManager.callbackDispatcher.notifyConnect();
                    PreferenceHelper.putBoolean(context,
                            "is_firmware_update_success", true);
                    atrackerManager.retryCount = 0;
                    if (PreferenceHelper
                            .getBoolean(
                                    ATrackerService.getInstance(),
                                    "system_time_changed")) {
                        AppLogger.logInfo(
                                TAG,
                                "CONNECT_COMPLETED  isSysTimeChanged ");
                        PreferenceHelper
                                .putBoolean(
                                        ATrackerService.getInstance(),
                                        "system_time_changed",
                                        false);

                        Long lastSyncTime = PreferenceHelper.getLong(
                                context, "last_sync_time");
                        Long curTime = new Date().getTime();
                        if (DateUtils.isSameDay(Calendar.getInstance()
                                .getTimeInMillis(), lastSyncTime)
                                && (int) (Math
                                .abs(curTime - lastSyncTime)) < 900000) {
                            AppLogger
                                    .logVerbose(
                                            TAG,
                                            "CONNECT_COMPLETED - setCurrentValueDB");
                            refreshDbFromStreaming();
                        }

                        BandConnectionManager.peekInstance().setTime();
                        atrackerManager.timeChanged = false;
                        ATrackerService.getInstance().initTimeAlarm();
                        AppLogger
                                .logInfo(
                                        TAG,
                                        "ATrackerService.getServiceObject().TimeZoneChangeDBUpdate()");
                        ATrackerService.getInstance().refreshTodayRecords();
                        atrackerManager.callbackDispatcher.notifyTimeZoneComplete();
                        ATrackerService.getInstance().setAtrackerStep();
                        delay = 5000;
                    }
                    // The delayed check reads syncPending when it runs, so a value set during the
                    // delay still shows popup 10 and is cleared.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (syncPending) {
                                atrackerManager.showPopupActivity(10);
                                syncPending = false;
                            }
                        }
                    }, delay);
                    initConnect();
                    break;
                }

                default:
                    AppLogger.logInfo(TAG, "<handleMessage> - default");
                    break;
                }
            }
        }
    };

    /**
     * Returns true when either of two package names is installed; both are checked, and a missing
     * package only leaves the flag unset.
     */
    private boolean isHealthAppInstalled() {
        boolean isAppInstalled = false;

        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(
                    "com.sec.android.service.health", PackageManager.GET_ACTIVITIES);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            packageManager.getPackageInfo(
                    "com.sec.android.app.shealth", PackageManager.GET_ACTIVITIES);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isAppInstalled;
    }

    public static ATrackerService getInstance() {
        return instance;
    }

    /**
     * Used by case 244 in sequenceSync after the band reset: it drops the registration, clears
     * stored data, resets several preferences, saves the streaming cache and the current home
     * values, and disconnects 1 s later.
     */
    public void resetDeviceData() {
        AppLogger.logVerbose(TAG, "setDataUnregistered");
        atrackerManager.clearRegistration();
        atrackerManager.resetDataFromDB(false);
        PreferenceHelper.putString(context,
                "trial_status", "trial_destroy");
        PreferenceHelper.putBoolean(context,
                "proximity_link_loss_status", false);
        PreferenceHelper.putBoolean(context,
                "connect_link_loss_state", false);
        PreferenceHelper.putInt(context,
                "parser_battery_info", 0);
        PreferenceHelper.putString(context,
                "setting_firmware_ver", "null");
        refreshDbFromStreaming();
        PreferenceHelper.putInt(context,
                "home_step", ATrackerMain.homeStep);
        PreferenceHelper.putInt(context,
                "home_calory", ATrackerMain.jogStep);
        PreferenceHelper.putInt(context,
                "home_distance", ATrackerMain.walkStep);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BandConnectionManager.peekInstance().disconnect();
            }
        }, 1000);
    }

    public void refreshDbFromStreaming() {
        updateDbFromSavedStreaming();
    }

    /**
     * Compares contents, so it is false while idle, when commandArray is null.
     */
    public boolean isSyncSequenceActive() {
        return Arrays.equals(commandArray, sequenceSync);
    }

    public boolean isFirmwareUpdating() {
        return commandArray != null && Arrays.equals(commandArray, sequenceFirmware);
    }


    /**
     * Clears week, month and custom-period goals whose end has passed. 518,400,000 ms is six days,
     * so a week goal dated Monday expires once the end of Sunday has passed. A stored date of 0
     * gives a limit long past, so unset goals are cleared again on every call; dayHelper must
     * already exist.
     */
    public void checkGoalsExpired() {
        Long weekGoalDate = PreferenceHelper.getLong(context, "week_goal_date");
        Long monthGoalDate = PreferenceHelper.getLong(context, "month_goal_date");
        Long weekGoalCheck = weekGoalDate + 518400000L;
        Long monthGoalCheck = dayHelper.getDayBeforeNextMonth(monthGoalDate.longValue());
        Long specDate = PreferenceHelper.getLong(context, "period_specify_end");
        Long calDate = Calendar.getInstance().getTimeInMillis();

        if (calDate > DateUtils.endOfDay(weekGoalCheck)) {
            PreferenceHelper.putBoolean(context, "week_goal_switch", false);
            PreferenceHelper.putBoolean(context, "week_sleep_goal", false);
            PreferenceHelper.putBoolean(context, "week_pedo_goal", false);
            PreferenceHelper.putLong(context, "week_goal_date", 0L);
            PreferenceHelper.putLong(context, "week_goal_step", 0L);
            PreferenceHelper.putString(context, "week_goal_sleep", "00:00");
        }
        if (calDate > DateUtils.endOfDay(monthGoalCheck)) {
            PreferenceHelper.putBoolean(context, "month_goal_switch", false);
            PreferenceHelper.putBoolean(context, "month_pedo_goal", false);
            PreferenceHelper.putBoolean(context, "month_sleep_goal", false);
            PreferenceHelper.putLong(context, "month_goal_date", 0L);
            PreferenceHelper.putLong(context, "month_goal_step", 0L);
            PreferenceHelper.putString(context, "month_goal_sleep", "00:00");
        }
        if (calDate > DateUtils.endOfDay(specDate)) {
            PreferenceHelper.putBoolean(context, "period_specify_switch", false);
            PreferenceHelper.putLong(context, "period_specify_start", 0L);
            PreferenceHelper.putLong(context, "period_specify_end", 0L);
            PreferenceHelper.putLong(context, "period_specify_step", 0L);
            PreferenceHelper.putString(context, "period_specify_sleep", "00:00");
        }
    }

    /**
     * Creates the health sync helper once; onCreate calls it only when a health app was found.
     */
    public void ensureShealthSync() {
        if(shealthSync==null)
            shealthSync = new SHealthSync(context);
    }

    public void setPendingStep(int value) {
        stepPending = true;
        pendingStep = value;
    }

    /**
     * Turns raw per-minute sleep values into one DaySleepInfo. Each record's array is read as
     * minutes after the record's date; value 1 adds to SleepCount and 3 to Wakeupcount. tempStart
     * is the first minute holding 1 or 3, and tempEnd is one minute after the last. Example: date
     * 23:00 with [0,1,1,1,3] gives start 23:01, end 23:05, 3 sleep, 1 wake and 4 in total.
     */
    public void saveSleepData(ArrayList<SyncRawRecord> records, long timedate) {
        long tempStart = 0, tempEnd = 0;
        long SleepModeTotal = 0, SleepCount = 0, Wakeupcount = 0;
        long checkIntoDeepSleep = 0;
        AppLogger.logDebug(TAG, "SleepConvert");

        // Copies only the list; the records are shared, so setRecordCount and setSyncedCount below
        // change the caller's records too.
        ArrayList<SyncRawRecord> sleepData = new ArrayList<SyncRawRecord>();
        sleepData.addAll(records);
        int count = sleepData.size();

        for (int n = 0; n < count; n++) {
            int[] record = sleepData.get(n).getIntData();
            int score = 0, score2 = 0;
            for (int j = 0; j < record.length; j++) {
                if (record[j] == 1 || record[j] == 3) {
                    SleepModeTotal++;
                    if (record[j] == 1) {
                        SleepCount++;
                        score++;
                        // checkIntoDeepSleep is the first minute that opens a run of three 1
                        // values; in the example above that is 23:01.
                        if (checkIntoDeepSleep == 0) {
                            // reading past the end of the record is caught below
                            try {
                                if (record[j + 1] == 1 && record[j + 2] == 1) {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(sleepData.get(n)
                                            .getDate());
                                    // set(MINUTE, j) replaces the date's own minute, and with the
                                    // default lenient Calendar an index of 60 or more rolls into
                                    // later hours.
                                    cal.set(Calendar.MINUTE, j);
                                    checkIntoDeepSleep = cal.getTimeInMillis();
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else if (record[j] == 3) {
                        Wakeupcount++;
                        score2++;
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(sleepData.get(n).getDate());
                    cal.set(Calendar.MINUTE, j);
                    if (tempStart == 0)
                        tempStart = cal.getTimeInMillis();
                    cal.add(Calendar.MINUTE, 1);
                    tempEnd = cal.getTimeInMillis();

                }
            }
            // For each record, recordCount gets the number of 1 values and syncedCount the number
            // of 3 values.
            sleepData.get(n).setRecordCount(score);
            sleepData.get(n).setSyncedCount(score2);
        }

        AppLogger.logDebug(TAG, "찾은 첫번째 시간 = " + DateUtils.formatFullDate(tempStart));
        AppLogger.logDebug(TAG, "찾은 마지막 시간 = " + DateUtils.formatFullDate(tempEnd));
        AppLogger.logDebug(TAG, "전체 수면 시간 = " + SleepModeTotal);
        AppLogger.logDebug(TAG, "수면 시간 = " + SleepCount);
        AppLogger.logDebug(TAG, "일어난 시간 = " + Wakeupcount);
        AppLogger.logDebug(TAG, "잠들기까지 11 = " + checkIntoDeepSleep);
        AppLogger.logDebug(TAG, "잠들기까지 22 = " + tempStart);
        AppLogger.logDebug(TAG, "잠들기까지 = " + (checkIntoDeepSleep - tempStart) / 60000);
        AppLogger
                .logDebug(
                        TAG,
                        "tempStart = " + DateUtils.formatFullDate(tempStart)
                        + "  tempEnd = "
                        + DateUtils.formatFullDate(tempEnd));
        AppLogger.logDebug(TAG, "SleepModeTotal = " + SleepModeTotal
                + "  SleepCount = " + SleepCount + "  Wakeupcount = "
                + Wakeupcount);
        AppLogger.logDebug(TAG, "checkIntoDeepSleep = " + checkIntoDeepSleep
                + "  tempStart = " + tempStart + " CaculationSleep = "
                +  (checkIntoDeepSleep - tempStart) / 60000);

        // minute is the sum of the sleep and wake counts, and the date comes from timedate through
        // nextHalfDayBoundary; with no 1 or 3 values, start and end stay 0.
        DaySleepInfo sleepInfo = new DaySleepInfo();
        sleepInfo.setDate(DateUtils.nextHalfDayBoundary(DateUtils.toMillis(DateUtils
                .startOfDay(timedate))));
        sleepInfo.setStart(tempStart);
        sleepInfo.setEnd(tempEnd);
        sleepInfo.setMinute(Wakeupcount + SleepCount);
        sleepInfo.setAwake(Wakeupcount);
        sleepInfo.setSleep(SleepCount);
        /*
         * insert daySleep and day start and other data
         */
        BandConnectionManager.getTrackerDatabase().insertTodaySleep(sleepInfo);
    }


    public void setSyncFlag(boolean flag) {
        syncFlag = flag;
    }

    /**
     * Caches one streaming sample read from the first 7 bytes of buffer: a 3-byte step, then
     * 2-byte calorie and 2-byte distance fields, each copied into the last bytes of a zeroed
     * 4-byte array for bytesToInt32. A buffer shorter than 7 bytes makes arraycopy throw. Distance
     * is kept ten times larger, so a field of 50 is stored as 500.
     */
    public void updateStreamingData2(byte[] buffer) {
        AppLogger.logVerbose(TAG, "[SWK]updateStreamingData()");

        long day = 15L * 60L * 1000L * 4L;

        long current_time_in_miliseconds = 0;
        long current_time_record;
        current_time_in_miliseconds = Calendar.getInstance().getTimeInMillis();
        byte[] temp_step = {0x00, 0x00, 0x00, 0x00};
        byte[] temp_calories = {0x00, 0x00, 0x00, 0x00};
        byte[] temp_distance = {0x00, 0x00, 0x00, 0x00};

        System.arraycopy(buffer, 0, temp_step, 1, 3);
        System.arraycopy(buffer, 3, temp_calories, 2, 2);
        System.arraycopy(buffer, 5, temp_distance, 2, 2);
        int value_step = ByteTimeUtil.bytesToInt32(temp_step);
        int value_calories = ByteTimeUtil.bytesToInt32(temp_calories);
        int value_distance = ByteTimeUtil.bytesToInt32(temp_distance);
        value_distance *= 10;
        AppLogger.logDebug(TAG, "[SWK]recv time : "
                + current_time_in_miliseconds
                + "step : " + value_step
                + "calories : " + value_calories
                + "distance : " + value_distance);

        // The receive time is stored first; updateDbFromSavedStreaming later walks the quarters up
        // to it.
        PreferenceHelper
                .putLong(context,
                        "last_streaming_pedo_time",
                        current_time_in_miliseconds);

        // Quarter of the hour, as in updateDbFromSavedStreaming. Example: 20 minutes past gives
        // slot 1, so the sample is written to the 15, 30 and 45 entries, and the 0 entry keeps its
        // earlier value.
        current_time_record = current_time_in_miliseconds % (day);
        // the cases fall through, so later slots are filled with the newest values too
        switch ((int)current_time_record / (15 * 60 * 1000)){
            case 0:
                PreferenceHelper.putInt(context,
                        "last_streaming_calories_0", value_calories);
                PreferenceHelper.putInt(context,
                        "last_streaming_distance_0", value_distance);
                PreferenceHelper.putInt(context,
                        "last_streaming_step_0", value_step);
            case 1:
                PreferenceHelper.putInt(context,
                        "last_streaming_calories_15", value_calories);
                PreferenceHelper.putInt(context,
                        "last_streaming_distance_15", value_distance);
                PreferenceHelper.putInt(context,
                        "last_streaming_step_15", value_step);

            case 2:
                PreferenceHelper.putInt(context,
                        "last_streaming_calories_30", value_calories);
                PreferenceHelper.putInt(context,
                        "last_streaming_distance_30", value_distance);
                PreferenceHelper.putInt(context,
                        "last_streaming_step_30", value_step);

            case 3:
                PreferenceHelper.putInt(context,
                        "last_streaming_calories_45", value_calories);
                PreferenceHelper.putInt(context,
                        "last_streaming_distance_45", value_distance);
                PreferenceHelper.putInt(context,
                        "last_streaming_step_45", value_step);
                break;
            default:
                break;
        }
    }

    /**
     * Looks the system service up once and caches it; onCreate clears the field first so a fresh
     * one is fetched.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * reason 0 picks sequenceShort or sequenceFull by registration. reason 1 uses
     * sequenceWithSix. Only these two start CmdThread. Reasons 2 to 5 set their sequence without a
     * watchdog, and any other reason leaves commandArray as it was.
     */
    public void startConnect(int reason) {
        AppLogger.logDebug(TAG, "startConnect reason = " + reason);
        // While a watchdog exists nothing starts, not even for reasons 2 to 5.
        if (cmdThread != null) {
            AppLogger.logVerbose(TAG,
                    "<startConnect> aleady start connection!!");
        } else {
            commandIndex = 0;
            // Delay before the first code: 800 ms by default, 1500 for sequenceFull and
            // sequenceWithSix, and 1800 for sequenceConnect.
            int delay = 800;
            if (reason == 0) {
                if (!atrackerManager.isRegistered()) {
                    commandArray = sequenceShort;
                }else{
                    commandArray = sequenceFull;
                    delay = 1500;
                }

                startCmdThread();
            } else if (reason == 1) {
                commandArray = sequenceWithSix;
                startCmdThread();
                delay = 1500;
            } else if (reason == 2) {
                commandArray = sequenceConnect;
                delay = 1800;
            } else if (reason == 3) {
                AppLogger.logInfo(TAG, "<startConnect> - EXCUTE_FU");
                commandArray = sequenceFirmware;
            } else if (reason == 4) {
                commandArray = sequenceProfileA;
            } else if (reason == 5) {
                commandArray = sequenceProfileB;
            }
            // Example: reason 0 on a registered band sends 139 after 1500 ms, and CmdThread repeats
            // it at 3 s intervals until stopThread advances the sequence.
            if (commandArray != null)
                commandHandler.sendEmptyMessageDelayed(
                        commandArray[commandIndex], delay);
            else
                AppLogger
                        .logError(TAG,
                                "<startConnect> <handler> commandArray == null");
        }
    }

    /**
     * Handles the outcome of the current command. A null commandArray means the sequence was
     * already cleared. With failCount above 5 it gives up: the popup is closed, a toast shown and
     * the connection stopped. Otherwise a failure is retried after 2 s, except 133, 42 and 142,
     * which pass on like successes, and 20, which shows popup 2 and disconnects. Example: after
     * six failed results on 17 failCount is 6, and the next call gives up whatever its result.
     */
    public void stopThread(boolean result) {
        AppLogger.logDebug(TAG, "<StopThread> - result = " + result
                + " connectSequence = " + connectSequence + " failCnt ="
                + failCount);

        if (commandArray == null) {
            AppLogger.logError(TAG, "<connection already stoped>");
        } else if (failCount > 5) {
            if (ATrackerMain.getInstance() != null) {
                ATrackerMain.getInstance().connected = true;
            }
            atrackerManager.setAutoConnectEnabled(false);
            if (PopupActivity.getInstance() != null)
                PopupActivity.getInstance().finish();
            atrackerManager.connectMode = 0;
            if (ATrackerMain.getInstance() != null)
                Toast.makeText(ATrackerMain.getInstance(),
                        R.string.act_tpop_failed_to_connect_tracker,
                        Toast.LENGTH_SHORT).show();
            stopConnection();
        } else {
            if (!result && commandArray[commandIndex] != 133 && commandArray[commandIndex] != 42  && commandArray[commandIndex] != 142) {
                if (commandArray[commandIndex] == 20) {
                    atrackerManager.showPopupActivity(2);
                    disconnect();
                } else {
                    commandHandler.sendEmptyMessageDelayed(
                            commandArray[commandIndex], 2000);
                    failCount++;
                }
            } else {
                // An accepted step resets the retry count, posts the next code and stops the
                // watchdog, so the watchdog only guards the first command.
                failCount = 0;
                executeNextCommand(result);
                stopCmdThread();
            }
        }
    }

    /**
     * Re-arms two alarms. calendarAlarmIntent carries fixedTimeIntent, whose action is MIDNIGHT,
     * and fires at getDayEndMillis; midnightAlarmIntent carries midnightIntent, whose action is
     * FIXEDTIME, and fires at getHourEndMillis; both times are computed from one minute after now.
     * Alarms for the same intents are cancelled first. Below API 19 they repeat daily and hourly;
     * from 19 on, setExact fires each once.
     */
    public void initTimeAlarm() {
        calendarAlarmIntent = PendingIntent.getBroadcast(context, 0,
                fixedTimeIntent, 0);
        midnightAlarmIntent = PendingIntent.getBroadcast(context, 0,
                midnightIntent, 0);
        alarmManager.cancel(calendarAlarmIntent);
        alarmManager.cancel(midnightAlarmIntent);
        calendarAlarmIntent = PendingIntent.getBroadcast(context, 0,
                fixedTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        midnightAlarmIntent = PendingIntent.getBroadcast(context, 0,
                midnightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT < 19) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setRepeating(
                            AlarmManager.RTC,
                            ByteTimeUtil.getDayEndMillis(Calendar.getInstance()
                                    .getTimeInMillis() + 60000),
                            AlarmManager.INTERVAL_DAY, calendarAlarmIntent);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setRepeating(
                            AlarmManager.RTC,
                            ByteTimeUtil.getHourEndMillis(Calendar.getInstance()
                                    .getTimeInMillis() + 60000),
                            AlarmManager.INTERVAL_HOUR, midnightAlarmIntent);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setExact(
                            AlarmManager.RTC,
                            ByteTimeUtil.getDayEndMillis(Calendar.getInstance()
                                    .getTimeInMillis() + 60000),
                            calendarAlarmIntent);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setExact(
                            AlarmManager.RTC,
                            ByteTimeUtil.getHourEndMillis(Calendar.getInstance()
                                    .getTimeInMillis() + 60000),
                            midnightAlarmIntent);
        }
        // The logged times are computed from now without the extra minute; the "Fixed" label goes
        // with the hour end and the "Midnight" label with the day end.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ByteTimeUtil.getHourEndMillis(Calendar
                .getInstance().getTimeInMillis()));
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-HH:mm:ss");
        String front = format.format(calendar.getTime());
        AppLogger.logDebug(TAG, "<initTimeAlarm> Fixed Alarm Time =" + front);

        calendar.setTimeInMillis(ByteTimeUtil.getDayEndMillis(Calendar
                .getInstance().getTimeInMillis()));
        String back = format.format(calendar.getTime());
        AppLogger.logDebug(TAG, "<initTimeAlarm> Midnight Alarm Time =" + back);

    }

    /**
     * Records the result and moves to the next code. Past the end of the array, or before the
     * handler has processed any code, the index still grows but nothing is posted; initConnect or
     * a starter resets it.
     */
    public void executeNextCommand(boolean result) {
        lastResult = result;
        commandIndex++;
        AppLogger.logVerbose(TAG, "<excuteNextCmd>");
        if (commandArray == null) {
            AppLogger.logError(TAG, "<connection already stoped>");

        } else if (connectSequence != 0 && commandArray.length > commandIndex) {
            AppLogger.logInfo(TAG, "cmd = [" + commandArray[commandIndex]
                    + "] commandIndex = [" + commandIndex + "] result = "
                    + lastResult);
            commandHandler.sendEmptyMessage(commandArray[commandIndex]);
        }
    }

    public void disconnect() {
        AppLogger.logVerbose(TAG, "disconnect ");
        atrackerManager.disconnect();
    }

    /**
     * Starts sequenceConnect only when idle and when the manager reports its task done, and
     * returns whether it started. commandIndex is not reset here; it relies on initConnect having
     * left it at 0.
     */
    public boolean tryStartConnect() {
        boolean result = false;
        if (commandArray == null && BandConnectionManager.peekInstance().isTaskDone()) {
            atrackerManager.setSyncStatus(true);
            result = true;
            commandArray = sequenceConnect;
            BandConnectionManager.setSyncMode(1);
            if(atrackerManager.isLinked())
                atrackerManager.setLinkState(0);
            commandHandler.sendEmptyMessageDelayed(commandArray[commandIndex], 1000 );
        } else {
            AppLogger.logVerbose(TAG,
                    "<startConnect> aleady start connection!!  commandArray = "
                            + commandArray);
        }
        return result;
    }

    /**
     * Runs sequenceTimeSet once the service is idle, retrying every second on the main looper
     * until commandArray is null, so it never interrupts another sequence. Cases 241 and 255 call
     * it after a time change.
     */
    public void setAtrackerStep() {
        AppLogger.logVerbose(TAG, "<SetATrackerStep> enter");
        if (commandArray != null) {
            AppLogger
                    .logVerbose(TAG,
                            "<SetATrackerStep> aleady start connection!! -- retry");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAtrackerStep();
                }
            }, 1000);
        } else {
            commandArray = sequenceTimeSet;
            waitingResponse = true;
            commandHandler.sendEmptyMessage(commandArray[commandIndex]);
            scheduleProblemCheck();
        }
    }

    /**
     * Compares by reference, so only the array set by setAtrackerStep counts. If it is still
     * active after 5 s, initConnect clears it so later starters are not blocked.
     */
    public void scheduleProblemCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (commandArray == sequenceTimeSet) {
                    AppLogger
                            .logVerbose(TAG,
                                    "<SetATrackerStep> this is problem~~~~!");
                    initConnect();
                }

            }
        }, 5000);

    }

    /**
     * Replaces any active sequence without checking and without resetting commandIndex, so it
     * assumes the service is idle with index 0.
     */
    public void startSyncSequence() {
        commandArray = sequenceSync;
        commandHandler.sendEmptyMessage(commandArray[commandIndex]);
    }

    /**
     * Starts sequenceSetStep 1 s later when idle, after resetMainUiState has cleared a confirmed
     * trial.
     */
    public void startConnectSequence() {
        if (commandArray != null) {
            AppLogger.logVerbose(TAG, "<startConnect> aleady start connection!!");
        } else {
            commandArray = sequenceSetStep;
            resetMainUiState();
            commandHandler.sendEmptyMessageDelayed(commandArray[commandIndex], 1000);
        }
    }

    /**
     * When the user had confirmed leaving a running trial, the trial is replaced by a fresh
     * TrialRecord, its notification removed and the cancel message shown. A linked band is also
     * set to link state 0.
     */
    public void resetMainUiState() {
        if (ATrackerMain.getInstance() != null && ATrackerMain.getInstance().exitConfirm) {
            ATrackerMain.getInstance().trialRunning = false;
            ATrackerMain.getInstance().exitConfirm = false;
            ATrackerMain.getInstance().challengeState = null;
            ATrackerMain.getInstance().challengeState = new TrialRecord();
            ATrackerMain.getInstance().eraseNotification();
            ATrackerMain.getInstance().showChallengeCancelled();
        }
        if(atrackerManager.isLinked())
            atrackerManager.setLinkState(0);
    }

    /**
     * Sums columns 2, 3 and 4 of today's pedometer rows, from the start of the day to now, into
     * stopTime, runTime and walkTime, which case 21 reads as steps, tenfold distance and calories.
     * With no rows or a null cursor the blank record is returned, and any cursor is closed.
     */
    public ActivityRecord buildTodaySummary() {
        Calendar calendar = Calendar.getInstance();
        ActivityRecord mActRec = new ActivityRecord();
        mActRec = mActRec.createBlank();
        long startTime = DateUtils.startOfDay(calendar.getTimeInMillis());
        long endTime = calendar.getTimeInMillis();
        long step = 0, run = 0, actual = 0;

        Cursor cursor = BandConnectionManager.getTrackerDatabase().queryPedometerPeriod(startTime, endTime);

        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToLast();

            do {
                step += cursor.getLong(2);
                run += cursor.getLong(3);
                actual += cursor.getLong(4);
            } while (cursor.moveToPrevious());

            cursor.close();

            mActRec.setStopTime(step);
            mActRec.setRunTime(run);
            mActRec.setWalkTime(actual);
        } else {
            if (cursor != null)
                cursor.close();
        }
        return mActRec;
    }



    public boolean isSyncFlagSet() {
        return syncFlag;
    }

    /**
     * Runs only when no step update is pending. After the first connect it opens the home screen.
     * Otherwise, during sequenceShort, it reopens the home screen and asks for current data if no
     * live entries are held.
     */
    public void checkSetupStatus() {
        if (!stepPending) {
            if (!BandConnectionManager.peekInstance().isFirstConnection() && ATrackerMain.getInstance() != null){
                ATrackerMain.getInstance().callHomeFragment();
            } else if (ATrackerMain.getInstance() != null
                    && Arrays.equals(commandArray, sequenceShort)){
                if (!ATrackerMain.getInstance().paused){
                    ATrackerMain.getInstance().callHomeFragment();
                }
                if (ATrackerMain.historyEntries.size() == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            atrackerManager.reqCurrentData();
                        }
                    }, 500);
                }
            }
        }
    }


    /**
     * Rebuilds today's tables. today_sleep and today_pedo are emptied, the goal preferences are
     * reloaded from the last goal row (or set to 10,000 steps and 08:00), one pedo row and one
     * placeholder sleep row are inserted, and then updatePeriodSums and updateDaySleep fill in the
     * sums. The order matters because updatePeriodSums starts from the date in the first row of
     * queryTodayPedos.
     */
    public void refreshTodayRecords() {
        StepRecord2 todayRecord = new StepRecord2();
        DaySleepInfo sleepInfo = new DaySleepInfo();

        BandConnectionManager.getTrackerDatabase();
        SQLiteDatabase writeDb = TrackerDatabase.writeDb;
        writeDb.delete("today_sleep", null, null);
        writeDb.delete("today_pedo", null, null);

        Cursor pedometerCursor = BandConnectionManager.getTrackerDatabase().logAllPedometers();
        Cursor daySleepCursor = BandConnectionManager.getTrackerDatabase().querySyncRecords();
        Cursor goalCursor = BandConnectionManager.getTrackerDatabase().queryGoals();

        Calendar cal = Calendar.getInstance();
        AppLogger.logDebug(TAG, "TimeZoneChangeDBUpdate");
        if (goalCursor != null){
            if (goalCursor.getCount() > 0) {
                goalCursor.moveToLast();
                PreferenceHelper.putInt(context,
                        "home_goal_step",
                        goalCursor.getInt(2));
                PreferenceHelper.putString(context,
                        "home_goal_sleep",
                        goalCursor.getString(3));
            } else {
                PreferenceHelper.putInt(context,
                        "home_goal_step", 10000);
                PreferenceHelper.putString(context,
                        "home_goal_sleep", "08:00");
            }
            goalCursor.close();
        } else {
            PreferenceHelper.putInt(context,
                    "home_goal_step", 10000);
            PreferenceHelper.putString(context,
                    "home_goal_sleep", "08:00");
        }

        // The pedo row is dated to the start of the day of the last pedometer row, or of today
        // when there are no rows.
        if (pedometerCursor == null) {
            todayRecord.setDate(DateUtils.toMillis(DateUtils
                    .startOfDay(cal.getTimeInMillis())));
            BandConnectionManager.getTrackerDatabase().insertTodayPedo(todayRecord);
        } else {
            if (pedometerCursor.getCount() > 0) {
                pedometerCursor.moveToLast();
                todayRecord.setDate(DateUtils.toMillis(DateUtils
                        .startOfDay(DateUtils.fromMillis(pedometerCursor
                                .getLong(1)))));
                BandConnectionManager.getTrackerDatabase().insertTodayPedo(todayRecord);
            } else {
                todayRecord.setDate(DateUtils.toMillis(DateUtils
                        .startOfDay(cal.getTimeInMillis())));
                BandConnectionManager.getTrackerDatabase().insertTodayPedo(todayRecord);
            }
            pedometerCursor.close();
        }

        // Sleep days run from noon, so before 12:00 the sleep row belongs to the previous day.
        // Example: at 09:00 on the 5th the placeholder is dated the 4th, with start and end both
        // set by noonOf for the 4th.
        if (daySleepCursor == null) {
            if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
                cal.add(Calendar.DATE, -1);
            }

            sleepInfo.setDate(DateUtils.toMillis(DateUtils.startOfDay(cal
                    .getTimeInMillis())));
            sleepInfo.setStart(DateUtils.noonOf(cal.getTimeInMillis()));
            sleepInfo.setEnd(DateUtils.noonOf(cal.getTimeInMillis()));
            BandConnectionManager.getTrackerDatabase().insertTodaySleep(sleepInfo);

        } else {
            if (daySleepCursor.getCount() > 0) {
                daySleepCursor.moveToLast();
                cal.setTimeInMillis(DateUtils.fromMillis(daySleepCursor
                        .getLong(1)));
                if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
                    cal.add(Calendar.DATE, -1);
                }
                sleepInfo.setDate(DateUtils.toMillis(DateUtils
                        .startOfDay(cal.getTimeInMillis())));
                sleepInfo.setStart(DateUtils.noonOf(cal.getTimeInMillis()));
                sleepInfo.setEnd(DateUtils.noonOf(cal.getTimeInMillis()));
                BandConnectionManager.getTrackerDatabase().insertTodaySleep(sleepInfo);
            } else {
                if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
                    cal.add(Calendar.DATE, -1);
                }
                sleepInfo.setDate(DateUtils.toMillis(DateUtils
                        .startOfDay(cal.getTimeInMillis())));
                sleepInfo.setStart(DateUtils.noonOf(cal.getTimeInMillis()));
                sleepInfo.setEnd(DateUtils.noonOf(cal.getTimeInMillis()));
                BandConnectionManager.getTrackerDatabase().insertTodaySleep(sleepInfo);
            }
            daySleepCursor.close();
        }

        updatePeriodSums();
        updateDaySleep();
    }

    /**
     * Fills sleep summaries from raw sync records. It first adds placeholder rows for the current
     * sleep day, then groups the sync records into half-day windows and passes each group to
     * saveSleepData.
     */
    public void updateDaySleep() {
        Cursor daySleepCursor;
        dayHelper = new CalendarHelper(Calendar.getInstance());
        AppLogger.logDebug(TAG, "DaySleepUpdate");
        daySleepCursor = BandConnectionManager.getTrackerDatabase()
                .queryTodaySleeps();

        Calendar cal = Calendar.getInstance();

        if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
            cal.add(Calendar.DATE, -1);
        }

        if (daySleepCursor == null) {
            AppLogger.logVerbose(TAG, "DaySleepUpdate()  daySleepCursor = "
                    + daySleepCursor);
            DaySleepInfo sleepInfo = new DaySleepInfo();

            sleepInfo.setDate(DateUtils.toMillis(DateUtils.startOfDay(cal
                    .getTimeInMillis())));
            sleepInfo.setStart(DateUtils.noonOf(cal.getTimeInMillis()));
            sleepInfo.setEnd(DateUtils.noonOf(cal.getTimeInMillis()));
            BandConnectionManager.getTrackerDatabase().insertTodaySleep(sleepInfo);
        } else {
            // A non-null cursor is read from its last row back to the first, so it is taken to
            // hold at least one row. A placeholder for the current sleep day is inserted for each
            // row dated on the day of nextHalfDayBoundary of cal but not on cal's own day.
            daySleepCursor.moveToLast();
            long compareDate2, compareDate;

            do {
                compareDate2 = daySleepCursor.getLong(1);
                if (DateUtils.isSameDay(DateUtils.nextHalfDayBoundary(cal
                                .getTimeInMillis()), compareDate2)) {
                    if (!DateUtils.isSameDay(cal.getTimeInMillis(),
                            compareDate2)) {
                        DaySleepInfo sleepInfo = new DaySleepInfo();

                        sleepInfo.setDate(DateUtils.toMillis(DateUtils
                                .startOfDay(cal.getTimeInMillis())));
                        sleepInfo
                                .setStart(DateUtils.noonOf(cal.getTimeInMillis()));
                        sleepInfo.setEnd(DateUtils.noonOf(cal.getTimeInMillis()));
                        BandConnectionManager.getTrackerDatabase().insertTodaySleep(
                                sleepInfo);
                        AppLogger.logDebug(TAG,
                                "compareDate null ::"
                                + DateUtils.formatFullDate(DateUtils
                                .startOfDay(cal.getTimeInMillis())));
                    }
                }

            } while (daySleepCursor.moveToPrevious());

            // The date of the first row, passed through noonOfSeconds, sets where sync records are
            // read from.
            daySleepCursor.moveToFirst();
            compareDate2 = DateUtils.fromMillis(daySleepCursor
                    .getLong(1));
            daySleepCursor.close();
            compareDate = DateUtils.noonOfSeconds(compareDate2);

            Cursor syncCursor = BandConnectionManager.getTrackerDatabase()
                    .querySyncRecordsFrom(compareDate);
            long noonTime;
            // Walks the sync records from the last row back, grouping them into windows that start
            // at a record's date and end at endOfHalfDay of it. When a record falls outside the
            // window, the group so far goes to saveSleepData and a new group starts at that
            // record; the final group is saved after the loop.
            if (syncCursor != null) {
                syncCursor.moveToLast();
                compareDate2 = DateUtils.fromMillis(syncCursor.getLong(1));
                noonTime = DateUtils.endOfHalfDay(compareDate2);
                ArrayList<SyncRawRecord> records = new ArrayList<SyncRawRecord>();
                do {
                    if (compareDate2 <= DateUtils.fromMillis(syncCursor
                            .getLong(1))
                            && noonTime >= DateUtils.fromMillis(syncCursor
                            .getLong(1))) {
                        // Each character must be one digit, so "0113" becomes [0,1,1,3]. Any other
                        // character closes the cursor and returns, so groups already saved stay
                        // and the remaining ones are skipped.
                        String rawData = syncCursor.getString(2);
                        int[] nums = new int[rawData.length()];
                        for (int i = 0; i < rawData.length(); i++) {

                            try {
                                nums[i] = Integer.parseInt("" + rawData.charAt(i));
                            } catch (NumberFormatException e) {
                                syncCursor.close();
                                AppLogger.logError(TAG, "There is not number in character");
                                return;
                            }
                        }
                        records.add(new SyncRawRecord(DateUtils.fromMillis(syncCursor.getLong(1)),
                                nums));

                    } else {
                        saveSleepData(records, noonTime);

                        records = new ArrayList<SyncRawRecord>();
                        String rawData = syncCursor.getString(2);
                        int[] nums = new int[rawData.length()];
                        for (int i = 0; i < rawData.length(); i++) {
                            try {
                                nums[i] = Integer.parseInt(""
                                        + rawData.charAt(i));
                            } catch (NumberFormatException e) {
                                syncCursor.close();
                                AppLogger.logError(TAG,
                                        "There is not number in character");
                                return;
                            }
                        }

                        records.add(new SyncRawRecord(DateUtils.fromMillis(syncCursor
                                .getLong(1)), nums));
                        compareDate2 = DateUtils.fromMillis(syncCursor
                                .getLong(1));
                        noonTime = DateUtils.endOfHalfDay(compareDate2);
                    }
                } while (syncCursor.moveToPrevious());

                syncCursor.close();
                saveSleepData(records, noonTime);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Acts only when the locale differs from the one BandConnectionManager holds: it resets the
     * trial UI state, cancels notification 0 and stores the new locale.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!newConfig.locale.equals(BandConnectionManager.getLocale())) {
            resetMainUiState();
            if (notificationManager != null) {
                notificationManager.cancel(0);
            }
            BandConnectionManager.setLocale(newConfig.locale);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: instance and context are set before the manager is created and the alarms
     * built, and the intent actions are set before initTimeAlarm wraps them in PendingIntents.
     */
    @Override
    public void onCreate() {
        AppLogger.logVerbose(TAG, "onCreate() called");
        instance = this;
        context = this;
        atrackerManager = BandConnectionManager.getInstance(context);
        healthAppInstalled = isHealthAppInstalled();
        if(healthAppInstalled)
            ensureShealthSync();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        midnightIntent.setAction("FIXEDTIME");
        fixedTimeIntent.setAction("MIDNIGHT");
        // Cleared so getNotificationManager fetches the system service, whose notifications are
        // then all cancelled.
        notificationManager = null;
        getNotificationManager();
        notificationManager.cancelAll();
        initTimeAlarm();

    }

    @Override
    public void onDestroy() {
        AppLogger.logVerbose(TAG, "onDestroy() called");
        alarmManager.cancel(calendarAlarmIntent);
        alarmManager.cancel(midnightAlarmIntent);
        instance = null;
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; the intent is not
     * otherwise used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Rebuilds per-day pedometer sums. It takes the date of the first today_pedo row, reads
     * pedometer rows from that date, walks them from the last back to the first, and inserts a
     * StepRecord2 each time the day changes plus one for the final day. Example: rows on day A
     * with 100 and 50 steps, then day B with 30, give A 150 at the change and B 30 after the loop.
     * With a null today cursor it inserts an empty row for today.
     */
    public void updatePeriodSums() {
        Calendar cal =  Calendar.getInstance();
        long zeroTime, index;
        int step = 0, distance = 0, calorie = 0, active = 0;
        Cursor toDateCursor, pedoCursor;
        StepRecord2 todayRecord;

        toDateCursor = BandConnectionManager.getTrackerDatabase().queryTodayPedos();
        if (toDateCursor == null) {
             todayRecord = new StepRecord2();
             todayRecord.setDate(DateUtils.toMillis(DateUtils.startOfDay(cal.getTimeInMillis())));
             BandConnectionManager.getTrackerDatabase().insertTodayPedo(todayRecord);
        } else {
            // A non-null cursor is read at its first row without a count check.
            toDateCursor.moveToFirst();
            pedoCursor = BandConnectionManager.getTrackerDatabase().queryPedometersFrom
                    (toDateCursor.getLong(1));
            if (pedoCursor == null) {
                toDateCursor.close();
            } else {
                zeroTime = DateUtils.fromMillis(toDateCursor.getLong(1));
                toDateCursor.close();
                pedoCursor.moveToLast();
                do {
                    index = DateUtils.fromMillis(pedoCursor.getLong(1));
                    // On a day change the totals so far belong to zeroTime's day; they are
                    // inserted and reset, and the current row starts the new day's totals.
                    if (!DateUtils.isSameDay(zeroTime, index)) {
                        todayRecord = new StepRecord2();
                        todayRecord.setDate(DateUtils.toMillis(DateUtils
                                .startOfDay(zeroTime)));
                        todayRecord.setStep(step);
                        todayRecord.setDistance(distance);
                        todayRecord.setCalorie(calorie);
                        todayRecord.setActive(active);
                        BandConnectionManager.getTrackerDatabase().insertTodayPedo(todayRecord);
                        step = 0;
                        distance = 0;
                        calorie = 0;
                        active = 0;

                        step += pedoCursor.getLong(2);
                        distance += pedoCursor.getLong(3);
                        calorie += pedoCursor.getLong(4);
                        active += pedoCursor.getLong(5);

                        cal = Calendar.getInstance();
                        cal.setTimeInMillis(index);
                        cal.add(Calendar.DATE, 1);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        zeroTime = index;
                    } else {
                        zeroTime = DateUtils.fromMillis(pedoCursor.getLong(1));
                        step += pedoCursor.getLong(2);
                        distance += pedoCursor.getLong(3);
                        calorie += pedoCursor.getLong(4);
                        active += pedoCursor.getLong(5);
                    }
                } while (pedoCursor.moveToPrevious());
                pedoCursor.close();
                todayRecord = new StepRecord2();
                todayRecord.setDate(DateUtils.toMillis(DateUtils
                        .startOfDay(zeroTime)));
                todayRecord.setStep(step);
                todayRecord.setDistance(distance);
                todayRecord.setCalorie(calorie);
                todayRecord.setActive(active);
                BandConnectionManager.getTrackerDatabase().insertTodayPedo(todayRecord);

            }
        }
    }

    /**
     * Reruns the two rebuilds without emptying the today tables, unlike refreshTodayRecords.
     */
    public void updateDbOnTimeZoneChange() {
        AppLogger.logDebug(TAG, "TimeZoneChangeDBUpdate");
        updatePeriodSums();
        updateDaySleep();
    }

    /**
     * Requests current data 500 ms later only when the activity log or home screen is showing or a
     * confirmed trial is running.
     */
    public void refreshMainUi() {
        if (ATrackerMain.getInstance() != null
                && (ATrackerMain.getInstance().isActivityLogTitle() || ATrackerMain
                .getInstance().isHomeTitle()
                || (ATrackerMain.getInstance().exitConfirm
                && ATrackerMain.getInstance().trialRunning))) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    atrackerManager.reqCurrentData();
                }
            }, 500);
        }
    }

    /**
     * Replaces the reference without checking it; startConnect calls it only when cmdThread is
     * null.
     */
    public void startCmdThread() {
        cmdThread = new CmdThread();
        cmdThread.start();

    }

    public int getConnectSequenceId() {
        return connectSequence;
    }

    /**
     * Sends the stored profile as command 17 in 7 bytes: weight, stride and height as 2-byte
     * big-endian values rounded to whole units, then sex in one byte. Defaults apply to unset
     * values; for example 75, 72, 175 and 1 give 00 4B, 00 48, 00 AF, 01.
     */
    public void sendUserProfile() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "Information", Context.MODE_PRIVATE);

        int sex = sharedPref.getInt("profile_sex",
                1);
        float height = sharedPref.getFloat(
                "profile_stature",
                175.0F);
        float weight = sharedPref.getFloat(
                "profile_weight",
                75.0F);
        float gait = sharedPref.getFloat(
                "profile_stride",
                72.0F);

        int mHeight = Math.round(height);
        int mWeight = Math.round(weight);
        int mGate = Math.round(gait);

        byte[] n17 = new byte[7];
        n17[0] = (byte) ((mWeight >> 8) & 0xff);
        n17[1] = (byte) (mWeight & 0xff);
        n17[2] = (byte) ((mGate >> 8) & 0xff);
        n17[3] = (byte) (mGate & 0xff);
        n17[4] = (byte) ((mHeight >> 8) & 0xff);
        n17[5] = (byte) (mHeight & 0xff);
        n17[6] = (byte) (sex & 0xff);

        atrackerManager.sendCommand((byte) 17, n17);
    }

    /**
     * Outside sequenceShort, 16 is skipped, passing false on, when the previous step succeeded. In
     * sequenceShort it is always sent, with the current time.
     */
    public void sendSetTime() {
        if (commandArray != null) {
            AppLogger.logError(TAG, "setTime");
            if (!Arrays.equals(commandArray, sequenceShort)) {
                if (!lastResult) {
                    byte[] n16 = new byte[1];
                    n16[0] = 0;
                    atrackerManager.sendCmdRequest((byte) 16, n16);
                    // Only this path sets waitingResponse; in sequenceShort the request goes out
                    // without it.
                    waitingResponse = true;
                } else {
                    executeNextCommand(false);
                }
            } else {
                byte[] n16 = new byte[1];
                n16[0] = 0;
                atrackerManager.sendCmdRequest((byte) 16, n16);
            }
        } else {
            AppLogger.logError(TAG, "commandArray is null");

        }
    }

    public boolean isConnecting() {

        return commandArray != null;
    }


    /**
     * Beyond what initConnect does, it also marks the main screen connected and disconnects the
     * band.
     */
    public void stopConnection() {
        AppLogger.logVerbose(TAG, "<stopConnection>");
        if (ATrackerMain.getInstance() != null) {
            ATrackerMain.getInstance().connected = true;
        }
        initConnect();
        stopCmdThread();
        atrackerManager.disconnect();
    }

    /**
     * Returns every sequence field to idle and stops both the manager's command timer and the
     * watchdog; syncPending and resultPending are left as they are.
     */
    public void initConnect() {
        AppLogger.logVerbose(TAG, "<initConnect>");
        atrackerManager.stopCmdTimer();
        commandArray = null;
        commandIndex = 0;
        lastResult = false;
        stepPending = false;
        waitingResponse = false;
        failCount = 0;
        stopCmdThread();
    }

    /**
     * While sequenceSync is active and the current code is not its final 241, calls
     * resetRegistration on the device settings screen if that screen exists.
     */
    public void refreshFirmwareUi() {
        if (commandArray!=null
                && Arrays.equals(commandArray, sequenceSync)
                && commandArray[commandIndex] != 241) {
            if (DeviceSettingFragment.getInstance() != null)
                DeviceSettingFragment.getInstance()
                        .resetRegistration();
        }
    }

    /** Set by PedometerSyncParser; SleepSyncParser confirms the sync to the band only when true. */
    public boolean syncSucceeded = false;
    /** While set, TrackerDatabase leaves ATrackerMain's goal and sleep trackers as they are. */
    public boolean receivedDeviceChangedEvent = false;

    /**
     * Called after a restore has copied a backup over atracker.db. Closing the helper makes
     * TrackerDatabase.getInstance open the new file for readDb and writeDb.
     */
    public void reloadDatabase() {
        com.samsung.android.app.atracker.database.DatabaseHelper.getInstance(context).close();
        TrackerDatabase.getInstance(context);
    }

}
