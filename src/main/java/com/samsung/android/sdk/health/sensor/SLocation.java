/*
 * Represents one position fix and moves it through a Parcel: a time, coordinates, accuracy, speed,
 * heading, an optional SExtra and a Bundle of its own. It writes locationBundle and not the
 * inherited bundle, so the inherited bundle is not carried across. readFromParcel mirrors
 * writeToParcel field by field, so the two methods must change in step.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SLocation extends Health implements Parcelable
{
    public long timestamp;
    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    public float speed;
    public float heading;
    public SExtra extra;
    public Bundle locationBundle;
    
    /**
     * Numeric fields start at their type's MAX_VALUE and both object fields at null.
     */
    public SLocation() {
        this.timestamp = Long.MAX_VALUE;
        this.latitude = Double.MAX_VALUE;
        this.longitude = Double.MAX_VALUE;
        this.altitude = Double.MAX_VALUE;
        this.accuracy = Float.MAX_VALUE;
        this.speed = Float.MAX_VALUE;
        this.heading = Float.MAX_VALUE;
        this.extra = null;
        this.locationBundle = null;
    }
    
    public SLocation(final Parcel parcel) {
        this.timestamp = Long.MAX_VALUE;
        this.latitude = Double.MAX_VALUE;
        this.longitude = Double.MAX_VALUE;
        this.altitude = Double.MAX_VALUE;
        this.accuracy = Float.MAX_VALUE;
        this.speed = Float.MAX_VALUE;
        this.heading = Float.MAX_VALUE;
        this.extra = null;
        this.locationBundle = null;
        this.readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    private void readFromParcel(final Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.altitude = parcel.readDouble();
        this.accuracy = parcel.readFloat();
        this.speed = parcel.readFloat();
        this.heading = parcel.readFloat();
        // Uses SExtra's class loader so the nested parcelable class can be found; a null extra
        // written by writeToParcel comes back as null.
        this.extra = (SExtra)parcel.readParcelable(SExtra.class.getClassLoader());
        this.locationBundle = parcel.readBundle();
    }
    
    public String toString() {
        String s = null;
        // extra may be null, in which case the text shows null instead of calling toString on it.
        if (this.extra != null) {
            s = this.extra.toString();
        }
        return "[LOCATION] (time : " + this.timestamp + Health.TimeChange.formatTimestamp(this.timestamp) + ", latitude: " + this.latitude + ", longitude:" + this.longitude + ", altitude:" + this.altitude + ", accuracy:" + this.accuracy + ", speed:" + this.speed + ", heading:" + this.heading + ", extra : " + s + ")";
    }
    
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeLong(this.timestamp);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeDouble(this.altitude);
        parcel.writeFloat(this.accuracy);
        parcel.writeFloat(this.speed);
        parcel.writeFloat(this.heading);
        // writeParcelable records the concrete class name ahead of the content, which lets
        // readParcelable rebuild an SExtra.
        parcel.writeParcelable(this.extra, n);
        parcel.writeBundle(this.locationBundle);
    }
    
    /**
     * Android unmarshalling looks up this static field, and createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<SLocation> CREATOR = new Parcelable.Creator<SLocation>() {
        public SLocation createFromParcel(final Parcel parcel) {
            return new SLocation(parcel);
        }
        
        public SLocation[] newArray(final int n) {
            return new SLocation[n];
        }
    };
}
