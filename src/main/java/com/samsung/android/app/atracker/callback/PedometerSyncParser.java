/*
 * Splits a pedometer sync buffer into tables framed by four-byte header and tailer markers, turns
 * each table into timed StepEntry rows, and later writes every row to the tracker database. Data
 * arrives through parse, runParser or a message to handler. parse stores the buffer in originData,
 * findTables records every header position, and parseData walks each table and collects finished
 * StepTable objects in tables. saveToDb reads tables and then clears it, so it has to run after a
 * parse. A parse failure resets the band sync mode and sets the service's syncSucceeded flag to
 * false.
 */
package com.samsung.android.app.atracker.callback;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.app.atracker.trophy.StepRecord;

import java.util.ArrayList;

public class PedometerSyncParser {
	
	private static final String TAG = "[ActivityTracker]"
			+ "["
			+ PedometerSyncParser.class.getSimpleName()
			+ "]";
	

	/**
	 * One 15-minute slot of a table; distance is already multiplied by 10 when it is stored here.
	 */
	public class StepEntry {
		public long time;
		public int steps;
		public int calorie;
		public int distance;
	}

	/**
	 * Table-level values read from the bytes after the header marker; records is set only when the
	 * table ends at a tailer and holds at least one entry.
	 */
	public class StepTable {
		public long startTime;
		public long endTime;
		public int intervalMinutes;
		public int totalCalorie;
		public int missingCount;

		public ArrayList<StepEntry> records;
	}

	/**
	 * Each record has three fields of valueSize bytes (steps, calorie, distance), so one slot is
	 * six bytes.
	 */
	private static int valueSize = 2;
	/**
	 * 900000 ms is 15 minutes: the step between consecutive record times, and the span added to
	 * the last record to get endTime.
	 */
	private static long intervalMillis = 900000L;

	private static byte[] headerMarker = new byte[] { 0x6D, 0x6D, 0x6D, 0x6D };
	private static int calorieSize = 3;
	private static int countSize = 2;
	private static int distanceSize = 2;

	private static byte[] tailerMarker = new byte[] { 0x7F, 0x7F, 0x7F, 0x7F };
	private static int dateSize = 6;

	private byte[] originData;

	private ArrayList<StepEntry> records = new ArrayList<StepEntry>();
	private ArrayList<StepTable> tables = new ArrayList<StepTable>();
	private ArrayList<Integer> tableIndexes;

	// Singleton instance
	private static PedometerSyncParser instance;

	/**
	 * Each construction replaces the shared instance, so getInstance returns the most recently
	 * created parser.
	 */
	public PedometerSyncParser() {
		instance = this;
	}

	public static PedometerSyncParser getInstance() {
		if (instance == null)
			instance = new PedometerSyncParser();
		return instance;
	}

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that created this parser; what 131 passes msg.obj to parse as the raw buffer.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** Call Parser for Pedometer Data */
			case 131:
				parse((byte[]) msg.obj);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The length check comes first, so a match near the end of the buffer cannot read past it.
	 */
	private boolean isHeaderAt(int pos) {
		if (pos + headerMarker.length <= originData.length
				&& originData[pos] == 0x6D && originData[pos + 1] == 0x6D
				&& originData[pos + 2] == 0x6D && originData[pos + 3] == 0x6D) {
			return true;
		}
		return false;
	}

	private boolean isTailerAt(int pos) {
		if (pos + tailerMarker.length <= originData.length
				&& originData[pos] == 0x7F && originData[pos + 1] == 0x7F
				&& originData[pos + 2] == 0x7F && originData[pos + 3] == 0x7F) {
			return true;
		}
		return false;
	}

	/**
	 * Every byte position is tested, so a run of more than four marker bytes yields an index at
	 * each position where four in a row start.
	 */
	private void findTables() {
		tableIndexes = new ArrayList<Integer>();
		tableIndexes.clear();

		for (int i = 0; i < originData.length; i++) {
			if (isHeaderAt(i)) {
				AppLogger.logDebug(
						TAG,
						"findTable - Table header's index : " + i);
				tableIndexes.add(i);
			}
		}

		AppLogger.logDebug(TAG,
				"findTable - Table count : " + tableIndexes.size());
	}

	/**
	 * Layout after each header at index h: a 6-byte date at h+4, a 3-byte total calorie at h+10, a
	 * 2-byte missingCount at h+13, and a 2-byte value at h+15 that is multiplied by 10 into
	 * intervalMinutes; six-byte records follow from h+17 until a tailer marker.
	 */
	private void parseData() {
		findTables();

		if (tableIndexes.size() > 0) {

			byte[] startTimeArray = new byte[dateSize];
			byte[] calorieArray = new byte[calorieSize];
			byte[] count_Array = new byte[countSize];
			byte[] distance_Array = new byte[distanceSize];
			byte[] step_Array = new byte[valueSize];

			records.clear();
			tables.clear();

			int tableNum = tableIndexes.size();

			for (int i = 0; i < tableNum; i++) {
				int startIdx = tableIndexes.get(i);
				AppLogger.logDebug(
						TAG,
						"parseData - Table(" + i + ")'s index is "
								+ startIdx);

				// Each table gets a fresh list, so a StepTable added earlier keeps its own records
				// when the next table is parsed.
				records = new ArrayList<StepEntry>();

				StepTable table = new StepTable();

				startIdx += headerMarker.length;

				try {
				System.arraycopy(originData, startIdx, startTimeArray, 0,
						startTimeArray.length);
				long startTime = ByteTimeUtil
						.bytesToDateMillis(startTimeArray);
				// startTime is converted once and then advanced in the loop, which gives each
				// record its own time.
				startTime = DateUtils.toLocalMillis(startTime);

				table.startTime = startTime;

				startIdx += dateSize;

				System.arraycopy(originData, startIdx, calorieArray, 0,
						calorieArray.length);
				int calorie = ByteTimeUtil
						.bytesToUnsignedInt(calorieArray);

				startIdx += calorieSize;
				table.totalCalorie = calorie;

				System.arraycopy(originData, startIdx, count_Array, 0,
						count_Array.length);
				int count = ByteTimeUtil
						.bytesToUnsignedInt(count_Array);

				startIdx += countSize;
				table.missingCount = count;

				System.arraycopy(originData, startIdx, distance_Array, 0,
						distance_Array.length);
				int unit = ByteTimeUtil
						.bytesToUnsignedInt(distance_Array);

				unit = unit * 10;

				startIdx += distanceSize;

				table.intervalMinutes = unit;

					// Reads records until a tailer appears; a table without a tailer runs off the
					// end of the buffer, and System.arraycopy then throws
					// IndexOutOfBoundsException, caught below.
					while (true) {
						if (isTailerAt(startIdx)) {
							// Add to Step Record
							if (records != null && !records.isEmpty()) {
								StepEntry endRecord = records
										.get(records.size() - 1);
								// Example: a start of 10:00 with three records gives times 10:00,
								// 10:15 and 10:30 and an endTime of 10:45.
								long endTime = endRecord.time
										+ intervalMillis;
								table.endTime = endTime;
								table.records = records;
								tables.add(table);
								break;
							}
							break;
						}

						StepEntry record = new StepEntry();

						record.time = startTime;
						startTime = startTime + intervalMillis;

						/** Step */
						System.arraycopy(originData, startIdx, step_Array,
								0, step_Array.length);
						int temp = ByteTimeUtil
								.bytesToUnsignedInt(step_Array);

						record.steps = temp;
						startIdx += valueSize;

						/** Calorie */
						System.arraycopy(originData, startIdx,
								step_Array, 0, step_Array.length);
						int temp_calorie = ByteTimeUtil
								.bytesToUnsignedInt(step_Array);
						record.calorie = temp_calorie;
						startIdx += valueSize;

						/** Distance */
						System.arraycopy(originData, startIdx,
								step_Array, 0, step_Array.length);
						int distance = ByteTimeUtil
								.bytesToUnsignedInt(step_Array);

						int fixUnit = distance * 10;

						record.distance = fixUnit;
						startIdx += valueSize;

						records.add(record);

					}
				} catch (IndexOutOfBoundsException e) {
					// Tables finished before the failing one stay in tables; only the current
					// table's entries are dropped.
					records.clear();
					BandConnectionManager.setSyncMode(0);
					AppLogger.logError(
							TAG,
							"<parseData> IndexOutOfBoundsException return !!!!");
					ATrackerService.getInstance().syncSucceeded = false;
					return;

				} catch (Exception e) {
					records.clear();
					BandConnectionManager.setSyncMode(0);
					AppLogger.logError(
							TAG,
							"<parseData> return" + e.toString());
					ATrackerService.getInstance().syncSucceeded = false;
					return;
				}
			}

			// Reached only when every table parsed without an exception.
			ATrackerService.getInstance().syncSucceeded = true;
		} else {
			// No header marker was found: the sync mode is reset, and syncSucceeded keeps whatever
			// value it had.
			AppLogger.logError(TAG, "parseData : no vaild data table");
			BandConnectionManager.setSyncMode(0);
		}
	}

	/**
	 * Replaces the buffer used by the marker checks; tables from an earlier parse are cleared in
	 * parseData only when at least one header is found.
	 */
	public void parse(byte[] data) {
		originData = data;

		if (originData == null) {
			AppLogger.logVerbose(
					TAG,
					"PedometerSyncDataParser : originData is null");
		}
		parseData();
	}


	public void saveToDb() {
		AppLogger.logVerbose(TAG,
				"<storeDB>");

		int tableNum = tables.size();
		for (int i = 0; i < tableNum; i++) {

			ArrayList<StepEntry> recordList = tables.get(i).records;
			int recordNum = recordList.size();

			for (int j = 0; j < recordNum; j++) {

				int stepCount = recordList.get(j).steps;
				int calValue = recordList.get(j).calorie;
				int distanceValue = recordList.get(j).distance;

				AppLogger.logDebug(
						TAG,
						"<storeDB>        step = "
								+ stepCount + " calorie = "
								+ calValue + " distance = "
								+ distanceValue);					

				boolean isMoving = false;

				// An entry counts as moving only when it has at least one step; the flag is stored
				// as 1 or 0.
				if (stepCount > 0)
					isMoving = true;

				StepRecord stepRecord = new StepRecord(recordList
						.get(j).time, stepCount, distanceValue,
						calValue, isMoving ? 1 : 0);
				
				BandConnectionManager.getTrackerDatabase().savePedometer(stepRecord, false);
			}
		}

		/** end of storeDB */
		records.clear();
		// Clearing after the write keeps a second call from saving the same entries again.
		tables.clear();

	}



	/**
	 * Parse the incoming pedometer data
	 * 
	 * @param data
	 *            incoming pedometer data
	 */
	public void runParser(byte[] data) {
		AppLogger.logVerbose(TAG,
				"<PedometerSyncParser> : <runPedometerParser>");		
		parse(data);
	}
}
