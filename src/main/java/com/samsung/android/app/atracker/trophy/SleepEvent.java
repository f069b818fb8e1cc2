/*
 * Describes one trophy event as a day timestamp plus a type string such as "sleep_1". SleepTrophy
 * builds one per earned trophy, dated at the start of the sleep day, and passes it to the database
 * through its save path.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

public class SleepEvent {
    private long date = 0;
    private String type = ""; // sleep_1, ...

    public SleepEvent() {
    }

    public static String[] getColumns() {
        return new String[] {"_id", "date", "type"};
    }

    public void setDate(final long time) {
      // start of the day
      this.date = time;
    }

  public void setType(final String type) {
    this.type = type;
    }

  public long getDate() {
        return this.date;
    }

  public String getType() {
        return this.type;
    }

    /**
     * Writes only date and type; "_id" from getColumns is left out.
     */
    public ContentValues toValues() {
        ContentValues value = new ContentValues();
        value.put("date", date);
        value.put("type", type);
        return value;
    }
}
