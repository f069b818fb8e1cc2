/*
 * Shows band-recorded sleep as a day, week or month graph, with a total time in animated digits
 * and several derived durations beneath it. Day figures come from buildDayEntries, which reads
 * per-minute values from the tracker database; buildWeekEntries sums seven days of those and
 * buildMonthEntries sums whole weeks, and the three draw methods push the entries into the
 * SleepLineGraph and fill the text views. The page on screen is kept in dateStack, pageIndex and
 * selectedDate, written by loadSleepDates and changed by swipes, the arrow buttons and results
 * from the calendar and history screens. Listeners registered in onCreateView reload the cursors
 * and redraw after a sync or on the dispatcher's midnight callback, and dim the figures when the
 * band disconnects; onDestroyView unregisters them and closes both cursors. Several methods pass
 * values through the shared sleepTotal, intoSleep and toWakeup fields, so buildDayEntries must run
 * just before anything reads them.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.CustomCalendarView;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.SoundEffectPlayer;
import com.samsung.android.app.atracker.database.SyncRawRecord;
import com.samsung.android.app.atracker.graph.FullSizeSleepGraph;
import com.samsung.android.app.atracker.graph.GraphEntry;
import com.samsung.android.app.atracker.graph.SleepLineGraph;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.StepAnimator;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.date.IntPair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click and touch listener for its own date button, sync image and arrow buttons; the
 * touch side only swallows touches while the navigation drawer is open.
 */
public class SleepFragment extends android.support.v4.app.Fragment implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = "[ActivityTracker][" + SleepFragment.class.getSimpleName() + "]";
    /**
     * Set to the newest instance each time onCreateView runs.
     */
    private static SleepFragment fragmentInstance = null;
    /**
     * Filled from dimension resources in initGraph and shared by every instance through these
     * static fields.
     */
    private static int portGraphHeight = 0;
    private static int portGraphWidth = 0;
    private Context context;
    private Calendar calendar;
    private Date currentDate;
    private DateFormat dateFormat;
    private DateFormat monthFormat;
    private BandConnectionManager trackerManager = null;
    private CallbackDispatcher syncManager = null;
    Button dateButton;
    private ImageView syncImage;
    /**
     * Five digit view ids; digitViews holds the matching views at the same indexes, and
     * setTotalSleepTime blanks index 0 and zeroes the other four before animating them.
     */
    private int[] digitIds = {R.id.switcher_hour0, R.id.switcher_hour1, R.id.switcher_hour2, R.id.switcher_minute1, R.id.switcher_minute2};
    private TextView[] digitViews = null;
    LinearLayout hourTalkbackLayout;
    TextView hourText;
    TextView minuteText;
    TextView effiText;
    TextView deepText;
    TextView snoozeText;
    TextView awakeText;
    TextView otherText;
    TextView syncTimeText;
    TextView lightText;
    SleepLineGraph sleepGraph;
    private int graphHeight = 0;
    private int graphWidth = 0;
    /**
     * Both cursors are owned here: setPrimaryCursor and setSecondaryCursor close the one they
     * replace, and onDestroyView closes whatever remains.
     */
    private Cursor primaryCursor = null;
    private Cursor secondaryCursor = null;
    private Button arrowLeft;
    private Button arrowRight;
    /**
     * Start-of-day times of the days with sleep rows plus today, built by loadSleepDates;
     * pageIndex points into it, and the page moves treat a higher index as a later day.
     */
    ArrayList<Long> dateStack = null;
    private Date lastSyncDate = null;
    /**
     * Set to the size of dateStack by loadSleepDates; the day-style next move stops at pageCount -
     * 1.
     */
    private int pageCount = 0;
    private int pageIndex = 0;
    /**
     * Scratch totals in minutes: buildDayEntries overwrites all three for the day it builds,
     * buildWeekEntries zeroes them before each day, and drawDayGraph reads intoSleep and toWakeup
     * right after building, so they hold the values of the most recently built day.
     */
    long sleepTotal = 0;
    long intoSleep = 0;
    long toWakeup = 0;
    private StepAnimator animationThread;
    /**
     * Set by onTap before a full-screen request is queued.
     */
    boolean isDrawing = false;
    CalendarHelper periodHelper;
    /**
     * True between onPause and onResume, and cleared again in onActivityResult; while set,
     * startAnimation skips the loop sound effect.
     */
    private boolean paused = false;
    private ScrollView mainScrollView = null;
    private ScrollView scrollView = null;
    ImageView timeImage;
    /**
     * True only when the display metrics are exactly 1440 by 1752 pixels; only then is
     * mainScrollView looked up and scrolled.
     */
    private boolean largeScreen = false;
    private ActionBar actionBar;
    private Drawable actionBarBackground;
    /**
     * Ordinal labels read from resources in onCreateView and appended to the month text by
     * updateDateButton for weeks one to three.
     */
    String firstWeekLabel = "";
    String secondWeekLabel = "";
    String thirdWeekLabel = "";
    String fourthWeekLabel = "";
    /**
     * Request code for the calendar screen, matched as 2000 in onActivityResult(int, int, Intent).
     */
    private static final int TERMCALL = 2000;
    /**
     * Graph style last returned by the history screen, where 0, 1 and 2 select the day, week and
     * month draw methods; it is also sent back to that screen as its tab index.
     */
    private int dayPeriod = 0;
    /**
     * Time of the page on screen; once a primary cursor exists the draw methods build their
     * entries from it.
     */
    long selectedDate = 0;
    /**
     * Created in the constructor; handles message 10111 (open the full-screen graph), 20000 (band
     * connected) and 20001 (band disconnected).
     */
    Handler handler = null;
    /**
     * Installed on the graph in initGraph; swipes page through dateStack and a tap opens the
     * full-screen graph.
     */
    SleepLineGraph.GraphGestureCallback drawCallback = null;
    /**
     * Listener for the dispatcher's midnight callback: after 1.5 seconds it moves currentDate to
     * now, reloads both cursors and redraws the graph in its present style.
     */
    private CallbackDispatcher.MidnightListener syncListener = new CallbackDispatcher.MidnightListener() {
        @Override
        public void onMidnight() {
            AppLogger.logVerbose(SleepFragment.TAG, "<syncListener> : <onCompleted>");
            // new Handler() binds to the looper of the thread that delivers onMidnight.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // updateDateLabel must run first, since loadSleepDates and queryCursorForDate
                    // both read the currentDate and calendar it refreshes.
                    SleepFragment.this.updateDateLabel();
                    SleepFragment.this.setSecondaryCursor(SleepFragment.this.loadSleepDates());
                    SleepFragment.this.setPrimaryCursor(SleepFragment.this.queryCursorForDate(SleepFragment.this.currentDate.getTime()));
                    // Styles 0, 1 and 2 select drawDayGraph, drawWeekGraph and drawMonthGraph; any
                    // other value redraws nothing.
                    switch (SleepFragment.this.sleepGraph.getGraphStyle()) {
                        case 0:
                            SleepFragment.this.drawDayGraph();
                            break;
                        case 1:
                            SleepFragment.this.drawWeekGraph();
                            break;
                        case 2:
                            SleepFragment.this.drawMonthGraph();
                            break;
                    }
                }
            }, 1500);
        }
    };
    /**
     * Runs on each sync report: reloads both cursors at once, refreshes the last-sync text,
     * re-enables the sync button and redraws one second later.
     */
    private CallbackDispatcher.SyncListener syncStateListener = new CallbackDispatcher.SyncListener() {
        @Override
        public void onSync() {
            SleepFragment.this.setSecondaryCursor(SleepFragment.this.loadSleepDates());
            SleepFragment.this.setPrimaryCursor(SleepFragment.this.queryCursorForDate(SleepFragment.this.currentDate.getTime()));
            // A zero ATrackerMain.lastSyncTime shows the last-sync label with the no-records text
            // instead of a time.
            if (ATrackerMain.lastSyncTime == 0) {
                SleepFragment.this.syncTimeText.setText(SleepFragment.this.context.getResources().getString(R.string.act_body_abb_last_sync) + " : " + ATrackerMain.noRecordsText);
            } else {
                SleepFragment.this.lastSyncDate = new Date(ATrackerMain.lastSyncTime);
                // The third argument to formatLastSync is true unless the device time-format
                // setting reads "12".
                if (DateUtils.getTimeFormatSetting(SleepFragment.this.context).equals("12"))
                    SleepFragment.this.syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(SleepFragment.this.context, SleepFragment.this.lastSyncDate, false));
                else
                    SleepFragment.this.syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(SleepFragment.this.context, SleepFragment.this.lastSyncDate, true));
            }
            AppLogger.logVerbose(SleepFragment.TAG, "<syncListener> : <onCompleted>");
            SleepFragment.this.syncImage.setEnabled(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (SleepFragment.this.sleepGraph.getGraphStyle()) {
                        case 0:
                            SleepFragment.this.drawDayGraph();
                            break;
                        case 1:
                            SleepFragment.this.drawWeekGraph();
                            break;
                        case 2:
                            SleepFragment.this.drawMonthGraph();
                            break;
                    }
                }
            }, 1000);
        }
    };
    /**
     * Connection changes go through the handler: a connect posts 20000 after 500 ms, a disconnect
     * posts 20001 at once.
     */
    private com.samsung.android.app.atracker.callback.CallbackDispatcher.ConnectListener accessoryListener = new com.samsung.android.app.atracker.callback.CallbackDispatcher.ConnectListener() {
        @Override
        public void onConnect() {
            AppLogger.logVerbose(SleepFragment.TAG, "<CircleUiListener> : <OnAccessoryAttached>");
            SleepFragment.this.handler.sendEmptyMessageDelayed(20000, 500L);
        }

        @Override
        public void onDisconnect() {
            AppLogger.logVerbose(SleepFragment.TAG, "<CircleUiListener> : <OnDetached>");
            SleepFragment.this.handler.sendEmptyMessage(20001);
        }
    };
    /**
     * Mode 1 always dims the figures; mode 2 restores full opacity only when the band is
     * connected, today's page is shown and the manager also reports mode 2; other modes change
     * nothing.
     */
    private CallbackDispatcher.OpModeListener deviceStateListener = new CallbackDispatcher.OpModeListener() {
        @Override
        public void onOpMode(byte opMode) {
            switch (opMode) {
                case 1:
                    SleepFragment.this.setViewsAlpha(0.5F);
                    break;
                case 2:
                    if ((BandConnectionManager.peekInstance().isConnected()) && (SleepFragment.this.isSameDayAsSelected()) && (BandConnectionManager.peekInstance().getOperationMode() == 2))
                        SleepFragment.this.setViewsAlpha(1.0F);
                    else
                        SleepFragment.this.setViewsAlpha(0.5F);
                    break;
            }
        }
    };

    /**
     * Builds only the handler and the graph gesture callback; views and data are set up later in
     * onCreateView.
     */
    public SleepFragment() {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppLogger.logVerbose(SleepFragment.TAG, "handleMessage  msg.what = " + msg.what);
                switch (msg.what) {
                    // Builds the entries for the selected page in the graph's current style and
                    // hands them to FullSizeSleepGraph.
                    case 10111:
                        ArrayList<GraphEntry> rawData = null;
                        switch (SleepFragment.this.sleepGraph.getGraphStyle()) {
                            case 0:
                                rawData = SleepFragment.this.buildDayEntries(selectedDate);
                                break;
                            case 1:
                                rawData = SleepFragment.this.buildWeekEntries(selectedDate);
                                break;
                            case 2:
                                rawData = SleepFragment.this.buildMonthEntries(selectedDate);
                                break;
                        }
                        // If the fragment is no longer attached the activity is not started, and
                        // no result comes back to re-enable the arrows disabled by onTap.
                        if (!SleepFragment.this.isAdded()) {
                            return;
                        }
                        // The entries travel as a parcelable list together with the style. Request
                        // code 1003 is not matched in onActivityResult(int, int, Intent), so its return only
                        // re-enables the arrows.
                        Intent intent = new Intent(context, FullSizeSleepGraph.class);
                        intent.putParcelableArrayListExtra("INTENT_FULL_SCREEN_GRAPH", rawData);
                        intent.putExtra("INTENT_FULL_SCREEN_GRAPH_STYLE", SleepFragment.this.sleepGraph.getGraphStyle());
                        SleepFragment.this.startActivityForResult(intent, 1003);
                        break;
                    // The band has connected: the sync button is usable again, and the figures are
                    // brightened only under the same three conditions deviceStateListener checks
                    // for mode 2.
                    case 20000:
                        SleepFragment.this.syncImage.setEnabled(true);
                        if ((BandConnectionManager.peekInstance().isConnected()) && (SleepFragment.this.isSameDayAsSelected()) && (BandConnectionManager.peekInstance().getOperationMode() == 2))
                            SleepFragment.this.setViewsAlpha(1.0F);
                        else
                            SleepFragment.this.setViewsAlpha(0.5F);
                        break;
                    // Disconnected: sync is disabled and the figures dimmed; setViewsAlpha would
                    // force 0.5 anyway while disconnected.
                    case 20001:
                        SleepFragment.this.syncImage.setEnabled(false);
                        SleepFragment.this.setViewsAlpha(0.5F);
                }
            }
        };
        this.drawCallback = new SleepLineGraph.GraphGestureCallback() {
            @Override
            public void onSwipePrevious() {
                // moveToPreviousPage changes pageIndex and selectedDate and returns false when no
                // earlier page exists, in which case nothing is redrawn.
                if (SleepFragment.this.moveToPreviousPage()) {
                    // Runs after the page move so isSameDayAsSelected sees the new selectedDate;
                    // the figures are bright only for today's page while connected in mode 2.
                    if ((!BandConnectionManager.peekInstance().isConnected()) || (!SleepFragment.this.isSameDayAsSelected()) || (BandConnectionManager.peekInstance().getOperationMode() != 2))
                        SleepFragment.this.setViewsAlpha(0.5F);
                    else {
                        SleepFragment.this.setViewsAlpha(1.0F);
                    }
                    // Stops the loop sound before the redraw, whose setTotalSleepTime may start a
                    // new animation and sound.
                    SoundEffectPlayer.getInstance().stop();
                    switch (SleepFragment.this.sleepGraph.getGraphStyle()) {
                        case 0:
                            SleepFragment.this.drawDayGraph();
                            break;
                        case 1:
                            SleepFragment.this.drawWeekGraph();
                            break;
                        case 2:
                            SleepFragment.this.drawMonthGraph();
                    }
                }
            }

            @Override
            public void onSwipeNext() {
                // Same sequence as onSwipePrevious, moving toward later pages through
                // moveToNextPage.
                if (SleepFragment.this.moveToNextPage()) {
                    if ((!BandConnectionManager.peekInstance().isConnected()) || (!SleepFragment.this.isSameDayAsSelected()) || (BandConnectionManager.peekInstance().getOperationMode() != 2))
                        SleepFragment.this.setViewsAlpha(0.5F);
                    else {
                        SleepFragment.this.setViewsAlpha(1.0F);
                    }
                    SoundEffectPlayer.getInstance().stop();
                    switch (SleepFragment.this.sleepGraph.getGraphStyle()) {
                        case 0:
                            SleepFragment.this.drawDayGraph();
                            break;
                        case 1:
                            SleepFragment.this.drawWeekGraph();
                            break;
                        case 2:
                            SleepFragment.this.drawMonthGraph();
                            break;
                    }
                }
            }

            @Override
            public void onTap() {
                // Runs unless both the graph and this fragment report drawing. The arrows stay
                // disabled until a result comes back to onActivityResult(int, int, Intent).
                if (!SleepFragment.this.sleepGraph.getDrawingState() || !SleepFragment.this.isDrawing) {
                    SleepFragment.this.arrowRight.setEnabled(false);
                    SleepFragment.this.arrowLeft.setEnabled(false);
                    SleepFragment.this.isDrawing = true;
                    // The 100 ms delay and the hasMessages check let a burst of taps queue at most
                    // one 10111 message.
                    Message msg = new Message();
                    msg.what = 10111;
                    if (!SleepFragment.this.handler.hasMessages(10111))
                        SleepFragment.this.handler.sendMessageDelayed(msg, 100L);
                }
            }
        };
    }

    /**
     * Resets periodHelper, calendar and currentDate to now and shows that date on the date button;
     * called at creation and from the midnight listener.
     */
    private void updateDateLabel() {
        this.periodHelper = new CalendarHelper(Calendar.getInstance());
        this.calendar = Calendar.getInstance();
        this.currentDate = this.calendar.getTime();
        this.dateButton.setText(this.dateFormat.format(this.currentDate));
    }

    private Cursor getSecondaryCursor() {
        return this.secondaryCursor;
    }

    private Cursor getPrimaryCursor() {
        return this.primaryCursor;
    }

    private void drawDayGraph() {
        // buildDayEntries overwrites sleepTotal, intoSleep and toWakeup, which the lines after
        // setData read; sleepTotal is then replaced by the graph's sleep plus awake values.
        this.sleepTotal = 0;
        // With no primary cursor yet, the graph still draws today's page from the database, but
        // the scroll views are not reset.
        if (getPrimaryCursor() == null) {
            ArrayList<GraphEntry> rawData = buildDayEntries(DateUtils.startOfDay(this.currentDate.getTime()));
            updateDateButton(DateUtils.startOfDay(this.currentDate.getTime()));
            this.sleepGraph.setData(rawData, true);
            this.sleepTotal = (this.sleepGraph.getSleep() + this.sleepGraph.getAwake());
            setTotalSleepTime(this.sleepTotal);
            setDeepSleepTime(this.sleepGraph.getSleep());
            setSnoozeTime(this.sleepGraph.getAwake());
            updateEfficiency(this.sleepGraph.getAwake(), this.sleepGraph.getSleep());
            // A divisor of 1 shows the single day's intoSleep and toWakeup from the
            // buildDayEntries call above unchanged.
            setAverageLightTime(this.intoSleep, 1);
            setAverageAwakeTime(this.toWakeup, 1);
            // Other time is the graph's awake value minus both derived durations; a negative
            // result shows as zero with the no-records description.
            setOtherTime(this.sleepGraph.getAwake() - (this.intoSleep + this.toWakeup));
            this.timeImage.setVisibility(View.VISIBLE);
        } else {
            // With a primary cursor present, the page follows selectedDate instead of today.
            ArrayList<GraphEntry> rawData = buildDayEntries(this.selectedDate);
            updateDateButton(this.selectedDate);
            this.sleepGraph.setData(rawData, true);
            setDeepSleepTime(this.sleepGraph.getSleep());
            setSnoozeTime(this.sleepGraph.getAwake());
            this.sleepTotal = (this.sleepGraph.getSleep() + this.sleepGraph.getAwake());
            updateEfficiency(this.sleepGraph.getAwake(), this.sleepGraph.getSleep());
            setTotalSleepTime(this.sleepTotal);
            setAverageLightTime(this.intoSleep, 1);
            setAverageAwakeTime(this.toWakeup, 1);
            setOtherTime(this.sleepGraph.getAwake() - (this.intoSleep + this.toWakeup));
            this.timeImage.setVisibility(View.VISIBLE);
            // mainScrollView is found in initViews only on the large screen, hence the guard on
            // the second scroll.
            this.scrollView.fullScroll(33);
            if (this.largeScreen)
                this.mainScrollView.fullScroll(33);
        }
    }

    /**
     * With no primary cursor only the total digits are zeroed; the graph, the date button and the
     * other figures keep what they showed.
     */
    private void drawWeekGraph() {
        if (getPrimaryCursor() == null) {
            setTotalSleepTime(0);
        } else {
            this.sleepTotal = 0;
            ArrayList<GraphEntry> rawData = buildWeekEntries(this.selectedDate);
            int size = rawData.size();
            long tempFallAsleep = 0;
            long tempWakeUp = 0;
            long tempSleepMinute = 0;
            // Sums the per-day totals that buildWeekEntries copied from the shared fields, e.g.
            // three recorded days of 400, 420 and 380 minutes give a total of 1200.
            for (int i = 0; i < size; i++) {
                tempSleepMinute += rawData.get(i).sleepTotal;
                tempFallAsleep += rawData.get(i).intoSleep;
                tempWakeUp += rawData.get(i).toWakeup;
            }
            updateDateButton(this.selectedDate);
            setTotalSleepTime(tempSleepMinute);
            this.sleepGraph.setData(rawData, true);
            setDeepSleepTime(this.sleepGraph.getSleep());
            setSnoozeTime(this.sleepGraph.getAwake());
            updateEfficiency(this.sleepGraph.getAwake(), this.sleepGraph.getSleep());
            // Averages divide by the number of entries, including future days that contribute
            // zeros: 90 fall-asleep minutes over 7 entries gives 90 / 7 = 12, shown as 00 hours 12
            // minutes.
            setAverageLightTime(tempFallAsleep, rawData.size());
            setAverageAwakeTime(tempWakeUp, rawData.size());
            setOtherTime(this.sleepGraph.getAwake() - (tempWakeUp + tempFallAsleep));
            // The clock image is visible only for the day graph.
            this.timeImage.setVisibility(View.INVISIBLE);
            this.scrollView.fullScroll(33);
            if (this.largeScreen)
                this.mainScrollView.fullScroll(33);
        }
    }

    /**
     * Same flow as drawWeekGraph over week entries, so its averages divide weekly sums by the
     * number of weeks in the span.
     */
    private void drawMonthGraph() {
        if (getPrimaryCursor() == null) {
            setTotalSleepTime(0);
        } else {
            this.sleepTotal = 0;
            ArrayList<GraphEntry> rawData = buildMonthEntries(this.selectedDate);
            int size = rawData.size();
            long tempFallAsleep = 0;
            long tempWakeUp = 0;
            long tempSleepMinute = 0;
            for (int i = 0; i < size; i++) {
                tempSleepMinute += rawData.get(i).sleepTotal;
                tempFallAsleep += rawData.get(i).intoSleep;
                tempWakeUp += rawData.get(i).toWakeup;
            }
            updateDateButton(this.selectedDate);
            setTotalSleepTime(tempSleepMinute);
            this.sleepGraph.setData(rawData, true);
            setDeepSleepTime(this.sleepGraph.getSleep());
            setSnoozeTime(this.sleepGraph.getAwake());
            updateEfficiency(this.sleepGraph.getAwake(), this.sleepGraph.getSleep());
            setAverageLightTime(tempFallAsleep, rawData.size());
            setAverageAwakeTime(tempWakeUp, rawData.size());
            setOtherTime(this.sleepGraph.getAwake() - (tempWakeUp + tempFallAsleep));
            this.timeImage.setVisibility(View.INVISIBLE);
            this.scrollView.fullScroll(33);
            if (this.largeScreen)
                this.mainScrollView.fullScroll(33);
        }
    }

    /**
     * Returns one entry per week, from the week containing the month's first day to the week
     * containing its last day.
     */
    private ArrayList<GraphEntry> buildMonthEntries(long selectedMonth) {
        long firstDay = periodHelper.getWeekStartMillis(periodHelper.getFirstDayOfMonthMillis(selectedMonth));
        long lastDayOfMonth = periodHelper.getLastDayOfMonthMillis(selectedMonth);
        // When the last day is not its week's end as CalendarHelper reports it, the bound moves to
        // the start of the following week so the loop still covers that partial week; e.g. a month
        // ending on a Wednesday still gets an entry for the week holding that Wednesday.
        if (lastDayOfMonth != periodHelper.getWeekEndMillis(lastDayOfMonth))
            lastDayOfMonth = periodHelper.addWeek(periodHelper.getWeekStartMillis(lastDayOfMonth));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(firstDay);

        ArrayList<GraphEntry> rawData = new ArrayList();
        this.sleepTotal = 0;
        // One entry per week, summed from the daily entries of that week
        while (calendar.getTimeInMillis() < lastDayOfMonth) {
            ArrayList<GraphEntry> tempArrayList = buildWeekEntries(calendar.getTimeInMillis());

            long weekFallAsleep = 0;
            long weekWakeUp = 0;
            long weekSleepTotal = 0;
            long weekSleep = 0;
            long weekAwake = 0;

            int size = tempArrayList.size();
            for (int i = 0; i < size; i++) {
                // The per-minute counts and the duration fields are summed separately and passed
                // in the same constructor positions buildWeekEntries uses.
                weekFallAsleep += tempArrayList.get(i).recordCount;
                weekWakeUp += tempArrayList.get(i).syncedCount;
                weekSleepTotal += tempArrayList.get(i).sleepTotal;
                weekSleep += tempArrayList.get(i).intoSleep;
                weekAwake += tempArrayList.get(i).toWakeup;
            }

            this.sleepTotal += weekSleepTotal;
            GraphEntry graphEntry = new GraphEntry(calendar.getTimeInMillis(), weekWakeUp, weekFallAsleep, weekSleepTotal, weekSleep, weekAwake);
            rawData.add(graphEntry);
            // Adding one WEEK_OF_MONTH moves seven days ahead, crossing month ends as needed.
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
        }
        return rawData;
    }

    /**
     * Applies to the five digits and the hour and minute labels; while the band is disconnected
     * the alpha is forced to 0.5 whatever is passed.
     */
    private void setViewsAlpha(float alpha) {
        if (!BandConnectionManager.peekInstance().isConnected())
            alpha = 0.5F;
        for (int i = 0; i < digitViews.length; i++)
            digitViews[i].setAlpha(alpha);
        hourText.setAlpha(alpha);
        minuteText.setAlpha(alpha);
    }

    /**
     * The shown percentage is the graph's own getEffi value followed by the percent string.
     */
    private void updateEfficiency(float awake, float sleep) {
        this.effiText.setText(this.sleepGraph.getEffi() + this.context.getResources().getString(R.string.act_common_percent));
    }

    /**
     * Shows time / size as hours and minutes, each padded to two digits; e.g. 150 minutes over 2
     * entries is 75, shown as 01 hours 15 minutes with the spoken description built from "1:15".
     */
    private void setAverageLightTime(long time, int size) {
        // A non-positive size, or a non-positive sum below, shows 00 hours 00 minutes with the
        // no-records description; testing the size first keeps the division from dividing by zero.
        if (size <= 0) {
            this.lightText.setText("00" + this.context.getResources().getString(R.string.act_common_hour) + " 00" + this.context.getResources().getString(R.string.act_common_minute));
            this.lightText.setContentDescription(this.context.getResources().getString(R.string.act_body_no_records));
        } else {
            int hour = (int) (time / size / 60L);
            int minutes = (int) (time / size % 60L);
            if (time <= 0L) {
                this.lightText.setText("00" + this.context.getResources().getString(R.string.act_common_hour) + " 00" + this.context.getResources().getString(R.string.act_common_minute));
                this.lightText.setContentDescription(this.context.getResources().getString(R.string.act_body_no_records));
            } else {
                this.lightText.setText((hour > 9 ? hour : "0" + hour) + this.context.getResources().getString(R.string.act_common_hour) + " "
                        + (minutes > 9 ? minutes : "0" + minutes) + this.context.getResources().getString(R.string.act_common_minute));
                this.lightText.setContentDescription(DateUtils.replaceColon(context, hour + ":" + minutes,
                        this.context.getResources().getString(R.string.act_talkback_hours), this.context.getResources().getString(R.string.act_talkback_minutes)));
            }
        }
    }

    /**
     * Closes the cursor being replaced unless it is the same object, so passing the current cursor
     * again keeps it open; passing null closes the old one and clears the field.
     */
    private void setSecondaryCursor(Cursor cursor) {
        if ((this.secondaryCursor != null) && (this.secondaryCursor != cursor))
            this.secondaryCursor.close();
        this.secondaryCursor = cursor;
    }

    /**
     * Compares year, month and day of currentDate and selectedDate in the default calendar; the
     * clock fields are ignored.
     */
    private boolean isSameDayAsSelected() {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(this.currentDate);
        calendar2.setTime(new Date(this.selectedDate));
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) && (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)) && (calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH));
    }

    private int getPageCount() {
        return this.pageCount;
    }

    /**
     * Rebuilds dateStack from the tracker's sleep rows, picks the selected page and returns the
     * cursor for the caller to keep as the secondary cursor; it returns null when there is no
     * cursor, no rows or no dateStack yet.
     */
    private Cursor loadSleepDates() {
        Cursor sleepCursor = null;
        Cursor dateCursor = BandConnectionManager.getTrackerDatabase().queryTodaySleeps();
        // Without a cursor the stack holds only the start of today, as a single page at index 0.
        if (dateCursor == null) {
            if (this.dateStack != null) {
                this.dateStack.clear();
                this.dateStack.add(Long.valueOf(DateUtils.startOfDay(this.currentDate.getTime())));
                setPageCount(1);
                setPageIndex(0);
            }
            this.selectedDate = DateUtils.startOfDay(this.currentDate.getTime());
            return null;
        }
        if (dateCursor.getCount() >= 1) {
            if (this.dateStack != null) {
                this.dateStack.clear();
                long sleepDate = 0L;
                // Rows are read from last to first, so the stack holds them in the reverse of the
                // cursor's order.
                dateCursor.moveToLast();
                do {
                    // A row is kept only when its day is not after today and its column 6 is
                    // non-zero; column 1 supplies the time, converted by DateUtils.fromMillis.
                    sleepDate = DateUtils.fromMillis(dateCursor.getLong(1));

                    if ((DateUtils.startOfDay(this.calendar.getTimeInMillis()) >= sleepDate) && (dateCursor.getLong(6) != 0L)) {
                        this.dateStack.add(Long.valueOf(sleepDate));
                    }

                } while (dateCursor.moveToPrevious());

                boolean currentExisted = false;
                int size = this.dateStack.size();
                for (int i = 0; i < size; i++) {

                    if (DateUtils.isSameDay(this.dateStack.get(i).longValue(), this.currentDate.getTime())) {
                        currentExisted = true;
                    }
                    AppLogger.logDebug(TAG, "date Stack = " + DateUtils.formatFullDate(this.dateStack.get(i).longValue()));
                }
                // Today is appended when no kept row falls on it, so today always has a page.
                if (currentExisted == false) {
                    this.dateStack.add(Long.valueOf(DateUtils.startOfDay(this.currentDate.getTime())));
                }
                if (this.dateStack.size() > 0) {
                    // Normally the last stack entry is selected; when ATrackerMain is waiting for
                    // a sync, the page for the sync timestamp's day is selected instead.
                    if ((ATrackerMain.getInstance() == null) || (!ATrackerMain.getInstance().isWaitingForSync())) {
                        this.selectedDate = this.dateStack.get(this.dateStack.size() - 1).longValue();
                        setPageCount(this.dateStack.size());
                        setPageIndex(this.dateStack.size() - 1);
                    } else {
                        this.selectedDate = ATrackerMain.getInstance().getSyncTimestamp();
                        setPageCount(this.dateStack.size());
                        // Both bounds are the same start of day, so only a stack entry exactly
                        // equal to it matches; with no match selectedDate stays the raw sync
                        // timestamp and pageIndex keeps its old value.
                        long todayStart = DateUtils.startOfDay(this.selectedDate);
                        long todayEnd = DateUtils.startOfDay(this.selectedDate);
                        int size2 = this.dateStack.size();
                        for (int j = 0; j < size2; j++) {
                            if ((this.dateStack.get(j).longValue() >= todayStart) && (this.dateStack.get(j).longValue() <= todayEnd)) {
                                this.selectedDate = this.dateStack.get(j).longValue();
                                setPageIndex(j);
                            }
                        }
                        // The waiting flag is cleared here, so only this load uses the sync
                        // timestamp.
                        ATrackerMain.getInstance().setWaitingForSync(false);
                    }
                } else
                    this.selectedDate = DateUtils.startOfDay(this.calendar.getTimeInMillis());
                // The cursor stays open and goes to the caller, which becomes responsible for
                // closing it.
                sleepCursor = dateCursor;
            } else {
                // With no dateStack, or no rows below, the cursor is closed here and the stack,
                // page fields and selectedDate keep their previous values.
                dateCursor.close();
            }
        } else {
            dateCursor.close();
        }
        return sleepCursor;
    }

    /**
     * Moves to the next page of the current style and returns true, or returns false and leaves
     * pageIndex and selectedDate unchanged.
     */
    private boolean moveToNextPage() {
        long date = 0L;
        int stackSize = this.dateStack.size();
        switch (this.sleepGraph.getGraphStyle()) {
            case 0:
                if (getPageIndex() < getPageCount() - 1) {
                    this.pageIndex += 1;
                    this.selectedDate = this.dateStack.get(this.pageIndex).longValue();
                    return true;
                }
                break;
            case 1:
                // Week style: from the current index forward, the first entry outside the current
                // entry's week is selected, i.e. the earliest recorded day of the next week with
                // records; e.g. a stack of Monday, Wednesday and the next Tuesday at index 0 moves
                // to index 2.
                date = this.dateStack.get(this.pageIndex).longValue();
                for (int week = this.pageIndex; week < stackSize; week++) {
                    if (!this.periodHelper.isSameWeek(date, this.dateStack.get(week).longValue())) {
                        this.pageIndex = week;
                        this.selectedDate = this.dateStack.get(this.pageIndex).longValue();
                        return true;
                    }
                }
                break;
            case 2:
                // Month style scans from index 0 for the first entry after the last day of
                // selectedDate's month, so the move lands on the first recorded day of a later
                // month.
                long lastDate = this.periodHelper.getLastDayOfMonthMillis(this.selectedDate);
                AppLogger.logDebug(TAG, "Previous Month = " + this.periodHelper.getDateFields());
                for (int month = 0; month < stackSize; month++) {
                    if (lastDate < this.dateStack.get(month).longValue()) {
                        this.pageIndex = month;
                        this.selectedDate = this.dateStack.get(this.pageIndex).longValue();
                        return true;
                    }
                }
        }

        return false;
    }

    /**
     * Mirror of moveToNextPage toward earlier pages, with the same true or false contract.
     */
    private boolean moveToPreviousPage() {
        long date = 0L;
        int stackSize = this.dateStack.size();
        switch (this.sleepGraph.getGraphStyle()) {
            case 0:
                // Day style steps back one index while above 0.
                if ((getPageIndex() <= getPageCount()) && (getPageIndex() > 0)) {
                    this.pageIndex -= 1;
                    this.selectedDate = this.dateStack.get(this.pageIndex).longValue();
                    return true;
                }
                break;
            case 1:
                // Week style: scanning down from the current index, the first entry outside the
                // current week is the latest recorded day of an earlier week, and that day is
                // selected.
                date = this.dateStack.get(this.pageIndex).longValue();
                for (int week = this.pageIndex; week > -1; week--) {
                    if (!this.periodHelper.isSameWeek(date, this.dateStack.get(week).longValue())) {
                        this.pageIndex = week;
                        this.selectedDate = this.dateStack.get(this.pageIndex).longValue();
                        return true;
                    }
                }
                break;
            case 2:
                // Month style scans from the end for the latest entry before the first day of
                // selectedDate's month.
                long firstDayofMonth = this.periodHelper.getFirstDayOfMonthMillis(this.selectedDate);
                for (int month = stackSize - 1; month > -1; month--) {
                    if (firstDayofMonth > this.dateStack.get(month).longValue()) {
                        this.pageIndex = month;
                        this.selectedDate = this.dateStack.get(this.pageIndex).longValue();
                        return true;
                    }
                }
        }

        return false;
    }

    private int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Builds one entry per day of the week holding selectedWeek, each carrying the summed per-hour
     * counts and the shared totals that buildDayEntries left for that day.
     */
    private ArrayList<GraphEntry> buildWeekEntries(long selectedWeek) {
        long firstDayOfWeek = this.periodHelper.getWeekStartMillis(selectedWeek);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(firstDayOfWeek);
        Cursor cursor = getSecondaryCursor();
        ArrayList<GraphEntry> rawData = new ArrayList();
        // Only repositions the shared secondary cursor; no rows are read from it here.
        if (cursor != null)
            cursor.moveToLast();
        for (int i = 0; i < 7; i++) {
            // Zeroed so a future day, which skips buildDayEntries, gets zero totals instead of the
            // previous day's.
            this.sleepTotal = 0L;
            this.intoSleep = 0L;
            this.toWakeup = 0L;
            ArrayList<GraphEntry> data = null;
            // Days after today get an empty placeholder entry
            if (calendar.getTimeInMillis() > this.currentDate.getTime()) {
                data = new ArrayList();
                GraphEntry entry = new GraphEntry().clear();
                entry.setTime(calendar.getTimeInMillis());
                data.add(entry);
            } else {
                data = buildDayEntries(calendar.getTimeInMillis());
            }

            long fallAsleepSum = 0;
            long wakeUpSum = 0;

            int size = data.size();

            // Sums the per-hour counts of the day's hourly entries.
            for (int j = 0; j < size; j++) {
                fallAsleepSum += data.get(j).recordCount;
                wakeUpSum += data.get(j).syncedCount;
            }

            AppLogger.logDebug(TAG, "intoSleep ============" + this.intoSleep);
            AppLogger.logDebug(TAG, "toWakeup ==========" + this.toWakeup);
            // sleepTotal, intoSleep and toWakeup hold what buildDayEntries just stored for this
            // day, or zero for a future day.
            GraphEntry graphEntry = new GraphEntry(calendar.getTimeInMillis(), wakeUpSum, fallAsleepSum, this.sleepTotal, this.intoSleep, this.toWakeup);

            // Days that isSameWeek places outside selectedWeek's week are dropped, so the list can
            // hold fewer than seven entries.
            if (this.periodHelper.isSameWeek(calendar.getTimeInMillis(), selectedWeek)) {
                rawData.add(graphEntry);
            }
            calendar.add(Calendar.DATE, 1);
        }
        return rawData;
    }

    /**
     * Same rules and formatting as setAverageLightTime, written to awakeText.
     */
    private void setAverageAwakeTime(long awakeSum, int size) {
        if (size <= 0) {
            this.awakeText.setText("00" + this.context.getResources().getString(R.string.act_common_hour) + " 00" + this.context.getResources().getString(R.string.act_common_minute));
            this.awakeText.setContentDescription(this.context.getResources().getString(R.string.act_body_no_records));
        } else {
            int hour = (int) (awakeSum / size / 60L);
            int minutes = (int) (awakeSum / size % 60L);
            if (awakeSum <= 0L) {
                this.awakeText.setText("00" + this.context.getResources().getString(R.string.act_common_hour) + " 00" + this.context.getResources().getString(R.string.act_common_minute));
                this.awakeText.setContentDescription(this.context.getResources().getString(R.string.act_body_no_records));
            } else {
                this.awakeText.setText((hour > 9 ? hour : "0" + hour) + this.context.getResources().getString(R.string.act_common_hour) + " "
                        + (minutes > 9 ? minutes : "0" + minutes) + this.context.getResources().getString(R.string.act_common_minute));
                this.awakeText.setContentDescription(DateUtils.replaceColon(context, hour + ":" + minutes,
                        this.context.getResources().getString(R.string.act_talkback_hours), this.context.getResources().getString(R.string.act_talkback_minutes)));
            }
        }
    }

    /**
     * Same ownership rule as setSecondaryCursor, for the primary cursor.
     */
    private void setPrimaryCursor(Cursor cursor) {
        if ((this.primaryCursor != null) && (this.primaryCursor != cursor))
            this.primaryCursor.close();
        this.primaryCursor = cursor;
    }

    /**
     * Looks up and styles the views; it must run before updateDateLabel, which uses dateButton and
     * dateFormat.
     */
    @SuppressWarnings("deprecation")
    private void initViews(View parent) {
        // Loaded from the app's assets and applied to the digit views and the hour and minute
        // labels.
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Regular.ttf");
        this.dateButton = ((Button) parent.findViewById(R.id.sleep_date));

        this.digitViews = new TextView[this.digitIds.length];
        for (int i = 0; i < this.digitIds.length; i++) {
            this.digitViews[i] = ((TextView) parent.findViewById(this.digitIds[i]));
            this.digitViews[i].setTypeface(font);
        }
        this.hourTalkbackLayout = ((LinearLayout) parent.findViewById(R.id.sleephourTalkback));
        this.hourText = ((TextView) parent.findViewById(R.id.sleep_time_hour_tv));
        this.hourText.setTypeface(font);
        this.minuteText = ((TextView) parent.findViewById(R.id.sleep_time_minute_tv));
        this.minuteText.setTypeface(font);

        this.dateButton.setOnClickListener(this);
        this.effiText = ((TextView) parent.findViewById(R.id.sleep_efficiency_text));

        this.syncImage = ((ImageView) parent.findViewById(R.id.sleep_sync_image));
        this.syncImage.setOnClickListener(this);
        this.syncImage.setOnTouchListener(this);

        this.deepText = ((TextView) parent.findViewById(R.id.sleep_deep));
        this.snoozeText = ((TextView) parent.findViewById(R.id.sleep_snooze));
        this.otherText = ((TextView) parent.findViewById(R.id.sleep_other));
        syncTimeText = ((TextView) parent.findViewById(R.id.sleep_sync_last_time));
        this.lightText = ((TextView) parent.findViewById(R.id.sleep_light));
        this.awakeText = ((TextView) parent.findViewById(R.id.sleep_to));

        if (this.largeScreen) {
            this.mainScrollView = ((ScrollView) parent.findViewById(R.id.mainscrollView));
        }
        this.scrollView = ((ScrollView) parent.findViewById(R.id.scrollView));

        this.arrowLeft = ((Button) parent.findViewById(R.id.sleep_arrow_left));
        this.arrowRight = ((Button) parent.findViewById(R.id.sleep_arrow_right));
        // A left label longer than five characters shrinks both arrow labels to the same smaller
        // size.
        if (this.arrowLeft.getText().length() > 5) {
            this.arrowLeft.setTextSize(1, this.context.getResources().getInteger(R.integer.walking_fragment_pager_view_button_textsize_samll));
            this.arrowRight.setTextSize(1, this.context.getResources().getInteger(R.integer.walking_fragment_pager_view_button_textsize_samll));
        }
        this.arrowLeft.setOnClickListener(this);
        this.arrowRight.setOnClickListener(this);

        // The touch listener swallows touches while the navigation drawer is open.
        this.arrowLeft.setOnTouchListener(this);
        this.arrowRight.setOnTouchListener(this);

        // Patterns come from string resources; SimpleDateFormat(String) formats in the default
        // locale.
        this.dateFormat = new SimpleDateFormat(this.context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee));
        this.monthFormat = new SimpleDateFormat(this.context.getResources().getString(R.string.act_common_date_yyyy_mm));
        // Sync stays disabled until a connection arrives, when handler message 20000 re-enables
        // it.
        if (!BandConnectionManager.peekInstance().isConnected()) {
            this.syncImage.setEnabled(false);
        }
    }

    /**
     * Reads the sync records for the selected day, counts minutes with value 1 and value 3,
     * derives intoSleep and toWakeup from the minute string, and returns one entry per hour from
     * the first to the last counted minute.
     */
    private ArrayList<GraphEntry> buildDayEntries(long selectedDay) {

        // The window runs between the DateUtils bounds derived from the selected day and from the
        // following day.
        long timeFrom = DateUtils.noonOfSeconds(selectedDay);
        long timeTo = DateUtils.lastSecondBeforeNoon(this.periodHelper.getNextDayMillis(selectedDay));
        ArrayList<SyncRawRecord> syncRecords = new ArrayList();

        syncRecords.addAll(BandConnectionManager.getTrackerDatabase().getSyncRecords(timeFrom, timeTo));
        long firstTime = 0L;
        long lastTime = 0L;
        long bandSleepSum = 0L;
        long bandAwakeSum = 0L;
        this.sleepTotal = 0L;

        int recordsSize = syncRecords.size();
        for (int i = 0; i < recordsSize; i++) {
            // minuteCount and syncCount are this record's counts of value-1 and value-3 minutes,
            // saved back as its record and synced counts for the hourly entries below.
            int minuteCount = 0;
            int syncCount = 0;
            int[] sleepArray = syncRecords.get(i).getIntData();
            for (int j = 0; j < sleepArray.length; j++) {
                if (sleepArray[j] == 1 || sleepArray[j] == 3) {
                    if (sleepArray[j] == 1) {
                        bandSleepSum += 1L;
                        minuteCount++;
                    } else if (sleepArray[j] == 3) {
                        bandAwakeSum += 1L;
                        syncCount++;
                    }
                    // Index j is taken as the minute within the record's hour; firstTime is the
                    // first counted minute met and lastTime the end of the last one, e.g. a record
                    // at 23:00 with values 0,0,1,1,3 gives firstTime 23:02 and lastTime 23:05.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(syncRecords.get(i).getDate());
                    calendar.set(Calendar.MINUTE, j);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (firstTime == 0L) {
                        firstTime = calendar.getTimeInMillis();
                    }
                    calendar.add(Calendar.MINUTE, 1);
                    lastTime = calendar.getTimeInMillis();
                }
            }

            syncRecords.get(i).setRecordCount(minuteCount);
            syncRecords.get(i).setSyncedCount(syncCount);
        }

        // Total is the counted value-1 plus value-3 minutes, e.g. 300 + 40 = 340.
        this.sleepTotal = (bandSleepSum + bandAwakeSum);
        AppLogger.logDebug(TAG, "찾은 첫번째 시간 = " + DateUtils.formatFullDate(firstTime));
        AppLogger.logDebug(TAG, "찾은 마지막 시간 = " + DateUtils.formatFullDate(lastTime));
        AppLogger.logDebug(TAG, "전체 수면 시간 = " + this.sleepTotal);
        AppLogger.logDebug(TAG, "수면 시간 = " + bandSleepSum);
        AppLogger.logDebug(TAG, "깨어있는 시간 = " + bandAwakeSum);

        AppLogger.logDebug(TAG, "찾은 마지막 시간 = " + DateUtils.formatFullDate(lastTime));
        AppLogger.logDebug(TAG, "전체 수면 시간 = " + this.sleepTotal);
        AppLogger.logDebug(TAG, "수면 시간 = " + bandSleepSum);
        AppLogger.logDebug(TAG, "깨어있는 시간 = " + bandAwakeSum);

        // Each minute value is appended as its decimal digits, so the string holds one character
        // per minute for values 0 to 9.
        StringBuffer bandArray = new StringBuffer();
        for (int i = 0; i < recordsSize; i++) {
            StringBuilder sb = new StringBuilder();

            int[] sleepArray = syncRecords.get(i).getIntData();
            for (int minute : sleepArray) {
                sb.append(minute);
            }
            bandArray.append(sb.toString());
        }

        int sleepStart = 0;
        int wakeUp = -1;

        // Scanning count down from the end, the search stops at the latest '2' that ends a run of
        // '2's and has a "111" after it; e.g. "0022011100" stops with sleepStart 3 and wakeUp 5,
        // so intoSleep is 2.
        long startTime = System.currentTimeMillis();
        int count = bandArray.length() - 1;
        boolean completed = false;
        // Minutes from a '2' minute to the next run of "111"
        while (count > -1) {
            sleepStart = bandArray.toString().indexOf('2', count);
            if (sleepStart != -1) {
                // A '2' in one of the last two positions, or any hit on the first pass, clears
                // wakeUp and the scan moves on.
                if ((count == bandArray.length() - 1) || (sleepStart + 1 >= bandArray.length() - 1)) {
                    wakeUp = -1;
                } else {
                    if (bandArray.charAt(sleepStart + 1) != '2') {
                        // The first indexOf already finds the nearest "111" after sleepStart; if
                        // it fails, later starting points fail too.
                        for (int j = sleepStart; j < bandArray.length(); j++) {
                            wakeUp = bandArray.indexOf("111", j);
                            if (wakeUp != -1) {
                                completed = true;
                                break;
                            }
                        }
                        if (completed) {
                            break;
                        }
                    }
                    wakeUp = -1;
                }
            }
            count--;
        }

        AppLogger.logDebug(TAG, "잠들기까지 = " + (wakeUp - sleepStart));

        // With no '2', or no qualifying "111", intoSleep is 0.
        if ((sleepStart != -1) && (wakeUp != -1)) {
            this.intoSleep = (wakeUp - sleepStart);
        } else {
            this.intoSleep = 0L;
        }

        // Minutes from the last '1' minute to the next '2' minute
        count = bandArray.length() - 1;
        int sleepEnd = -1;
        int awake = 0;
        // The first hit going down is the last '1' in the string, and sleepEnd is the first '2'
        // after it; e.g. "1110220" gives 4 - 2 = 2, while a string with no '2' after its last '1'
        // gives 0.
        while (count > -1) {
            sleepStart = bandArray.toString().indexOf('1', count);
            sleepEnd = bandArray.toString().indexOf('2', count);
            if (sleepStart != -1) {
                if ((sleepStart != -1) && (sleepEnd != -1)) {
                    awake = sleepEnd - sleepStart;
                } else {
                    awake = 0;
                }
                break;
            }
            count--;
        }
        AppLogger.logDebug(TAG, "일어나기까지 = " + awake);
        AppLogger.logDebug(TAG, " Sleep 파싱 전체 소요 시간 = " + (System.currentTimeMillis() - startTime));
        if (awake < 0)
            awake = 0;
        this.toWakeup = awake;

        long endTime = -1L;
        startTime = -1L;
        ArrayList<GraphEntry> graphEntryList = new ArrayList();

        // Hourly entries start at the hour holding firstTime and stop before lastTime; e.g. 23:02
        // to 01:15 gives entries at 23:00, 00:00 and 01:00.
        Calendar calendar = Calendar.getInstance();
        Date startDate = new Date(firstTime);
        Date endDate = new Date(lastTime);
        calendar.setTimeInMillis(startDate.getTime());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // One entry per hour between the first and last recorded minute
        while (calendar.getTimeInMillis() < endDate.getTime()) {
            boolean isFind = false;
            for (int i = 0; i < recordsSize; i++) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(syncRecords.get(i).getDate());
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startTime = cal.getTimeInMillis();

                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                endTime = cal.getTimeInMillis();
                // The first record whose hour contains this slot supplies its counts; an hour with
                // no record gets zero counts.
                if ((calendar.getTimeInMillis() >= startTime) && (calendar.getTimeInMillis() < endTime)) {
                    GraphEntry entry = new GraphEntry(calendar.getTimeInMillis(), syncRecords.get(i).getSyncedCount(), syncRecords.get(i).getRecordCount());
                    graphEntryList.add(entry);
                    isFind = true;
                    break;
                }
            }

            if (!isFind) {
                GraphEntry entry = new GraphEntry(calendar.getTimeInMillis(), 0L, 0L);
                graphEntryList.add(entry);
            }

            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        return graphEntryList;
    }

    private void setPageCount(int count) {
        this.pageCount = count;
    }

    /**
     * Sizes the graph from the portrait dimensions, installs the gesture callback and draws the
     * day graph after 300 ms; if the data task has not finished by then, drawDayGraph takes its
     * null-cursor branch.
     */
    @SuppressWarnings("deprecation")
    private void initGraph(View parent) {
        portGraphHeight = this.context.getResources().getDimensionPixelSize(R.dimen.jog_line_grpah_height_port);
        portGraphWidth = this.context.getResources().getDimensionPixelSize(R.dimen.jog_line_grpah_width_port);
        this.graphHeight = portGraphHeight;
        this.graphWidth = portGraphWidth;
        this.sleepGraph = ((SleepLineGraph) parent.findViewById(R.id.sleep_imageView1));
        this.sleepGraph.setGraphHeight(this.graphHeight);
        this.sleepGraph.setGraphWidth(this.graphWidth);

        this.sleepGraph.setOnDrawCallback(this.drawCallback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((BandConnectionManager.peekInstance().isConnected()) && (SleepFragment.this.isSameDayAsSelected()) && (BandConnectionManager.peekInstance().getOperationMode() == 2))
                    SleepFragment.this.setViewsAlpha(1.0F);
                else {
                    SleepFragment.this.setViewsAlpha(0.5F);
                }
                SleepFragment.this.drawDayGraph();
            }
        }, 300L);
    }

    private void setPageIndex(int index) {
        this.pageIndex = index;
    }

    /**
     * Labels the date button for the page at date: the full date for a day, the month plus a week
     * ordinal for a week, and the month alone for a month.
     */
    private void updateDateButton(long date) {
        String returnDate = "";

        Calendar current = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        current.setTime(new Date(date));
        last.setTime(new Date(this.periodHelper.getWeekEndMillis(date)));
        switch (this.sleepGraph.getGraphStyle()) {
            case 0:
                returnDate = this.dateFormat.format(Long.valueOf(date));
                this.dateButton.setText(returnDate);
                break;
            case 1:
                Calendar tempCalendar = Calendar.getInstance();

                // Week of month is counted with weeks starting on Sunday when weekUnit is set and
                // on Monday otherwise.
                tempCalendar.setFirstDayOfWeek(ATrackerMain.getInstance().weekUnit ? 1 : 2);
                tempCalendar.setTimeInMillis(date);

                int weekOfMonth = tempCalendar.get(Calendar.WEEK_OF_MONTH);
                if (weekOfMonth == 1) {
                    returnDate = this.monthFormat.format(Long.valueOf(date)) + " " + this.firstWeekLabel;
                    this.dateButton.setText(returnDate);
                } else if (weekOfMonth == 2) {
                    returnDate = this.monthFormat.format(Long.valueOf(date)) + " " + this.secondWeekLabel;
                    this.dateButton.setText(returnDate);
                } else if (weekOfMonth == 3) {
                    returnDate = this.monthFormat.format(Long.valueOf(date)) + " " + this.thirdWeekLabel;
                    this.dateButton.setText(returnDate);
                } else if (weekOfMonth == 5) {
                    // A fifth week ending in the next month is shown as that month's first week
                    if (current.get(Calendar.MONTH) == last.get(Calendar.MONTH)) {
                        String firstWeek = DateUtils.formatDate(current.getTime(), this.context.getResources().getString(R.string.act_common_date_yyyy_mm));
                        returnDate = firstWeek + " " + this.context.getResources().getString(R.string.act_common_5th);
                        this.dateButton.setText(returnDate);
                    } else {
                        if (current.get(Calendar.MONTH) == AppConstants.yearMonths) {
                            current.set(Calendar.YEAR, current.get(Calendar.YEAR) + 1);
                            current.set(Calendar.MONTH, AppConstants.startIndex);
                        } else {
                            // Setting day 1 first keeps a date such as 30 January from becoming 30
                            // February, which a lenient Calendar rolls into March.
                            current.set(Calendar.DAY_OF_MONTH, 1);
                            current.set(Calendar.MONTH, current.get(Calendar.MONTH) + 1);
                        }

                        returnDate = DateUtils.formatDate(current.getTime(), this.context.getResources()
                                .getString(R.string.act_common_date_yyyy_mm)) + " "
                                + this.context.getResources().getString(R.string.act_common_1st);
                        this.dateButton.setText(returnDate);
                    }
                } else if (weekOfMonth == 6) {
                    if (current.get(Calendar.MONTH) == AppConstants.yearMonths) {
                        current.set(Calendar.YEAR, current.get(Calendar.YEAR) + 1);
                        current.set(Calendar.MONTH, AppConstants.startIndex);
                    } else {
                        current.set(Calendar.DAY_OF_MONTH, 1);
                        current.set(Calendar.MONTH, current.get(Calendar.MONTH) + 1);
                    }

                    returnDate = DateUtils.formatDate(current.getTime(),
                            this.context.getResources().getString(R.string.act_common_date_yyyy_mm)) + " "
                            + this.context.getResources().getString(R.string.act_common_1st);
                    this.dateButton.setText(returnDate);
                } else {
                    returnDate = DateUtils.formatDate(current.getTime(),
                            this.context.getResources().getString(R.string.act_common_date_yyyy_mm)) + " "
                            + this.context.getResources().getString(R.string.act_common_4th);
                    this.dateButton.setText(returnDate);
                }

                break;
            case 2:
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(date);
                returnDate = this.monthFormat.format(Long.valueOf(date));
                this.dateButton.setText(returnDate);
        }
    }

    /**
     * Resets the digits to " 00" and "00" with a 00:00 description, then animates toward a
     * positive value with StepAnimator; e.g. 485 minutes gives the description built from "8:5".
     */
    private void setTotalSleepTime(long sleepTime) {
        this.digitViews[0].setText(" ");
        this.digitViews[1].setText("0");
        this.digitViews[2].setText("0");
        this.hourText.setText(R.string.act_common_hour);
        this.digitViews[3].setText("0");
        this.digitViews[4].setText("0");

        this.minuteText.setText(R.string.act_common_minute);
        this.hourTalkbackLayout.setContentDescription(DateUtils.replaceColon(context, "00:00",
                this.context.getResources().getString(R.string.act_talkback_hours), this.context.getResources().getString(R.string.act_talkback_minutes)));
        if (sleepTime > 0L) {
            startAnimation(this.digitViews, (int) sleepTime, 2);
            this.hourTalkbackLayout.setContentDescription(DateUtils.replaceColon(context, sleepTime / 60L + ":" + sleepTime % 60L, this.context
                    .getResources().getString(R.string.act_talkback_hours), this.context.getResources().getString(R.string.act_talkback_minutes)));
        } else {
            // With a non-positive value a running animation is replaced by one toward 0; otherwise
            // only the sound is stopped.
            if (this.animationThread != null && this.animationThread.isAlive()) {
                startAnimation(this.digitViews, (int) sleepTime, 2);
            } else {
                SoundEffectPlayer.getInstance().stop();
            }
            AppLogger.logVerbose(TAG, "<DrawSleep> interrupt");
        }
    }

    /**
     * Splits the interval with DateUtils.toTimeOfDay and pads each part to two characters; the
     * same parts joined by a colon become the spoken description.
     */
    private void setDeepSleepTime(long interval) {
        IntPair mTime = DateUtils.toTimeOfDay((int) interval);
        String hour1 = mTime.getFirst() + "";
        String m = mTime.getSecond() + "";
        if (hour1.length() < 2) {
            hour1 = "0" + hour1;
        }
        if (m.length() < 2) {
            m = "0" + m;
        }

        this.deepText.setText(hour1 + this.context.getResources().getString(R.string.act_common_hour) + " " + m
                + this.context.getResources().getString(R.string.act_common_minute));
        this.deepText.setContentDescription(DateUtils.replaceColon(context, hour1 + ":" + m,
                this.context.getResources().getString(R.string.act_talkback_hours), this.context.getResources().getString(R.string.act_talkback_minutes)));
    }

    private void setSnoozeTime(long snooze) {
        // Negative values show zero with the no-records description; zero shows padded zeros with
        // a normal description.
        if (snooze < 0L) {
            this.snoozeText.setText("00" + this.context.getResources().getString(R.string.act_common_hour) + " 00" + this.context.getResources().getString(R.string.act_common_minute));
            this.snoozeText.setContentDescription(this.context.getResources().getString(R.string.act_body_no_records));
        } else {
            IntPair mTime = DateUtils.toTimeOfDay((int) snooze);
            String hour1 = mTime.getFirst() + "";
            String m = mTime.getSecond() + "";
            if (hour1.length() < 2) {
                hour1 = "0" + hour1;
            }
            if (m.length() < 2) {
                m = "0" + m;
            }

            this.snoozeText.setText(hour1 + this.context.getResources().getString(R.string.act_common_hour) + " " + m + this.context.getResources().getString(R.string.act_common_minute));
            this.snoozeText.setContentDescription(DateUtils.replaceColon(context, hour1 + ":" + m,
                    this.context.getResources().getString(R.string.act_talkback_hours), this.context.getResources().getString(R.string.act_talkback_minutes)));
        }
    }

    /**
     * Negative input, as when both derived durations exceed the graph's awake value, shows zero
     * with the no-records description; e.g. 300 - (100 + 250) = -50 shows 00 hours 00 minutes.
     */
    private void setOtherTime(long sleep) {
        if (sleep < 0L) {
            this.otherText.setText("00" + this.context.getResources().getString(R.string.act_common_hour) + " 00" + this.context.getResources().getString(R.string.act_common_minute));
            this.otherText.setContentDescription(this.context.getResources().getString(R.string.act_body_no_records));
        } else {
            IntPair mTime = DateUtils.toTimeOfDay((int) sleep);
            String hour1 = mTime.getFirst() + "";
            String m = mTime.getSecond() + "";
            if (hour1.length() < 2) {
                hour1 = "0" + hour1;
            }
            if (m.length() < 2) {
                m = "0" + m;
            }
            this.otherText.setText(hour1 + this.context.getResources().getString(R.string.act_common_hour) + " " + m + this.context.getResources().getString(R.string.act_common_minute));
            this.otherText.setContentDescription(DateUtils.replaceColon(context, hour1 + ":" + m,
                    this.context.getResources().getString(R.string.act_talkback_hours), this.context.getResources().getString(R.string.act_talkback_minutes)));
        }
    }

    /**
     * Returns the tracker's cursor for sleeps up to date, or null when it gives none; every caller
     * here passes the result to setPrimaryCursor, which takes ownership.
     */
    private Cursor queryCursorForDate(long date) {
        Cursor records = BandConnectionManager.getTrackerDatabase().queryTodaySleepsUntil(date);
        if (records == null) {
            return null;
        }
        return records;
    }

    /**
     * Inflates the layout, configures the action bar, registers the listeners, builds the views
     * and starts the data load; onConfigurationChanged calls it again for a fresh view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logVerbose(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_sleep_monitor, container, false);

        fragmentInstance = this;
        // context is the host activity and is used for every resource lookup and intent below.
        this.context = getActivity();
        setHasOptionsMenu(true);

        this.periodHelper = new CalendarHelper();

        this.actionBarBackground = this.context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);

        this.actionBar = getActivity().getActionBar();
        this.actionBar.setDisplayOptions(4);
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setDisplayShowHomeEnabled(true);
        this.actionBar.setDisplayShowTitleEnabled(true);
        this.actionBar.setDisplayShowCustomEnabled(false);
        this.actionBar.setTitle(R.string.act_header_sleep_log);
        this.actionBar.setBackgroundDrawable(this.actionBarBackground);

        this.firstWeekLabel = this.context.getResources().getString(R.string.act_common_1st);
        this.secondWeekLabel = this.context.getResources().getString(R.string.act_common_2nd);
        this.thirdWeekLabel = this.context.getResources().getString(R.string.act_common_3rd);
        this.fourthWeekLabel = this.context.getResources().getString(R.string.act_common_4th);

        this.trackerManager = BandConnectionManager.peekInstance();

        // All four listeners are removed again in onDestroyView.
        this.syncManager = CallbackDispatcher.getInstance();
        this.syncManager.registerListener(this.syncListener);
        this.syncManager.registerListener(this.syncStateListener);
        this.syncManager.registerListener(this.accessoryListener);
        this.syncManager.registerListener(this.deviceStateListener);

        DisplayMetrics matrics = getResources().getDisplayMetrics();

        // Exact pixel match; any other size, including the same panel rotated to 1752 by 1440, is
        // treated as normal.
        if ((matrics.widthPixels == 1440) && (matrics.heightPixels == 1752)) {
            this.largeScreen = true;
        } else {
            this.largeScreen = false;
        }

        // initViews must precede updateDateLabel, which writes to dateButton with dateFormat;
        // dateStack must exist before the data task completes, since loadSleepDates fills it only
        // when non-null.
        initViews(view);
        updateDateLabel();
        this.dateStack = new ArrayList();
        this.timeImage = ((ImageView) view.findViewById(R.id.imgTime));
        // The cursors load when the task completes; until they arrive, drawDayGraph takes its
        // null-cursor branch.
        new SleepDataTask().execute(new Void[0]);
        initGraph(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED.
        if (resultCode == -1) {
            // History screen result: it returns a style and a date, and the stack entry for that
            // day becomes the page; the last match wins, and with none pageIndex keeps its value
            // while selectedDate is the returned date.
            if (requestCode == 1002) {
                this.dayPeriod = data.getIntExtra("DAY_PERIOD", 0);
                this.selectedDate = data.getLongExtra("SLEEPDATE", 0);

                long startDate = DateUtils.startOfDay(this.selectedDate);
                long endDate = DateUtils.endOfDay(this.selectedDate);

                int stackSize = this.dateStack.size();
                for (int i = 0; i < stackSize; i++) {
                    if ((this.dateStack.get(i).longValue() >= startDate) && (this.dateStack.get(i).longValue() <= endDate)) {
                        this.selectedDate = this.dateStack.get(i).longValue();
                        setPageIndex(i);
                    }
                }

                if ((!BandConnectionManager.peekInstance().isConnected()) || (!isSameDayAsSelected()) || (BandConnectionManager.peekInstance().getOperationMode() != 2))
                    setViewsAlpha(0.5F);
                else {
                    setViewsAlpha(1.0F);
                }
                // Cleared before the redraw so startAnimation is not muted by the paused flag.
                this.paused = false;
                switch (this.dayPeriod) {
                    case 0:
                        this.sleepGraph.setGraphStyle(0);
                        drawDayGraph();
                        break;
                    case 1:
                        this.sleepGraph.setGraphStyle(1);
                        drawWeekGraph();
                        break;
                    case 2:
                        this.sleepGraph.setGraphStyle(2);
                        drawMonthGraph();
                }
            } else if (requestCode == 2000) {
                // Calendar screen result: its date and page index are used as given and the day
                // graph is drawn.
                long date = data.getLongExtra("custom_calendar_date", 0L);
                int page = data.getIntExtra("custom_calendar_page", 0);
                this.selectedDate = date;
                setPageIndex(page);
                this.sleepGraph.setGraphStyle(0);
                drawDayGraph();
            }
        } else if (resultCode == 0) {
            AppLogger.logVerbose(TAG, "Received Data = canceled");
        }

        // Reached for every result, including cancels and request 1003 from the full-screen graph,
        // so the arrows disabled by onTap come back.
        this.arrowRight.setEnabled(true);
        this.arrowLeft.setEnabled(true);
    }

    /**
     * Stops any current sound, plays the loop effect only for a positive value while not paused,
     * then starts a new StepAnimator thread. The field holds only the newest thread, and that is
     * the one onDestroyView() interrupts.
     */
    public void startAnimation(TextView[] views, int label, int length) {
        SoundEffectPlayer.getInstance().stop();
        if ((label > 0) && (!this.paused)) {
            SoundEffectPlayer.getInstance().handleLoopEffect(5);
        }
        this.animationThread = new StepAnimator(views, label, length);
        this.animationThread.start();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Clears paused and refreshes the last-sync text with the same rules as syncStateListener.
        this.paused = false;

        if (ATrackerMain.lastSyncTime == 0) {
            this.syncTimeText.setText(this.context.getResources().getString(R.string.act_body_abb_last_sync) + " : " + ATrackerMain.noRecordsText);
        } else {
            this.lastSyncDate = new Date(ATrackerMain.lastSyncTime);
            if (DateUtils.getTimeFormatSetting(this.context).equals("12"))
                this.syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(this.context, this.lastSyncDate, false));
            else
                this.syncTimeText.setText(BandConnectionManager.peekInstance().formatLastSync(this.context, this.lastSyncDate, true));
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        this.paused = true;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        AppLogger.logVerbose(TAG, "onDestroyView()");
        // Drops pending 10111, 20000 and 20001 messages so none runs against the destroyed views.
        this.handler.removeCallbacksAndMessages(null);
        SoundEffectPlayer.getInstance().stop();
        if (this.animationThread != null) {
            if (this.animationThread.isAlive()) {
                this.animationThread.interrupt();
            }
        }

        this.syncManager.unregisterListener(this.syncListener);
        this.syncManager.unregisterListener(this.syncStateListener);
        this.syncManager.unregisterListener(this.accessoryListener);
        this.syncManager.unregisterListener(this.deviceStateListener);

        // Fields are nulled after closing so a later setPrimaryCursor or setSecondaryCursor does
        // not close them again.
        if (this.primaryCursor != null) {
            this.primaryCursor.close();
            this.primaryCursor = null;
        }

        if (this.secondaryCursor != null) {
            this.secondaryCursor.close();
            this.secondaryCursor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View arg0) {
        AppLogger.logVerbose(TAG, "onClick  arg0.getId() = " + arg0.getId());
        switch (arg0.getId()) {
            // Opens the calendar with the stack of recorded days and the current selection; its
            // result comes back under TERMCALL.
            case R.id.sleep_date:
                Intent intent = new Intent(this.context, CustomCalendarView.class);
                intent.putExtra("custom_calendar_intent", this.dateStack);
                intent.putExtra("custom_calendar_select", this.selectedDate);
                intent.putExtra("custom_calendar_type_step_sleep", 2);
                intent.addFlags(603979776);
                startActivityForResult(intent, TERMCALL);
                break;
            case R.id.sleep_arrow_left:
                // An open drawer only closes; the click goes no further.
                if (ATrackerMain.getInstance().isDrawerOpen()) {
                    ATrackerMain.getInstance().closeDrawer();
                    return;
                }
                // selectedDate is set to the last stack entry first; only when that entry is today
                // are the page index, style, graph and opacity updated.
                if (this.dateStack.size() > 0) {
                    this.selectedDate = this.dateStack.get(this.dateStack.size() - 1).longValue();
                    if (DateUtils.isToday(this.selectedDate)) {
                        setPageIndex(this.dateStack.size() - 1);
                        this.sleepGraph.setGraphStyle(0);
                        drawDayGraph();
                        if ((BandConnectionManager.peekInstance().isConnected()) && (isSameDayAsSelected()) && (BandConnectionManager.peekInstance().getOperationMode() == 2)) {
                            setViewsAlpha(1.0F);
                        } else {
                            setViewsAlpha(0.5F);
                        }
                    }
                }
                break;
            case R.id.sleep_sync_image:
                if (ATrackerMain.getInstance().isDrawerOpen()) {
                    ATrackerMain.getInstance().closeDrawer();
                    return;
                }
                // Asks the band manager for a sync of the band's data.
                this.trackerManager.requestSyncData();
                break;
            case R.id.sleep_arrow_right:
                // Opens the history screen on the tab of the last chosen style; onActivityResult
                // handles request 1002.
                Intent goIntent = new Intent(this.context, History_graph_activity.class);
                goIntent.putExtra("ACTION", 1002);
                goIntent.putExtra("TABINDEX", this.dayPeriod);

                goIntent.addFlags(603979776);
                startActivityForResult(goIntent, 1002);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Replaces the children of the ViewGroup returned by getView() with a freshly built view. This
        // repeats all the setup in onCreateView, including listener registration and data loading.
        ViewGroup bodyFrame = (ViewGroup) getView();
        bodyFrame.removeAllViews();
        bodyFrame.addView(onCreateView((LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), bodyFrame, null));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true while the drawer is open consumes the touch, so the view's click listener
        // does not fire.
        if (ATrackerMain.getInstance().isDrawerOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Loads both cursors on the main thread once the task completes. loadSleepDates also writes
     * dateStack, selectedDate and the page fields from that thread.
     */
    private class SleepDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Does no work in the background; its only effect is that onPostExecute runs later on the
         * main thread.
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            SleepFragment.this.setSecondaryCursor(SleepFragment.this.loadSleepDates());
            SleepFragment.this.setPrimaryCursor(SleepFragment.this.queryCursorForDate(SleepFragment.this.currentDate.getTime()));
        }
    }
}
