/*
 * Holds one raw sync entry in memory: a timestamp and its payload, kept as text or as an int array
 * depending on which constructor built it, plus record and synced counters that callers set and
 * read.
 */
package com.samsung.android.app.atracker.database;

public class SyncRawRecord {
    private long date;
    private int[] intData;
    private String data;
    private int recordCount = 0;
    private int syncedCount = 0;

    /**
     * Each constructor fills one payload form and leaves the other null; both counters start at 0.
     */
    public SyncRawRecord(long timestamp, String sleepData) {
        date = timestamp;
        data = sleepData;
    }

    public SyncRawRecord(long timestamp, int[] sleepData) {
        date = timestamp;
        intData = sleepData;
    }

    /**
     * The names match the sleep_sync_raw table, whose data column is TEXT, so only the string
     * payload maps onto it.
     */
    public static String[] getColumns() {
        String[] ret = new String[] {
                "_id",
                "date",
                "data"
        };
        return ret;
    }

    public long getDate() {
        return date;
    }

    public int[] getIntData() {
        return intData;
    }

    public String getData() {
        return data;
    }

    public void setRecordCount(int count) {
        recordCount = count;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setSyncedCount(int count) {
        syncedCount = count;
    }

    public int getSyncedCount() {
        return syncedCount;
    }
}
