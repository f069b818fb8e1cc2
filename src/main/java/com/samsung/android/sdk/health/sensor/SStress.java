/*
 * Carries one stress reading, a timestamp and an int state, through a Parcel as a long, an int and
 * the inherited bundle, which readFromParcel reads back in the same order.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SStress extends Health implements Parcelable
{
    public long timestamp;
    public int state;
    
    /**
     * Both fields start at MAX_VALUE until they are assigned or read from a parcel.
     */
    public SStress() {
        super();
        this.timestamp = Long.MAX_VALUE;
        this.state = Integer.MAX_VALUE;
    }
    
    public SStress(final Parcel parcel) {
        super();
        this.timestamp = Long.MAX_VALUE;
        this.state = Integer.MAX_VALUE;
        this.readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(final Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.state = parcel.readInt();
        this.bundle = parcel.readBundle();
    }
    
    public String toString() {
        return "[STRESS] (time : " + this.timestamp + Health.TimeChange.formatTimestamp(this.timestamp) + ", state: " + this.state + ")";
    }
    
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.state);
        parcel.writeBundle(this.bundle);
    }
    
    /**
     * Android looks up this field to rebuild an SStress from a parcel.
     */
    public static final Parcelable.Creator<SStress> CREATOR = new Parcelable.Creator<SStress>() {
        public SStress createFromParcel(final Parcel parcel) {
            return new SStress(parcel);
        }
        
        public SStress[] newArray(final int n) {
            return new SStress[n];
        }
    };
    
    /**
     * Declares no members here, so this class does not define what the state values mean.
     */
    public interface STATE
    {
    }
}
