/*
 * Shows one day, week or month of step history from the tracker database as a line graph, with
 * step, distance, calorie and speed readouts. When today's day graph is shown, it also mixes in
 * live pedometer packets from a band. Band callbacks post messages to the handler, which reloads
 * the two cursors, rebuilds recordDates and redraws through drawGraph or drawGraphWithPedo.
 * selectedDate, currentPage and the graph style together decide what is drawn, and swipes, the
 * buttons and results from the history, calendar and full-screen activities change them.
 * onCreateView builds the views and recordDates before it registers the band listeners, and
 * onDestroyView unregisters them and closes both cursors.
 */
package com.samsung.android.app.atracker.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.CustomCalendarView;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.callback.PacketParser;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.SoundEffectPlayer;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.graph.ActivityRecord;
import com.samsung.android.app.atracker.graph.FullSizeStreamGraph;
import com.samsung.android.app.atracker.graph.StreamingLineGraph;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.StepAnimator;
import com.samsung.android.app.atracker.trophy.StepRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The handler field is an anonymous Handler subclass that holds this fragment, which is what the
 * suppressed lint check is about; onDestroyView empties its queue.
 */
@SuppressLint("HandlerLeak")
public class ActivityLogFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	public static final String LOG_TAG = "[ActivityTracker][" + ActivityLogFragment.class.getSimpleName() + "]";

	/**
	 * Read in onCreateView for the profile stride and the distance unit index.
	 */
	private SharedPreferences prefs;

	private TextView joggingDistanceText;
	private TextView distanceUnitText;
	private TextView speedUnitText;
	private TextView calorieText;

	private Button dateButton;
	private Button leftArrowButton;
	private Button rightArrowButton;

	private LinearLayout stepCountTalkback;
	private RelativeLayout speedTalkback;

	/**
	 * Both formats are built in onCreateView from resource patterns. The full one labels the day
	 * graph and the month one labels the week and month graphs.
	 */
	private DateFormat fullDateFormat;
	private DateFormat monthDateFormat;
	private Drawable actionBarBackground;
	private ActionBar actionBar;
	/**
	 * Set to this fragment on every onCreateView call.
	 */
	private static ActivityLogFragment instance;

	private ImageView syncImage;
	/**
	 * Six digit views, one per id in stepValueIds; setWalkingStep treats the last index as the
	 * ones digit.
	 */
	private TextView[] stepDigitViews;

	private Context context;
	private CalendarHelper dateHelper;
	private Calendar calendar;
	private StreamingLineGraph walkingGraph;
	private StreamingLineGraph secondGraph;
	/**
	 * The step, distance and calorie values last shown. insertTodayRecord writes these three into
	 * the database.
	 */
	private int stepCount;
	private int distance;
	private int calorie;
	private String calorieString;
	private String distanceString;

	private String distanceUnit;
	/**
	 * Set from the distance unit preference. It picks kilometre or mile conversions in
	 * updateDistance, updateSpeed and handlePedometerData.
	 */
	private boolean useKilometers;

	/**
	 * Millis of the last date passed to updateDateButton. handlePedometerData compares it with
	 * todayDate to decide whether live packets update the readouts.
	 */
	private long dateMillis;
	/**
	 * Local midnight of today, built with the Date(year - 1900, month, day) constructor. The
	 * midnight and time-change messages rebuild it so that "today" moves forward.
	 */
	private Date todayDate;

	TextView syncTimeText;

	private TextView speedLabel;
	private TextView speedText;
	private String averageSpeedLabel = "";
	private String currentSpeedLabel = "";

	private Date lastSyncDate = null;

	/**
	 * Graph tab index returned by the history activity, and sent back to it as TABINDEX.
	 */
	private int dayPeriod = 0;

	/**
	 * Profile stride, 72.6 by default. updateSpeed scales the sample distance by stride / 100.
	 */
	private float stride = 0;

	/**
	 * Order matters: index 0 is the most significant of six digits, so counts above 999999 show
	 * only their lowest six digits.
	 */
	private int[] stepValueIds = { R.id.activity_log_value1, R.id.activity_log_value2, R.id.activity_log_value3,
			R.id.activity_log_value4, R.id.activity_log_value5, R.id.activity_log_value6 };
	public StepAnimator stepAnimator;

	/**
	 * When true, the next setWalkingStep writes zeros and starts the step animation, then clears
	 * the flag. Swipes, resume, activity results and the first draw set it.
	 */
	boolean zeroDisplay = false;
	private DisplayMetrics displayMetrics = new DisplayMetrics();

	/**
	 * Gates both draw methods and the live readout update in handlePedometerData. When it is
	 * false, sumIntervalWithStream always appends the adjusted record.
	 */
	private boolean graphEnabled = true;
	/**
	 * False until a draw with pedometer data has run. handlePedometerData uses it to pick a full
	 * redraw with setLevel true over the cheaper per-packet redraw.
	 */
	private boolean drawnWithPedo = false;

	private int graphHeight = 0;
	private int graphWidth = 0;

	/**
	 * Static, so they are shared by every instance. They are loaded from dimension resources in
	 * onCreateView and reused when onConfigurationChanged picks a size for the new orientation.
	 */
	private static int portGraphHeight = 0;
	private static int landGraphHeight = 0;
	private static int portGraphWidth = 0;
	private static int landGraphWidth = 0;

	/**
	 * A cursor for retrieving the step history
	 */
	private Cursor primaryCursor = null;

	/**
	 * A cursor for retrieving the daily step records
	 */
	private Cursor secondaryCursor = null;

	/**
	 * All the dates for which a step history exists
	 */
	ArrayList<Long> recordDates = null;

	/**
	 * Equals recordDates.size() after each loadHistoryCursor; the day-style page moves stay within
	 * [0, pageCount - 1].
	 */
	private int pageCount = 0;

	/**
	 * Used to keep track of the selected date
	 */
	private int currentPage = 0;

	/**
	 * Keeps track of the currently selected date in the graph
	 */
	long selectedDate = 0;

	private String hourTextA = "";
	private String hourTextB = "";
	private String hourTextC = "";
	private String hourTextD = "";

	/**
	 * Latest live totals from band packets. sumIntervalWithStream overwrites its timestamp from
	 * ATrackerMain.homeTime on each bucket.
	 */
	ActivityRecord currentRecord = new ActivityRecord();
	/**
	 * Running sum of the database buckets already handled by getDayGraphWithStream. It is reset at
	 * the start of each call, so the buckets must be summed in time order.
	 */
	ActivityRecord dbTotalRecord = new ActivityRecord();

	private LinearLayout landscapeLayout;

	private BandConnectionManager stepManager;
	private CallbackDispatcher accessoryManager;
	ImageView timeImage;
	/**
	 * Set by onSingleTap and cleared only at the end of onActivityResult. While it is set,
	 * handlePedometerData drops every packet.
	 */
	boolean redrawPending = false;
	/**
	 * EXTRA_STEP from the history activity result. getWeekGraphData shows it as today's step count
	 * in place of the database value.
	 */
	private long extraStep = 0;

	/**
	 * Created with the looper of the constructing thread. Band callbacks post here instead of
	 * touching views directly. onDestroyView() drops its pending messages and unregisters the
	 * callbacks.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			// Codes: 10111 comes from onSingleTap, 20000 and 20001 come from connect and
			// disconnect, 20002 carries a raw packet, 30000 comes from a fixed-time change and
			// 30001 from midnight.
			switch (msg.what) {
				case 10111:
					// The intent needs an attached activity, so a tap that arrives after detaching
					// is ignored.
					if (getActivity() != null) {

						ArrayList<ActivityRecord> streamRecords = null;
						// Builds the same data as the current graph. Only the day graph for today
						// includes the live record, so the full-screen view matches what is shown.
						switch (walkingGraph.getGraphStyle()) {
							case 0:
								if (DateUtils.isToday(selectedDate)) {
									streamRecords = getDayGraphWithStream(selectedDate, currentRecord);
								} else {
									streamRecords = getDayGraphFromDb(selectedDate);
								}
								break;
							case 1:
								streamRecords = getWeekGraphData(selectedDate);
								break;
							case 2:
								streamRecords = getMonthGraphData(selectedDate);
								break;
						}

						Intent intent = new Intent(context, FullSizeStreamGraph.class);
						intent.putParcelableArrayListExtra("INTENT_FULL_SCREEN_GRAPH", streamRecords);
						intent.putExtra("INTENT_FULL_SCREEN_GRAPH_STYLE", walkingGraph.getGraphStyle());
						// onActivityResult does not check request code 1003, but its closing lines
						// run for every result, so they re-enable the arrows and clear
						// redrawPending that onSingleTap set.
						startActivityForResult(intent, 1003);
					}
					break;

				case 20000:
					// Posted 500 ms after a connect. It re-enables sync and asks the band to
					// stream pedometer data again.
					syncImage.setEnabled(true);
					if (BandConnectionManager.peekInstance() != null) {
						BandConnectionManager.peekInstance().requestJoggingData(1);
						enableStepDigits();

						if (BandConnectionManager.peekInstance().isConnected()) {
							// Full opacity needs three things: a connection, today selected, and
							// operation mode 1. Any other case dims the digits to half.
							if (DateUtils.isToday(selectedDate) && BandConnectionManager.peekInstance().getOperationMode() == 1)
								setStepAlpha(1.0f);
							else
								setStepAlpha(0.5f);

						} else {
							setStepAlpha(0.5f);
						}
					}
					break;

				case 20001:
					syncImage.setEnabled(false);
					setStepAlpha(0.5f);
					break;

				case 20002:
					handlePedometerData((byte[]) msg.obj);
					break;

				case 30000:
				case 30001:
					// A fixed-time change or midnight rebuilds today's midnight first, because
					// loadHistoryCursor and the isToday checks depend on it. The reload then
					// reselects a date, so the selection may jump.
					calendar = Calendar.getInstance();
					todayDate = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					setPrimaryCursor(loadHistoryCursor(todayDate.getTime()));
					setSecondaryCursor(loadDailyCursor());
					// Only today's day graph needs the live record merged in; every other view
					// redraws from the database alone.
					if (walkingGraph.getGraphStyle() == 0 && DateUtils.isToday(selectedDate))
						drawGraphWithPedo(currentRecord, true);
					else
						drawGraph();
					break;
			}
		}
	};

	private CallbackDispatcher.SyncListener syncListener = new CallbackDispatcher.SyncListener() {

		@Override
		public void onSync() {
			AppLogger.logVerbose(LOG_TAG, "<syncListener> : <onCompleted>");

			// Waits one second before reloading the cursors and redrawing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					syncImage.setEnabled(true);
					setPrimaryCursor(loadHistoryCursor(todayDate.getTime()));
					setSecondaryCursor(loadDailyCursor());

					// A lastSyncTime of zero means no sync has been recorded, so the no-records
					// text is shown.
					if (ATrackerMain.lastSyncTime == 0) {
						syncTimeText.setText(context.getResources().getString(R.string.act_body_abb_last_sync) + " : "
								+ ATrackerMain.noRecordsText);
					} else {
						lastSyncDate = new Date(ATrackerMain.lastSyncTime);
						// The "12" time-format setting passes false to formatLastSync and any
						// other setting passes true.
						if (DateUtils.getTimeFormatSetting(context).equals("12")) {
							syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, false));
						} else
							syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, true));
					}

					switch (walkingGraph.getGraphStyle()) {
						case 0:

							if (DateUtils.isToday(selectedDate))
								drawGraphWithPedo(currentRecord, true);
							else
								drawGraph();
							break;

						case 1:
							drawGraph();
							break;

						case 2:

							drawGraph();
							break;

					}
				}
			}, 1000);
		}
	};

	private CallbackDispatcher.OpModeListener statusListener = new CallbackDispatcher.OpModeListener() {

		@Override
		public void onOpMode(byte state) {

			// State 1 restores full opacity only under the usual alpha rule. State 2 dims the
			// digits and clears the speed samples, so the current speed reads 0 until ten new
			// packets arrive.
			switch (state) {
				case 1:

					if (BandConnectionManager.peekInstance().isConnected() && DateUtils.isToday(selectedDate)
							&& BandConnectionManager.peekInstance().getOperationMode() == 1) {
						setStepAlpha(1.0f);
						// This break skips the dimming that follows for the other case.
						break;
					}
					setStepAlpha(0.5f);
					break;

				case 2:

					setStepAlpha(0.5f);
					ATrackerMain.historyEntries.clear();
					updateSpeed(walkingGraph.getDistance(), walkingGraph.getMovementTime());
					break;

			}

		}
	};

	private CallbackDispatcher.PedometerListener joggingDataListener = new CallbackDispatcher.PedometerListener() {

		@Override
		public void onPedometer(byte[] value) {
			AppLogger.logVerbose(LOG_TAG, "<init_HRPListener> : <OnJoggingListener> - onRecieve");
			// Packets are passed to the handler as message 20002 so that the views are touched
			// only from the handler's thread; handlePedometerData clones the array.
			Message message = new Message();
			message.what = 20002;
			message.obj = value;
			if (handler != null) {
				handler.sendMessage(message);
			}
		}
	};

	private CallbackDispatcher.ConnectListener connectionListener = new CallbackDispatcher.ConnectListener() {

		@Override
		public void onConnect() {
			AppLogger.logVerbose(LOG_TAG, "<connectionListener> : <OnAccessoryAttached>");
			// Connect and disconnect are both handled 500 ms later as messages 20000 and 20001.
			if (handler != null)
				handler.sendEmptyMessageDelayed(20000, 500);
		}

		@Override
		public void onDisconnect() {
			if (handler != null)
				handler.sendEmptyMessageDelayed(20001, 500);
		}

	};

	private CallbackDispatcher.MidnightListener accessoryAttachedListener = new CallbackDispatcher.MidnightListener() {

		@Override
		public void onMidnight() {
			// Midnight is handled one second later as message 30001, together with the time-change
			// case.
			handler.sendEmptyMessageDelayed(30001, 1000);

		}
	};

	private CallbackDispatcher.FixedTimeChangeListener messageListener = new CallbackDispatcher.FixedTimeChangeListener() {

		@Override
		public void onFixedTimeChange() {

			Message message = new Message();
			message.what = 30000;
			handler.sendMessage(message);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Every listener added here is removed in onDestroyView(). The band manager is started only if it is not
	 * already started.
	 */
	private void registerListeners() {
		stepManager = BandConnectionManager.peekInstance();
		accessoryManager = CallbackDispatcher.getInstance();
		accessoryManager.registerListener(statusListener);
		accessoryManager.registerListener(accessoryAttachedListener);
		accessoryManager.registerListener(messageListener);
		accessoryManager.registerListener(joggingDataListener);
		accessoryManager.registerListener(syncListener);
		accessoryManager.registerListener(connectionListener);
		// Asks for streaming only when the band is not already streaming pedometer data.
		if (!stepManager.isPedoStreaming()) {
			stepManager.requestJoggingData(1);
		}
	}

	private void enableStepDigits() {

		for (int i = 0; i < stepDigitViews.length; i++) {
			stepDigitViews[i].setEnabled(true);
		}
	}

	/**
	 * Redraws the current style from stored data only, always with setLevel true, then updates the
	 * date label and reads step, distance, calorie and movement time back from the graph for the
	 * readouts.
	 */
	private void drawGraph() {

		AppLogger.logVerbose(LOG_TAG, "DrawGraph");
		if (graphEnabled) {

			if (BandConnectionManager.peekInstance().isConnected() && DateUtils.isToday(selectedDate)
					&& BandConnectionManager.peekInstance().getOperationMode() == 1)
				setStepAlpha(1.0f);
			else
				setStepAlpha(0.5f);

			ArrayList<ActivityRecord> streamRecords = null;
			// The day style here uses getDayGraphFromDb, so the live record is left out even when
			// today is selected; callers use drawGraphWithPedo for that case.
			switch (walkingGraph.getGraphStyle()) {
				case 0:
					streamRecords = getDayGraphFromDb(selectedDate);
					timeImage.setVisibility(View.VISIBLE);
					break;

				case 1:
					streamRecords = getWeekGraphData(selectedDate);
					timeImage.setVisibility(View.INVISIBLE);
					break;

				case 2:
					streamRecords = getMonthGraphData(selectedDate);
					timeImage.setVisibility(View.INVISIBLE);
					break;
			}

			if (streamRecords != null) {
				walkingGraph.setData(streamRecords, true, DateUtils.isToday(selectedDate));
			} else
				AppLogger.logError(LOG_TAG, "pedo data is null");

			// The readouts come from the graph after setData, so they reflect whatever the graph
			// totalled from the records.
			updateDateButton(selectedDate);

			updateStep(walkingGraph.getStep());
			updateDistance(walkingGraph.getDistance());
			updateCalorie(walkingGraph.getCalorie());
			updateSpeed(walkingGraph.getDistance(), walkingGraph.getMovementTime());
		}

	}

	/**
	 * Returns the daily records cursor from queryTodayPedos, or null when the database gives none.
	 * It becomes the secondary cursor.
	 */
	private Cursor loadDailyCursor() {
		Cursor todayCursor = null;
		todayCursor = BandConnectionManager.getTrackerDatabase().queryTodayPedos();
		return todayCursor == null ? null : todayCursor;
	}

	/**
	 * Returns the primary cursor containing the step history
	 */
	private Cursor getPrimaryCursor() {
		return primaryCursor;
	}

	/**
	 * Rebuilds recordDates from the daily cursor and selects a page. The returned cursor becomes
	 * the primary cursor. recordDates must already be non-null; it is created in onCreateView.
	 */
	private synchronized Cursor loadHistoryCursor(long t1) {

		// The parameter is not read here; the query is bounded by todayDate instead.
		Cursor historyCursor = null;
		historyCursor = BandConnectionManager.getTrackerDatabase().queryPedometersUntil(todayDate.getTime());

		if (historyCursor != null) {

			historyCursor.moveToLast();

			Cursor todayCursor = null;
			todayCursor = BandConnectionManager.getTrackerDatabase().queryTodayPedos();

			// recordDates is rebuilt from scratch on each load, so the page indexes set below
			// refer to the new list.
			if (recordDates != null) {
				recordDates.clear();
			}

			if (todayCursor != null) {
				todayCursor.moveToLast();

				// Walks the daily cursor from its last row to its first, so recordDates holds
				// dates in reverse cursor order.
				do {
					long millis = DateUtils.toMillis(todayCursor.getLong(1));

					// Dates after the end of the calendar's current day are skipped.
					if (DateUtils.endOfDay(calendar.getTimeInMillis()) >= millis) {
						// A row whose column 2 is zero counts only when it falls on the calendar's
						// current day; other rows count whatever their day.
						if (todayCursor.getLong(2) == 0) {
							if (DateUtils.isSameDay(calendar.getTimeInMillis(), todayCursor.getLong(1)))
								recordDates.add(millis);
						} else {
							recordDates.add(millis);
						}

					}
				} while (todayCursor.moveToPrevious());

				todayCursor.close();
			}

			if (recordDates != null) {
				// The list is never left empty: with no rows, the current time becomes the only
				// page, so the get calls below have an index to use.
				if (recordDates.size() < 1)
					recordDates.add(calendar.getTimeInMillis());
				// After a sync request, the date matching the sync timestamp's day is selected,
				// and the pending flag is cleared so that later loads fall back to the last entry.
				if (ATrackerMain.getInstance().isWaitingForSync()) {
					selectedDate = ATrackerMain.getInstance().getSyncTimestamp();
					setPageCount(recordDates.size());
					long start = getDayStart(selectedDate);
					long end = getDayEnd(selectedDate);
					// Every match overwrites the selection, so the last matching index wins. With
					// no match, selectedDate keeps the raw sync timestamp and currentPage is left
					// as it was.
					for (int i = 0; i < recordDates.size(); i++) {
						long millis = recordDates.get(i);
						if (millis >= start && millis <= end) {
							selectedDate = recordDates.get(i);
							setCurrentPage(i);
						}

					}
					ATrackerMain.getInstance().setWaitingForSync(false);
				} else {
					// Without a pending sync, the last entry of recordDates is selected.
					selectedDate = recordDates.get(recordDates.size() - 1);
					setPageCount(recordDates.size());
					setCurrentPage(recordDates.size() - 1);
				}
			}
		}

		return historyCursor;
	}

	/**
	 * Builds twelve two-hour buckets for the day from the primary cursor, letting the live record
	 * replace the stored total of the bucket it falls in. It returns an empty list when there is
	 * no primary cursor.
	 */
	private ArrayList<ActivityRecord> getDayGraphWithStream(long selectedMillis, ActivityRecord adjustmentData) {

		long start = getDayStart(selectedMillis);
		long end = getDayEnd(selectedMillis);
		ArrayList<ActivityRecord> myRecords = getStreamRecords(start, end);
		ArrayList<ActivityRecord> graphData = new ArrayList<ActivityRecord>();
		if (myRecords != null) {
			long streamEnd;
			// sumIntervalWithStream adds to these totals per bucket, so they must start at zero
			// for each day.
			dbTotalRecord.step = 0;
			dbTotalRecord.calorie = 0;
			dbTotalRecord.distance = 0;

			for (int k = 0; k < 12; k++) {
				streamEnd = getIntervalEnd(start);

				ArrayList<ActivityRecord> streamPoints = sumIntervalWithStream(myRecords, start, streamEnd, adjustmentData);

				if (streamPoints.size() > 0) {
					// sumIntervalWithStream appends the live-adjusted record after the stored one,
					// so taking the last element prefers the live value for the current bucket.
					graphData.add(streamPoints.get(streamPoints.size() - 1));
				} else {
					graphData.add(new ActivityRecord().withDefaults());
				}

				// Each next bucket starts one second after the previous end, at the next even hour
				// when the day began at midnight.
				start = streamEnd + 1000L;

			}
		}
		return graphData;
	}

	/**
	 * Sums the records whose timestamps fall in [start, end], both ends inclusive, into one record
	 * stamped with start. The returned list always holds exactly that one record.
	 */
	private ArrayList<ActivityRecord> sumInterval(ArrayList<ActivityRecord> data, long start, long end) {

		ArrayList<ActivityRecord> pedoData = new ArrayList<ActivityRecord>();
		int rowCount = data.size();
		long walkingStep = 0;
		long jogStep = 0;
		long distance = 0;
		int step1 = 0;

		for (int i = 0; i < rowCount; i++) {
			// Rows with zero steps are skipped, along with their calorie, distance and total
			// values.
			if (data.get(i).timestamp >= start && data.get(i).timestamp <= end && data.get(i).step > 0) {
				walkingStep += data.get(i).step;
				jogStep += data.get(i).calorie;
				distance += data.get(i).distance;
				step1 += data.get(i).totalStep;
			}
		}

		pedoData.add(new ActivityRecord(start, walkingStep, jogStep, distance, step1));
		return pedoData;
	}

	/**
	 * Works like sumInterval and also adds this bucket's sums to dbTotalRecord. When the live
	 * record falls in this bucket with steps, or the graph is disabled, it appends a second record
	 * carrying the live totals minus everything stored in earlier buckets.
	 */
	private ArrayList<ActivityRecord> sumIntervalWithStream(ArrayList<ActivityRecord> data, long start, long end,
			ActivityRecord adjustedData) {
		ArrayList<ActivityRecord> newData = new ArrayList<ActivityRecord>();

		int rowCount = data.size();
		long walkingStep = 0;
		long jogStep = 0;
		long distance = 0;
		int step = 0;
		for (int i = 0; i < rowCount; i++) {
			if (data.get(i).timestamp >= start && data.get(i).timestamp <= end && data.get(i).step > 0) {
				walkingStep += data.get(i).step;
				jogStep += data.get(i).calorie;
				distance += data.get(i).distance;
				step += data.get(i).totalStep;

			}
		}

		newData.add(new ActivityRecord(start, walkingStep, jogStep, distance, step));

		dbTotalRecord.step += walkingStep;
		dbTotalRecord.calorie += jogStep;
		dbTotalRecord.distance += distance;

		AppLogger.logDebug(LOG_TAG, "|| " + "DB 전체 저장 값 = " + dbTotalRecord.step);

		// This changes the caller's record, normally currentRecord, in place.
		adjustedData.setTimestamp(DateUtils.toMillis(ATrackerMain.homeTime));

		if ((adjustedData.timestamp >= start && adjustedData.timestamp <= end && adjustedData.step > 0) || !graphEnabled) {

			AppLogger.logDebug(LOG_TAG, "현재 스트림 = " + adjustedData.step + "|| " + "DB 전체 저장 값 = "
					+ dbTotalRecord.step + "|| " + "현재값 - DB 값 = " + (adjustedData.step - dbTotalRecord.step));

			// Example: earlier buckets sum to 300 steps and this one to 50, so dbTotalRecord.step
			// is 350. A live count of 420 gives 420 - (350 - 50) = 120 steps for this bucket.
			newData.add(new ActivityRecord(start, adjustedData.step - (dbTotalRecord.step - walkingStep), adjustedData.calorie
					- (dbTotalRecord.calorie - jogStep), adjustedData.distance - (dbTotalRecord.distance - distance)));
		}

		return newData;
	}

	/**
	 * Dims all six digits to 0.5 whenever the band is disconnected, whatever alpha the caller
	 * asked for.
	 */
	private void setStepAlpha(float alphaValue) {
		float actualAlpahValue = alphaValue;

		if (!BandConnectionManager.peekInstance().isConnected()) {
			actualAlpahValue = 0.5f;
		}
		for (int i = 0; i < stepDigitViews.length; i++) {
			stepDigitViews[i].setAlpha(actualAlpahValue);
		}

	}

	/**
	 * Today's day graph shows the current speed from the ten buffered packets, and any other view
	 * shows the average over movement time. Both are converted to miles per hour unless kilometres
	 * are selected.
	 */
	private void updateSpeed(long walkingStep, long movementTime) {

		float speed = 0f;
		String talkbackText;
		if (selectedDate >= todayDate.getTime() && walkingGraph.getGraphStyle() == 0) {
			speedText.setText(currentSpeedLabel);
			talkbackText = context.getResources().getString(R.string.act_talkback_current_speed);
			// With fewer than ten samples, for example just after op mode 2 clears them, the
			// current speed stays 0.
			if (ATrackerMain.historyEntries.size() == 10) {
				float distance_m =
						(float) ATrackerMain.historyEntries.get(ATrackerMain.historyEntries.size() - 1).getDistance()
								- ATrackerMain.historyEntries.get(0).getDistance();

				// Example: a change of 100 between the first and tenth sample with the default
				// stride of 72.6 gives 100 * 0.726 = 72.6, then 72.6 * 0.36 = 26.136 before any
				// mile conversion.
				float velocity_mIn15sec = distance_m * (stride / 100);
				float velocity_kmh = velocity_mIn15sec * 0.36f;
				if (!useKilometers) {
					velocity_kmh = velocity_kmh * 0.621382f;
				}
				speed = velocity_kmh;
			}
		} else {
			speedText.setText(averageSpeedLabel);
			talkbackText = context.getResources().getString(R.string.act_talkback_average_speed);
			// Example: movementTime 4 gives 4 * 15 / 60 = 1.0, and a first argument of 5000 then
			// gives 5000 / 1000 = 5.0.
			float movement_time_sec = movementTime * 15.0f / 60.0f;

			float avgSpeedKmpH = walkingStep / (movement_time_sec * 1000);
			if (!useKilometers) {
				avgSpeedKmpH = avgSpeedKmpH * 0.621382f;
			}
			// Float division by zero gives infinity or NaN rather than an exception, so a zero
			// movement time is forced to 0 here.
			speed = movementTime == 0 ? 0f : avgSpeedKmpH;

		}

		String format = String.format(
				context.getResources().getString(R.string.act_common_walking_speed_format), speed);

		speedLabel.setText(format);

		// The talkback text gets the unit phrase that matches the distance unit chosen in
		// onCreateView.
		if (distanceUnit.equals(context.getResources().getString(R.string.act_common_kilometer))) {
			talkbackText = talkbackText
					+ " "
					+ String.format(context.getResources().getString(R.string.act_talkback_kmh),
							format);
			speedTalkback.setContentDescription(talkbackText);

		}
		else {
			talkbackText = talkbackText
					+ " "
					+ String.format(context.getResources().getString(R.string.act_talkback_mih),
							format);

			speedTalkback.setContentDescription(talkbackText);
		}

	}

	/**
	 * Sets the current Cursor to the given cursor
	 * @param mTodayCursor
	 */
	private void setPrimaryCursor(Cursor mTodayCursor) {
		// The old cursor is closed only when it is a different object, so setting the same cursor
		// again leaves it open.
		if (primaryCursor != null && primaryCursor != mTodayCursor) {
			primaryCursor.close();
		}
		primaryCursor = mTodayCursor;
	}

	/**
	 * Like drawGraph, but the day style merges the live record through getDayGraphWithStream, and
	 * setLevel is passed on to the graph. Per-packet redraws pass false; a full redraw passes
	 * true.
	 */
	private void drawGraphWithPedo(ActivityRecord adjustmentData, boolean setLevel) {
		AppLogger.logVerbose(LOG_TAG, "DrawGraph with pedo");

		if (BandConnectionManager.peekInstance().isConnected() && DateUtils.isToday(selectedDate)
				&& BandConnectionManager.peekInstance().getOperationMode() == 1) {
			setStepAlpha(1.0f);
		} else {
			setStepAlpha(0.5f);
		}
		if (graphEnabled) {

			ArrayList<ActivityRecord> streamRecords = null;
			switch (walkingGraph.getGraphStyle()) {
				case 0:
					streamRecords = getDayGraphWithStream(selectedDate, adjustmentData);
					timeImage.setVisibility(View.VISIBLE);
					break;

				case 1:
					streamRecords = getWeekGraphData(selectedDate);
					timeImage.setVisibility(View.INVISIBLE);
					break;

				case 2:
					streamRecords = getMonthGraphData(selectedDate);
					timeImage.setVisibility(View.INVISIBLE);
					break;
			}

			if (streamRecords != null) {
				walkingGraph.setData(streamRecords, setLevel, DateUtils.isToday(selectedDate));
			} else
				AppLogger.logError(LOG_TAG, "pedo data is null");

			updateDateButton(selectedDate);
			updateStep(walkingGraph.getStep());
			updateDistance(walkingGraph.getDistance());
			updateCalorie(walkingGraph.getCalorie());
			updateSpeed(walkingGraph.getDistance(), walkingGraph.getMovementTime());

			// Marks that a live-merged draw has run, so handlePedometerData switches to per-packet
			// redraws.
			drawnWithPedo = true;
		}

	}

	/**
	 * Returns the secondary cursor containing the daily step records
	 */
	private Cursor getSecondaryCursor() {
		return secondaryCursor;
	}

	private int getPageCount() {
		return pageCount;
	}

	/**
	 * Moves the selection forward in recordDates, by one entry in the day style, to the first
	 * entry of a different week in the week style, or to the first entry after the selected month
	 * in the month style. It returns whether the selection changed.
	 */
	private boolean moveToNextPage() {

		boolean historyLeft = false;
		int recordCount = recordDates.size();

		switch (walkingGraph.getGraphStyle()) {
			case 0:

				// The day style stops at the last index, pageCount - 1.
				if (getCurrentPage() < (getPageCount() - 1)) {
					currentPage++;
					selectedDate = recordDates.get(currentPage);
					historyLeft = true;
				}
				break;

			case 1:

				// Scans forward from the current entry and stops at the first one outside the
				// current entry's week; if none exists, nothing changes.
				long min_data = recordDates.get(currentPage);
				for (int count = currentPage; count < recordCount; count++) {
					if (!dateHelper.isSameWeek(min_data, recordDates.get(count))) {
						currentPage = count;
						selectedDate = recordDates.get(currentPage);
						historyLeft = true;
						break;
					}
				}

				break;

			case 2:

				// Any entry later than the last day of the selected month ends the scan, so months
				// with no entries are skipped.
				long last_min_data = dateHelper.getLastDayOfMonthMillis(selectedDate);

				AppLogger.logDebug(LOG_TAG, "Previous Month = " + dateHelper.getMonth());

				for (int count = currentPage; count < recordCount; count++) {

					if (last_min_data < recordDates.get(count)) {

						currentPage = count;
						selectedDate = recordDates.get(currentPage);
						historyLeft = true;
						break;
					}
				}

				break;

		}

		return historyLeft;

	}

	/**
	 * Moves the selection back in recordDates, by one entry in the day style, to the nearest
	 * earlier entry in another week in the week style, or to an entry before the selected month in
	 * the month style. It returns whether the selection changed.
	 */
	private boolean moveToPreviousPage() {

		boolean historyRight = false;
		switch (walkingGraph.getGraphStyle()) {
			case 0:

				// The day style stops at index 0.
				if (getCurrentPage() <= getPageCount() && getCurrentPage() > 0) {
					currentPage--;
					selectedDate = recordDates.get(currentPage);
					historyRight = true;
				}
				break;

			case 1:

				// Scans backward from the current entry to the first one outside its week.
				long max_data = recordDates.get(currentPage);
				for (int count = currentPage; count > -1; count--) {
					if (!dateHelper.isSameWeek(max_data, recordDates.get(count))) {
						currentPage = count;
						selectedDate = recordDates.get(currentPage);
						historyRight = true;
						break;
					}

				}

				break;

			case 2:

				long last_max_date = dateHelper.getFirstDayOfMonthMillis(selectedDate);

				AppLogger.logDebug(LOG_TAG, "Previous Month = " + dateHelper.getMonth());

				// The month scan starts from the end of the list rather than from currentPage, and
				// takes the highest index whose date falls before the first day of the selected
				// month.
				for (int count = recordDates.size() - 1; count > -1; count--) {

					if (last_max_date > recordDates.get(count)) {

						currentPage = count;
						selectedDate = recordDates.get(currentPage);
						historyRight = true;
						break;
					}
				}

				break;

		}

		return historyRight;

	}

	/**
	 * Getter for current page
	 */
	private int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Copies the primary-cursor rows whose time falls in [start, end), end excluded, walking from
	 * the last row to the first. It returns null without a primary cursor and an empty list when
	 * the cursor has no rows.
	 */
	private synchronized ArrayList<ActivityRecord> getStreamRecords(long start, long end) {

		Cursor graphCursor = null;
		if (getPrimaryCursor() == null) {
			return null;
		}
		graphCursor = getPrimaryCursor();
		if (graphCursor == null) {
			return null;

		}
		ArrayList<ActivityRecord> streamRecords = new ArrayList<ActivityRecord>();
		if (graphCursor.getCount() > 0) {
			graphCursor.moveToLast();
			do {
				if (DateUtils.toMillis(graphCursor.getLong(1)) >= start
						&& (DateUtils.toMillis(graphCursor.getLong(1)) < end)) {
					// Column 2 is the step count, column 4 the calorie, column 3 the distance and
					// column 5 the total step, which is the order the constructor takes them in.
					streamRecords.add(new ActivityRecord(DateUtils.toMillis(graphCursor.getLong(1)),
							graphCursor.getLong(2), graphCursor.getLong(4),
							graphCursor.getLong(3), graphCursor.getInt(5)));
				}
			} while (graphCursor.moveToPrevious());
		}
		return streamRecords;
	}

	/**
	 * Labels the date button: the full date for the day style, the month for the month style, and
	 * the month plus an ordinal week for the week style. For the week style, a week that ends in
	 * the next month is labelled as that month's first week.
	 */
	@SuppressLint("SimpleDateFormat")
	private void updateDateButton(long selectedMillis) {
		Calendar selectedDate = Calendar.getInstance();
		Calendar selectedCal = Calendar.getInstance();
		selectedDate.setTime(new Date(selectedMillis));
		// The end of the selected week; week 5 compares its month with the selected month to see
		// whether the week runs into the next month.
		selectedCal.setTime(new Date(dateHelper.getWeekEndMillis(selectedMillis)));

		// Recorded here so that handlePedometerData can tell whether the shown date is today.
		dateMillis = selectedDate.getTimeInMillis();

		switch (walkingGraph.getGraphStyle()) {
			case 0:

				dateButton.setText(fullDateFormat.format(selectedMillis));
				break;
			case 1:
				Calendar cal = Calendar.getInstance();
				// The week's first day follows the app's weekUnit setting, Sunday when true and
				// Monday otherwise, so WEEK_OF_MONTH matches the graph's weeks.
				cal.setFirstDayOfWeek(ATrackerMain.getInstance().weekUnit ? Calendar.SUNDAY : Calendar.MONDAY);
				cal.setTimeInMillis(dateMillis);
				int week = cal.get(Calendar.WEEK_OF_MONTH);
				if (week == 1) {
					dateButton.setText(monthDateFormat.format(selectedMillis) + " " + hourTextA);
				} else if (week == 2) {
					dateButton.setText(monthDateFormat.format(selectedMillis) + " " + hourTextB);
				} else if (week == 3) {
					dateButton.setText(monthDateFormat.format(selectedMillis) + " " + hourTextC);
				} else if (week == 4) {
					dateButton.setText(monthDateFormat.format(selectedMillis) + " " + hourTextD);
				} else if (week == 5) {
					if (selectedDate.get(Calendar.MONTH) != selectedCal.get(Calendar.MONTH)) {
						// When the month equals AppConstants.yearMonths, the year is increased and
						// the month set to AppConstants.startIndex instead of adding one to the
						// month.
						if (selectedDate.get(Calendar.MONTH) == (AppConstants.yearMonths)) {
							selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) + 1);
							selectedDate.set(Calendar.MONTH, AppConstants.startIndex);
						} else {
							// The day is set to 1 before the month moves. Otherwise a lenient
							// Calendar on January 31 set to February would roll over into March.
							selectedDate.set(Calendar.DAY_OF_MONTH, 1);
							selectedDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH) + 1);
						}

						dateButton.setText(DateUtils.formatDate(selectedDate.getTime(),
								context.getResources().getString(R.string.act_common_date_yyyy_mm)) + " "
								+ context.getResources().getString(R.string.act_common_1st));
					} else
						dateButton.setText(DateUtils.formatDate(selectedDate.getTime(),
								context.getResources().getString(R.string.act_common_date_yyyy_mm)) + " "
								+ context.getResources().getString(R.string.act_common_5th));

				} else if (week == 6) {
					// next month, header will be first
					if (selectedDate.get(Calendar.MONTH) == (AppConstants.yearMonths)) {
						selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) + 1);
						selectedDate.set(Calendar.MONTH, AppConstants.startIndex);
					} else {

						selectedDate.set(Calendar.DAY_OF_MONTH, 1);
						selectedDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH) + 1);
					}
					dateButton.setText(DateUtils.formatDate(selectedDate.getTime(),
							context.getResources().getString(R.string.act_common_date_yyyy_mm)) + " "
							+ context.getResources().getString(R.string.act_common_1st));
				} else {
					// Week numbers outside 1 to 6 fall back to the selected month with the 4th
					// ordinal.
					dateButton.setText(DateUtils.formatDate(selectedDate.getTime(),
							context.getResources().getString(R.string.act_common_date_yyyy_mm)) + " "
							+ context.getResources().getString(R.string.act_common_4th));
				}
				break;

			case 2:
				Calendar.getInstance().setTimeInMillis(selectedMillis);

				dateButton.setText(monthDateFormat.format(selectedMillis));
				break;

		}

	}

	/**
	 * Sets the given Cursor containing the daily step records as the current Secondary Cursor
	 * @param mCursorTrophyStep
	 */
	private void setSecondaryCursor(Cursor mCursorTrophyStep) {
		// Same rule as setPrimaryCursor: only a different previous cursor is closed.
		if (secondaryCursor != null && secondaryCursor != mCursorTrophyStep) {
			secondaryCursor.close();
		}
		secondaryCursor = mCursorTrophyStep;
	}

	/**
	 * Hooks one listener to both graphs for swipes and taps, then loads the cursors and draws the
	 * first graph after a 300 ms delay.
	 */
	private void initGraphCallbacks(View view) {

		StreamingLineGraph.OnDrawListener listener = new StreamingLineGraph.OnDrawListener() {

			@Override
			public void onSwipeLeft() {

				// Redraws only when a page move actually changed the selection; zeroDisplay makes
				// the step digits animate from zero again.
				if (moveToNextPage()) {
					zeroDisplay = true;
					SoundEffectPlayer.getInstance().stop();
					switch (walkingGraph.getGraphStyle()) {
						case 0:

							if (DateUtils.isToday(selectedDate)) {
								drawGraphWithPedo(currentRecord, true);
							} else {
								drawGraph();
							}
							break;

						case 1:
							drawGraph();
							break;

						case 2:
							drawGraph();
							break;
					}

				}

			}

			@Override
			public void onSwipeRight() {

				if (moveToPreviousPage()) {
					zeroDisplay = true;
					SoundEffectPlayer.getInstance().stop();
					switch (walkingGraph.getGraphStyle()) {
						case 0:

							if (DateUtils.isToday(selectedDate)) {
								drawGraphWithPedo(currentRecord, true);
							} else {
								drawGraph();
							}
							break;

						case 1:
							drawGraph();
							break;

						case 2:
							drawGraph();
							break;
					}
				}

			}

			@Override
			public void onSingleTap() {

				// A press while a request is pending and the graph is drawing is ignored. The
				// arrows stay disabled until onActivityResult(int, int, Intent) re-enables them.
				if (!walkingGraph.getDrawingState() || !redrawPending) {
					rightArrowButton.setEnabled(false);
					leftArrowButton.setEnabled(false);
					redrawPending = true;
					Message message = new Message();
					message.what = 10111;
					if (handler != null && !handler.hasMessages(10111)) {
						handler.sendMessageDelayed(message, 100);
					}
				}

			}
		};

		// Both graphs share this listener, so gestures on either one page the same selection.
		walkingGraph.setOnDrawCallback(listener);

		secondGraph.setOnDrawCallback(listener);

		zeroDisplay = true;

		// The first cursor load and draw run 300 ms after the views are set up.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				setPrimaryCursor(loadHistoryCursor(todayDate.getTime()));

				setSecondaryCursor(loadDailyCursor());

				if (!DateUtils.isToday(selectedDate)) {
					drawGraph();
				} else {
					drawGraphWithPedo(currentRecord, true);
				}
			}
		}, 300);

	}

	/**
	 * Stores the count, applies the usual alpha rule and then writes the digits through
	 * setWalkingStep.
	 */
	private void updateStep(long steps) {

		stepCount = (int) steps;

		if (BandConnectionManager.peekInstance().isConnected()) {
			if (DateUtils.isToday(selectedDate) && BandConnectionManager.peekInstance().getOperationMode() == 1)
				setStepAlpha(1.0f);
			else
				setStepAlpha(0.5f);
		} else {
			setStepAlpha(0.5f);
		}
		setWalkingStep(stepCount);
	}

	private void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	private void updateDistance(long distance2) {
		this.distance = (int) distance2;

		// Example: 1234 gives round(123.4) = 123, shown as 1.23.
		if (useKilometers) {
			joggingDistanceText.setText(String.format("%.2f", Math.round(distance / 10f) / 100.0));
		} else {
			// Example: 1234 gives 1234 * 0.000621 * 100 = 76.6, which rounds to 77 and is shown as
			// 0.77.
			joggingDistanceText.setText(String.format("%.2f", Math.round(distance * 0.000621f * 100f) / 100.0));
		}

	}

	private void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	private void updateCalorie(long calories) {

		this.calorie = (int) calories;
		calorieText.setText(String.valueOf(this.calorie));
	}

	/**
	 * Sets hour, minute and second to zero but leaves the milliseconds as given.
	 */
	private long getDayStart(long millis) {

		Calendar thisDate = Calendar.getInstance();
		thisDate.setTimeInMillis(millis);
		thisDate.set(Calendar.HOUR_OF_DAY, 0);
		thisDate.set(Calendar.MINUTE, 0);
		thisDate.set(Calendar.SECOND, 0);

		return thisDate.getTimeInMillis();
	}

	/**
	 * 23:59:59 of the same day, milliseconds untouched; sumInterval includes this bound and
	 * getStreamRecords excludes it.
	 */
	private long getDayEnd(long millis) {

		Calendar thisDate = Calendar.getInstance();
		thisDate.setTimeInMillis(millis);
		thisDate.set(Calendar.HOUR_OF_DAY, 23);
		thisDate.set(Calendar.MINUTE, 59);
		thisDate.set(Calendar.SECOND, 59);

		return thisDate.getTimeInMillis();
	}

	/**
	 * dateHelper decides the week's first day; the result is that day at 00:00:00.
	 */
	private long getWeekStartTime(long millis) {

		long time = dateHelper.getWeekStartMillis(millis);

		Calendar thisDate = Calendar.getInstance();
		thisDate.setTimeInMillis(time);
		thisDate.set(Calendar.HOUR_OF_DAY, 0);
		thisDate.set(Calendar.MINUTE, 0);
		thisDate.set(Calendar.SECOND, 0);

		return thisDate.getTimeInMillis();

	}

	/**
	 * The week's last day from dateHelper at 23:59:59.
	 */
	private long getWeekEndTime(long millis) {

		long time = dateHelper.getWeekEndMillis(millis);

		Calendar thisDate = Calendar.getInstance();
		thisDate.setTimeInMillis(time);
		thisDate.set(Calendar.HOUR_OF_DAY, 23);
		thisDate.set(Calendar.MINUTE, 59);
		thisDate.set(Calendar.SECOND, 59);

		return thisDate.getTimeInMillis();
	}

	/**
	 * Same twelve two-hour buckets as getDayGraphWithStream, but from stored rows only, with no
	 * running total and no live record.
	 */
	private ArrayList<ActivityRecord> getDayGraphFromDb(long selectedMillis) {
		long streamStart = getDayStart(selectedMillis);
		long streamEnd = getDayEnd(selectedMillis);
		ArrayList<ActivityRecord> myRecords = getStreamRecords(streamStart, streamEnd);
		ArrayList<ActivityRecord> graphData = new ArrayList<ActivityRecord>();
		if (myRecords != null) {
			for (int k = 0; k < 12; k++) {
				streamEnd = getIntervalEnd(streamStart);

				ArrayList<ActivityRecord> streamPoints = sumInterval(myRecords, streamStart, streamEnd);

				if (streamPoints.size() > 0) {
					graphData.add(streamPoints.get(streamPoints.size() - 1));
				} else {
					graphData.add(new ActivityRecord().withDefaults());
				}

				streamStart = streamEnd + 1000L;

			}
		}
		return graphData;
	}

	/**
	 * Sums each week's seven days into one record, from the week holding the month's first day up
	 * to the week holding its last day. A month touching five weeks gives five records, each
	 * stamped with its week start.
	 */
	private ArrayList<ActivityRecord> getMonthGraphData(long selectedMillis) {

		long firstDate = dateHelper.getWeekStartMillis(dateHelper.getFirstDayOfMonthMillis(selectedMillis));
		long lastdate = dateHelper.getLastDayOfMonthMillis(selectedMillis);

		// When the last day is not a week end, the bound moves to dateHelper.addWeek of that
		// week's start, so the loop below still includes the partial last week.
		if (lastdate != dateHelper.getWeekEndMillis(lastdate)) {
			lastdate = dateHelper.addWeek(dateHelper.getWeekStartMillis(lastdate));
		}

		Calendar startDate = Calendar.getInstance();

		startDate.setTimeInMillis(firstDate);

		ArrayList<ActivityRecord> pedoData = new ArrayList<ActivityRecord>();


		while (startDate.getTimeInMillis() < lastdate) {

			ArrayList<ActivityRecord> week = getWeekGraphData(startDate.getTimeInMillis());
			long walkingStep = 0;
			long jogStep = 0;
			long distance = 0;
			int step = 0;
			int rowCount = week.size();
			for (int i = 0; i < rowCount; i++) {
				walkingStep += week.get(i).step;
				jogStep += week.get(i).calorie;
				distance += week.get(i).distance;
				step += week.get(i).totalStep;
			}

			pedoData.add(new ActivityRecord(startDate.getTimeInMillis(), walkingStep, jogStep, distance, step));

			// Steps one week at a time from the first week start.
			startDate.add(Calendar.WEEK_OF_MONTH, 1);
		}

		return pedoData;
	}

	/**
	 * Seven zero records, one per day starting at the given time.
	 */
	private ArrayList<ActivityRecord> createEmptyWeek(long startParam) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startParam);

		ArrayList<ActivityRecord> pedoData = new ArrayList<ActivityRecord>();
		for (int k = 0; k < 7; k++) {
			pedoData.add(new ActivityRecord(cal.getTimeInMillis(), 0, 0, 0, 0));

			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		return pedoData;
	}

	/**
	 * Returns seven daily records for the week holding selectedMillis, taking values from the
	 * secondary cursor and keeping zeros for days without a non-zero stored step.
	 */
	private ArrayList<ActivityRecord> getWeekGraphData(long selectedMillis) {

		long streamStart = getWeekStartTime(selectedMillis);
		long streamEnd = getWeekEndTime(selectedMillis);
		ArrayList<ActivityRecord> graphEnties = new ArrayList<ActivityRecord>();

		ArrayList<ActivityRecord> blankList = createEmptyWeek(streamStart);

		Cursor cursorData = getSecondaryCursor();
		if (cursorData != null) {
			// Walks the daily rows from last to first and keeps those inside the week bounds.
			cursorData.moveToLast();
			do {
				if (DateUtils.toMillis(cursorData.getLong(1)) >= streamStart
						&& (DateUtils.toMillis(cursorData.getLong(1)) <= streamEnd)) {
					ActivityRecord pagePoint = new ActivityRecord().withDefaults();
					pagePoint.setTimestamp(DateUtils.toMillis(cursorData.getLong(1)));
					// When today is selected, the row on currentRecord's day uses extraStep from
					// the history activity as its step count instead of column 2.
					if (DateUtils.isToday(selectedDate)) {
						pagePoint.setTotalStep(cursorData.getInt(5));
						pagePoint.setCalorie(cursorData.getLong(4));
						if (DateUtils.isSameDay(currentRecord.timestamp, DateUtils.toMillis(cursorData.getLong(1)))) {
							pagePoint.setStep(extraStep);
						} else
							pagePoint.setStep(cursorData.getLong(2));
						AppLogger.logDebug(LOG_TAG, "today increment Delta = " + pagePoint.getStep());
						pagePoint.setDistance(cursorData.getLong(3));
					} else {
						pagePoint.setTotalStep(cursorData.getInt(5));
						pagePoint.setCalorie(cursorData.getLong(4));
						pagePoint.setStep(cursorData.getLong(2));
						pagePoint.setDistance(cursorData.getLong(3));
					}
					graphEnties.add(pagePoint);
				}
			} while (cursorData.moveToPrevious());
		}

		// Matches each blank day to the collected rows; when two rows share a day, the later
		// non-zero one wins.
		for (int i = 0; i < blankList.size(); i++) {
			for (int j = 0; j < graphEnties.size(); j++) {
				if (DateUtils.isSameDay(blankList.get(i).timestamp, graphEnties.get(j).timestamp)) {
					if (dateHelper.isSameWeek(graphEnties.get(j).timestamp, selectedMillis)) {
						ActivityRecord streamPoint = new ActivityRecord(blankList.get(i).timestamp, graphEnties.get(j).step,
								graphEnties.get(j).calorie, graphEnties.get(j).distance, graphEnties.get(j).totalStep);

						// A zero-step row leaves the blank record in place, so its calorie and
						// distance are dropped too.
						if (graphEnties.get(j).step != 0) {
							blankList.set(i, streamPoint);
						}
					}
				}
			}
		}

		return blankList;
	}

	/**
	 * Returns the end of the hour after t1's hour. Example: t1 at 00:00:00 gives 01:59:59, so each
	 * bucket covers two hours and twelve buckets cover a day.
	 */
	private long getIntervalEnd(long t1) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTimeInMillis(t1);
		currentTime.set(Calendar.MINUTE, 0);
		currentTime.set(Calendar.SECOND, 0);
		currentTime.add(Calendar.HOUR, 1);
		currentTime.set(Calendar.MINUTE, 59);
		currentTime.set(Calendar.SECOND, 59);
		long intervalEnd = currentTime.getTimeInMillis();
		return intervalEnd;
	}

	public void insertTodayRecord() {

		// Example of the rounding below: 10:37 gives 37 / 15 = 2, so the stored time is
		// 10:30:00.000.
		calendar = Calendar.getInstance();

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// round down to the quarter hour
		switch (calendar.get(Calendar.MINUTE) / 15) {

			case 0:
				calendar.set(Calendar.MINUTE, 0);
				break;

			case 1:
				calendar.set(Calendar.MINUTE, 15);
				break;

			case 2:
				calendar.set(Calendar.MINUTE, 30);
				break;

			case 3:
				calendar.set(Calendar.MINUTE, 45);
				break;
		}

		// Without the band manager's database, the singleton from TrackerDatabase.getInstance is
		// used; either way one zeroed row for the quarter hour is inserted.
		if (BandConnectionManager.getTrackerDatabase() != null) {
			AppLogger.logVerbose(LOG_TAG, " StreamingFragment : Database Open Fail !!! cause by Not Exist Today 1");

			StepRecord stepRecord = new StepRecord(DateUtils.toMillis(calendar.getTimeInMillis()), stepCount, distance,
					calorie, 0);
			BandConnectionManager.getTrackerDatabase().insertPedometer(stepRecord);
		} else {

			TrackerDatabase database = TrackerDatabase.getInstance(context);
			AppLogger.logError(LOG_TAG, " StreamingFragment : Database Open Fail !!! cause by Not Exist Today 2");
			database.insertPedometer(new StepRecord(DateUtils.toMillis(calendar.getTimeInMillis()), stepCount, distance, calorie, 0));
		}
	}


	/**
	 * Builds the views and action bar, reads the unit and stride preferences, inserts a zero
	 * record when today has none, registers the band listeners and schedules the first draw.
	 * onConfigurationChanged calls it again into the existing root view.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AppLogger.logVerbose(LOG_TAG, "onCreateView()");

		View rootView = inflater.inflate(R.layout.fragment_activity, container, false);

		instance = this;
		context = getActivity();

		displayMetrics = getActivity().getResources().getDisplayMetrics();

		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
		actionBar = getActivity().getActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setTitle(context.getResources().getString(R.string.act_header_activity_log));

		actionBar.setBackgroundDrawable(actionBarBackground);

		prefs = getActivity().getSharedPreferences("Information", Context.MODE_PRIVATE);

		// Preference values are read again on each call, so unit changes apply after a rotation.
		stride = prefs.getFloat("profile_stride", 72.6f);
		useKilometers = false;

		joggingDistanceText = (TextView) rootView.findViewById(R.id.jogging_distance_tv);

		distanceUnitText = (TextView) rootView.findViewById(R.id.distance_km_mi);
		speedUnitText = (TextView) rootView.findViewById(R.id.distance_km_h);
		calorieText = (TextView) rootView.findViewById(R.id.jogging_calorie_tv);
		dateButton = (Button) rootView.findViewById(R.id.jogging_date);
		speedLabel = (TextView) rootView.findViewById(R.id.activity_speed_tv);
		speedText = (TextView) rootView.findViewById(R.id.tvSpeedLabel);
		currentSpeedLabel = context.getResources().getString(R.string.act_opt_abb_current_speed);
		averageSpeedLabel = context.getResources().getString(R.string.act_opt_abb_average_speed);

		syncTimeText = (TextView) rootView.findViewById(R.id.activity_sync_last_time);

		walkingGraph = (StreamingLineGraph) rootView.findViewById(R.id.sleep_imageView1);

		syncImage = (ImageView) rootView.findViewById(R.id.sync_image);
		syncImage.setOnClickListener(this);
		syncImage.setOnTouchListener(this);
		dateButton.setOnClickListener(this);

		hourTextA = context.getResources().getString(R.string.act_common_1st);
		hourTextB = context.getResources().getString(R.string.act_common_2nd);
		hourTextC = context.getResources().getString(R.string.act_common_3rd);
		hourTextD = context.getResources().getString(R.string.act_common_4th);

		// The stored index selects an entry of the unit_distance array; comparing it with the
		// kilometre string sets useKilometers and the unit labels.
		distanceUnit = context.getResources().getStringArray(R.array.unit_distance)[prefs
				.getInt("index_distance_unit", 0)];

		if (distanceUnit.equals(context.getResources().getString(R.string.act_common_kilometer))) {
			useKilometers = true;
			distanceUnitText.setText(context.getResources().getString(R.string.act_common_kilometer));
			distanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_km));
			speedUnitText.setText(context.getResources().getString(R.string.act_common_abb_kmh));
		} else {
			useKilometers = false;
			distanceUnitText.setText(distanceUnit);
			distanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_mile));
			speedUnitText.setText(context.getResources().getString(R.string.act_common_abb_mih));
		}

		LinearLayout imageLayout = (LinearLayout) rootView.findViewById(R.id.image_layout);
		imageLayout.setVisibility(View.VISIBLE);
		leftArrowButton = (Button) rootView.findViewById(R.id.walking_arrow_left);
		rightArrowButton = (Button) rootView.findViewById(R.id.walking_arrow_right);

		// Long button labels, over five characters, get the smaller text size from resources.
		if (leftArrowButton.getText().length() > 5) {
			leftArrowButton.setTextSize(
					TypedValue.COMPLEX_UNIT_DIP,
					context.getResources().getInteger(
							R.integer.walking_fragment_pager_view_button_textsize_samll));

			rightArrowButton.setTextSize(
					TypedValue.COMPLEX_UNIT_DIP,
					context.getResources().getInteger(
							R.integer.walking_fragment_pager_view_button_textsize_samll));

		}
		leftArrowButton.setOnClickListener(this);
		rightArrowButton.setOnClickListener(this);
		leftArrowButton.setOnTouchListener(this);
		rightArrowButton.setOnTouchListener(this);

		stepDigitViews = new TextView[stepValueIds.length];
		stepCountTalkback=(LinearLayout)rootView.findViewById(R.id.stepCountTalkback);
		speedTalkback=(RelativeLayout)rootView.findViewById(R.id.speed_talkback);
		// All digits start hidden with a non-breaking-space description; setWalkingStep shows just
		// the ones needed for the count.
		for (int i = 0; i < stepValueIds.length; i++) {
			stepDigitViews[i] = (TextView) rootView.findViewById(stepValueIds[i]);
			stepDigitViews[i].setVisibility(View.GONE);
			stepDigitViews[i].setContentDescription("\u00A0");

		}

		landscapeLayout = (LinearLayout) rootView.findViewById(R.id.mainLayoutLandscape);

		dateHelper = new CalendarHelper(Calendar.getInstance());
		calendar = Calendar.getInstance();
		todayDate = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		fullDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee));
		monthDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy_mm));

		String currentDateString = fullDateFormat.format(calendar.getTime());
		dateButton.setText(currentDateString);
		dateMillis = todayDate.getTime();

		recordDates = new ArrayList<Long>();
		// A null result means today has no record, so a zeroed row is inserted. A non-null cursor
		// is only a presence check and is closed at once.
		Cursor c = BandConnectionManager.getTrackerDatabase().query24HourPedometers(todayDate.getTime());
		if (c == null) {
			stepCount = 0;
			distance = 0;
			calorie = 0;
			insertTodayRecord();

		} else {
			c.close();
		}

		if (recordDates == null) {

			Toast.makeText(context, R.string.act_tpop_no_data_found, Toast.LENGTH_SHORT).show();
		}

		// Seeds the live record from the counts ATrackerMain already holds, so today's first draw
		// has values before any packet arrives.
		currentRecord.setStep(ATrackerMain.homeStep);
		currentRecord.setCalorie(ATrackerMain.jogStep);
		currentRecord.setDistance(ATrackerMain.walkStep);
		// Listeners are registered only after every view they touch exists.
		registerListeners();

		// The sync button starts disabled without a connection; message 20000 enables it once
		// connected.
		if (!stepManager.isConnected())
			syncImage.setEnabled(false);

		portGraphHeight = context.getResources().getDimensionPixelSize(R.dimen.jog_line_grpah_height_port);
		landGraphHeight = context.getResources().getDimensionPixelSize(R.dimen.jog_line_graph_height_land);

		portGraphWidth = context.getResources().getDimensionPixelSize(R.dimen.jog_line_grpah_width_port);
		landGraphWidth = context.getResources().getDimensionPixelSize(R.dimen.jog_line_graph_width_land);

		// Picks the graph size for the current orientation from the static sizes loaded above.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			graphHeight = landGraphHeight;
			graphWidth = landGraphWidth;
		} else {
			graphHeight = portGraphHeight;
			graphWidth = portGraphWidth;
		}

		walkingGraph = (StreamingLineGraph) rootView.findViewById(R.id.walking_imageView1);
		walkingGraph.setGraphHeight(graphHeight);
		walkingGraph.setGraphWidth(graphWidth);

		secondGraph = (StreamingLineGraph) rootView.findViewById(R.id.imageView2);

		// The landscape container is sized to the full display.
		LinearLayout.LayoutParams landscapeLayoutParam = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
				displayMetrics.heightPixels);

		landscapeLayout.setLayoutParams(landscapeLayoutParam);

		LinearLayout.LayoutParams graphLayoutParam = new LinearLayout.LayoutParams(graphWidth, graphHeight);

		graphLayoutParam.gravity = Gravity.CENTER;
		walkingGraph.applyLayoutParams(graphLayoutParam);
		timeImage = (ImageView) rootView.findViewById(R.id.imgTime);

		initGraphCallbacks(rootView);

		return rootView;
	}

	/**
	 * Applies a date and style picked in the history activity (request 1000) or the calendar
	 * (request 2000). Whatever the request or result, it then re-enables the arrows and clears
	 * redrawPending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		AppLogger.logDebug(LOG_TAG, "resultCode = " + resultCode);
		AppLogger.logDebug(LOG_TAG, "requestCode = " + requestCode);

		if (resultCode == Activity.RESULT_OK) {
			// The history activity returns a date, a tab index in DAY_PERIOD and EXTRA_STEP; the
			// date is mapped onto the matching entry in recordDates.
			if (requestCode == 1000) {

				long selectedDateFromActivity = 0;

				ActivityRecord bpRecord = new ActivityRecord(
						data.getLongExtra("DATE", selectedDateFromActivity), data.getLongExtra("STEP", 0),
						data.getLongExtra("CALORIE", 0), data.getLongExtra("DISTANCE", 0));

				long start = getDayStart(bpRecord.timestamp);
				long end = getDayEnd(bpRecord.timestamp);

				// When several entries fall on the returned day, the last one wins; with no match,
				// the previous selection stays.
				for (int i = 0; i < recordDates.size(); i++) {
					long millis = recordDates.get(i);
					if (millis >= start && millis <= end) {
						selectedDate = recordDates.get(i);
						setCurrentPage(i);
					}
				}
				dayPeriod = data.getIntExtra("DAY_PERIOD", 0);
				// Saved for getWeekGraphData, which uses it as today's step count.
				extraStep = data.getLongExtra("EXTRA_STEP", 0);
				if ((BandConnectionManager.peekInstance().isConnected() && DateUtils.isToday(selectedDate)
						&& BandConnectionManager.peekInstance().getOperationMode() == 1))
					setStepAlpha(1.0f);
				else
					setStepAlpha(0.5f);

				zeroDisplay = true;

				// The day style redraws through the normal paths. Week and month set the data
				// straight on the graph, and the readouts are then read back from it below.
				switch (dayPeriod) {
					case 0:
						walkingGraph.setGraphStyle(0);
						if (!DateUtils.isToday(selectedDate)) {
							drawGraph();
						} else {
							drawGraphWithPedo(currentRecord, true);
						}

						timeImage.setVisibility(View.VISIBLE);
						break;

					case 1:
						walkingGraph.setGraphStyle(1);

						ArrayList<ActivityRecord> globalWeekGraphData = getWeekGraphData(selectedDate);
						walkingGraph.setData(globalWeekGraphData, true, DateUtils.isToday(selectedDate));
						timeImage.setVisibility(View.INVISIBLE);
						updateStep(walkingGraph.getStep());

						break;

					case 2:

						ArrayList<ActivityRecord> globalMonthGraphData = getMonthGraphData(selectedDate);
						walkingGraph.setGraphStyle(2);
						walkingGraph.setData(globalMonthGraphData, true, DateUtils.isToday(selectedDate));
						timeImage.setVisibility(View.INVISIBLE);
						updateStep(walkingGraph.getStep());

						break;

				}

				updateDateButton(selectedDate);
				updateDistance(walkingGraph.getDistance());
				updateCalorie(walkingGraph.getCalorie());
				updateSpeed(walkingGraph.getDistance(), walkingGraph.getMovementTime());

			} else 
				if (requestCode == 2000) {

				// The calendar returns both the date and its page index, which are used directly
				// without matching against recordDates.
				long newDateInMillis = data.getLongExtra("custom_calendar_date", 0);
				int newIndex = data.getIntExtra("custom_calendar_page", 0);

				selectedDate = newDateInMillis;
				setCurrentPage(newIndex);
				walkingGraph.setGraphStyle(0);

				// The redraw is posted rather than run inline.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						if (!DateUtils.isToday(selectedDate)) {
							drawGraph();
						} else {
							drawGraphWithPedo(currentRecord, true);
						}

					}
				});

			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			AppLogger.logVerbose(LOG_TAG, "Received Data = canceled");

		}

		// This pairs with onSingleTap: arrows and packet handling resume after any result,
		// including RESULT_CANCELED and the unchecked request 1003.
		rightArrowButton.setEnabled(true);
		leftArrowButton.setEnabled(true);
		redrawPending = false;

	}

	/**
	 * Decodes a band packet into steps, calorie and distance, updates the live readouts and
	 * redraws when the selected day graph is today or later, and keeps the last ten packets for
	 * the current speed.
	 */
	void handlePedometerData(byte[] idtVal) {

		// While a full-screen request is pending, incoming packets are dropped entirely, including
		// the speed samples below. The flag is set in onSingleTap and cleared in
		// onActivityResult.
		if (redrawPending)
			return;

		// The clone keeps the message's array from being changed by later reads.
		byte[] idt = idtVal.clone();

		PacketParser.logPacket(0, idt);

		// Packets shorter than seven bytes are dropped before any field is read.
		if (idt.length < 7) {
			AppLogger.logVerbose(LOG_TAG, "idtval.length<7");
			return;
		}

		byte[] stepCount = { 0, 0, 0, 0 };
		byte[] calorie = { 0, 0, 0, 0 };
		byte[] distInCent = new byte[] { 0, 0, 0, 0 };

		// Bytes 0 to 2 go into the low three places of a four-byte array whose first byte is zero,
		// and bytes 3 to 4 and 5 to 6 go into the low two places of their arrays.
		System.arraycopy(idt, 0, stepCount, 1, 3);
		System.arraycopy(idt, 3, calorie, 2, 2);
		System.arraycopy(idt, 5, distInCent, 2, 2);

		Calendar currentCal = Calendar.getInstance();

		// Nothing is selected yet, so the packet is ignored.
		if (selectedDate == 0) {

			return;
		}
		// Live updates apply only when the date last shown on the button is today or later; any
		// other case only dims the digits.
		if ((todayDate.getTime() <= dateMillis) && graphEnabled) {

			if (walkingGraph.getGraphStyle() == 0) {

				// The local byte arrays shadow the int fields of the same names, hence the this.
				// prefix.
				this.stepCount = ByteTimeUtil.bytesToInt32(stepCount);
				ATrackerMain.homeStep = this.stepCount;

				setWalkingStep(this.stepCount);

				if (BandConnectionManager.peekInstance().isConnected()) {
					if (DateUtils.isToday(selectedDate) && BandConnectionManager.peekInstance().getOperationMode() == 1)
						setStepAlpha(1.0f);
					else
						setStepAlpha(0.5f);
				} else {
					setStepAlpha(0.5f);
				}

				this.calorie = ByteTimeUtil.bytesToInt32(calorie);
				calorieString = Integer.toString(this.calorie);

				calorieText.setText(calorieString);

				// The decoded value times 10 is stored; the kilometre branch shows it divided by
				// 1000, for example 1234 as 1.23.
				distance = ByteTimeUtil.bytesToInt32(distInCent) * 10;

				if (!useKilometers) {
					distanceString = String.format("%.2f", Math.round((distance * 0.000621f) * 100f) / 100.0);
					joggingDistanceText.setText(distanceString);
				} else {
					distanceString = String.format("%.2f", (distance / 1000.0));
					joggingDistanceText.setText(distanceString);
				}

				// currentRecord holds the live totals that getDayGraphWithStream merges into the
				// graph.
				currentRecord.timestamp = currentCal.getTimeInMillis();
				currentRecord.step = ByteTimeUtil.bytesToInt32(stepCount);
				currentRecord.calorie = ByteTimeUtil.bytesToInt32(calorie);
				currentRecord.distance = ByteTimeUtil.bytesToInt32(distInCent) * 10;
				// Until some draw has run with pedometer data, a full redraw with setLevel true is
				// posted. After that every packet redraws with setLevel false. onDestroyView() resets
				// drawnWithPedo.
				if (getPrimaryCursor() != null && graphEnabled && !drawnWithPedo) {

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							drawGraphWithPedo(currentRecord, true);
							drawnWithPedo = true;
						}
					}, 0);
				} else {
					drawGraphWithPedo(currentRecord, false);
				}
			}

			if (BandConnectionManager.peekInstance().isConnected()) {
				if (DateUtils.isToday(selectedDate) && BandConnectionManager.peekInstance().getOperationMode() == 1)
					setStepAlpha(1.0f);
				else
					setStepAlpha(0.5f);
			} else {
				setStepAlpha(0.5f);
			}

			calorieText.setTextColor(Color.rgb(54, 79, 103));
			joggingDistanceText.setTextColor(Color.rgb(54, 79, 103));

		} else {
			setStepAlpha(0.5f);
			calorieText.setTextColor(Color.rgb(54, 79, 103));
			joggingDistanceText.setTextColor(Color.rgb(54, 79, 103));

		}

		// While ATrackerMain reports a trial running, no speed sample is stored.
		if (ATrackerMain.getInstance() != null) {
			if (!ATrackerMain.getInstance().trialRunning) {
				ActivityRecord historyRecord = new ActivityRecord();
				historyRecord.timestamp = currentCal.getTimeInMillis();
				historyRecord.step = ByteTimeUtil.bytesToInt32(stepCount);
				historyRecord.calorie = ByteTimeUtil.bytesToInt32(calorie);
				historyRecord.distance = ByteTimeUtil.bytesToInt32(distInCent) * 10;
				// Trims from the front down to nine entries before adding, so the buffer keeps the
				// latest ten samples that updateSpeed compares.
				if (ATrackerMain.historyEntries.size() >= 10) {
					while (!(ATrackerMain.historyEntries.size() == 9)) {
						ATrackerMain.historyEntries.remove(0);
					}
					ATrackerMain.historyEntries.add(historyRecord);
				} else {
					ATrackerMain.historyEntries.add(historyRecord);
				}

			}
		}

	}

	/**
	 * Any positive count stops the current sound and starts loop effect 5; a new StepAnimator is
	 * created and started on every call.
	 */
	public void startStepAnimation(TextView[] textViewStep, int stepCount) {
		if (stepCount > 0) {
			SoundEffectPlayer.getInstance().stop();
			SoundEffectPlayer.getInstance().handleLoopEffect(5);
		}
		stepAnimator = new StepAnimator(textViewStep, stepCount, 1);
		stepAnimator.start();
	}

	/**
	 * Writes the count right-aligned into the six digit views, showing only as many as the count
	 * has digits, and updates the talkback description. When zeroDisplay is set, it writes zeros
	 * and starts the animation instead.
	 */
	public void setWalkingStep(int steps) {

		String stepString = String.valueOf(steps);
		stepCountTalkback.setContentDescription(stepString);
		int i, divisor = steps;
		String[] currentStepStringArray = new String[stepValueIds.length];

		// Dividing by ten each step walks from the ones digit at the last index toward index 0.
		for (i = stepValueIds.length - 1; i >= 0; i--, divisor = divisor / 10) {
			// Example: 1234 has four digits, so indexes 2 to 5 are shown, since 2 + 4 > 5, and
			// indexes 0 and 1 are hidden.
			if ((i + stepString.length()) > (stepValueIds.length - 1)) {

				stepDigitViews[i].setVisibility(View.VISIBLE);
				stepDigitViews[i].setActivated(true);

			} else {
				stepDigitViews[i].setVisibility(View.GONE);

			}

			if (zeroDisplay) {
				stepDigitViews[i].setText("0");

			} else {
				stepDigitViews[i].setText(String.valueOf((divisor % 10)));
			}
			currentStepStringArray[i] = String.valueOf(divisor % 10);

		}

		// A zero count stops a running animation instead of starting one; the flag is cleared so
		// that only the first call after it is set animates.
		if (zeroDisplay) {
			AppLogger.logDebug(LOG_TAG, "<setWalkingStep>" + steps);
			if (steps > 0) {
				startStepAnimation(stepDigitViews, steps);
			} else if (stepAnimator != null && stepAnimator.isAlive())
				stepAnimator.interrupt();

			zeroDisplay = false;
		}
		AppLogger.logDebug(LOG_TAG, "<setWalkingStep> TextSwitcherArray = " + Arrays.toString(currentStepStringArray));

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Refreshes the last-sync text and sets zeroDisplay, so the next digit update animates.
	 */
	@Override
	public void onResume() {
		zeroDisplay = true;

		if (ATrackerMain.lastSyncTime == 0) {
			syncTimeText.setText(context.getResources().getString(R.string.act_body_abb_last_sync) + " : "
					+ ATrackerMain.noRecordsText);
		} else {
			lastSyncDate = new Date(ATrackerMain.lastSyncTime);
			if (DateUtils.getTimeFormatSetting(context).equals("12"))
				syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, false));
			else
				syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, true));
		}

		super.onResume();
	}

	/**
	 * Clearing the flag keeps updates while paused from starting the animation.
	 */
	@Override
	public void onPause() {

		zeroDisplay = false;

		super.onPause();
	}

	/**
	 * Tears down in order: stops the sound and animation, drops queued messages, unregisters every
	 * listener added in registerListeners, restores the action bar if the graph was expanded,
	 * closes both cursors and resets drawnWithPedo.
	 */
	@Override
	public void onDestroyView() {
		AppLogger.logVerbose(LOG_TAG, "onDestroyView()");
		SoundEffectPlayer.getInstance().stop();

		if (stepAnimator != null && stepAnimator.isAlive()) {
			stepAnimator.interrupt();
		}

		if (handler != null) {
			// Pending messages are dropped; the listeners are unregistered below.
			handler.removeCallbacksAndMessages(null);
		}

		// The listeners are removed only when registerListeners ran, which the non-null
		// stepManager shows.
		if (stepManager != null) {

			accessoryManager.unregisterListener(accessoryAttachedListener);
			accessoryManager.unregisterListener(messageListener);
			accessoryManager.unregisterListener(statusListener);
			accessoryManager.unregisterListener(joggingDataListener);
			accessoryManager.unregisterListener(syncListener);
			accessoryManager.unregisterListener(connectionListener);
			stepManager = null;
		}

		// An expanded graph is collapsed and the action bar shown again before the view goes.
		if (walkingGraph != null &&walkingGraph.getExpand()) {
			walkingGraph.setExpand(false);
			getActivity().getActionBar().show();
		}

		if (stepAnimator != null) {
			stepAnimator = null;
		}

		// Both cursors are closed here and set to null so they are not closed twice.
		if (primaryCursor != null) {
			primaryCursor.close();
			primaryCursor = null;
		}

		if (secondaryCursor != null) {
			secondaryCursor.close();
			secondaryCursor = null;
		}

		drawnWithPedo = false;

		super.onDestroyView();
	}

	/**
	 * The left arrow jumps back to the last entry in recordDates in day style; the right arrow
	 * opens the history activity; the date button opens the calendar; and the sync image asks the
	 * band manager for a sync.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.walking_arrow_left:

				// A tap while the drawer is open only closes the drawer.
				if (ATrackerMain.getInstance().isDrawerOpen()) {

					ATrackerMain.getInstance().closeDrawer();

				} else {
					if (recordDates != null && recordDates.size() >= 0) {
						if (getPrimaryCursor() != null) {
							if (walkingGraph != null) {
								// Selects the last entry of recordDates and switches to the day
								// style, then posts the redraw.
								selectedDate = recordDates.get(recordDates.size() - 1);
								setCurrentPage(recordDates.size() - 1);
								walkingGraph.setGraphStyle(0);

								new Handler().post(new Runnable() {

									@Override
									public void run() {
										if (!DateUtils.isToday(selectedDate)) {
											drawGraph();
										} else {
											drawGraphWithPedo(currentRecord, true);
										}

									}
								});

							}
						}
					}
				}

				break;

			case R.id.jogging_date:
				Intent calendarIntent = new Intent(context, CustomCalendarView.class);
				calendarIntent.putExtra("custom_calendar_select", selectedDate);
				// The whole list of dates is sent so that the calendar can return a page index
				// into it.
				calendarIntent.putExtra("custom_calendar_intent", recordDates);
				calendarIntent.putExtra("custom_calendar_type_step_sleep", 1);
				calendarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivityForResult(calendarIntent, 2000); 
				break;

			case R.id.walking_arrow_right:
				Intent fullGraphIntent = new Intent(context, History_graph_activity.class);
				// The current live step count is sent along, and the result comes back under
				// request code 1000.
				fullGraphIntent.putExtra("ACTION", 1000);
				fullGraphIntent.putExtra("TABINDEX", dayPeriod);
				fullGraphIntent.putExtra("CURRENTSTREAM_STEP", currentRecord.step);
				fullGraphIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(fullGraphIntent, 1000);
				break;

			case R.id.sync_image:
				stepManager.requestSyncData();
				break;
		}

	}

	/**
	 * Returning true while the drawer is open consumes the touch, so the click listeners on the
	 * arrows and sync image do not fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent m) {

		if (ATrackerMain.getInstance() != null && ATrackerMain.getInstance().isDrawerOpen()) {
			return true;
		} else

			return false;
	}

	/**
	 * Picks the graph size for the new orientation, then rebuilds the content by calling
	 * onCreateView again into the existing root. That call rereads
	 * preferences, checks today's record and calls registerListeners again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// checks for orientation change and redraws graph accordingly
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			graphHeight = landGraphHeight;
			graphWidth = landGraphWidth;
		} else {
			graphHeight = portGraphHeight;
			graphWidth = portGraphWidth;
		}

		// The existing root is emptied and refilled with the new inflation, so the fragment keeps
		// the same root view.
		ViewGroup newView = (ViewGroup) getView();
		newView.removeAllViews();
		View view = null;

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = onCreateView(inflater, newView, null);
		newView.addView(view);
		super.onConfigurationChanged(newConfig);
	}

}
