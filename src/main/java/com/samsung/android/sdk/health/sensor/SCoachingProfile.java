/*
 * Parcelable set of coaching goals. The default constructor sets every field to its type's largest
 * value. readFromParcel and writeToParcel handle the fields in declaration order: type, timeStamp,
 * timeGoal, the three float goals and trainingEffectTimeGoal, then the inherited bundle. Changing
 * either order without the other shifts every later value.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SCoachingProfile extends Health implements Parcelable {
    public int type;

    public long timeStamp;

    public long timeGoal;

    public float distanceGoal;

    public float calorieGoal;

    public float trainingEffectIntensityGoal;

    public long trainingEffectTimeGoal;

    public SCoachingProfile() {
        type = Integer.MAX_VALUE;
        timeStamp = Long.MAX_VALUE;
        timeGoal = Long.MAX_VALUE;
        distanceGoal = Float.MAX_VALUE;
        calorieGoal = Float.MAX_VALUE;
        trainingEffectIntensityGoal = Float.MAX_VALUE;
        trainingEffectTimeGoal = Long.MAX_VALUE;
    }

    /**
     * Every field, including bundle, comes from the parcel, so the defaults of the no-argument
     * constructor are not applied.
     */
    public SCoachingProfile(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SCoachingProfile> CREATOR = new Parcelable.Creator<SCoachingProfile>() {
        @Override
        public SCoachingProfile createFromParcel(Parcel in) {
            return new SCoachingProfile(in);
        }

        @Override
        public SCoachingProfile[] newArray(int size) {
            return new SCoachingProfile[size];
        }
    };

    private void readFromParcel(Parcel in) {
        type = in.readInt();
        timeStamp = in.readLong();
        timeGoal = in.readLong();
        distanceGoal = in.readFloat();
        calorieGoal = in.readFloat();
        trainingEffectIntensityGoal = in.readFloat();
        trainingEffectTimeGoal = in.readLong();
        // bundle is read last to match its position in writeToParcel.
        bundle = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Field values are printed raw; timeStamp is not passed through
        // TimeChange.formatTimestamp.
        String result = "[SCoachingProfile]\n type =" + type + ", timpStamp = " + timeStamp + ", timeGoal =" + timeGoal + ", distanceGoal = " + distanceGoal + ", caloryGoal=" + calorieGoal + ", trainingEffectIntencityGoal=" + trainingEffectIntensityGoal + ", trainingEffectTimeGoal= " + trainingEffectTimeGoal;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(timeStamp);
        dest.writeLong(timeGoal);
        dest.writeFloat(distanceGoal);
        dest.writeFloat(calorieGoal);
        dest.writeFloat(trainingEffectIntensityGoal);
        dest.writeLong(trainingEffectTimeGoal);
        // A null bundle is written here and later read back as null.
        dest.writeBundle(bundle);
    }

    public interface EXERCISE_TYPE {
    }
}
