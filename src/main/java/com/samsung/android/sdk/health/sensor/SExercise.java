/*
 * Parcelable exercise record that nests an SCoachingResult and an array of SLocation values. The
 * default constructor sets the scalars to their type's largest value, except type, which starts at
 * 10002, and leaves both nested values null. writeToParcel and readFromParcel share one order:
 * seven scalars, the coaching result, the location array, then the inherited bundle. Null nested
 * values are written as nulls and read back as null.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SExercise extends Health implements Parcelable {
    public long time;

    public int type;

    public long duration;

    public double calorie;

    public double heartRate;

    public double distance;

    public int fitnessLevel;

    public SCoachingResult coachingResult;
    public SLocation[] locations;

    public SExercise() {
        time = Long.MAX_VALUE;
        type = 10002;
        duration = Long.MAX_VALUE;
        calorie = Double.MAX_VALUE;
        heartRate = Double.MAX_VALUE;
        distance = Double.MAX_VALUE;
        fitnessLevel = Integer.MAX_VALUE;
        coachingResult = null;
        locations = null;
    }

    public SExercise(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SExercise> CREATOR = new Parcelable.Creator<SExercise>() {
        @Override
        public SExercise createFromParcel(Parcel in) {
            return new SExercise(in);
        }

        @Override
        public SExercise[] newArray(int size) {
            return new SExercise[size];
        }
    };

    private void readFromParcel(Parcel in) {
        time = in.readLong();
        type = in.readInt();
        duration = in.readLong();
        calorie = in.readDouble();
        heartRate = in.readDouble();
        distance = in.readDouble();
        fitnessLevel = in.readInt();
        // The class loader lets the parcel rebuild the nested SCoachingResult through its CREATOR.
        coachingResult = (SCoachingResult) in.readParcelable(SCoachingResult.class.getClassLoader());
        // readParcelableArray returns a Parcelable[], which cannot be cast to SLocation[] as a
        // whole, so each element is cast into a new SLocation array.
        Parcelable lpArr[] = in.readParcelableArray(SLocation.class.getClassLoader());
        if (lpArr != null) {
            SLocation ldArr[] = new SLocation[lpArr.length];
            for (int i = 0; i < lpArr.length; ++i) {
                ldArr[i] = (SLocation) lpArr[i];
            }
            locations = ldArr;
        } else {
            locations = null;
        }
        bundle = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder ldString = new StringBuilder();
        if (locations != null) {
            for (int i = 0; i < locations.length; ++i) {
                if (locations[i] != null) {
                    ldString.append(locations[i].toString());
                }
            }
        }
        // A missing coaching result prints as "null". Locations are joined with no separator, and
        // null entries are skipped.
        String cResult = (coachingResult != null) ? coachingResult.toString() : null;
        // ldString is never null, so gps is an empty string when there are no locations.
        String gps = (ldString != null) ? ldString.toString() : null;
        String result = "[EXERCISE] type=" + type + " time=" + time + TimeChange.formatTimestamp(time) + ", duration = " + duration + ", calorie =" + calorie + ", heartRate = " + heartRate + ", distance =" + distance + ", fitnessLevel = " + fitnessLevel + ", coachingResult =" + cResult + ", GPS = " + gps;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(type);
        dest.writeLong(duration);
        dest.writeDouble(calorie);
        dest.writeDouble(heartRate);
        dest.writeDouble(distance);
        dest.writeInt(fitnessLevel);
        dest.writeParcelable(coachingResult, flags);
        // The null branch still writes a marker, so readParcelableArray in readFromParcel returns
        // null and the bundle that follows stays aligned.
        if (locations != null) {
            SLocation lpArr[] = new SLocation[locations.length];
            for (int i = 0; i < locations.length; ++i) {
                lpArr[i] = locations[i];
            }
            dest.writeParcelableArray(lpArr, flags);
        } else {
            dest.writeParcelableArray(null, flags);
        }
        dest.writeBundle(bundle);
    }

    public interface FitnessLevel {
    }

    public interface ExerciseInfoType {
    }
}
