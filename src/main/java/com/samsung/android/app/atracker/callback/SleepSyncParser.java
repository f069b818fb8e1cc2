/*
 * Decodes sleep sync buffers from the band and stores them, and also keeps the sleep start and end
 * records and a related alarm. parseSleepData pairs each header marker with the tailer at the same
 * list position and reads a six-byte date header followed by 2-bit states packed four per byte.
 * decodeStates keeps the remapped states as a SleepBlock, while countState tallies awake and sleep
 * minutes into hourly SleepSummary objects through saveSleepSummary. saveToDb then merges the
 * summaries into sleep rows, writes each block as 60-character hourly digit strings, and clears
 * both lists. saveSleepStart, updateSleep, saveEveningRecord and saveNoonRecord keep the start and
 * end rows around noon, and scheduleAlarm and cancelAlarm manage a 17:59:59 broadcast.
 */
package com.samsung.android.app.atracker.callback;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.database.LabeledValue;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.app.atracker.service.SleepTimeReceiver;
import com.samsung.android.app.atracker.trophy.SleepRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SleepSyncParser {

	public static final String TAG = "[ActivityTracker]"
			+ "[" + SleepSyncParser.class.getSimpleName() + "]";

	private static SleepSyncParser instance;

	/**
	 * Each construction replaces the shared instance that getInstance returns.
	 */
	public SleepSyncParser() {
		super();
		instance = this;
	}

	public static SleepSyncParser getInstance() {
		if (instance == null)
			instance = new SleepSyncParser();
		return instance;
	}

	private static byte[] headerMarker = new byte[] { 0x6D, 0x6D, 0x6D, 0x6D }; // 'm' 'm' 'm' 'm'
	private static byte[] tailerMarker = new byte[] { 0x7F, 0x7F, 0x7F, 0x7F };

	/**
	 * Set by parseSleepData and read by findHeaders and the marker checks.
	 */
	byte[] rawData;
	/**
	 * parseSleepData pairs the i-th header with the i-th tailer.
	 */
	private ArrayList<Integer> headerIndexes; // List of Header Index
	private ArrayList<Integer> tailerIndexes; // List of Tailer Index

	/**
	 *  Sleep Information Table *
	 ********************************/

	private int awakeMinutes = 0; // Awake
	private int sleepMinutes = 0; // Sleep
	/**
	 * Count of state-2 minutes in the current hour; it is logged but not copied into SleepSummary.
	 */
	private int pedometerState = 0;

	private int parsedYear = 0; // Parsed time for Table Year
	private int parsedMonth = 0; // Parsed time for Table Month
	private int parsedDay = 0; // Parsed time for Table Day
	private int parsedHour = 0; // Parsed time for Table Hour

	/**
	 * Minutes counted in the current hour, seeded from header byte 4 by readHeader; when it
	 * reaches 60, countState closes the hour.
	 */
	private int minuteCount = 0;

	/********************************************************************************/

	public class SleepSummary {
		/**
		 * Start of the hour the counts belong to, built from the parsed header fields.
		 */
		public long timestamp;
		public int awakeMinutes;
		public int sleepMinutes;
	}

	/**
	 * Decoded states of one table, starting from its header time; durationMinutes counts the raw
	 * state-3 minutes and is later subtracted from timestamp to find where the states begin.
	 */
	public class SleepBlock {
		public long timestamp;
		public int durationMinutes;
		public int[] states;
	}
	
	private ArrayList<SleepSummary> summaries = new ArrayList<SleepSummary>();
	private ArrayList<SleepBlock> blocks = new ArrayList<SleepBlock>();

	/**************************************************************************************/

	private String toDigits(int digits[]) {
		StringBuilder sb = new StringBuilder();
		for (int value : digits) {
			sb.append(value);
		}

		return sb.toString();
	}

	/**
	 * Cuts value into 60-character hour strings. The first string is preceded by startPadLength
	 * '0' characters, because append(0x00) adds the int 0 as text, and the last is filled with '0'
	 * up to 60. Example: a pad of 45 and 80 states give 45 zeros plus 15 states, then 60 states,
	 * then 5 states plus 55 zeros. With no pad and an empty value the list is empty.
	 */
	private ArrayList<String> splitWithPadding(int startPadLength, String value) {
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> result = new ArrayList<String>();

		int index = startPadLength;

		for (int i = 0; i < startPadLength; i++) {
			buffer.append(0x00);
		}

		int length = value.length();
		for (int i = 0; i < length; i++) {
			buffer.append(value.charAt(i));

			index++;

			if (index == 60) {
				result.add(buffer.toString());

				buffer.delete(0, buffer.length());

				index = 0;
			}
		}

		if (buffer.length() > 0) {
			length = buffer.length();
			for (int i = length; i < 60; i++) {
				buffer.append(0x00);
			}
			result.add(buffer.toString());
		}

		return result;
	}

	/**
	 * Like splitWithPadding, but the first hour starts from the existing label in builder: each
	 * non-'0' state overwrites the label at startIndex, which advances with every character, and
	 * '0' states leave the label's character in place. After 60 − startIndex characters the first
	 * string is flushed; later characters are appended as plain 60-character chunks, and the last
	 * chunk is filled with '0'.
	 */
	private ArrayList<String> splitIntoBuilder(StringBuilder builder,
			int startIndex, String value) {
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> result = new ArrayList<String>();

		boolean isFirst = true;

		int index = startIndex;
		for (int i = 0; i < value.length(); i++) {
			if (isFirst == true) {
				if (value.charAt(i) != '0') {
					builder.setCharAt(startIndex, value.charAt(i));

					buffer.delete(0, buffer.length());
					buffer.append(builder.toString());

				}
			} else {
				buffer.append(value.charAt(i));
			}

			// While only '0' states have been seen, nothing has been copied yet, so the label is
			// copied in as the base of the first hour.
			if (buffer.length() <= 0 && isFirst == true) {
				buffer.delete(0, buffer.length());
				buffer.append(builder.toString());
			}

			index++;
			startIndex++;

			if (index == 60) {
				result.add(buffer.toString());

				buffer.delete(0, buffer.length());

				isFirst = false;

				index = 0;
			}

		}

		if (buffer.length() > 0) {
			final int length = buffer.length();

			for (int i = length; i < 60; i++) {
				buffer.append(0x00);
			}

			result.add(buffer.toString());
		}

		return result;
	}
	
	
	/**
	 * Stores one string per hour at the top of successive hours. The first overwrites the row whose
	 * _id is passed as timezone, and the rest are inserted as new rows.
	 */
	@SuppressWarnings("deprecation")
	private void storeHourlyData(long timestamp, int timezone, ArrayList<String> stateList) {

		// Example: a start of 02:45 with three strings stores them at 02:00, 03:00 and 04:00.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);

		AppLogger.logDebug(TAG, "Received Sync Time = " + DateUtils.formatFullDate(DateUtils.fromMillis(calendar.getTimeInMillis())));

		final int len = stateList.size();
		for (int i = 0; i < len; i++) {
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			if (i == 0) {
				BandConnectionManager.getTrackerDatabase().updateSleepSyncData(calendar.getTimeInMillis(), timezone,
						stateList.get(i));
			} else {
				BandConnectionManager.getTrackerDatabase().insertSleepSyncData(calendar.getTimeInMillis(), stateList.get(i));
			}

			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}
	}

	/**
	 * Same hour stepping as storeHourlyData, but every string, the first included, is inserted.
	 */
	@SuppressWarnings("deprecation")
	private void storeMinuteData(long timestamp, ArrayList<String> states) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);

		AppLogger.logDebug(TAG, "Received Sync Time = " + DateUtils.formatFullDate(calendar.getTimeInMillis()));

		final int len = states.size();
		for (int i = 0; i < len; i++) {
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			BandConnectionManager.getTrackerDatabase().insertSleepSyncData(calendar.getTimeInMillis(), states.get(i));

			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}
	}

	/**
	 * The length check comes first, so a match near the end of rawData cannot read past it.
	 */
	private boolean isHeaderAt(int pos) {
		if (pos + headerMarker.length <= rawData.length
				&& rawData[pos] == 0x6D && rawData[pos + 1] == 0x6D
				&& rawData[pos + 2] == 0x6D && rawData[pos + 3] == 0x6D) {
			return true;
		}
		return false;
	}

	private boolean isTailerAt(int pos) {
		if (pos + tailerMarker.length <= rawData.length
				&& rawData[pos] == 0x7F && rawData[pos + 1] == 0x7F
				&& rawData[pos + 2] == 0x7F && rawData[pos + 3] == 0x7F) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private void countState(int mState) {
		if (minuteCount >= 60) {
			saveSleepSummary();
			// Parse tm time +
			parsedHour++;
		}

		// State 3 is not counted as a minute
		if (mState != 3) {
			minuteCount++;
		}

		switch (mState) {
		case 0:
			awakeMinutes++;
			break;

		case 1:
			sleepMinutes++;
			break;

		case 2:
			pedometerState++;
			break;

		default:
			break;
		}
	}

	/**
	 * Bytes 0 to 4 seed the hour fields and minuteCount as signed bytes; decodeStates reads the
	 * same six header bytes again as a timestamp.
	 */
	private void readHeader(byte[] data) {

		parsedYear = data[0];
		parsedMonth = data[1];
		parsedDay = data[2];
		parsedHour = data[3];
		minuteCount = data[4];

		decodeStates(data);
	}

	/**
	 * States start at byte 6, four per byte, so the array holds 4 × (length − 6) entries. Example:
	 * a byte of 0xB4 (binary 10 11 01 00) yields raw states 2, 3, 1, 0, stored as 2, 0, 1, 3, and
	 * adds one minute to durationMinutes.
	 */
	private void decodeStates(byte[] data) {
		int startIdx = 6;
		byte[] temp = new byte[1];
		byte[] header = new byte[6];

		int sign;
		byte bit;

		int decode_len = data.length - header.length;

		int[] decodedStates = new int[decode_len * 4];
		int j = 0;

		System.arraycopy(data, 0, header, 0, header.length);
		long timeStamp = ByteTimeUtil.bytesToDateMillis(header);
		timeStamp = DateUtils.toLocalMillis(timeStamp);

		SleepBlock block = new SleepBlock();
		block.timestamp = timeStamp;

		
		for (int i = startIdx; i < data.length; i++) {
			System.arraycopy(data, i, temp, 0, 1);
			int sleepByte = bytesToInt(temp);

			// Each byte holds four 2-bit states, most significant first
			for (int k = 3; k >= 0; k--) {
				sign = sleepByte >>> 2 * k;
				bit = (byte) (sign & 0x03);
				countState(bit);

				// State 3 is stored as 0 and counted in the block duration; state 0 is stored as 3
				if (bit == 3) {
					decodedStates[j] = 0;
					block.durationMinutes++;

				} else {

					if (bit == 0) {
						decodedStates[j] = 3;
					} else {
						decodedStates[j] = bit;
					}					
				}

				j++;
			}
		}
		block.states = decodedStates;

		this.blocks.add(block);

	}

	/**
	 * Checks every byte position for both markers; parseSleepData pairs the two lists by position.
	 */
	private void findHeaders() {
		headerIndexes.clear();
		tailerIndexes.clear();
		for (int i = 0; i < rawData.length; i++) {

			if (isHeaderAt(i)) {
				headerIndexes.add(i);
				AppLogger.logDebug(
						TAG,
						"findHeader - header index : " + i);
			}

			if (isTailerAt(i)) {
				tailerIndexes.add(i);
				AppLogger.logDebug(
						TAG,
						"findHeader - tailer index : " + i);
			}
		}

		AppLogger.logDebug(
				TAG,
				"findHeader - header count : " + headerIndexes.size());
	}

	/**
	 * Builds the hour from text. An hour that countState has pushed past 23 rolls into the next
	 * day, because SimpleDateFormat is lenient by default. On a parse error the value stays -1
	 * before toLocalMillis. All four counters are reset for the next hour.
	 */
	private void saveSleepSummary() {
		//Make format using time stamp
		String timeStamp = "" + "20" + String.valueOf(parsedYear) + "-"
				+ String.valueOf(parsedMonth) + "-" + String.valueOf(parsedDay) + " "
				+ String.valueOf(parsedHour) + ":00";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date;
		long Millis = -1;
		try {
			date = format.parse(timeStamp);
			Millis = date.getTime();

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		SleepSummary summary = new SleepSummary();
		Millis = DateUtils.toLocalMillis(Millis);
		summary.timestamp = Millis;
		summary.awakeMinutes = awakeMinutes;
		summary.sleepMinutes = sleepMinutes;
		summaries.add(summary);
		AppLogger.logDebug(TAG,
				"Sleep Info : 20" + parsedYear + "/" + parsedMonth + "/" + parsedDay + " " + parsedHour
				+ ":" + "00" + " :: Sleep = "
				+ sleepMinutes + " mAwake = "
				+ awakeMinutes + "mStatePedo = "
				+ pedometerState + " Efficency = "
				+ 0);
		minuteCount = 0;
		sleepMinutes = 0;
		awakeMinutes = 0;
		pedometerState = 0;

	}

	/**
	 * Must run on a thread with a Looper, because it creates a Handler for the delayed completion
	 * notice.
	 */
	public void parseSleepData(byte[] data) {
		AppLogger.logVerbose(TAG, "<OnSleepReceiveCB>");
		PacketParser.logPacket(0, data);

		summaries.clear();
		blocks.clear();

		
		if (data != null) {
			headerIndexes = new ArrayList<Integer>();
			tailerIndexes = new ArrayList<Integer>();

			rawData = data;

			findHeaders();

			for (int i = 0; i < headerIndexes.size(); i++) {
				// Example: a header at 10 and its tailer at 40 give a 26-byte table, made of six
				// header bytes and 20 state bytes, or 80 states.
				int startIdx = headerIndexes.get(i) + headerMarker.length;
				int ii;
				try {
					int endIdx = tailerIndexes.get(i);
					ii = endIdx - startIdx;
				} catch (IndexOutOfBoundsException e) {
					// A header without a matching tailer ends the parse below, so the completion
					// notice is not posted.
					BandConnectionManager.setSyncMode(0);
					AppLogger.logError(TAG,
							"IndexOutOfBoundsException tableTailerList");

					ii = 0;
				}
				// A tailer at or before the table start also ends the whole parse, including any
				// later tables.
				if (ii < 1)
					return;

				byte[] table_data = new byte[ii];
				System.arraycopy(rawData, startIdx, table_data, 0,
						table_data.length);

				PacketParser.logPacket(0, table_data);

				readHeader(table_data);

				AppLogger.logDebug(
						TAG,
						"parseSleepData : mMinute = " + minuteCount);

				// Saves the last hour of a table even when it is shorter than 60 minutes; when
				// minuteCount is 0 every counter is 0 too, since each counted minute also raises
				// minuteCount.
				if (minuteCount > 0) {
					saveSleepSummary();
				}

			}
			
			// Sends the completion notice one second later, and only when the step parse has
			// marked the sync as successful.
			Handler Callback_handler = new Handler();
			Callback_handler.postDelayed(new Runnable() {
				public void run() {
					if (ATrackerService.getInstance().syncSucceeded)
						BandConnectionManager.peekInstance().notifySyncComplete(1);
				}
			}, 1000);

		}
		else {
			AppLogger.logError(TAG, "SetData Fail");
			BandConnectionManager.setSyncMode(0);
		}
	}

	/**
	 * Little-endian, with each byte read as unsigned: {0x34, 0x12} gives 0x1234, and a single byte
	 * gives 0 to 255.
	 */
	public int bytesToInt(byte[] b) {
		int result = 0;
		int temp = 0;

		for (int i = 0; i < b.length; i++) {
			temp = b[i] < 0 ? b[i] + 256 : b[i];
			result += temp << i * 8;
		}

		return result;
	}

	public void saveToDb() {
		AppLogger.logVerbose(
				TAG,
				"<SaveDataToDB>  dataList.size() = "
						+ summaries.size());

		int length = summaries.size();
		for(int i = 0; i < length; i++) {
			
			long timeStamp = summaries.get(i).timestamp;
			int awakeMinutes = summaries.get(i).awakeMinutes;
			int sleepMinutes = summaries.get(i).sleepMinutes;
			
			SleepRecord sleepRecord = new SleepRecord(timeStamp, awakeMinutes, sleepMinutes);

			AppLogger.logDebug(
					TAG,
					"<SaveDataToDB>\ttimestamp = " + timeStamp
					+ " awake = " + awakeMinutes
					+ " sleep = " + sleepMinutes);

			List<SleepRecord> sleepList = BandConnectionManager.getTrackerDatabase().getSleepsByDate(sleepRecord);
			AppLogger.logDebug(TAG, "Sleep List count = " + sleepList.size());

			if (sleepList.size() > 0) {
				int sleepAwakeCount = 0;
				int sleepSleepCount = 0;
				// The loop leaves the counts of the last returned row, which are then added to
				// this summary. Example: a stored 5 awake and 20 sleep plus a new 3 and 40 give 8
				// and 60.
				for (int j = 0; j < sleepList.size(); j++) {
					sleepAwakeCount = sleepList.get(j).getAwakeCount();
					sleepSleepCount = sleepList.get(j).getSleepCount();
				}

				sleepAwakeCount += awakeMinutes;
				sleepSleepCount += sleepMinutes;

				sleepRecord.setAwakeCount(sleepAwakeCount);
				sleepRecord.setSleepCount(sleepSleepCount);

				BandConnectionManager.getTrackerDatabase().updateSleep(
						BandConnectionManager.getTrackerDatabase().findSleepIdByDate(sleepRecord), sleepRecord);

			} else {
				BandConnectionManager.getTrackerDatabase().insertSleep(sleepRecord);
			}

		}

		// Sleep structure parse and Store sleepDB
		final int ll = blocks.size();
		for(int i = 0; i < ll; i++) {
			// When the anchor has a non-empty label, the first hour is merged into that label and
			// stored over the anchor row. Otherwise every hour is inserted as a new row.
			LabeledValue value = BandConnectionManager.getTrackerDatabase().getSyncData(blocks.get(i).timestamp);
			
			// The block timestamp is treated as its end. 03:10 with 25 minutes gives a start of
			// 02:45 and startIndex 45; the first hour string is stored at 02:00.
			long timeOffset = blocks.get(i).durationMinutes * 60000;
			if (value != null && value.label != null && value.label.length() > 0) {
				String states = toDigits(blocks.get(i).states);

				Date startDate = new Date(blocks.get(i).timestamp - timeOffset);
				int startIndex = startDate.getMinutes();

				StringBuilder builder = new StringBuilder(value.label);

				ArrayList<String> stateArrayList = new ArrayList<String>();
				stateArrayList.addAll(splitIntoBuilder(builder, startIndex, states));

				storeHourlyData(startDate.getTime(), value.code, stateArrayList);

			} else {
				// No label: split the states per hour, padding the start minute with zeros
				String states = toDigits(blocks.get(i).states);

				Date startDate = new Date(blocks.get(i).timestamp - timeOffset);
				int startIndex = startDate.getMinutes();

				StringBuilder builder = new StringBuilder();
				for(int j=0; j < startIndex; j++) {
					builder.append("0");
				}

				ArrayList<String> stateArrayList = new ArrayList<String>();

				stateArrayList.addAll(splitWithPadding(startIndex, states));

				storeMinuteData(startDate.getTime(), stateArrayList);
			}

		}


		
		blocks.clear();

		// Initialize data
		summaries.clear();
		blocks.clear();

		// Recomputes the day's sleep after all rows are written.
		ATrackerService.getInstance().updateDaySleep();
	}
	
	/**
	 * At or after noon the day is moved forward by one, so the range checked belongs to the
	 * following day. A start row with both times set to now is inserted only when none is found in
	 * that range.
	 */
	public void saveSleepStart()
	{
		CalendarHelper calendarHelper = new CalendarHelper(Calendar.getInstance());
		
		Calendar calendar = Calendar.getInstance();
		long mCurTime = calendar.getTimeInMillis(); 
		
		if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		long StartOfDay = calendar.getTimeInMillis();			
		long startTime = DateUtils.noonOfSeconds(StartOfDay);
		long endTime   = DateUtils.lastSecondBeforeNoon(calendarHelper.getNextDayMillis(StartOfDay));
		
		SleepRecord sleepRecord = new SleepRecord(mCurTime, mCurTime);
		
		AppLogger.logDebug(TAG, "SaveSleepStartTime " + DateUtils.formatFullDate(StartOfDay));
		
		
		
		if (BandConnectionManager.getTrackerDatabase() != null) {
			if (!BandConnectionManager.getTrackerDatabase().hasSleepInRange(StartOfDay, startTime, endTime)) {
				BandConnectionManager.getTrackerDatabase().insertSleepStartTime(sleepRecord);
			}
		}
		
		// The day shift leaves the hour unchanged, so the alarm is set only for calls before noon.
		// Example: at 02:00 an alarm is set for 17:59:59 the same day; at 23:00 none is set.
		if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
			scheduleAlarm();
		}		
		
	}
	
	public void onReceive(byte[] data)
	{
		AppLogger.logVerbose(TAG, "<init_HRPListener> : <OnSleepListener> - onRecieve");
		parseSleepData(data);
	}
	
	/**
	 * Uses the same noon-based day shift as saveSleepStart. Status 0 and status 1 both set the end
	 * of the found row to StartOfDay, other values leave the database unchanged, and the alarm is
	 * cancelled in every case.
	 */
	public void updateSleep()
	{
		CalendarHelper calendarHelper = new CalendarHelper(Calendar.getInstance());

		Calendar calendar = Calendar.getInstance();
		
		if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		long StartOfDay = calendar.getTimeInMillis();
		long startTime = DateUtils.noonOfSeconds(StartOfDay);
		long endTime   = DateUtils.lastSecondBeforeNoon(calendarHelper.getNextDayMillis(StartOfDay));

		if (BandConnectionManager.getTrackerDatabase() != null) {
			int anchor = BandConnectionManager.getTrackerDatabase().getSleepStatus(StartOfDay, startTime, endTime);
			int recordState;
			if (anchor == 0) {
				recordState = BandConnectionManager.getTrackerDatabase().findSleepId(StartOfDay, startTime, endTime);
				SleepRecord record = new SleepRecord(StartOfDay);
				BandConnectionManager.getTrackerDatabase().updateSleepEndTime(record, true, recordState);
			} else if (anchor == 1) {
				recordState = BandConnectionManager.getTrackerDatabase().findSleepId(StartOfDay, startTime, endTime);
				SleepRecord record = new SleepRecord(StartOfDay);
				BandConnectionManager.getTrackerDatabase().updateSleepEndTime(record, true, recordState);
			}

		}

		cancelAlarm();

	}
	
	/**
	 * Moves the time to 12:00:00 today; the Date setters leave the millisecond part of the current
	 * time in place.
	 */
	public void saveNoonRecord()
	{
		Calendar calendar = Calendar.getInstance();
		long mCurTime = calendar.getTimeInMillis();
		Date date = new Date(mCurTime);
		date.setHours(12);
		date.setMinutes(0);
		date.setSeconds(0);
		mCurTime = date.getTime();

		
		SleepRecord record = new SleepRecord(mCurTime, mCurTime);
		AppLogger.logDebug(TAG, DateUtils.formatFullDate(mCurTime));
		
		if (BandConnectionManager.getTrackerDatabase() != null) {
			BandConnectionManager.getTrackerDatabase().insertSleepStartTime(record);
		}
	}
	
	/**
	 * No day shift is applied here. For status 0 or 1, the found row is ended at 17:59:59 today
	 * and a noon start row for today is inserted.
	 */
	public void saveEveningRecord()
	{
		cancelAlarm();
		
		CalendarHelper calendarHelper = new CalendarHelper(Calendar.getInstance());

		Calendar calendar = Calendar.getInstance();
		
		long StartOfDay = calendar.getTimeInMillis();
		long startTime = DateUtils.noonOfSeconds(StartOfDay);
		long endTime   = DateUtils.lastSecondBeforeNoon(calendarHelper.getNextDayMillis(StartOfDay));

		if (BandConnectionManager.getTrackerDatabase() != null) {
			int anchor = BandConnectionManager.getTrackerDatabase().getSleepStatus(StartOfDay, startTime, endTime);

			int recordState;
			if (anchor == 0
					|| anchor == 1) { 
				recordState = BandConnectionManager.getTrackerDatabase().findSleepId(StartOfDay, startTime, endTime);

				Date date = new Date(calendar.getTimeInMillis());
				date.setHours(17);
				date.setMinutes(59);
				date.setSeconds(59);
				
		
				SleepRecord record = new SleepRecord(date.getTime());
			
				BandConnectionManager.getTrackerDatabase().updateSleepEndTime(record, true, recordState);
				saveNoonRecord();
				
			} 
		}

		cancelAlarm();
	}
	
	/**
	 * RTC alarms do not wake the device, and if 17:59:59 has already passed today, AlarmManager
	 * delivers the alarm right away. The action and request code 0 must match cancelAlarm for the
	 * cancel to find this alarm.
	 */
	public void scheduleAlarm() {
		Intent intent = new Intent(ATrackerMain.getInstance(), SleepTimeReceiver.class);
		intent.setAction("RECV_SLEEP_ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(ATrackerMain.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ATrackerMain.getInstance().getSystemService(Context.ALARM_SERVICE);

		Date date = new Date(System.currentTimeMillis());
		date.setHours(17);
		date.setMinutes(59);
		date.setSeconds(59);		
		alarmManager.set(AlarmManager.RTC, date.getTime(), sender);

	}

	/**
	 * The PendingIntent equals the one from scheduleAlarm because component, action and request
	 * code match, which is what cancel compares.
	 */
	public void cancelAlarm() {
		Intent intent = new Intent(ATrackerMain.getInstance(), SleepTimeReceiver.class);
		intent.setAction("RECV_SLEEP_ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(ATrackerMain.getInstance(), 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) ATrackerMain.getInstance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	/**
	 * Messages run on the looper of the thread that created this parser; codes other than the
	 * three below are ignored.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case 132:
				parseSleepData((byte[])msg.obj);
				break;
				
			case 100:
				saveSleepStart();
				break;
				
			case 101:
				updateSleep();
				break;	
			}
		}
	};
}
