package com.samsung.android.app.atracker.graph;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step record: time, step, calorie and distance, then the active value (DB column 5), goal
 * and day count. Callers name one value in several ways, so each name of a group is a field of its
 * own, and the constructors and setters fill the whole group: {timestamp, time, date},
 * {step, steps}, {calorie, calories}, {totalStep, level, flag, movementTime}.
 */
public class ActivityRecord implements Parcelable {

	public long timestamp;
	public long time;
	public long date;
	public long step;
	public long steps;
	public long calorie;
	public long calories;
	public long distance;
	public long goal;
	public int totalStep;
	public int level;
	public int flag;
	public int movementTime;
	public int dayCount;
	public long extra;

	private long stopTime;
	private long runTime;
	private long walkTime;

	public ActivityRecord() {
	}

	public ActivityRecord(long time, long step, long calorie, long distance) {
		setTime(time);
		setStep(step);
		setCalorie(calorie);
		setDistance(distance);
	}

	public ActivityRecord(long time, long step, long calorie, long distance, int level) {
		this(time, step, calorie, distance);
		setLevel(level);
	}

	public ActivityRecord(long time, long step, long calorie, long distance, int level, long extra) {
		this(time, step, calorie, distance, level);
		this.extra = extra;
	}

	public ActivityRecord(long date, long step, long calorie, long distance, long goal, int flag,
			int dayCount) {
		this(date, step, calorie, distance, flag);
		this.goal = goal;
		this.dayCount = dayCount;
	}

	private ActivityRecord(Parcel in) {
		this(in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readInt(),
				in.readInt());
		extra = in.readLong();
		stopTime = in.readLong();
		runTime = in.readLong();
		walkTime = in.readLong();
	}

	/**
	 * Zeroes every value and returns this record.
	 */
	public ActivityRecord withDefaults() {
		setTime(0);
		setStep(0);
		setCalorie(0);
		setDistance(0);
		setLevel(0);
		goal = 0;
		dayCount = 0;
		extra = 0;
		stopTime = 0;
		runTime = 0;
		walkTime = 0;
		return this;
	}

	public ActivityRecord createBlank() {
		return withDefaults();
	}

	public void setTimestamp(long timestamp) {
		setTime(timestamp);
	}

	public void setTime(long time) {
		this.timestamp = time;
		this.time = time;
		this.date = time;
	}

	public void setDate(long date) {
		setTime(date);
	}

	public void setStep(long step) {
		this.step = step;
		this.steps = step;
	}

	public void setSteps(long steps) {
		setStep(steps);
	}

	public void setCalorie(long calorie) {
		this.calorie = calorie;
		this.calories = calorie;
	}

	public void setCalories(long calories) {
		setCalorie(calories);
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public void setGoal(long goal) {
		this.goal = goal;
	}

	public void setLevel(int level) {
		this.totalStep = level;
		this.level = level;
		this.flag = level;
		this.movementTime = level;
	}

	public void setTotalStep(int totalStep) {
		setLevel(totalStep);
	}

	public void setFlag(int flag) {
		setLevel(flag);
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}

	public void setWalkTime(long walkTime) {
		this.walkTime = walkTime;
	}

	public long getStep() {
		return step;
	}

	public long getDistance() {
		return distance;
	}

	public long getTimeMillis() {
		return date;
	}

	/**
	 * The value a history row shows: the step count.
	 */
	public long getValue() {
		return step;
	}

	public long getGoal() {
		return goal;
	}

	public long getStopTime() {
		return stopTime;
	}

	public long getRunTime() {
		return runTime;
	}

	public long getWalkTime() {
		return walkTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes one value per group, in the order the seven-value constructor reads them back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timestamp);
		dest.writeLong(step);
		dest.writeLong(calorie);
		dest.writeLong(distance);
		dest.writeLong(goal);
		dest.writeInt(totalStep);
		dest.writeInt(dayCount);
		dest.writeLong(extra);
		dest.writeLong(stopTime);
		dest.writeLong(runTime);
		dest.writeLong(walkTime);
	}

	public static final Parcelable.Creator<ActivityRecord> CREATOR = new Parcelable.Creator<ActivityRecord>() {
		@Override
		public ActivityRecord createFromParcel(Parcel in) {
			return new ActivityRecord(in);
		}

		@Override
		public ActivityRecord[] newArray(int size) {
			return new ActivityRecord[size];
		}
	};
}
