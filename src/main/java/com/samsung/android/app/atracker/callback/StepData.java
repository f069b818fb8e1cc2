/*
 * Keeps running trial totals computed from pedometer payloads against a baseline held in
 * ATrackerMain's challengeState. parseData decodes steps, calories and distance from the first
 * seven payload bytes, records a history sample while a trial runs, then either clears the totals
 * or passes the raw values to updateTotals, depending on exitConfirm. updateTotals captures the
 * baseline on the first call after a challenge starts and afterwards derives the totals as remote
 * minus base plus saved values.
 */
package com.samsung.android.app.atracker.callback;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.graph.ActivityRecord;

import java.util.Calendar;

public class StepData {
    private static final String logTag = "[ActivityTracker][" + StepData.class.getSimpleName() + "]";

    /**
     * Totals for the current trial; distance is in the ×10 unit that updateTotals applies.
     */
    private long steps = 0;
    private long calories = 0;
    private long distance = 0;

    public void reset() {
        steps = 0;
        calories = 0;
        distance = 0;
    }

    /**
     * The first call while a challenge is started but not finished stores the values as the
     * baseline, with distance scaled by 10, and sets finished, so later calls reach the
     * subtraction below.
     */
    public void updateTotals(long remoteSteps, long remoteCalories, long remoteDistance) {
        if (ATrackerMain.getInstance().challengeState.started == true && ATrackerMain.getInstance().challengeState.finished == false) {
            ATrackerMain.getInstance().challengeState.setBaseCalorie(remoteCalories);
            ATrackerMain.getInstance().challengeState.setBaseDistance(remoteDistance * 10);
            ATrackerMain.getInstance().challengeState.setBaseStep(remoteSteps);
            ATrackerMain.getInstance().challengeState.setFinished(true);
            return;
        } else {
            // A remote count of 0 is ignored once steps is non-zero, so a zero reading does not
            // wipe a running total.
            if (remoteSteps != 0 || steps == 0) {
                // A pending midnight copy (last*) is moved into the saved totals and cleared, and no
                // totals are computed on this call.
                if (ATrackerMain.getInstance().challengeState.lastStep != 0) {
                    AppLogger.logDebug(logTag, "CircleMain.Instance().mTrialinfo.MidStep ::"
                            + ATrackerMain.getInstance().challengeState.lastStep);
                    ATrackerMain.getInstance().challengeState.savedStep = ATrackerMain.getInstance().challengeState.lastStep;
                    ATrackerMain.getInstance().challengeState.savedDistance = ATrackerMain.getInstance().challengeState.lastDistance;
                    ATrackerMain.getInstance().challengeState.savedCalorie = ATrackerMain.getInstance().challengeState.lastCalorie;

                    ATrackerMain.getInstance().challengeState.lastStep = 0;
                    ATrackerMain.getInstance().challengeState.lastDistance = 0;
                    ATrackerMain.getInstance().challengeState.lastCalorie = 0;
                } else {
                    // For example, base 1000 steps, saved 200 and remote 1350 give 550 steps. last*
                    // is always 0 on this path.
                    calories = remoteCalories - ATrackerMain.getInstance().challengeState.baseCalorie
                            + ATrackerMain.getInstance().challengeState.savedCalorie + ATrackerMain.getInstance().challengeState.lastCalorie;
                    distance = remoteDistance * 10 - ATrackerMain.getInstance().challengeState.baseDistance
                            + ATrackerMain.getInstance().challengeState.savedDistance + ATrackerMain.getInstance().challengeState.lastDistance;
                    steps = remoteSteps - ATrackerMain.getInstance().challengeState.baseStep
                            + ATrackerMain.getInstance().challengeState.savedStep + ATrackerMain.getInstance().challengeState.lastStep;
                    // Until the first step only the calorie baseline follows the device: base 50
                    // and remote 53 with no steps make the base 53, so those calories are never
                    // counted.
                    if (steps == 0) {
                        ATrackerMain.getInstance().challengeState.setBaseCalorie(remoteCalories);
                        return;
                    } else {
                        ATrackerMain.getInstance().challengeState.setDistance(distance);
                        ATrackerMain.getInstance().challengeState.setCalorie(calories);
                        ATrackerMain.getInstance().challengeState.setStep(steps);
                        return;
                    }
                }
            }
        }
    }

    public void parseData(byte[] valueSaved) {
        // Shorter payloads are logged and ignored, leaving the totals as they were.
        if (valueSaved.length < 7) {
            AppLogger.logInfo(logTag, "idtval.length<7");
        } else {
            byte[] stepByte = {
                    0, 0, 0, 0
            }, calByte = {
                    0, 0, 0, 0
            }, disByte = {
                    0, 0, 0, 0
            };

            // Bytes 0 to 2 hold the step count, and bytes 3 to 4 and 5 to 6 calories and distance;
            // each is copied right-aligned into a zero-filled four-byte array for bytesToInt32.
            System.arraycopy(valueSaved, 0, stepByte, 1, 3);
            System.arraycopy(valueSaved, 3, calByte, 2, 2);
            System.arraycopy(valueSaved, 5, disByte, 2, 2);

            // History
            if (ATrackerMain.getInstance() != null && ATrackerMain.getInstance().trialRunning) {
                Calendar c = Calendar.getInstance();
                ActivityRecord ar = new ActivityRecord();

                ar.time = c.getTimeInMillis();
                ar.steps = ByteTimeUtil.bytesToInt32(stepByte);
                ar.calories = ByteTimeUtil.bytesToInt32(calByte);
                ar.distance = ByteTimeUtil.bytesToInt32(disByte) * 10;
                ATrackerMain.homeStep = (int) ar.steps;
                ATrackerMain.walkStep = (int) ar.distance;
                ATrackerMain.jogStep = (int) ar.calories;

                // Keeps the newest ten samples: at ten or more, the oldest are removed until nine
                // remain, then the new one is added.
                if (ATrackerMain.historyEntries.size() >= 10) {
                    while (ATrackerMain.historyEntries.size() != 9) {
                        ATrackerMain.historyEntries.remove(0);
                    }
                    ATrackerMain.historyEntries.add(ar);
                } else {
                    ATrackerMain.historyEntries.add(ar);
                }
            }

            if (ATrackerMain.getInstance().exitConfirm == false) {
                reset();
            }

            if (ATrackerMain.getInstance() != null
                    && ATrackerMain.getInstance().exitConfirm == true) {
                // Distance is passed unscaled here because updateTotals multiplies it by 10
                // itself.
                updateTotals(ByteTimeUtil.bytesToInt32(stepByte), ByteTimeUtil.bytesToInt32(calByte),
                        ByteTimeUtil.bytesToInt32(disByte));
            }
        }
    }

    public long getSteps() {
        return steps;
    }

    public long getCalories() {
        return calories;
    }

    public long getDistance() {
        return distance;
    }
}
