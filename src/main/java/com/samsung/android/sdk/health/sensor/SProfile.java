/*
 * Holds a user profile snapshot and passes it through a Parcel: height, weight, age, a birthday,
 * and numeric codes for gender, units and activity class. The values are written as a timestamp,
 * two floats, six ints, a long birthday and the inherited bundle. readFromParcel reads that exact
 * sequence, so both methods must keep the same order. The nested interfaces declare no members
 * here.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SProfile extends Health implements Parcelable
{
    public long timestamp;
    public float height;
    public float weight;
    /**
     * gender and the unit and activityClass fields are plain int codes, and nothing in this class
     * checks their range.
     */
    public int gender;
    public int age;
    public int distanceUnit;
    public int weightUnit;
    public int heightUnit;
    public int activityClass;
    /**
     * birthday is a long, written after the ints and before the bundle.
     */
    public long birthday;
    
    /**
     * All fields start at their type's MAX_VALUE, so an unset field cannot be mistaken for zero.
     */
    public SProfile() {
        super();
        this.timestamp = Long.MAX_VALUE;
        this.height = Float.MAX_VALUE;
        this.weight = Float.MAX_VALUE;
        this.gender = Integer.MAX_VALUE;
        this.age = Integer.MAX_VALUE;
        this.distanceUnit = Integer.MAX_VALUE;
        this.weightUnit = Integer.MAX_VALUE;
        this.heightUnit = Integer.MAX_VALUE;
        this.activityClass = Integer.MAX_VALUE;
        this.birthday = Long.MAX_VALUE;
    }
    
    public SProfile(final Parcel parcel) {
        super();
        this.timestamp = Long.MAX_VALUE;
        this.height = Float.MAX_VALUE;
        this.weight = Float.MAX_VALUE;
        this.gender = Integer.MAX_VALUE;
        this.age = Integer.MAX_VALUE;
        this.distanceUnit = Integer.MAX_VALUE;
        this.weightUnit = Integer.MAX_VALUE;
        this.heightUnit = Integer.MAX_VALUE;
        this.activityClass = Integer.MAX_VALUE;
        this.birthday = Long.MAX_VALUE;
        this.readFromParcel(parcel);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Called only from the Parcel constructor after the defaults are set; each read overwrites one
     * of them.
     */
    private void readFromParcel(final Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.height = parcel.readFloat();
        this.weight = parcel.readFloat();
        this.gender = parcel.readInt();
        this.age = parcel.readInt();
        this.distanceUnit = parcel.readInt();
        this.weightUnit = parcel.readInt();
        this.heightUnit = parcel.readInt();
        this.activityClass = parcel.readInt();
        this.birthday = parcel.readLong();
        this.bundle = parcel.readBundle();
    }
    
    public String toString() {
        // The timestamp is printed both raw and through Health.TimeChange.formatTimestamp;
        // birthday is printed raw only.
        return "[PROFILE] time=" + this.timestamp + ", " + Health.TimeChange.formatTimestamp(this.timestamp) + ", height=" + this.height + ", weight = " + this.weight + ", gender =" + this.gender + ", age = " + this.age + ", distanceUnit =" + this.distanceUnit + ", weightUnit = " + this.weightUnit + ", heightUnit =" + this.heightUnit + ", activityClass = " + this.activityClass + ", birthday =" + this.birthday;
    }
    
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeLong(this.timestamp);
        parcel.writeFloat(this.height);
        parcel.writeFloat(this.weight);
        parcel.writeInt(this.gender);
        parcel.writeInt(this.age);
        parcel.writeInt(this.distanceUnit);
        parcel.writeInt(this.weightUnit);
        parcel.writeInt(this.heightUnit);
        parcel.writeInt(this.activityClass);
        parcel.writeLong(this.birthday);
        parcel.writeBundle(this.bundle);
    }
    
    public static final Parcelable.Creator<SProfile> CREATOR = new Parcelable.Creator<SProfile>() {
        public SProfile createFromParcel(final Parcel parcel) {
            return new SProfile(parcel);
        }
        
        public SProfile[] newArray(final int n) {
            return new SProfile[n];
        }
    };
    
    /**
     * This interface and the ones after it declare no constants or methods in this class.
     */
    public interface ActivityType
    {
    }
    
    public interface DistanceUnit
    {
    }
    
    public interface Gender
    {
    }
    
    public interface HeightUnit
    {
    }
    
    public interface WeightUnit
    {
    }
}
