/*
 * Converts tracker data into health-SDK objects and packs them into an Intent: sleep segments from
 * hourly per-minute sync strings, pedometer samples merged into ten-minute buckets, and step
 * goals. buildSyncIntent drives it; initFromBundle fills the fields that
 * transSleepDataToShealthSleep and transPedoDataToShealthPedo then read alongside TrackerDatabase,
 * and getGoalHistory starts at the first bucket's day. Per-minute values already sent for the
 * current fifteen-minute slot, and a ten-minute carry sum, pass between calls through
 * PreferenceHelper keys. initFromBundle must run first, because context and dbHelper are set only
 * there.
 */
package com.samsung.android.app.atracker.shealthsync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.database.SyncRawRecord;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.app.atracker.trophy.GoalRecord;
import com.samsung.android.app.atracker.trophy.StepRecord;
import com.samsung.android.sdk.health.sensor.SGoal;
import com.samsung.android.sdk.health.sensor.SPedometer;
import com.samsung.android.sdk.health.sensor.SSleep;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Instance fields hold the state of one buildSyncIntent call and are overwritten by the next call,
 * so one instance should not build two intents at the same time.
 */
public class ShealthSyncDataBuilder {

    public static final String TAG = "[ActivityTracker][" + ShealthSyncDataBuilder.class.getSimpleName() + "]";

    /**
     * One minute inside an open sleep segment; asleep is 1 for a '1' minute and 0 for any other
     * minute that gets recorded, so summing asleep counts the sleeping minutes.
     */
    private class SleepSample {
        long time;
        int asleep;

        public SleepSample(long time, int asleep) {
            this.time = time;
            this.asleep = asleep;
        }
    }

    /**
     * A block of activity that is still to be spread evenly over minutes; time is the start of a
     * fifteen-minute slot, and the other fields are totals for that block, not per-minute values.
     */
    private class PedometerValues {
        long time;
        int step;
        float distance;
        float calories;

        public PedometerValues(long time, int step, float distance, float calories) {
            this.time = time;
            this.step = step;
            this.distance = distance;
            this.calories = calories;
        }

    }

    /**
     * Zero means the bundle carried no start time, which makes both conversions fall back to a
     * default window (noon eight days back for sleep, midnight seven days back for the pedometer).
     */
    private long receivedStartTime;
    /**
     * End of the previous pedometer send; comparing its fifteen-minute slot with startTime's slot
     * picks one of the four pedometer branches.
     */
    private long lastSentTime;
    /**
     * Read from the bundle and used as the sleep scan start; lastSleepSentTime is the value
     * computed by this run and written back.
     */
    private long recordedSleepSentTime;
    /**
     * Latest streamed moment; every pedometer window ends here, and on the final sync record it
     * limits how far an open sleep segment is carried.
     */
    private long lastStreamingTime;
    private long lastSleepSentTime;
    /**
     * Treated as running day totals: subtracting the day's stored totals from these leaves the
     * streamed part that no stored record holds yet.
     */
    private int lastStep;
    private int lastCalories;
    private int lastDistance;
    private SPedometer[] pedometerData;
    private SGoal[] goalHistory;
    private SSleep[] sleepData;
    private TrackerDatabase dbHelper;
    private Context context;

    /**
     * Used only for logging; every element is followed by a comma, so {5, 7} becomes "5,7," and an
     * empty array becomes an empty string.
     */
    private String joinInts(int[] iArray) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < iArray.length; i++) {
            sb.append(iArray[i] + ",");
        }
        return sb.toString();
    }

    /**
     * Same format as joinInts but for long values, also used only for logging.
     */
    private String joinLongs(long[] iArray) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < iArray.length; i++) {
            sb.append(iArray[i] + ",");
        }
        return sb.toString();
    }

    /**
     * Bundle getters return 0 for absent keys, so any missing time here takes the zero-value path
     * of the conversions below, and missing totals count as 0.
     */
    private void initFromBundle(Bundle bundle) {
        context = ATrackerService.getInstance();
        dbHelper = TrackerDatabase.getInstance(context);
        receivedStartTime = bundle.getLong("RECEIVED_START_TIME");
        lastStreamingTime = bundle.getLong("LAST_STREAMING_TIME");
        lastStep = bundle.getInt("LAST_STEP");
        lastCalories = bundle.getInt("LAST_CALORIES");
        lastDistance = bundle.getInt("LAST_DISTANCE");
        lastSentTime = bundle.getLong("LAST_SENT_TIME");
        recordedSleepSentTime = bundle.getLong("LAST_SLEEP_SENT_TIME");
        AppLogger.logInfo(TAG, "[init] startTime: " + receivedStartTime + " " +
                "endTime: " + lastStreamingTime + " lastStep: " + lastStep + " lastCalories: " + lastCalories
                + " lastDistance : " + lastDistance + "");
        AppLogger.logInfo(TAG, "[init] lastPedoSentTime: " + lastSentTime + "lastSleepSentTime" + recordedSleepSentTime);
    }

    /**
     * Returns null for an empty list; otherwise packs the samples into one segment whose statuses
     * give the percent of asleep minutes per block of 20 samples and whose times give each block's
     * first sample time. The list passed in is cleared here, and callers clear it again.
     */
    private SSleep buildSleepSegment(ArrayList<SleepSample> sleepSamples) {
        SSleep sleepSegment = null;
        int sleepSamplesNumber = sleepSamples.size();
        if (sleepSamplesNumber > 0) {
            sleepSegment = new SSleep();
            int[] mStatus;
            long[] mMinuteStartTimes;
            // Array length is the number of samples divided by 20, rounded up: 40 samples give 2
            // blocks, 45 give 3.
            if (sleepSamplesNumber % 20 == 0) {
                mStatus = new int[sleepSamplesNumber / 20];
                mMinuteStartTimes = new long[sleepSamplesNumber / 20];
            } else {
                mStatus = new int[sleepSamplesNumber / 20 + 1];
                mMinuteStartTimes = new long[sleepSamplesNumber / 20 + 1];
            }

            double asleepTotal = 0, blockAsleep = 0;
            // asleepTotal feeds the overall efficiency, while blockAsleep is reset at each block
            // boundary and feeds one statuses entry.
            for (int i = 0; i < sleepSamplesNumber; i++) {
                asleepTotal += sleepSamples.get(i).asleep;
                blockAsleep += sleepSamples.get(i).asleep;
                // status
                if ((i % 20) == 0) {
                    // Each block's time is that of its first sample, so times[k] belongs to sample
                    // 20*k.
                    mMinuteStartTimes[i / 20] = sleepSamples.get(i).time;
                }
                // A full block of 20 ends here; integer math turns 13 asleep minutes into
                // 13*100/20 = 65.
                if ((i % 20) == 19) {
                    if (blockAsleep != 0) {
                        mStatus[i / 20] = ((int) blockAsleep) * 100 / 20;
                    } else {
                        mStatus[i / 20] = 0;
                    }
                    blockAsleep = 0;
                }
                // Only for the trailing partial block, which is divided by its own length: with 45
                // samples the last block holds 5, so 3 asleep minutes give 3*100/5 = 60. When the
                // count is a multiple of 20, the full-block case above has already set it.
                if (i == sleepSamplesNumber - 1 && (sleepSamplesNumber % 20) != 0) {
                    if (blockAsleep != 0) {
                        mStatus[i / 20] = ((int) blockAsleep) * 100 / ((i + 1) % 20);
                    } else {
                        mStatus[i / 20] = 0;
                    }

                }

            }
            sleepSegment.startTime = sleepSamples.get(0).time;
            // One minute is added so the last sample's minute falls inside the segment.
            sleepSegment.endTime = sleepSamples.get(sleepSamplesNumber - 1).time + 60000L;
            sleepSegment.statuses = mStatus;
            sleepSegment.times = mMinuteStartTimes;
            // asleep
            sleepSegment.efficiency = asleepTotal / sleepSamplesNumber * 100;
            sleepSamples.clear();
        }
        return sleepSegment;
    }

    /**
     * Returns null when the database returns null, and otherwise an array (possibly empty) with
     * one SGoal per GoalRecord, carrying its date and step goal.
     */
    private SGoal[] getGoalHistory(long startTime) {
        SGoal[] goals = null;
        ArrayList<SGoal> mGoals = new ArrayList<SGoal>();

        GoalRecord[] mGoalArray = dbHelper.getGoalsFrom(startTime);
        if (mGoalArray != null) {
            for (int i = 0, length = mGoalArray.length; i < length; i++) {
                SGoal goal = new SGoal();
                goal.time = mGoalArray[i].getDate();
                goal.goal = mGoalArray[i].getStep();
                AppLogger.logDebug(TAG, "[getGoalHistory] : Time : " + goal.time + " Goal : " + goal.goal);
                mGoals.add(goal);
            }
            goals = mGoals.toArray(new SGoal[mGoals.size()]);
        }
        return goals;
    }

    /**
     * Division truncates toward zero, so 150000 ms gives 2 minutes, and a negative difference
     * gives a negative count.
     */
    private int minutesBetween(long laterTime, long formerTime) {
        return (int) ((laterTime - formerTime) / 60000L);
    }

    /**
     * Walks each hourly sync record one character per minute, where character i is the minute i
     * minutes after the record's date. sleepStateChecker is 1 while a segment is open; a segment
     * is closed and built when a '2' minute or another non-sleep minute arrives, when 11:59 on the
     * record's day is reached, or when there is a gap between records.
     */
    private SSleep[] transSleepDataToShealthSleep() {
        ArrayList<SSleep> sleepSegments = new ArrayList<SSleep>();
        int sleepStateChecker = 0;
        long startTime = 0;
        long endTime = 0;

        SSleep sleepSegment = null;

        AppLogger.logDebug(TAG, "[transSleepDataToShealthSleep] Enter!");
        // With no received start, the scan starts at noon eight days back; lenient Calendar rolls
        // a negative day of month into the previous month.
        if (receivedStartTime == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 8);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startTime = cal.getTimeInMillis();// noon, 8 days ago
        } else {
            if (recordedSleepSentTime == 0) {
                startTime = receivedStartTime;
            } else {
                startTime = recordedSleepSentTime;
            }
        }

        ArrayList<SleepSample> sleepSamples = new ArrayList<SleepSample>();

        // Records are keyed by hour, so the query starts at the hour holding startTime, and the
        // first record may include minutes before startTime.
        ArrayList<SyncRawRecord> mSyncList = dbHelper.getSyncRecordsFrom(floorToHour(startTime));

        int listSize = mSyncList.size();

        for (int recordIndex = 0; recordIndex < listSize; recordIndex++) {
            String mSleepdata = "";
            mSleepdata = mSyncList.get(recordIndex).getData();
            int mDataLength = mSleepdata.length();
            long mTimeStamp = 0;

            mTimeStamp = mSyncList.get(recordIndex).getDate();

            // normalResetTime is 11:59 on the record's calendar day, the minute at which any open
            // segment is cut so that segments split around midday.
            Calendar standardTime = Calendar.getInstance();
            standardTime.setTimeInMillis(mTimeStamp);
            standardTime.set(Calendar.HOUR_OF_DAY, 11);
            standardTime.set(Calendar.MINUTE, 59);
            long normalResetTime = standardTime.getTimeInMillis();
            int data = 0;
            // For the record holding startTime, minutes before startTime's minute are skipped:
            // startTime 03:27:40 gives a record at 03:00 and data = 27, so the scan begins at
            // character 27.
            if (mTimeStamp == floorToHour(startTime)) {
                data = minutesBetween(floorToMinute(startTime), floorToHour(startTime));
                sleepStateChecker = 0;
            } else if (recordIndex != 0) {
                // If this record is not exactly one hour after the previous one and a segment is
                // open, the hours in between are missing, so the segment is closed before this
                // record's minutes are read.
                if ((mTimeStamp != (mSyncList.get(recordIndex - 1).getDate() + 3600000L)) && sleepStateChecker == 1) {
                    sleepSegment = buildSleepSegment(sleepSamples);
                    if (sleepSegment != null) {
                        sleepSegments.add(sleepSegment);
                    }
                    sleepSamples.clear();
                    sleepStateChecker = 0;
                }
            }

            for (int i = data; i < mDataLength; i++) {
                if (mSleepdata.charAt(i) == '1' || mSleepdata.charAt(i) == '3') {// '1' and '3' mark sleep minutes
                    // A sleep minute at 11:59 closes an open segment and is included in it; if no
                    // segment is open, this minute is not recorded and does not open one.
                    if (mTimeStamp + (i * 60000) == normalResetTime) {
                        if (sleepStateChecker == 1) {
                            sleepSamples.add(new SleepSample(mTimeStamp + (i * 60000),
                                    (mSleepdata.charAt(i) == '1') ? 1
                                            : 0));
                            sleepSegment = buildSleepSegment(sleepSamples);
                            if (sleepSegment != null) {
                                sleepSegments.add(sleepSegment);
                            }
                            sleepSamples.clear();
                            sleepStateChecker = 0;
                        }
                    } else {
                        // The first sleep minute opens a segment; later sleep minutes only add
                        // samples.
                        if (sleepStateChecker == 0) {
                            sleepStateChecker = 1;
                        }
                        sleepSamples.add(new SleepSample(mTimeStamp + (i * 60000), (mSleepdata.charAt(i) == '1') ? 1 : 0));
                    }

                } else if (mSleepdata.charAt(i) == '2'
                        || mTimeStamp + i * 60000 == normalResetTime) { // '2' ends a sleep segment

                    // Only an open segment is closed; a '2' or an 11:59 minute while nothing is
                    // open has no effect.
                    if (sleepStateChecker == 1) {
                        if (mTimeStamp + i * 60000 == normalResetTime) {
                            // Reached only for non-sleep characters, so the 11:59 minute added
                            // here always has asleep 0.
                            sleepSamples.add(new SleepSample(mTimeStamp + (i * 60000),
                                    (mSleepdata.charAt(i) == '1') ? 1
                                            : 0));
                        }
                        sleepSegment = buildSleepSegment(sleepSamples);
                        if (sleepSegment != null) {
                            sleepSegments.add(sleepSegment);
                        }
                        sleepSamples.clear();
                        sleepStateChecker = 0;
                    }

                } else {
                    // Any other character ends an open segment, except on the final record close
                    // to the latest streaming minute.
                    if (sleepStateChecker == 1) {
                        if (recordIndex == listSize - 1) {
                            endTime = lastStreamingTime;
                            // Minute within the hour of lastStreamingTime: 07:42:10 gives 42. A
                            // value of 0 means the streaming time sits on the hour, and the
                            // segment is closed normally.
                            int lastSleepRecordEndMinuteTime = minutesBetween(floorToMinute(endTime), floorToHour(endTime));
                            // close to the latest streaming time: keep the segment open while only empty minutes remain
                            if (lastSleepRecordEndMinuteTime != 0
                                    && (lastSleepRecordEndMinuteTime - i) < 5) {
                                // When the current minute is less than five minutes before that
                                // point, the minutes up to it are checked; if all are '0', the
                                // loop breaks and the segment stays unbuilt, so it is not sent in
                                // this call and lastSleepSentTime stays at the previous segment's
                                // end.
                                for (int t = i; t < lastSleepRecordEndMinuteTime; t++) {
                                    if (mSleepdata.charAt(t) != '0') {
                                        sleepStateChecker = 0;
                                        break;
                                    }
                                }
                                // A non-'0' minute was found, so the segment is closed here and
                                // the scan goes on with the next minute.
                                if (sleepStateChecker == 0) {
                                    sleepSegment = buildSleepSegment(sleepSamples);
                                    if (sleepSegment != null) {
                                        sleepSegments.add(sleepSegment);
                                    }
                                    sleepSamples.clear();
                                    continue;
                                }
                                break;
                            } else {
                                sleepSegment = buildSleepSegment(sleepSamples);
                                if (sleepSegment != null) {
                                    sleepSegments.add(sleepSegment);
                                }
                                sleepSamples.clear();
                                sleepStateChecker = 0;
                            }
                        } else {
                            sleepSegment = buildSleepSegment(sleepSamples);
                            if (sleepSegment != null) {
                                sleepSegments.add(sleepSegment);
                            }
                            sleepSamples.clear();
                            sleepStateChecker = 0;
                        }

                    }

                }

            }
        }

        // sleepData is replaced by the returned array in buildSyncIntent, so the assignment here
        // and that one hold the same result.
        sleepData = new SSleep[sleepSegments.size()];
        sleepData = sleepSegments.toArray(sleepData);

        // The next sleep start is the end of the last built segment, or the scan start when no
        // segment was built.
        if (sleepSegments.size() != 0) {
            lastSleepSentTime = sleepSegments.get(sleepSegments.size() - 1).endTime;
        } else {
            lastSleepSentTime = startTime;
        }

        for (int i = 0; i < sleepData.length; i++) {
            AppLogger.logDebug(TAG, "[transSleepDataToShealthSleep] startTime: " + sleepData[i].startTime + " endTime: " + sleepData[i].endTime + " time : "
                    + minutesBetween(sleepData[i].endTime, sleepData[i].startTime)
                    + " efficiency:  " + sleepData[i].efficiency);
            AppLogger.logDebug(TAG, "[transSleepDataToShealthSleep] status : " + joinInts(sleepData[i].statuses) + "time : " + joinLongs(sleepData[i].times));
        }
        return sleepData;
    }

    /**
     * The date argument is only logged; the day comes from lastStreamingTime. It returns null when
     * the database has no bundle for that day. When the newest stored pedometer record is the one
     * for the fifteen-minute slot holding lastStreamingTime, that record is subtracted from the
     * day's totals, so that slot is counted through streaming: day STEP 5000 with a current-slot
     * record of 120 gives 4880.
     */
    private Bundle getTodayPedo(long date) {
        int step_today = 0;
        int calories_today = 0;
        int distance_today = 0;
        Bundle todayBundle = null;
        AppLogger.logDebug(TAG, "[getTodayPedo] received time : " + DateUtils.formatFullDate(date));
        long today = DateUtils.startOfDay(lastStreamingTime);

        todayBundle = dbHelper.getTodayPedoBundle(today);
        if (todayBundle == null) {
            return null;
        }

        if (dbHelper.getLastPedometerTime() == floorToFifteenMinutes(lastStreamingTime)) {
            StepRecord mLastPedometer = dbHelper.getPedometerByDate(floorToFifteenMinutes(lastStreamingTime));
            if (mLastPedometer != null) {
                AppLogger.logDebug(TAG, "[getTodayPedo]   GetPedometerByTime : " + mLastPedometer.getStep() + " " + mLastPedometer
                        .getDistance
                                () + " " + mLastPedometer.getCalorie());
                // Distance and calories go through int here, so any fraction in the stored values
                // is lost.
                step_today = todayBundle.getInt("STEP") - mLastPedometer.getStep();
                distance_today = todayBundle.getInt("DIS") - mLastPedometer.getDistance();
                calories_today = todayBundle.getInt("CAL") - mLastPedometer.getCalorie();
                todayBundle.putInt("STEP", step_today);
                todayBundle.putInt("DIS", distance_today);
                todayBundle.putInt("CAL", calories_today);

            }

        }

        return todayBundle;
    }

    /**
     * Produces per-minute SPedometer entries from startTime to lastStreamingTime, then merges them
     * into ten-minute buckets. Four branches depend on whether startTime and endTime share a
     * fifteen-minute slot and whether startTime's slot is the one lastSentTime ended in. Stored
     * fifteen-minute records are spread over 15 minutes, and the streamed remainder is spread over
     * the minutes of the end slot so far. Returns null when saved data is missing or inconsistent;
     * the per-minute values sent for the end slot are saved for the next call.
     */
    private SPedometer[] transPedoDataToShealthPedo() {
        AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] Enter!");
        long startTime = 0;
        long endTime = 0;
        // With no received start, the window begins at local midnight seven days back.
        if (receivedStartTime == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 7);
            cal.set(Calendar.HOUR_OF_DAY, 00);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startTime = cal.getTimeInMillis();// midnight, 7 days ago
        } else {
            // A previous send time, when present, takes precedence over the received start, so
            // only the unsent part is built.
            if (lastSentTime == 0) {
                startTime = receivedStartTime;
            } else {
                startTime = lastSentTime;
            }
        }
        ArrayList<SPedometer> pedometer = new ArrayList<SPedometer>();
        SPedometer mLastTenMinutePedo = new SPedometer();

        endTime = lastStreamingTime;
        // logically it is impossible
        if (lastSentTime > startTime) {
            AppLogger.logError(TAG, "[transPedoDataToShealthPedo] lastSentTime : " + DateUtils.formatFullDate(lastSentTime) + " startTime : " +
                    "" + DateUtils.formatFullDate(startTime) + " it is impossible");
        }

        if ((floorToFifteenMinutes(startTime) == floorToFifteenMinutes(endTime))) {
            // Both times share one slot with the previous send, so part of this slot already went
            // out and its per-minute values must be reloaded and topped up.
            if ((floorToFifteenMinutes(startTime) == (floorToFifteenMinutes(lastSentTime)))) {
                AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] getFifteenMinuteMiliTime(startTime) == getFifteenMinuteMiliTime(endTime) and getFifteenMinuteMiliTime(startTime) == getFifteenMinuteMiliTime(lastSentTime)");
                int sentSteps = 0;
                float sentCalories = 0;
                float sentDistance = 0;
                // Minutes from the last send to the end, inclusive: last sent 10:07, end 10:11
                // gives 4 + 1 = 5.
                int sentGap = minutesBetween(floorToMinute(endTime), floorToMinute(lastSentTime)) + 1;
                int[] mLastSentStreamingStep = getLastSentStreamingStep();
                float[] mLastSentStreamingCalories = getLastSentStreamingCalories();
                float[] mLastSentStreamingDistance = getLastSentStreamingDistance();
                if (mLastSentStreamingStep == null || mLastSentStreamingCalories == null || mLastSentStreamingDistance == null) {
                    AppLogger.logError(TAG, "[transPedoDataToShealthPedo] There is no data of last sent data. return null");
                    return null;
                }
                int l = mLastSentStreamingStep.length;
                for (int i = 0; i < l; i++) {
                    sentSteps += mLastSentStreamingStep[i];
                    sentCalories += mLastSentStreamingCalories[i];
                    sentDistance += mLastSentStreamingDistance[i];
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] " + i + " minute sentStep : " + mLastSentStreamingStep[i] + " sentCalroies : " + mLastSentStreamingCalories[i] + " sentDistance : " + mLastSentStreamingDistance[i]);
                }

                // What is new in this slot: the running totals minus the day's stored totals minus
                // what was already sent; without a day bundle only the sent sums are subtracted.
                PedometerValues pedoPlusOne = null;
                Bundle todayPedo = getTodayPedo(DateUtils.startOfDay(endTime));
                if (todayPedo == null) {
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] today pedo db not exist");
                    pedoPlusOne = new PedometerValues(floorToFifteenMinutes(endTime), lastStep
                            - sentSteps,
                            lastDistance - sentDistance, lastCalories - sentCalories);
                } else {
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] today pedo db step : " + todayPedo.getInt("STEP")
                            + " distance : " + todayPedo.getInt("DIS") + " calories : " + todayPedo.getInt("CAL"));
                    pedoPlusOne = new PedometerValues(floorToFifteenMinutes(endTime), lastStep
                            - todayPedo.getInt("STEP") - sentSteps,
                            lastDistance - todayPedo.getInt("DIS") - sentDistance,
                            lastCalories - todayPedo.getInt("CAL") - sentCalories);
                }

                // Minutes of the end slot up to and including endTime's minute: 10:11 in the 10:00
                // slot gives 12.
                int last15minuteSpan = minutesBetween(floorToMinute(endTime), floorToFifteenMinutes
                        (endTime)) + 1;

                // The saved array must fit in the current span and time must have moved on;
                // otherwise, for example after the clock moved back, nothing is built and null is
                // returned.
                if (last15minuteSpan >= l && sentGap > 0) {
                    // The new arrays copy the earlier per-minute values so that minutes before the
                    // last send keep them when the arrays are saved.
                    int[] tempStep = new int[last15minuteSpan];
                    float[] tempCalories = new float[last15minuteSpan];
                    float[] tempDistance = new float[last15minuteSpan];
                    for (int i = 0; i < l; i++) {
                        tempStep[i] = mLastSentStreamingStep[i];
                        tempCalories[i] = mLastSentStreamingCalories[i];
                        tempDistance[i] = mLastSentStreamingDistance[i];
                    }
                    // Minute of the last send within its slot: 10:07 gives 7, and minutes 7
                    // through 11 are rebuilt, which is five minutes, matching sentGap.
                    int index = minutesBetween(floorToMinute(lastSentTime), floorToFifteenMinutes
                            (lastSentTime));
                    int sentIndex = index;
                    for (int i = index; i < last15minuteSpan; i++) {
                        SPedometer mPedo = new SPedometer();
                        mPedo.timestamp = pedoPlusOne.time + i * 60000;
                        // Even share per minute; the minute of the last send also gets the
                        // division remainder plus what it already held: 23 new steps over 5
                        // minutes give 4 each, and minute 7 gets 4 + 3 + its earlier value.
                        mPedo.total = pedoPlusOne.step / sentGap;
                        if (i == sentIndex) {
                            mPedo.total += pedoPlusOne.step % sentGap;
                            mPedo.total += tempStep[i];
                            mPedo.calories = tempCalories[i];
                            mPedo.calories += pedoPlusOne.calories / sentGap;
                            mPedo.distance = tempDistance[i];
                            mPedo.distance += pedoPlusOne.distance / sentGap;
                        } else {
                            mPedo.calories = pedoPlusOne.calories / sentGap;
                            mPedo.distance = pedoPlusOne.distance / sentGap;
                        }
                        tempStep[i] = mPedo.total;
                        tempCalories[i] = mPedo.calories;
                        tempDistance[i] = mPedo.distance;
                        mPedo.walkStep = mPedo.total;
                        pedometer.add(mPedo);
                    }
                    // The saved arrays now hold everything sent for this slot, ready for the next
                    // call that lands in the same slot.
                    setLastSentStreamingStep(tempStep);
                    setLastSentStreamingDistance(tempDistance);
                    setLastSentStreamingCalories(tempCalories);
                } else {
                    AppLogger.logVerbose(TAG, "temp block exception issue by time changed");
                    return null;
                }
            } else {// getFifteenMinuteMiliTime(startTime) !=
                // getFifteenMinuteMiliTime(lastSentTime)
                AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] getFifteenMinuteMiliTime(startTime) == getFifteenMinuteMiliTime(endTime) and getFifteenMinuteMiliTime(startTime) != getFifteenMinuteMiliTime(lastSentTime)");
                // Nothing of this slot was sent before, so the streamed remainder is spread over
                // every minute from the slot start to endTime.
                PedometerValues pedoPlusOne = null;
                int lastUnknownSentGap = minutesBetween(floorToMinute(endTime), floorToFifteenMinutes
                        (endTime)) + 1;
                Bundle todayPedo = getTodayPedo(DateUtils.startOfDay(endTime));
                if (todayPedo == null) {
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] today pedo db not exist");
                    pedoPlusOne = new PedometerValues(floorToFifteenMinutes(endTime), lastStep,
                            lastDistance,
                            lastCalories);
                } else {
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] today pedo db step : " + todayPedo.getInt("STEP")
                            + " distance : " + todayPedo.getInt("DIS") + " calories : " + todayPedo.getInt("CAL"));
                    pedoPlusOne = new PedometerValues(floorToFifteenMinutes(endTime), lastStep
                            - todayPedo.getInt("STEP"), lastDistance -
                            todayPedo.getInt("DIS"), lastCalories -
                            todayPedo.getInt("CAL"));
                }
                int last15minuteSpan = minutesBetween(floorToMinute(endTime), floorToFifteenMinutes
                        (endTime)) + 1;
                int[] temp_Step = new int[last15minuteSpan];
                float[] temp_Calories = new float[last15minuteSpan];
                float[] temp_Distance = new float[last15minuteSpan];
                for (int i = 0; i < last15minuteSpan; i++) {
                    SPedometer mPedo = new SPedometer();
                    mPedo.timestamp = pedoPlusOne.time + i * 60000;
                    // lastUnknownSentGap equals the span: 50 steps over 12 minutes give 4 per
                    // minute, with minute 0 getting 4 + 2 = 6. Calories and distance are divided
                    // as floats, so they have no remainder.
                    mPedo.total = pedoPlusOne.step / lastUnknownSentGap;
                    if (i == 0) {
                        mPedo.total += pedoPlusOne.step % lastUnknownSentGap;
                    }
                    mPedo.calories = pedoPlusOne.calories / lastUnknownSentGap;
                    mPedo.distance = pedoPlusOne.distance / lastUnknownSentGap;
                    temp_Step[i] = mPedo.total;
                    temp_Calories[i] = mPedo.calories;
                    temp_Distance[i] = mPedo.distance;
                    mPedo.walkStep = mPedo.total;
                    pedometer.add(mPedo);
                }
                setLastSentStreamingStep(temp_Step);
                setLastSentStreamingCalories(temp_Calories);
                setLastSentStreamingDistance(temp_Distance);
            }

        } else {// getFifteenMinuteMiliTime(startTime) !=
            // getFifteenMinuteMiliTime(endTime)
            AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] getFifteenMinuteMiliTime(startTime) != getFifteenMinuteMiliTime(endTime)");
            // The window crosses slots, and the first slot was partly sent; a zero startTime is
            // left for the other branch.
            if (floorToFifteenMinutes(startTime) == floorToFifteenMinutes(lastSentTime) && startTime != 0) {
                AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] getFifteenMinuteMiliTime(startTime) != getFifteenMinuteMiliTime(endTime) and getFifteenMinuteMiliTime(startTime) == getFifteenMinuteMiliTime(lastSentTime)");

                // The first returned record is taken to be the slot that was partly sent; later
                // records are whole slots up to the end slot.
                ArrayList<StepRecord> mPedoRecords = dbHelper.getPedometerList(floorToFifteenMinutes(startTime), floorToFifteenMinutes(endTime));
                if (mPedoRecords == null) {
                    AppLogger.logError(TAG, "[transPedoDataToShealthPedo] DB Crash!!! return null");
                    return null;
                }
                int mPedoRecordSize = mPedoRecords.size();
                // Minutes left in the partly sent slot: a send at 10:07 leaves 15 - 7 = 8 minutes
                // (7 through 14) to receive the rest of that record.
                int increment_x = 15 - minutesBetween(floorToMinute(lastSentTime), floorToFifteenMinutes(lastSentTime));
                int temp_lastPedoSentTime = minutesBetween(floorToMinute(lastSentTime), floorToFifteenMinutes
                        (lastSentTime));
                int mLastSentStreamingStep[] = getLastSentStreamingStep();
                float mLastSentStreamingCalories[] = getLastSentStreamingCalories();
                float mLastSentStreamingDistance[] = getLastSentStreamingDistance();
                if (mLastSentStreamingStep == null || mLastSentStreamingCalories == null || mLastSentStreamingDistance == null) {
                    AppLogger.logError(TAG, "[transPedoDataToShealthPedo] There is no data of last sent data. logically impossible. return null");
                    return null;
                }

                // sum of the values already sent
                int l = mLastSentStreamingStep.length;
                int sentSteps = 0;
                float sentCalories = 0;
                float sentDistance = 0;
                for (int i = 0; i < l; i++) {
                    sentSteps += mLastSentStreamingStep[i];
                    sentCalories += mLastSentStreamingCalories[i];
                    sentDistance += mLastSentStreamingDistance[i];
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] " + i + "minute sentStep : " + mLastSentStreamingStep[i] + " sentCalroies : " + mLastSentStreamingCalories[i] + " sentDistance : " + mLastSentStreamingDistance[i]);
                }

                int lastPedoStartGap = increment_x;
                PedometerValues pedoPlusOne = null;
                // What remains of the first stored record after subtracting what was sent from it
                // during streaming.
                pedoPlusOne = new PedometerValues(mPedoRecords.get(0).getTimestamp(), mPedoRecords
                        .get(0).getStep() - sentSteps, mPedoRecords.get(0).getDistance() -
                        sentDistance, mPedoRecords
                        .get(0).getCalorie() - sentCalories
                );
                int start_index = temp_lastPedoSentTime;
                int end_index = 15;
                for (int i = start_index; i < end_index; i++) {
                    SPedometer mPedo = new SPedometer();
                    mPedo.timestamp = pedoPlusOne.time + i * 60000;
                    mPedo.total = pedoPlusOne.step / lastPedoStartGap;
                    // The resumed minute gets its earlier value, the remainder, and its share. If
                    // the saved array is too short for this minute index, a day reset is requested
                    // through preferences, and null is returned instead of sending uneven data.
                    if (i == temp_lastPedoSentTime) {
                        try {
                            mPedo.total += mLastSentStreamingStep[i];
                            mPedo.total += pedoPlusOne.step % lastPedoStartGap;
                            mPedo.calories = mLastSentStreamingCalories[i];
                            mPedo.calories += pedoPlusOne.calories / lastPedoStartGap;
                            mPedo.distance = mLastSentStreamingDistance[i];
                            mPedo.distance += pedoPlusOne.distance / lastPedoStartGap;
                        } catch (ArrayIndexOutOfBoundsException e) {
                            AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] Saved pedo data is crash. recover data crash");
                            PreferenceHelper.putValue(context, "last_reset_time", DateUtils.startOfDay(mPedo.timestamp));
                            PreferenceHelper.putValue(context, "last_reset", true);
                            return null;
                        }
                    } else {
                        mPedo.calories = pedoPlusOne.calories / lastPedoStartGap;
                        mPedo.distance = pedoPlusOne.distance / lastPedoStartGap;
                    }
                    mPedo.walkStep = mPedo.total;
                    pedometer.add(mPedo);
                }

                // Each further stored record with steps is spread over 15 minutes: 47 steps give 3
                // per minute, with minute 0 getting 3 + 2 = 5. Records with zero steps add no
                // entries at all, calories and distance included.
                if (mPedoRecordSize > 1) {
                    for (int j = 1; j < mPedoRecordSize; j++) {
                        StepRecord mAPedo = mPedoRecords.get(j);
                        long mTime = mAPedo.getTimestamp();
                        int mStep = mAPedo.getStep();
                        int mCal = mAPedo.getCalorie();
                        int mDis = mAPedo.getDistance();
                        if (mStep != 0) {
                            AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] Pedo raw db" + " : time" +
                                    " : " + DateUtils.formatFullDate(mTime) + " step : " + mStep + " calories : " + mCal + " distances : " + mDis);
                            for (int i = 0; i < 15; i++) {
                                SPedometer mPedo = new SPedometer();
                                mPedo.timestamp = mTime + i * 60000;
                                mPedo.total = mStep / 15;
                                if (i == 0) {
                                    mPedo.total += mStep % 15;
                                }
                                mPedo.calories = mCal / (float) 15;
                                mPedo.distance = mDis / (float) 15;
                                mPedo.walkStep = mPedo.total;
                                pedometer.add(mPedo);
                            }
                        }

                    }
                } else {
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] DB part skip");
                }

                // streaming part
                int streamingpedoGap = minutesBetween(floorToMinute(endTime), floorToFifteenMinutes
                        (endTime)) + 1;
                int streamingpedoStart = 0;
                Bundle todayPedo = getTodayPedo(DateUtils.startOfDay(endTime));
                // Without a day bundle the streamed part is skipped, and the saved per-minute
                // arrays stay as they were.
                if (todayPedo != null) {
                    PedometerValues pedoStreaming = new PedometerValues(floorToFifteenMinutes
                            (endTime), lastStep -
                            todayPedo.getInt("STEP"), lastDistance -
                            todayPedo.getInt("DIS"), lastCalories -
                            todayPedo.getInt("CAL"));
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] rear streaming values step, " +
                            "distance, calories : " + pedoStreaming.step + ", " + pedoStreaming.distance + ", " + pedoStreaming.calories);

                    // Arrays sized to the end slot's span become the saved per-minute values for
                    // the next call.
                    int[] temp_Step = new int[streamingpedoGap];
                    float[] temp_Calories = new float[streamingpedoGap];
                    float[] temp_Distance = new float[streamingpedoGap];
                    for (int i = streamingpedoStart; i < streamingpedoGap; i++) {
                        SPedometer mPedo = new SPedometer();
                        mPedo.timestamp = pedoStreaming.time + i * 60000;
                        mPedo.total = pedoStreaming.step / streamingpedoGap;
                        mPedo.calories = pedoStreaming.calories / streamingpedoGap;
                        mPedo.distance = pedoStreaming.distance / streamingpedoGap;
                        if (i == 0) {
                            mPedo.total += pedoStreaming.step % streamingpedoGap;
                        }
                        temp_Step[i] = mPedo.total;
                        temp_Calories[i] = mPedo.calories;
                        temp_Distance[i] = mPedo.distance;
                        mPedo.walkStep = mPedo.total;
                        pedometer.add(mPedo);
                        AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] RearStreaming - Data : " + DateUtils.formatFullDate(mPedo.timestamp) +
                                " Step : " +
                                mPedo.total + " Calories: " + mPedo.calories + " distance : " + mPedo.distance);
                    }
                    setLastSentStreamingStep(temp_Step);
                    setLastSentStreamingCalories(temp_Calories);
                    setLastSentStreamingDistance(temp_Distance);
                } else {
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] developer should check " +
                            "pedometer and today pedo table");
                }
            } else {
                AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] getFifteenMinuteMiliTime(startTime) != getFifteenMinuteMiliTime(endTime) and getFifteenMinuteMiliTime(startTime) != getFifteenMinuteMiliTime(lastSentTime)");

                // stored pedometer records
                ArrayList<StepRecord> mPedoRecords = dbHelper.getPedometerList(floorToFifteenMinutes(startTime), floorToFifteenMinutes(endTime));
                int mPedoRecordSize = 0;
                if (mPedoRecords != null) {
                    mPedoRecordSize = mPedoRecords.size();
                    for (int j = 0; j < mPedoRecordSize; j++) {
                        StepRecord mAPedo = mPedoRecords.get(j);
                        long mTime = mAPedo.getTimestamp();
                        int mStep = mAPedo.getStep();
                        int mCal = mAPedo.getCalorie();
                        int mDis = mAPedo.getDistance();

                        if (mStep != 0) {
                            AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] Pedo raw db : time : " + DateUtils.formatFullDate(mTime) + " step : " + mStep + " calories : " + mCal + " distances : " + mDis);
                            for (int i = 0; i < 15; i++) {
                                SPedometer mPedo = new SPedometer();
                                mPedo.timestamp = mTime + i * 60000;
                                mPedo.total = mStep / 15;
                                if (i == 0) {
                                    mPedo.total += mStep % 15;
                                }
                                mPedo.calories = mCal / (float) 15;
                                mPedo.distance = mDis / (float) 15;
                                mPedo.walkStep = mPedo.total;
                                pedometer.add(mPedo);
                                AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] DB - Data : " + DateUtils.formatFullDate(mPedo.timestamp) + " Step : " +
                                        mPedo.total
                                        + " Calories: " + mPedo.calories + " distance : " + mPedo.distance);
                            }
                        }

                    }
                } else {
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] developer should check pedometer table");
                }

                // streaming data
                int streamingpedoGap = minutesBetween(floorToMinute(endTime), floorToFifteenMinutes
                        (endTime)) + 1;
                int streamingpedoStart = 0;
                PedometerValues pedoStreaming = null;
                Bundle todayPedo = getTodayPedo(DateUtils.startOfDay(endTime));
                if (todayPedo != null) {
                    // Without a day bundle the full running totals are treated as streamed,
                    // instead of being skipped as in the branch above.
                    pedoStreaming = new PedometerValues(floorToFifteenMinutes(endTime), lastStep -
                            todayPedo.getInt("STEP"), lastDistance -
                            todayPedo.getInt("DIS"), lastCalories -
                            todayPedo.getInt("CAL"));
                } else {
                    pedoStreaming = new PedometerValues(floorToFifteenMinutes(endTime), lastStep,
                            lastDistance,
                            lastCalories);
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] developer should check today pedo table");
                }
                int[] temp_Step = new int[streamingpedoGap];
                float[] temp_Calories = new float[streamingpedoGap];
                float[] temp_Distance = new float[streamingpedoGap];
                for (int i = streamingpedoStart; i < streamingpedoGap; i++) {
                    SPedometer mPedo = new SPedometer();
                    mPedo.timestamp = pedoStreaming.time + i * 60000;
                    mPedo.total = pedoStreaming.step / streamingpedoGap;
                    mPedo.calories = pedoStreaming.calories / streamingpedoGap;
                    mPedo.distance = pedoStreaming.distance / streamingpedoGap;
                    if (i == 0) {
                        mPedo.total += pedoStreaming.step % streamingpedoGap;
                    }
                    temp_Step[i] = mPedo.total;
                    temp_Calories[i] = mPedo.calories;
                    temp_Distance[i] = mPedo.distance;
                    mPedo.walkStep = mPedo.total;
                    pedometer.add(mPedo);
                    AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] RearStreaming - Data : " + DateUtils.formatFullDate(mPedo.timestamp) + " Step : " +
                            mPedo.total
                            + " Calories: " + mPedo.calories + " distance : " + mPedo.distance);
                }
                setLastSentStreamingStep(temp_Step);
                setLastSentStreamingCalories(temp_Calories);
                setLastSentStreamingDistance(temp_Distance);
            }
        }

        // A branch that returned early never reaches here; an empty list would make the bucket
        // code below fail on pedometerData[0].
        pedometerData = new SPedometer[pedometer.size()];
        pedometerData = pedometer.toArray(pedometerData);

        int mCheckPedoSum = 0;
        AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] mPedometer check. size is " + pedometerData.length);
        for (int i = 0; i < pedometerData.length; i++) {
            AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] " + "data mPedometer[" + i + "] " + "time : " + DateUtils.formatFullDate(pedometerData[i].timestamp)
                    + " step: " + pedometerData[i].total + " calories:  "
                    + pedometerData[i].calories + " distance:  " + pedometerData[i].distance + "");
            // The logged check sum adds walkStep, which every branch sets equal to total.
            mCheckPedoSum += pedometerData[i].walkStep;
        }
        AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo]" + " : check sum of mPedometer is " + mCheckPedoSum);
        // Entries are in time order, so a new bucket starts whenever the ten-minute floor changes:
        // entries at 10:07, 10:08 and 10:09 fall into the 10:00 bucket, and 10:10 and 10:11 into
        // the 10:10 bucket.
        ArrayList<SPedometer> mTenMuntiesPedometerList = new ArrayList<SPedometer>();
        SPedometer mTenMuntiesPedometer = new SPedometer();
        mTenMuntiesPedometer.timestamp = floorToTenMinutes(pedometerData[0].timestamp);
        mTenMuntiesPedometer.total = 0;
        mTenMuntiesPedometer.calories = 0;
        mTenMuntiesPedometer.distance = 0;
        mTenMuntiesPedometer.walkStep = 0;

        for (int i = 0; i < pedometerData.length; i++) {
            if (mTenMuntiesPedometer.timestamp != floorToTenMinutes(pedometerData[i].timestamp)) {
                mTenMuntiesPedometerList.add(mTenMuntiesPedometer);
                mTenMuntiesPedometer = new SPedometer();
                mTenMuntiesPedometer.timestamp = floorToTenMinutes(pedometerData[i].timestamp);
                mTenMuntiesPedometer.total = 0;
                mTenMuntiesPedometer.calories = 0;
                mTenMuntiesPedometer.distance = 0;
                mTenMuntiesPedometer.walkStep = 0;
            }
            mTenMuntiesPedometer.total += pedometerData[i].total;
            mTenMuntiesPedometer.calories += pedometerData[i].calories;
            mTenMuntiesPedometer.distance += pedometerData[i].distance;
            mTenMuntiesPedometer.walkStep += pedometerData[i].walkStep;
        }
        mTenMuntiesPedometerList.add(mTenMuntiesPedometer);

        // Adds up, from the end backwards, the entries in the last ten-minute bucket except the
        // final entry, stopping at the first entry from an earlier bucket.
        int sentSteps = 0;
        float sentCalories = 0;
        float sentDistance = 0;
        int mPedoLength = pedometerData.length;
        for (int i = mPedoLength - 1; i > -1; i--) {

            if (floorToTenMinutes(pedometerData[i].timestamp) == floorToTenMinutes(pedometerData[mPedoLength - 1].timestamp)) {
                if (i != mPedoLength - 1) {
                    sentSteps += pedometerData[i].total;
                    sentCalories += pedometerData[i].calories;
                    sentDistance += pedometerData[i].distance;
                }
            } else {
                break;
            }
        }
        // When the previous send ended in the same ten-minute bucket as this one, the carry read
        // back from preferences is added to the new sum.
        if (floorToTenMinutes(lastStreamingTime) == floorToTenMinutes(lastSentTime)) {
            AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] : add remain step last sent ");
            sentSteps += getLastSentTenMinutesStepSum();
            sentCalories += getLastSentTenMinutesCaloriesSum();
            sentDistance += getLastSentTenMinutesDistanceSum();
        }
        setLastSentTenMinutesStep(sentSteps);
        setLastSentTenMinutesCalories(sentCalories);
        setLastSentTenMinutesDistance(sentDistance);

        SPedometer[] mTenMinutesPedometers = mTenMuntiesPedometerList.toArray(new SPedometer[mTenMuntiesPedometerList.size()]);
        // The values read back from the ten-minute getters are added to the first bucket, after
        // the setters above have run.
        mTenMinutesPedometers[0].total += getLastSentTenMinutesStepSum();
        mTenMinutesPedometers[0].walkStep += getLastSentTenMinutesStepSum();
        mTenMinutesPedometers[0].calories += getLastSentTenMinutesCaloriesSum();
        mTenMinutesPedometers[0].distance += getLastSentTenMinutesDistanceSum();
        int mCheckTenMunitePedoSum = 0;
        for (int i = 0; i < mTenMinutesPedometers.length; i++) {
            AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo] " + "data mTenMunitePedometer["
                    + i + "] " + "time" +
                    " : " + DateUtils.formatFullDate(mTenMinutesPedometers[i].timestamp) + " step: " +
                    mTenMinutesPedometers[i].total + " calories:  "
                    + mTenMinutesPedometers[i].calories + " distance:  " + mTenMinutesPedometers[i].distance + "");
            mCheckTenMunitePedoSum += mTenMinutesPedometers[i].total;
        }
        AppLogger.logDebug(TAG, "[transPedoDataToShealthPedo]" + " : check sum of " +
                "mTenMunitePedometer is " + mCheckTenMunitePedoSum);
        return mTenMinutesPedometers;
    }

    /**
     * Floors are counted from the epoch, so 10:07:35.5 becomes 10:07:00, and all four helpers
     * match local clock boundaries only where the zone offset is a multiple of their unit.
     */
    private long floorToMinute(long date) {
        return date - date % 60000L;
    }

    private long floorToTenMinutes(long date) {
        return date - date % 600000L;
    }

    /**
     * Fifteen-minute slots match the slots of stored pedometer records, and getTodayPedo compares
     * slot starts by exact equality.
     */
    private long floorToFifteenMinutes(long date) {
        return date - date % 900000L;
    }

    private long floorToHour(long date) {
        return date - date % 3600000L;
    }

    /**
     * Stores the values as a list of decimal strings because the preference helper is given string
     * lists; the length matches the minutes of the end slot covered so far.
     */
    private void setLastSentStreamingStep(int[] step) {
        ArrayList<String> mLastSentStreamingStep = new ArrayList<String>();
        for (int i = 0, length = step.length; i < length; i++) {
            mLastSentStreamingStep.add(String.valueOf(step[i]));
            AppLogger.logDebug(TAG, "[setLastSentStreamingStep] " + i + " : " + String.valueOf(step[i]));
        }
        PreferenceHelper.putValue(context, "last_sent_streaming_pedo_STEP", mLastSentStreamingStep);
    }

    /**
     * Returns null when no list is stored, and then the callers return null. An entry that fails
     * to parse leaves 0 at its index instead of stopping the read.
     */
    private int[] getLastSentStreamingStep() {
        ArrayList<String> mLastSentStreamingStep = PreferenceHelper.getStringList(context, "last_sent_streaming_pedo_step_saved");
        int[] step = null;
        if (mLastSentStreamingStep != null) {
            int lastSize = mLastSentStreamingStep.size();
            step = new int[lastSize];
            AppLogger.logDebug(TAG, "[getLastSentStreamingStep] size : " + " : " + lastSize);
            for (int i = 0; i < lastSize; i++) {
                try {
                    AppLogger.logDebug(TAG, "[getLastSentStreamingStep] " + i + " : " + mLastSentStreamingStep.get(i));
                    step[i] = Integer.parseInt(mLastSentStreamingStep.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return step;
    }

    /**
     * Same string-list storage as the steps, using String.valueOf for floats.
     */
    private void setLastSentStreamingCalories(float[] Calories) {
        ArrayList<String> mLastSentStreamingCalories = new ArrayList<String>();
        for (int i = 0, length = Calories.length; i < length; i++) {
            mLastSentStreamingCalories.add(String.valueOf(Calories[i]));
            AppLogger.logDebug(TAG, "[setLastSentStreamingCalories] " + i + " : " + String.valueOf(Calories[i]));
        }
        PreferenceHelper.putValue(context, "last_sent_streaming_pedo_calories", mLastSentStreamingCalories);
    }

    /**
     * Null when nothing is stored; an entry that cannot be parsed stays 0.
     */
    private float[] getLastSentStreamingCalories() {
        ArrayList<String> mLastSentStreamingCalories = PreferenceHelper.getStringList(context, "last_sent_streaming_pedo_calories_saved");
        float[] calories = null;
        if (mLastSentStreamingCalories != null) {
            int lastSize = mLastSentStreamingCalories.size();
            calories = new float[lastSize];
            AppLogger.logDebug(TAG, "[getLastSentStreamingCalories] size : " + " : " + lastSize);
            for (int i = 0; i < lastSize; i++) {
                try {
                    AppLogger.logDebug(TAG, "[getLastSentStreamingCalories] " + i + " : " + mLastSentStreamingCalories.get(i));
                    calories[i] = Float.parseFloat(mLastSentStreamingCalories.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return calories;
    }

    /**
     * Same string-list storage as the steps, for per-minute distance.
     */
    private void setLastSentStreamingDistance(float[] Distance) {
        ArrayList<String> mLastSentStreamingDistance = new ArrayList<String>();
        for (int i = 0, length = Distance.length; i < length; i++) {
            mLastSentStreamingDistance.add(String.valueOf(Distance[i]));
            AppLogger.logDebug(TAG, "[setLastSentStreamingDistance] " + i + " : " + String.valueOf(Distance[i]));
        }
        PreferenceHelper.putValue(context, "last_sent_streaming_pedo_distance", mLastSentStreamingDistance);
    }

    /**
     * Null when nothing is stored; an entry that cannot be parsed stays 0.
     */
    private float[] getLastSentStreamingDistance() {
        ArrayList<String> mLastSentStreamingDistance = PreferenceHelper.getStringList(context, "last_sent_streaming_pedo_distance_saved");
        float[] distance = null;
        if (mLastSentStreamingDistance != null) {
            int lastSize = mLastSentStreamingDistance.size();
            distance = new float[lastSize];
            AppLogger.logDebug(TAG, "[getLastSentStreamingDistance] size : " + " : " + lastSize);
            for (int i = 0; i < lastSize; i++) {
                try {
                    AppLogger.logDebug(TAG, "[getLastSentStreamingDistance] " + i + " : " + mLastSentStreamingDistance.get(i));
                    distance[i] = Float.parseFloat(mLastSentStreamingDistance.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return distance;
    }

    /**
     * The ten-minute carry is one number per metric, written once per pedometer conversion.
     */
    private void setLastSentTenMinutesStep(int step) {
        PreferenceHelper.putValue(context, "last_sent_streaming_pedo_step_10munutes", step);
        AppLogger.logDebug(TAG, "[setLastSentTenMinutesStepSum] values :  : " + step);
    }

    private int getLastSentTenMinutesStepSum() {
        int step = PreferenceHelper.getInt(context, "last_sent_streaming_pedo_step_10munutes_saved");
        AppLogger.logDebug(TAG, "[getLastSentTenMinutesStepSum] values : " + " : " + step);

        return step;
    }

    private void setLastSentTenMinutesCalories(float calories) {
        PreferenceHelper.putValue(context, "last_sent_streaming_pedo_calories_10munutes", calories);
        AppLogger.logDebug(TAG, "[setLastSentTenMinutesCaloriesSum] values :  : " + calories);
    }

    private float getLastSentTenMinutesCaloriesSum() {
        float calories = PreferenceHelper.getFloat(context, "last_sent_streaming_pedo_calories_10munutes_saved");
        AppLogger.logDebug(TAG, "[getLastSentTenMinutesCaloriesSum] values : " + " : " + calories);

        return calories;
    }

    private void setLastSentTenMinutesDistance(float distance) {
        PreferenceHelper.putValue(context, "last_sent_streaming_pedo_distance_10munutes", distance);
        AppLogger.logDebug(TAG, "[setLastSentTenMinutesDistanceSum] values :  : " + distance);
    }

    private float getLastSentTenMinutesDistanceSum() {
        float distance = PreferenceHelper.getFloat(context, "last_sent_streaming_pedo_distance_10munutes_saved");
        AppLogger.logDebug(TAG, "[getLastSentTenMinutesDistanceSum] values : " + " : " + distance);

        return distance;
    }

    /**
     * Runs the steps in order: fields first, then sleep, then pedometer, then goals from the start
     * of the first pedometer bucket's day, or null goals when the pedometer result is null. The
     * sent times and totals are stored whatever the conversions returned, so a null pedometer
     * result still moves last_sent_time forward.
     */
    public Intent buildSyncIntent(Bundle lastTrackerData) {
        initFromBundle(lastTrackerData);
        sleepData = transSleepDataToShealthSleep();
        pedometerData = transPedoDataToShealthPedo();
        if (pedometerData != null) {
            goalHistory = getGoalHistory(DateUtils.startOfDay(pedometerData[0].timestamp));
        } else {
            goalHistory = null;
        }

        Intent intent = new Intent();
        intent.putExtra("EXTRA_SLEEP", sleepData);
        intent.putExtra("EXTRA_PEDOMETER", pedometerData);
        intent.putExtra("EXTRA_PEDOMETER_GOAL_HISTORY", goalHistory);
        // The cast picks the Parcelable[] overload of putExtra, since a bare null would match
        // several overloads and not compile.
        intent.putExtra("EXTRA_STRESS", (Parcelable[]) null);
        intent.putExtra("EXTRA_COACHING_VAR", (Parcelable[]) null);
        intent.putExtra("EXTRA_COACHING_RESULT", (Parcelable[]) null);
        intent.putExtra("EXTRA_EXERCISE_RESULT", (Parcelable[]) null);
        intent.putExtra("EXTRA_HEART_MONITOR", (Parcelable[]) null);

        // lastSleepSentTime is stored, not the recorded value read from the bundle, so the next
        // sleep scan can start where this one left off.
        PreferenceHelper.putValue(context, "last_sent_time", lastStreamingTime);
        PreferenceHelper.putValue(context, "last_sleep_sent_time", lastSleepSentTime);
        PreferenceHelper.putValue(context, "last_sent_step", lastStep);
        PreferenceHelper.putValue(context, "last_sent_calories", lastCalories);
        PreferenceHelper.putValue(context, "last_sent_distance", lastDistance);

        return intent;
    }
}
