package com.samsung.android.app.atracker.graph;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sleep graph or history entry. The constructors take the values in this order: time, awake,
 * sleep, total minutes (or goal), minutes until falling asleep, minutes until waking up (or day
 * count). Callers name one value in several ways, so each name of a group is a field of its own,
 * and the constructors and setters fill the whole group: {time, date}, {awake, syncedCount},
 * {sleep, recordCount}, {minutes, sleepTotal, goal}, {toWakeup, dayCount}.
 */
public class GraphEntry implements Parcelable {

    public long time;
    public long date;
    public long awake;
    public long syncedCount;
    public long sleep;
    public long recordCount;
    public long minutes;
    public long sleepTotal;
    public long goal;
    public long intoSleep;
    public long toWakeup;
    public long dayCount;

    public GraphEntry() {
    }

    public GraphEntry(long time, long awake, long sleep) {
        setTime(time);
        setAwake(awake);
        setSleep(sleep);
    }

    public GraphEntry(long time, long awake, long sleep, long minutes, long intoSleep, long toWakeup) {
        this(time, awake, sleep);
        setGoal(minutes);
        this.intoSleep = intoSleep;
        setToWakeup(toWakeup);
    }

    private GraphEntry(Parcel in) {
        this(in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong());
    }

    /**
     * Zeroes every value and returns this entry.
     */
    public GraphEntry clear() {
        setTime(0);
        setAwake(0);
        setSleep(0);
        setGoal(0);
        intoSleep = 0;
        setToWakeup(0);
        return this;
    }

    public void setTime(long time) {
        this.time = time;
        this.date = time;
    }

    public void setDate(long date) {
        setTime(date);
    }

    public void setAwake(long awake) {
        this.awake = awake;
        this.syncedCount = awake;
    }

    private void setSleep(long sleep) {
        this.sleep = sleep;
        this.recordCount = sleep;
    }

    public void setGoal(long goal) {
        this.minutes = goal;
        this.sleepTotal = goal;
        this.goal = goal;
    }

    private void setToWakeup(long toWakeup) {
        this.toWakeup = toWakeup;
        this.dayCount = toWakeup;
    }

    /**
     * The value a history row shows: the awake field, in minutes.
     */
    public long getValue() {
        return awake;
    }

    public long getGoal() {
        return goal;
    }

    public long getTimeMillis() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes one value per group, in the order the six-value constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeLong(awake);
        dest.writeLong(sleep);
        dest.writeLong(minutes);
        dest.writeLong(intoSleep);
        dest.writeLong(toWakeup);
    }

    public static final Parcelable.Creator<GraphEntry> CREATOR = new Parcelable.Creator<GraphEntry>() {
        @Override
        public GraphEntry createFromParcel(Parcel in) {
            return new GraphEntry(in);
        }

        @Override
        public GraphEntry[] newArray(int size) {
            return new GraphEntry[size];
        }
    };
}
