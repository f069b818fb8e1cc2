/*
 * Holds one day's activity totals: step, distance, calorie and active as ints, plus a long date.
 * Each starts at 0, and setters store values as given with no range checks. toValues writes all
 * five fields under the names getColumns lists after "_id".
 */
package com.samsung.android.app.atracker.trophy;

import android.content.ContentValues;

public class StepRecord2 {
    private long date = 0;
    private int step = 0;
    private int distance = 0;
    private int calorie = 0;
    private int active = 0;

    public StepRecord2() {

    }

    public static String[] getColumns() {
        return new String[] {"_id", "date", "step", "distance", "calorie", "active"};
    }

    public void setStep(final int steps) {
      this.step = steps;
    }

    public void setDate(final long time) {
      this.date = time;
    }

    /**
     * "_id" is not written; each of the five data fields goes under the column name of the same
     * name.
     */
    public ContentValues toValues() {
        ContentValues value = new ContentValues();
        value.put("date", date);
        value.put("step", step);
        value.put("distance", distance);
        value.put("calorie", calorie);
        value.put("active", active);
        return value;
    }

  public void setDistance(final int steps) {
    this.distance = steps;
  }

  public long getDate() {
        return this.date;
    }

  public void setCalorie(final int steps) {
    this.calorie = steps;
  }

  public int getStep() {
        return this.step;
    }

  /**
   * Stores active minutes; like the other setters it accepts any int, including negative values.
   */
  public void setActive(final int minutes) {
    this.active = minutes;
  }

  public int getDistance() {
        return this.distance;
    }

  public int getCalorie() {
        return this.calorie;
    }

  public int getActive() {
        return this.active;
    }
}
