/*
 * Parcelable goal record of type, time, goal and isAchieved. The default constructor sets all four
 * to their type's largest value, and they are parceled in declaration order before the inherited
 * bundle.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SGoal extends Health implements Parcelable {
    public int type;

    public long time;

    public int goal;

    public int isAchieved;

    public SGoal() {
        type = Integer.MAX_VALUE;
        time = Long.MAX_VALUE;
        goal = Integer.MAX_VALUE;
        isAchieved = Integer.MAX_VALUE;
    }

    public SGoal(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SGoal> CREATOR = new Parcelable.Creator<SGoal>() {
        @Override
        public SGoal createFromParcel(Parcel in) {
            return new SGoal(in);
        }

        @Override
        public SGoal[] newArray(int size) {
            return new SGoal[size];
        }
    };

    /**
     * The read order must match writeToParcel: int, long, two ints, then the bundle.
     */
    private void readFromParcel(Parcel in) {
        type = in.readInt();
        time = in.readLong();
        goal = in.readInt();
        isAchieved = in.readInt();
        bundle = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // time is printed as a raw number, without TimeChange formatting.
        String result = "[SGoal]\n type =" + type + ", time = " + time + ", goal =" + goal + ", isAcheived = " + isAchieved;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(time);
        dest.writeInt(goal);
        dest.writeInt(isAchieved);
        // A null bundle is written here and read back as null.
        dest.writeBundle(bundle);
    }

    public interface GoalType {
    }
}
