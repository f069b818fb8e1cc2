/*
 * Keeps the live state of one trial as public fields, most with setters, and maps part of it to
 * the trial table's columns. getColumns names the eight columns a query reads back, _id included.
 * toContentValues writes the seven data columns and leaves _id to the table's autoincrement key,
 * so inserting the same object twice adds two rows.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

/**
 * A trial in memory. Only date, time, distance, calorie, step, target and target_start are read
 * from or written to the trial table. The start, end, base, last, saved, sync and flag fields stay in
 * memory only.
 */
public class TrialRecord {
    public long date = 0;
    public long time = 0;
    public long distance = 0;
    public long calorie = 0;
    public long step = 0;
    /**
     * The kind of target; HistoryAdapter treats 1 as time, 2 as distance and 3 as calories.
     */
    public int target;
    /**
     * The target amount in the unit of that kind; HistoryAdapter uses it as the progress bar's
     * maximum and, for kind 1, as the duration shown.
     */
    public int targetStart;
    public long startTime;
    /**
     * Apart from lastUpdate, the last* fields have no setters here, so code reads and writes them
     * directly.
     */
    public long lastStep = 0;
    public long lastDistance = 0;
    public long lastCalorie = 0;
    public long lastUpdate = 0;
    public long syncTime = 0;
    public boolean started;
    public boolean finished;
    public long endTime;
    /**
     * The base fields are set through the setBase* methods and have no getters here.
     */
    public long baseStep;
    public long baseDistance;
    public long baseCalorie;
    public long baseTime;
    /**
     * Step, distance and calorie totals carried over a pause (or from the midnight copy in last*).
     * StepData adds them to what the band has counted since the base was taken again.
     */
    public long savedStep;
    public long savedDistance;
    public long savedCalorie;


    /**
     * _id comes first for cursor use but is not written by toContentValues; target_start maps to
     * targetStart.
     */
    public static String[] getColumns() {
        String[] ret = new String[] {
                "_id",
                "date",
                "time",
                "distance",
                "calorie",
                "step",
                "target",
                "target_start",
        };
        return ret;
    }

    public long getDate() {
        return this.date;
    }

    public long getTime() {
        return this.time;
    }

    public long getDistance() {
        return this.distance;
    }

    public long getCalorie() {
        return this.calorie;
    }

    public long getStep() {
        return this.step;
    }

    public int getTarget() {
        return this.target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getTargetStart() {
        return this.targetStart;
    }

    public void setTargetStart(int targetStart) {
        this.targetStart = targetStart;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setBaseStep(long baseStep) {
        this.baseStep = baseStep;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setCalorie(long calorie) {
        this.calorie = calorie;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public void setBaseDistance(long baseDistance) {
        this.baseDistance = baseDistance;
    }

    public void setBaseCalorie(long baseCalorie) {
        this.baseCalorie = baseCalorie;
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    /**
     * The setPaused* setters fill the saved* fields.
     */
    public void setPausedStep(long savedStep) {
        this.savedStep = savedStep;
    }

    public void setPausedDistance(long savedDistance) {
        this.savedDistance = savedDistance;
    }

    public void setPausedCalorie(long savedCalorie) {
        this.savedCalorie = savedCalorie;
    }

    /**
     * date, time and the tallies are put as longs, while target and target_start are put as ints.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("time", time);
        values.put("distance", distance);
        values.put("calorie", calorie);
        values.put("step", step);
        values.put("target", target);
        values.put("target_start", targetStart);
        return values;
    }
}
