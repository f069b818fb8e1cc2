/*
 * Parcelable set of distance, time, speed, calorie and step values. Unlike the other Health
 * subclasses here, it parcels its own extras Bundle and never writes the inherited bundle, so that
 * bundle does not survive a parcel round trip. writeToParcel and readFromParcel both place
 * averageSpeed after the four distances and before the three times, not in declaration order, so
 * both must change together.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SExtra extends Health implements Parcelable {
    public float totalDistance;
    public float inclineDistance;
    public float declineDistance;
    public float flatDistance;
    public long inclineTime;
    public long declineTime;
    public long flatTime;
    public float averageSpeed;

    public float consumedCalorie;

    public int stepCount;

    public Bundle extras;

    /**
     * Every numeric field starts at its type's largest value, and extras starts at null.
     */
    public SExtra() {
        totalDistance = Float.MAX_VALUE;
        inclineDistance = Float.MAX_VALUE;
        declineDistance = Float.MAX_VALUE;
        flatDistance = Float.MAX_VALUE;
        inclineTime = Long.MAX_VALUE;
        declineTime = Long.MAX_VALUE;
        flatTime = Long.MAX_VALUE;
        averageSpeed = Float.MAX_VALUE;
        consumedCalorie = Float.MAX_VALUE;
        stepCount = Integer.MAX_VALUE;
        extras = null;
    }

    public SExtra(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SExtra> CREATOR =
            new Parcelable.Creator<SExtra>() {
                @Override
                public SExtra createFromParcel(Parcel source) {
                    return new SExtra(source);
                }

                @Override
                public SExtra[] newArray(int size) {
                    return new SExtra[size];
                }
            };

    private void readFromParcel(Parcel in) {
        totalDistance = in.readFloat();
        inclineDistance = in.readFloat();
        declineDistance = in.readFloat();
        flatDistance = in.readFloat();
        // averageSpeed is read fifth, matching its write position rather than its place in the
        // declarations.
        averageSpeed = in.readFloat();
        inclineTime = in.readLong();
        declineTime = in.readLong();
        flatTime = in.readLong();
        consumedCalorie = in.readFloat();
        stepCount = in.readInt();
        // extras, not the inherited bundle, is read last; a null extras written by writeToParcel
        // reads back as null.
        extras = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Each value is printed raw, with no timestamp formatting, and extras is not printed.
        String result = "[Location Extra] totalDistance : " + totalDistance + ", inclineDistance: " + inclineDistance + ", declineDistance:" + declineDistance + ", flatDistance:" + flatDistance + ", averageSpeed:" + averageSpeed + ", inclineTime" + inclineTime + ", declineTime:" + declineTime + ", flatTime:" + flatTime + ", consumedCalorie:" + consumedCalorie + " , stepCount = " + stepCount;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(totalDistance);
        dest.writeFloat(inclineDistance);
        dest.writeFloat(declineDistance);
        dest.writeFloat(flatDistance);
        dest.writeFloat(averageSpeed);
        dest.writeLong(inclineTime);
        dest.writeLong(declineTime);
        dest.writeLong(flatTime);
        dest.writeFloat(consumedCalorie);
        dest.writeInt(stepCount);
        dest.writeBundle(extras);
    }
}
