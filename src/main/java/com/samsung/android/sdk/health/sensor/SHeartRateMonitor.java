/*
 * Carries one heart-rate reading and an optional array of raw samples across Android process
 * boundaries by flattening them into a Parcel. writeToParcel emits the scalar fields, then the
 * sample array, then the inherited bundle, in a fixed order. The Parcel constructor, reached
 * through CREATOR, calls readFromParcel, which reads them back in that same order. Any field that
 * is added, removed or moved must therefore change in both methods together.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SHeartRateMonitor extends Health implements Parcelable {
    public long timestamp;
    public int heartRate;
    public long eventTime;
    public long interval;
    public float snr;
    public int snrUnit;
    public SHeartRateRawData[] rawDataArray;
    
    /**
     * Every scalar field starts at its type's MAX_VALUE and the sample array at null, so a field
     * never assigned stays apart from a real zero.
     */
    public SHeartRateMonitor() {
        this.timestamp = Long.MAX_VALUE;
        this.heartRate = Integer.MAX_VALUE;
        this.eventTime = Long.MAX_VALUE;
        this.interval = Long.MAX_VALUE;
        this.snr = Float.MAX_VALUE;
        this.snrUnit = Integer.MAX_VALUE;
        this.rawDataArray = null;
    }
    
    /**
     * Sets the same defaults as the no-argument constructor, then readFromParcel overwrites each
     * field from the parcel.
     */
    public SHeartRateMonitor(Parcel parcel) {
        this.timestamp = Long.MAX_VALUE;
        this.heartRate = Integer.MAX_VALUE;
        this.eventTime = Long.MAX_VALUE;
        this.interval = Long.MAX_VALUE;
        this.snr = Float.MAX_VALUE;
        this.snrUnit = Integer.MAX_VALUE;
        this.rawDataArray = null;
        this.readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(final Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.heartRate = parcel.readInt();
        this.eventTime = parcel.readLong();
        this.interval = parcel.readLong();
        this.snr = parcel.readFloat();
        this.snrUnit = parcel.readInt();
        // readParcelableArray yields a Parcelable[] whose runtime type is not SHeartRateRawData[],
        // so the elements are cast one by one into a new typed array; a null array written by
        // writeToParcel reads back as null.
        final Parcelable[] parcelableArray = parcel.readParcelableArray(SHeartRateRawData.class.getClassLoader());
        if (parcelableArray != null) {
            final SHeartRateRawData[] rawDataArray = new SHeartRateRawData[parcelableArray.length];
            for (int i = 0; i < parcelableArray.length; ++i) {
                rawDataArray[i] = (SHeartRateRawData) parcelableArray[i];
            }
            this.rawDataArray = rawDataArray;
        }
        else {
            this.rawDataArray = null;
        }
        // The bundle is read last because writeToParcel writes it after the sample array.
        this.bundle = parcel.readBundle();
    }
    
    @Override
    public String toString() {
        // The raw samples and the bundle are left out of this text.
        return "[HeartRateMonitor] time =" + this.timestamp + ", " + Health.TimeChange.formatTimestamp(this.timestamp) + ", heartRate =" + this.heartRate + ", eventTime =" + this.eventTime + ", interval =" + this.interval + ", SNR =" + this.snr + ", SNRUnit =" + this.snrUnit;
    }
    
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.heartRate);
        parcel.writeLong(this.eventTime);
        parcel.writeLong(this.interval);
        parcel.writeFloat(this.snr);
        parcel.writeInt(this.snrUnit);
        if (this.rawDataArray != null) {
            // Only the sampling time and heart rate of each raw sample are copied, not its bundle
            final SHeartRateRawData[] array = new SHeartRateRawData[this.rawDataArray.length];
            for (int i = 0; i < this.rawDataArray.length; ++i) {
                array[i] = new SHeartRateRawData();
                array[i].samplingTime = this.rawDataArray[i].samplingTime;
                array[i].heartRate = this.rawDataArray[i].heartRate;
            }
            // writeParcelableArray passes the flags argument on to each sample's writeToParcel.
            parcel.writeParcelableArray(array, n);
        }
        else {
            parcel.writeParcelableArray(null, n);
        }
        parcel.writeBundle(this.bundle);
    }
    
    public static final Parcelable.Creator<SHeartRateMonitor> CREATOR = new Parcelable.Creator<SHeartRateMonitor>() {
        public SHeartRateMonitor createFromParcel(final Parcel parcel) {
            return new SHeartRateMonitor(parcel);
        }
        
        public SHeartRateMonitor[] newArray(final int n) {
            return new SHeartRateMonitor[n];
        }
    };
}
