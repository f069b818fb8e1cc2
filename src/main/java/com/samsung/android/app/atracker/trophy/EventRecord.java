/*
 * Captures an event's type together with the moment it was built, as a database row: the
 * constructor stamps the current clock in milliseconds and copies the SleepEvent's type, and
 * toContentValues fills the date and type columns but leaves _id unset.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

import java.util.Calendar;

public class EventRecord {

    private long timestamp = 0;
    private String type = "";

    public EventRecord(SleepEvent event) {
        timestamp = Calendar.getInstance().getTimeInMillis();

        type = event.getType();
    }

    public static String[] getColumns() {
        return new String[] {
                "_id", "date", "type"
        };
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("date", timestamp);
        values.put("type", this.type);

        return values;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
