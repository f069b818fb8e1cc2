/*
 * Holds a sleep session: start and end times, an efficiency value, and two parallel arrays that
 * pair each status with a time. The arrays go through the Parcel as length-prefixed int and long
 * arrays. They come after the scalars and before the inherited bundle, in the order readFromParcel
 * expects.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SSleep extends Health implements Parcelable
{
    public long startTime;
    public long endTime;
    public double efficiency;
    /**
     * statuses[i] pairs with times[i], and toString needs times to have at least as many entries
     * as statuses.
     */
    public int[] statuses;
    public long[] times;
    
    public SSleep() {
        super();
        this.startTime = Long.MAX_VALUE;
        this.endTime = Long.MAX_VALUE;
        this.efficiency = Double.MAX_VALUE;
        // The defaults are one-element arrays holding MAX_VALUE, so toString prints a single
        // placeholder pair.
        this.statuses = new int[] { Integer.MAX_VALUE };
        this.times = new long[] { Long.MAX_VALUE };
    }
    
    public SSleep(final Parcel parcel) {
        super();
        this.startTime = Long.MAX_VALUE;
        this.endTime = Long.MAX_VALUE;
        this.efficiency = Double.MAX_VALUE;
        this.statuses = new int[] { Integer.MAX_VALUE };
        this.times = new long[] { Long.MAX_VALUE };
        this.readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(final Parcel parcel) {
        this.startTime = parcel.readLong();
        this.endTime = parcel.readLong();
        this.efficiency = parcel.readDouble();
        // createIntArray and createLongArray allocate fresh arrays of the written length, and
        // return null when a null array was written.
        this.statuses = parcel.createIntArray();
        this.times = parcel.createLongArray();
        this.bundle = parcel.readBundle();
    }
    
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[SLEEP]");
        sb.append("\nstartTime =" + this.startTime + Health.TimeChange.formatTimestamp(this.startTime) + ", endTime =" + this.endTime + Health.TimeChange.formatTimestamp(this.endTime) + ", efficiency = " + this.efficiency);
        sb.append("\n(status,time) = ");
        for (int i = 0; i < this.statuses.length; ++i) {
            sb.append("(" + this.statuses[i] + ", " + this.times[i] + ")");
            // A break follows indices 0, 10, 20 and so on: with 12 pairs, the first line holds
            // pair 0, the next holds pairs 1 to 10, then comes pair 11.
            if (i % 10 == 0) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
    
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeLong(this.startTime);
        parcel.writeLong(this.endTime);
        parcel.writeDouble(this.efficiency);
        parcel.writeIntArray(this.statuses);
        parcel.writeLongArray(this.times);
        parcel.writeBundle(this.bundle);
    }
    
    public static final Parcelable.Creator<SSleep> CREATOR = new Parcelable.Creator<SSleep>() {
        public SSleep createFromParcel(final Parcel parcel) {
            return new SSleep(parcel);
        }
        
        public SSleep[] newArray(final int n) {
            return new SSleep[n];
        }
    };
}
