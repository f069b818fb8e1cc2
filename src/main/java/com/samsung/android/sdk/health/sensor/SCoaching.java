/*
 * Parcelable set of coaching values. The default constructor puts each field at its type's largest
 * value, 0xFFFF for the two chars. The Parcel constructor takes every field from a parcel through
 * readFromParcel. writeToParcel and readFromParcel must use the same order: the two chars as one
 * array, then the longs and ints in field order, then the inherited bundle. CREATOR lets Android
 * rebuild instances from a Parcel.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SCoaching extends Health implements Parcelable {
    public char ac;

    public char maxHeartRate;

    public long maxMet;
    public int resourceRecovery;
    public long startDate;
    public int trainingLevel;
    public long lastTrainingLevelUpdate;
    public int previousTrainingLevel;
    public int previousToPreviousTrainingLevel;
    public int latestFeedbackPhraseNumber;
    public long latestExerciseTime;

    public SCoaching() {
        ac = (char) 0xFFFF;
        maxHeartRate = (char) 0xFFFF;
        maxMet = Long.MAX_VALUE;
        resourceRecovery = Integer.MAX_VALUE;
        startDate = Long.MAX_VALUE;
        trainingLevel = Integer.MAX_VALUE;
        lastTrainingLevelUpdate = Long.MAX_VALUE;
        previousTrainingLevel = Integer.MAX_VALUE;
        previousToPreviousTrainingLevel = Integer.MAX_VALUE;
        latestFeedbackPhraseNumber = Integer.MAX_VALUE;
        latestExerciseTime = Long.MAX_VALUE;
    }

    /**
     * No defaults are set here; readFromParcel overwrites every field, including the inherited
     * bundle.
     */
    public SCoaching(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SCoaching> CREATOR = new Parcelable.Creator<SCoaching>() {
        @Override
        public SCoaching createFromParcel(Parcel in) {
            return new SCoaching(in);
        }

        @Override
        public SCoaching[] newArray(int size) {
            return new SCoaching[size];
        }
    };

    private void readFromParcel(Parcel in) {
        // The array length must be 2 to match the array writeToParcel writes; readCharArray
        // expects the stored length to equal this array's length.
        char[] ch = new char[2];

        in.readCharArray(ch);

        ac = ch[0];
        maxHeartRate = ch[1];

        maxMet = in.readLong();
        resourceRecovery = in.readInt();
        startDate = in.readLong();
        trainingLevel = in.readInt();
        lastTrainingLevelUpdate = in.readLong();
        previousTrainingLevel = in.readInt();
        previousToPreviousTrainingLevel = in.readInt();
        latestFeedbackPhraseNumber = in.readInt();
        latestExerciseTime = in.readLong();
        // The bundle is read last because writeToParcel writes it last; a null bundle written
        // there reads back as null.
        bundle = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Both chars are printed as int values, so the default 0xFFFF prints 65535 and 200
        // prints 200. startDate appears twice, the second time with its formatted time.
        String result = "[COACHING VAR]\n ac =" + ((int) ac) + ", maxHeartRate = " + ((int) maxHeartRate) + ", maxMET =" + maxMet + ", recourceRecovery = " + resourceRecovery + ", startDate =" + startDate + ", trainingLevel = " + trainingLevel + ", startDate =" + startDate + TimeChange.formatTimestamp(startDate) + ", lastTrainingLevelUpdate = " + lastTrainingLevelUpdate + ", previousTrainingLevel =" + previousTrainingLevel + ", previousToPreviousTrainingLevel = " + previousToPreviousTrainingLevel + ", latestFeedbackPhraseNumber =" + latestFeedbackPhraseNumber + ", latestExerciseTime =" + latestExerciseTime + TimeChange.formatTimestamp(latestExerciseTime);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ac and maxHeartRate travel together as one two-char array, which is why readFromParcel
        // unpacks them by index.
        char[] ch = new char[2];
        ch[0] = ac;
        ch[1] = maxHeartRate;
        dest.writeCharArray(ch);
        dest.writeLong(maxMet);
        dest.writeInt(resourceRecovery);
        dest.writeLong(startDate);
        dest.writeInt(trainingLevel);
        dest.writeLong(lastTrainingLevelUpdate);
        dest.writeInt(previousTrainingLevel);
        dest.writeInt(previousToPreviousTrainingLevel);
        dest.writeInt(latestFeedbackPhraseNumber);
        dest.writeLong(latestExerciseTime);
        dest.writeBundle(bundle);
    }
}
