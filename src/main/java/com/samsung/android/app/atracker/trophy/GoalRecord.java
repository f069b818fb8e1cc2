/*
 * Holds one goal row in memory: a date, a step target and a sleep value kept as text. getColumns
 * names all six goal-table columns for reading, while toContentValues writes only date, step and
 * sleep. On insert, step_success and sleep_success therefore take the table default 0, and on
 * update they keep their stored values.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

public class GoalRecord {
    private long date;
    private int step;
    private String sleep;

    public GoalRecord(long date, int step, String sleep) {
        this.date = date;
        this.step = step;
        this.sleep = sleep;
    }

    public static String[] getColumns() {
        String[] ret = new String[] {
                "_id",
                "date",
                "step",
                "sleep",
                "step_success",
                "sleep_success"
        };

        return ret;
    }

    public void setStep(int s) {
        step = s;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSleep(String s) {
        sleep = s;
    }

    public int getStep() {
        return step;
    }

    public String getSleep() {
        return sleep;
    }

    public long getDate() {
        return date;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("step", step);
        values.put("sleep", sleep);
        return values;
    }
}
