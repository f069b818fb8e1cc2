/*
 * Holds one raw heart-rate sample, a sampling time and a rate, and parcels it as a long, an int
 * and the inherited bundle, which are read back in that same order.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SHeartRateRawData extends Health implements Parcelable
{
    public long samplingTime;
    public int heartRate;
    
    /**
     * Both fields start at MAX_VALUE until they are assigned or read.
     */
    public SHeartRateRawData() {
        super();
        this.samplingTime = Long.MAX_VALUE;
        this.heartRate = Integer.MAX_VALUE;
    }
    
    public SHeartRateRawData(final Parcel parcel) {
        super();
        this.samplingTime = Long.MAX_VALUE;
        this.heartRate = Integer.MAX_VALUE;
        this.readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(final Parcel parcel) {
        this.samplingTime = parcel.readLong();
        this.heartRate = parcel.readInt();
        this.bundle = parcel.readBundle();
    }
    
    public String toString() {
        return "[HeartRateMonitor HeartRateRawData] samplingTime : " + this.samplingTime + ", " + "heartRate: " + this.heartRate;
    }
    
    /**
     * Also runs for each element when SHeartRateMonitor writes its sample array; there the copy it
     * receives carries only samplingTime and heartRate.
     */
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeLong(this.samplingTime);
        parcel.writeInt(this.heartRate);
        parcel.writeBundle(this.bundle);
    }
    
    /**
     * Lets readParcelableArray in SHeartRateMonitor rebuild each sample through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SHeartRateRawData> CREATOR = new Parcelable.Creator<SHeartRateRawData>() {
        public SHeartRateRawData createFromParcel(final Parcel parcel) {
            return new SHeartRateRawData(parcel);
        }
        
        public SHeartRateRawData[] newArray(final int n) {
            return new SHeartRateRawData[n];
        }
    };
}
