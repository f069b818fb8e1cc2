/*
 * Parcelable set of coaching result values. The default constructor sets each field to its type's
 * largest value. The Parcel constructor fills the fields through readFromParcel, which reads
 * endTime, distance, the three ete ints and the inherited bundle in the order writeToParcel writes
 * them.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SCoachingResult extends Health implements Parcelable {
    public long endTime;
    public double distance;
    public int eteTrainingLoadPeak;
    public int eteMaxMet;
    public int eteResourceRecovery;

    public SCoachingResult() {
        endTime = Long.MAX_VALUE;
        distance = Double.MAX_VALUE;
        eteTrainingLoadPeak = Integer.MAX_VALUE;
        eteMaxMet = Integer.MAX_VALUE;
        eteResourceRecovery = Integer.MAX_VALUE;
    }

    public SCoachingResult(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SCoachingResult> CREATOR = new Parcelable.Creator<SCoachingResult>() {
        @Override
        public SCoachingResult createFromParcel(Parcel in) {
            return new SCoachingResult(in);
        }

        @Override
        public SCoachingResult[] newArray(int size) {
            return new SCoachingResult[size];
        }
    };

    private void readFromParcel(Parcel in) {
        endTime = in.readLong();
        // distance is a double, read with readDouble to match writeDouble; reading any other width
        // here would shift all later fields.
        distance = in.readDouble();
        eteTrainingLoadPeak = in.readInt();
        eteMaxMet = in.readInt();
        eteResourceRecovery = in.readInt();
        bundle = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // endTime is printed twice: raw, then formatted in brackets by TimeChange.formatTimestamp.
        String result = "[COACHINGRESULT]\n endTime =" + endTime + TimeChange.formatTimestamp(endTime) + ", distance = " + distance + ", eteTrainingLoadPeak =" + eteTrainingLoadPeak + ", eteMaxMET = " + eteMaxMet + ", eteResourceRecovery =" + eteResourceRecovery;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(endTime);
        dest.writeDouble(distance);
        dest.writeInt(eteTrainingLoadPeak);
        dest.writeInt(eteMaxMet);
        dest.writeInt(eteResourceRecovery);
        // The bundle goes last, matching readFromParcel.
        dest.writeBundle(bundle);
    }
}
