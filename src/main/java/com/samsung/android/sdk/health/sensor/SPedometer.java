/*
 * Holds a pedometer snapshot: a timestamp, then distance, calories and speed as floats, then a
 * total plus running, walking and up-down step counts as ints. writeToParcel emits these in
 * declaration order followed by the inherited bundle. readFromParcel, called from the Parcel
 * constructor that CREATOR uses, reads them back in exactly that order, and a mismatch would shift
 * every later field.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SPedometer extends Health implements Parcelable
{
    public long timestamp;
    public float distance;
    public float calories;
    public float speed;
    /**
     * Nothing here derives total from the three step counts; each count is stored and parcelled on
     * its own.
     */
    public int total;
    public int runStep;
    public int walkStep;
    public int updownStep;
    
    /**
     * Every field starts at MAX_VALUE, which keeps an unset count apart from a real count of zero.
     */
    public SPedometer() {
        super();
        this.timestamp = Long.MAX_VALUE;
        this.distance = Float.MAX_VALUE;
        this.calories = Float.MAX_VALUE;
        this.speed = Float.MAX_VALUE;
        this.total = Integer.MAX_VALUE;
        this.runStep = Integer.MAX_VALUE;
        this.walkStep = Integer.MAX_VALUE;
        this.updownStep = Integer.MAX_VALUE;
    }
    
    public SPedometer(final Parcel parcel) {
        super();
        this.timestamp = Long.MAX_VALUE;
        this.distance = Float.MAX_VALUE;
        this.calories = Float.MAX_VALUE;
        this.speed = Float.MAX_VALUE;
        this.total = Integer.MAX_VALUE;
        this.runStep = Integer.MAX_VALUE;
        this.walkStep = Integer.MAX_VALUE;
        this.updownStep = Integer.MAX_VALUE;
        this.readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(final Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.distance = parcel.readFloat();
        this.calories = parcel.readFloat();
        this.speed = parcel.readFloat();
        this.total = parcel.readInt();
        this.runStep = parcel.readInt();
        this.walkStep = parcel.readInt();
        this.updownStep = parcel.readInt();
        this.bundle = parcel.readBundle();
    }
    
    public String toString() {
        // Labels distance in metres, calories in kilocalories and speed in metres per second; the
        // bundle is not printed.
        return "[PEDOMETER] \ntime =" + this.timestamp + ", " + Health.TimeChange.formatTimestamp(this.timestamp) + ", distance(m) =" + this.distance + ", cal(kCal)= " + this.calories + ", total =" + this.total + ", speed(m/s) = " + this.speed + ", runStep=" + this.runStep + ", walkStep=" + this.walkStep + ", updownStep= " + this.updownStep;
    }
    
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeLong(this.timestamp);
        parcel.writeFloat(this.distance);
        parcel.writeFloat(this.calories);
        parcel.writeFloat(this.speed);
        parcel.writeInt(this.total);
        parcel.writeInt(this.runStep);
        parcel.writeInt(this.walkStep);
        parcel.writeInt(this.updownStep);
        parcel.writeBundle(this.bundle);
    }
    
    /**
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates an empty
     * array of the requested size.
     */
    public static final Parcelable.Creator<SPedometer> CREATOR = new Parcelable.Creator<SPedometer>() {
        public SPedometer createFromParcel(final Parcel parcel) {
            return new SPedometer(parcel);
        }
        
        public SPedometer[] newArray(final int n) {
            return new SPedometer[n];
        }
    };
}
