/*
 * Holds one timestamped set of step, distance, calorie and active counts and maps it to a database
 * row. getColumns lists the column names, including _id, which toContentValues leaves out. The
 * setters let callers replace values after construction.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

public final class StepRecord {

    private long timestamp;
    private int step;
    private int distance;
    private int calorie;
    private int active;

    public StepRecord(long timestamp, int step, int distance, int calorie, int active) {

        // If any one of the four counts is negative, all four are zeroed, not just that one: step
        // -1 with distance 500 stores 0 for both. The timestamp is not checked.
        if (step < 0 || distance < 0 || calorie < 0 || active < 0) {
            step = 0;
            distance = 0;
            calorie = 0;
            active = 0;
        }

        this.timestamp = timestamp;
        this.step = step;
        this.distance = distance;
        this.calorie = calorie;
        this.active = active;
    }

    /**
     * The setters skip the constructor's negative check, so a value set here is stored exactly as
     * given.
     */
    public void setStep(int step) {
        this.step = step;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static String[] getColumns() {
        return new String[] {
                "_id", "date", "step", "distance", "calorie", "active"
        };
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("date", timestamp);
        values.put("step", step);
        values.put("distance", distance);
        values.put("calorie", calorie);
        values.put("active", active);

        return values;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStep() {
        return step;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getActive() {
        return active;
    }
}
