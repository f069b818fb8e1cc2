/*
 * Holds one day's sleep summary as plain longs (date, awake, sleep, start, end, minute), each 0
 * until its setter runs, and turns it into ContentValues for a database row. SleepTrophy.startDay
 * fills only date and minute from the day's sleep query, so the other fields keep their 0 defaults
 * there.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

public class DaySleepInfo {
    private long date = 0;
    private long awake = 0;
    private long sleep = 0;
    private long start = 0;
    private long end = 0;
    private long minute = 0;

    public DaySleepInfo() {

    }

    /**
     * Column names for this record, with "_id" first and the six data fields after it in field
     * order.
     */
    public static String[] getColumns() {
        return new String[] {"_id", "date", "awake", "sleep", "start", "end", "minute"};
    }

    public void setStart(final long millis) {
      this.start = millis;
    }

    /**
     * Writes all six data fields under their column names but leaves out "_id", so the caller's
     * insert or update does not set it from this object.
     */
    public ContentValues toValues() {
        ContentValues value = new ContentValues();
        value.put("date", date);
        value.put("awake", awake);
        value.put("sleep", sleep);
        value.put("start", start);
        value.put("end", end);
        value.put("minute", minute);
        return value;
    }

  public void setEnd(final long millis) {
    this.end = millis;
  }

  public long getStart() {
        return this.start;
    }

  public void setDate(final long time) {
      this.date = time;
    }

  public long getEnd() {
        return this.end;
    }

  public void setAwake(final long millis) {
    this.awake = millis;
  }

  public long getDate() {
        return this.date;
    }

  public void setSleep(final long millis) {
    this.sleep = millis;
  }

  public long getAwake() {
        return this.awake;
    }

  public void setMinute(final long millis) {
    this.minute = millis;
  }

  public long getSleep() {
        return this.sleep;
    }

  public long getMinute() {
        return this.minute;
    }
}
