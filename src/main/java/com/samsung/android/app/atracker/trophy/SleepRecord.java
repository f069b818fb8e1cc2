/*
 * Carries one sleep record in whichever form its constructor fills: an end time only, a daily
 * summary (date, awake count, sleep count), or a detail start (date, start time). Fields a
 * constructor does not set stay 0. Each to*Values method writes only its own subset of columns, so
 * the start and end halves of a detail row (getDetailColumns) come from separate calls.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

// this is the saved data to db
public final class SleepRecord {
    private long endTime; // sleep end time
    private long date;
    private int awakeCount;
    private int sleepCount;
    private long startTime; // sleep start time

    public SleepRecord(long end) {
        // detail record
        this.endTime = end;
    }

    /**
     * Summary form; startTime and endTime stay 0.
     */
    public SleepRecord(long aDate, int wkc, int slc) {
        // summary info
        date = aDate;
        awakeCount = wkc;
        sleepCount = slc;
    }

    public SleepRecord(long aDate, long aStart) {
        // detail record
        date = aDate;
        startTime = aStart;
    }

    public static String[] getColumns() {
        return new String[] {"_id", "date", "awakecount", "sleepcount"};
    }

    public static String[] getDetailColumns() {
        return new String[] {"_id", "date", "start", "end", "flag"};
    }

    /**
     * Only the end half of a detail row; flag is 1 when main is true and 0 otherwise.
     */
    public ContentValues toEndValues(boolean main) {
        ContentValues values = new ContentValues();
        values.put("end", endTime);
        values.put("flag", main ? 1 : 0);
        return values;
    }

    public void setAwakeCount(int count) {
        awakeCount = count;
    }

    public void setSleepCount(int count) {
        sleepCount = count;
    }

    /**
     * The date goes in as a decimal string, unlike toStartValues, which stores it as a long; for
     * example 86400000 becomes "86400000", the same text getDateString returns.
     */
    public ContentValues toSummaryValues() {
        ContentValues v = new ContentValues();
        v.put("date", String.valueOf(date));
        v.put("awakecount", awakeCount);
        v.put("sleepcount", sleepCount);
        return v;
    }

    public ContentValues toStartValues() {
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("start", startTime);
        return v;
    }

    public String getDateString() {
        return String.valueOf(date);
    }

    public int getAwakeCount() {
        return awakeCount;
    }

    public int getSleepCount() {
        return sleepCount;
    }

}
