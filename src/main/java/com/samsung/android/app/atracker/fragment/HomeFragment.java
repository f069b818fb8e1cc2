/*
 * Drives the home screen of an activity tracker. It loads per-day step, sleep and goal rows from
 * the tracker database into cursors and builds a sorted list of page dates up to the selected day.
 * It then draws either a step layout or a sleep layout, depending on the band's operation mode,
 * where 2 is sleep. Listeners registered with CallbackDispatcher in onCreateView send connection,
 * pedometer, midnight, sync and mode events into messageHandler or straight into the redraw
 * methods, and onDestroyView unregisters them and closes the cursors. Progress is drawn by
 * background threads: progressRunnable raises arcProgress to progressFraction, and ArcAnimator
 * posts counts to progressHandler for the small linear bar. Order matters: initData resets
 * selectedDate to today, the date lists must be fresh before the loaders append to them, and
 * buildDateList must follow both loaders.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.CustomCalendarView;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.common.SoundEffectPlayer;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.graph.ActivityRecord;
import com.samsung.android.app.atracker.graph.TrackProgress;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.app.atracker.service.StepAnimator;
import com.samsung.android.app.atracker.trophy.DaySleepInfo;
import com.samsung.android.app.atracker.trophy.GoalRecord;
import com.samsung.android.app.atracker.trophy.StepRecord2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

/**
 * The same instance listens for clicks and touches. Most view fields below are filled by bindViews
 * and are only valid between onCreateView and onDestroyView.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = "[ActivityTracker][" + HomeFragment.class.getSimpleName() + "]";

    /**
     * stepValueLayout and sleepValueLayout are alternate panels. showPedoMode shows the step panel
     * and hides the sleep one, showSleepMode does the reverse, and bindViews starts both hidden
     * until the first mode draw.
     */
    private View stepValueLayout;
    private TextView goalValueText;
    private ImageView syncImage;
    private ImageView goalIconButton;

    private TextView goalTypeText;
    private TextView currentTypeText; // current_type
    private TextView bottomGoalText; // bottom_goal_value
    private TextView currentValueText; // bottom_current_value
    private ImageView homeIcon;
    private TextView lastSyncText;
    ImageView prevButton;
    ImageView nextButton;
    Button dateButton;
    private TextView sleepHourText;
    private TextView sleepMinuteText;
    private ProgressBar stepProgressBar;
    private ProgressBar sleepProgressBar;
    TrackProgress arcProgress;
    FrameLayout arrowLayout;
    private ActionBar actionBar;
    private View sleepProgressLayout; // setp_sleep_progress_layout
    private View sleepValueLayout;

    private Context context;
    private ATrackerMain mainActivity;
    /**
     * Thread started by animateDigits to count the digit views up. It is replaced on each call and
     * interrupted by updateStepCount or updateSleepDisplay when the value to show is zero, and by
     * onDestroyView.
     */
    public StepAnimator stepAnimator;

    private LayoutInflater inflater;

    private CallbackDispatcher circleUiManager;
    private BandConnectionManager dataManager;
    private static boolean firstRun = true;
    private ArcAnimator arcAnimator;
    private Drawable actionBarDrawable;

    private TextView[] sleepTextViews;
    private TextView[] stepTextViews;

    // For TalkBack
    private LinearLayout stepLabelLayout;
    private LinearLayout sleepLabelLayout;

    /**
     * These static drawables are shared by every instance and are reloaded from resources in
     * bindViews and onCreateView each time a view is created.
     */
    private static Drawable startArrowDrawable;
    private static Drawable startArrowAltDrawable;

    private Drawable stepProgressDrawable;
    private Drawable sleepProgressDrawable;
    private static Drawable stepIconOffDrawable;
    private static Drawable stepIconOnDrawable;
    private static Drawable sleepIconOffDrawable;
    private static Drawable sleepIconOnDrawable;

    /**
     * Today's date cut to the current hour, set by initData. It decides whether the selected page
     * is today, which enables the value views, and gives the date button its first text. It
     * changes only on the next initData call.
     */
    private Date currentHourDate;

    /**
     * Digit views for the step count. updateStepCount fills them right to left, so index 4 holds
     * the ones digit. For 347 steps, indexes 2 to 4 show 3, 4 and 7, and indexes 0 and 1 are
     * hidden.
     */
    private int[] stepValueIds = { R.id.home_step_value1, R.id.home_step_value2, R.id.home_step_value3,
            R.id.home_step_value4, R.id.home_step_value5 };
    /**
     * Sleep digit views in order: hour tens, hour ones, minute tens, minute ones, as
     * updateSleepDisplay fills them. For 455 minutes they show 0, 7, 3, 5.
     */
    private int[] sleepValueIds = { R.id.switcher_hour1, R.id.switcher_hour2, R.id.switcher_minute1,
            R.id.switcher_minute2 };

    /**
     * Steps for the selected day. For today it is copied from ATrackerMain.homeStep. For earlier
     * days refreshDisplay takes it from the step cursor.
     */
    private int stepCount;
    /**
     * Sleep total for the selected day, read from column 6 of the sleep row by getSleepForDate.
     * Every display and goal comparison treats it as minutes.
     */
    private long sleepMinutes;
    int currentPage = 0;
    /**
     * Start-of-day milliseconds of the page on screen. initData resets it to today, buildDateList
     * and the page moves replace it with an entry of pageDates, and onActivityResult takes it from
     * the calendar screen.
     */
    private long selectedDate;
    /**
     * Step goal in effect for the selected page. It is zero until initData runs and again after
     * onDestroyView, and progress ratios divide by it.
     */
    private int stepGoal = 0;
    /**
     * Sleep goal as a time string in the timeFormat pattern, for example "08:00" for eight hours.
     * Every goal-minute calculation parses it back with timeFormat.
     */
    private String goalSleep;
    /**
     * The fragment owns the three cursors. The set methods close a cursor they replace, and
     * onDestroyView closes all three. Code that reads them walks from the last row to the first
     * with moveToPrevious.
     */
    private Cursor stepCursor = null;
    private Cursor sleepCursor = null;
    private Cursor goalCursor = null;
    /**
     * Rebuilt as fresh lists in refreshAll and onCreateView before loading, because the loaders only
     * append to them.
     */
    ArrayList<Long> stepDates = null;
    ArrayList<Long> sleepDates = null;
    ArrayList<Long> allDates = null;
    /**
     * Sorted, duplicate-free start-of-day values up to and including selectedDate. currentIndex
     * points into this list, and the calendar screen receives it as its list of pages.
     */
    ArrayList<Long> pageDates = null;

    private Date lastSyncDate = null;
    private Calendar calendar;
    private Date todayDate;
    /**
     * Size of pageDates after buildDateList. When no day qualifies it is 0 and currentIndex is -1.
     * The page moves keep currentIndex within 0 to pageCount - 1.
     */
    private int pageCount = 0;
    private int currentIndex = 0;

    /**
     * True when today's step goal counts as reached. initData sets it from a "walking_1" trophy
     * dated today, and onDataReceived sets it from homeStep >= stepGoal. refreshAll clears it
     * after drawing. While it is true, showStepGoalDialog only shows the goal-complete toast.
     */
    public boolean isPedoGoal = false;
    private CalendarHelper dateHelper;
    /**
     * The sync listener sets this just before its refreshAll, so the mode draws write the final
     * digits instead of counting up from zero. refreshAll and onDestroyView clear it.
     */
    private boolean syncPending = false;
    /**
     * True between onResume (or onActivityResult) and onPause. progressRunnable stops when it
     * turns false, and animateDigits plays the count sound only while it is true.
     */
    private boolean resumed = false;

    /**
     * Latest thread running progressRunnable. Each startProgressAnimation call creates a new one,
     * and onDestroyView interrupts only the latest.
     */
    private Thread progressThread;

    private AlertDialog sleepGoalDialog;
    private AlertDialog stepGoalDialog;

    private TimePicker sleepTimePicker;
    private EditText stepsEditText;

    /**
     * Built in initData from the hour-minute pattern resource. It both parses goalSleep and
     * formats new sleep goals, so the stored string goes through the same pattern both ways.
     */
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private SpannableStringBuilder spannableText;

    private LinearLayout goalTextLayout;
    /**
     * Pixel sizes computed in onCreateView for the AbsoluteSizeSpan of the large goal number and
     * of its unit text.
     */
    private int goalValueTextSize;
    private int goalTextSize;
    private GoalRecord goalRecord;
    /**
     * Step goal as last loaded from preferences or the goal cursor. initData, updateGoalFromRange
     * and refreshDisplay draw the large goal number from this field, while progress uses stepGoal.
     */
    private int savedStepGoal;

    /**
     * Progress as value over goal: 2500 steps against a 10000 goal gives 0.25, which the arc shows
     * as 25 out of 100. It can exceed 1, and progressRunnable caps the drawn value at 100.
     */
    private float progressFraction = 0f;
    /**
     * Single-run flag for progressRunnable. It is set under the fragment's monitor, so a second
     * thread started meanwhile returns at once. The prev and next handlers also hold off paging
     * while it is set.
     */
    volatile boolean isAnimating = false;
    float progressValue = 0;
    private final int maxProgress = 100;
    /**
     * Chooses between starting an arc animation and setting the arc directly, in the connect
     * message and in onDataReceived. It is cleared when an animation ends or stops, and set again
     * by the mode draws and goal changes.
     */
    private boolean shouldAnimate = true;
    /**
     * Guard for the firmware dialog's yes button. It is cleared when the button opens the about
     * screen and set back 2 s later, so repeated taps in that time do nothing.
     */
    private boolean navEnabled;

    /**
     * Returns the steps for a day range by walking the step cursor from its last row to its first.
     * Column 1 is converted with DateUtils.fromMillis and compared with the inclusive range. Each
     * match overwrites totalSteps with column 2, so the value kept comes from the matching row
     * nearest the first row. Returns 0 with no cursor or no match.
     */
    private int getStepsBetween(long startMillis, long endMillis) {
        int totalSteps = 0;
        Cursor cursor = getStepCursor();
        if (cursor == null) {
            return 0;
        }
        cursor.moveToLast();
        while (true) {
            long dayMillis = DateUtils.fromMillis(cursor.getLong(1));
            if (dayMillis >= startMillis && dayMillis <= endMillis) {
                totalSteps = (int) cursor.getLong(2);
            }
            if (!cursor.moveToPrevious()) {
                return totalSteps;
            }
        }
    }

    /**
     * Looks up the sleep total for the day containing targetMillis. It walks the sleep cursor
     * backwards and returns column 6 of the first row, counting from the end, whose column 1 falls
     * on the same day. It returns 0 when nothing matches or there is no cursor. It is synchronized
     * on the fragment, the same monitor progressRunnable uses for its flag.
     */
    private synchronized long getSleepForDate(long targetMillis) {
        long totalSleep = 0;
        Cursor cursor = getSleepCursor();
        if (cursor != null) {
            cursor.moveToLast();
            if (cursor.getCount() > 0) {
                do {
                    if (DateUtils.isSameDay(targetMillis, DateUtils.fromMillis(cursor.getLong(1)))) {
                        return cursor.getLong(6);
                    }
                } while (cursor.moveToPrevious());
            }
        }
        return totalSleep;
    }

    /**
     * Takes ownership of the new step cursor and closes the old one, unless the same object is
     * passed again. Passing null closes the old cursor and leaves none.
     */
    private void setStepCursor(Cursor cursor) {
        if (stepCursor != null && stepCursor != cursor) {
            stepCursor.close();
        }
        stepCursor = cursor;
    }

    private Cursor getStepCursor() {
        return stepCursor;
    }

    private Cursor getGoalCursor() {
        return goalCursor;
    }

    /**
     * Loads the sleep cursor on demand when none is held, for example after onDestroyView has
     * cleared it. Loading this way appends the loaded days to sleepDates again, and the cursor is
     * stored without setSleepCursor.
     */
    private Cursor getSleepCursor() {
        if (sleepCursor == null) {
            sleepCursor = loadSleepCursor(selectedDate);
        }
        return sleepCursor;
    }

    private int getPageCount() {
        return pageCount;
    }

    private int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Merges the step and sleep days into the page list. Example: step days {1, 3}, sleep days {3,
     * 4} and selectedDate on day 5 give allDates {1, 3, 3, 4}, then the unique sorted {1, 3, 4}.
     * None is after day 5, so pageDates is {1, 3, 4}. Day 5 is appended because it has no entry,
     * giving pageCount 4 and currentIndex 3.
     */
    private void buildDateList() {
        int size = stepDates.size();
        for (int i = 0; i < size; i++) {
            long startMillis = DateUtils.startOfDay(stepDates.get(i).longValue());
            allDates.add(Long.valueOf(startMillis));
        }
        int size2 = sleepDates.size();
        for (int i = 0; i < size2; i++) {
            long startMillis = DateUtils.startOfDay(sleepDates.get(i).longValue());
            allDates.add(Long.valueOf(startMillis));
        }
        ArrayList<Long> tempDates = new ArrayList<>();
        if (allDates.size() > 0) {
            // All values were normalized with DateUtils.startOfDay above, so a day with both step
            // and sleep data merges into one entry.
            HashSet<Long> hs = new HashSet<>(allDates);
            tempDates.addAll(hs);
            Collections.sort(tempDates);
            size = tempDates.size();
            for (int i3 = 0; i3 < size; i3++) {
                // Days after the selected one are left out, so the last page is never later than
                // selectedDate.
                if (selectedDate >= tempDates.get(i3)) {
                    pageDates.add(tempDates.get(i3));
                }
            }

            if (pageDates.size() > 0) {
                // The selected day gets a page even when nothing is stored for it.
                if (!DateUtils.isSameDay(pageDates.get(pageDates.size() - 1).longValue(), selectedDate)) {
                    long startMillis = DateUtils.startOfDay(selectedDate);
                    pageDates.add(Long.valueOf(startMillis));
                }

                // selectedDate becomes the stored start-of-day value of the last page, and
                // currentIndex points at it.
                selectedDate = pageDates.get(pageDates.size() - 1).longValue();
                setPageCount(pageDates.size());
                setCurrentIndex(pageDates.size() - 1);
                return;
            }
            // Reached when every known day is after selectedDate. There are no pages, and
            // currentIndex -1 leaves the previous button disabled when message 9999 runs.
            pageCount = 0;
            currentIndex = -1;
        } else {
            pageCount = 0;
            currentIndex = -1;
        }
    }

    /**
     * Moves to the next page if one exists and returns whether it moved. The value views are
     * enabled with the body color only when the new day is the current one and the band is
     * connected. Otherwise they get a fixed color and are disabled. The caller redraws with
     * refreshDisplay.
     */
    private boolean moveToNextPage() {
        boolean bPage = false;
        // With pageCount 4 the index can move up only from 0, 1 or 2.
        if (getCurrentIndex() < getPageCount() - 1) {
            currentIndex++;
            selectedDate = pageDates.get(currentIndex).longValue();
            bPage = true;
            int i;
            if (DateUtils.isSameDayAsDate(selectedDate, currentHourDate) && dataManager.isConnected()) {
                for (i = 0; i < sleepValueIds.length; i++) {
                    sleepTextViews[i].setEnabled(true);
                    sleepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
                }
                for (i = 0; i < stepValueIds.length; i++) {
                    stepTextViews[i].setEnabled(true);
                    stepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
                }
                sleepHourText.setEnabled(true);
                sleepHourText.setTextColor(context.getResources().getColor(R.color.home_body_text));
                sleepMinuteText.setEnabled(true);
                sleepMinuteText.setTextColor(context.getResources().getColor(R.color.home_body_text));
            } else {
                for (i = 0; i < sleepValueIds.length; i++) {
                    sleepTextViews[i].setTextColor(-7829368);
                    sleepTextViews[i].setEnabled(false);
                }
                for (i = 0; i < stepValueIds.length; i++) {
                    stepTextViews[i].setTextColor(-7829368);
                    stepTextViews[i].setEnabled(false);
                }
                sleepHourText.setEnabled(false);
                sleepHourText.setTextColor(-7829368);

                sleepMinuteText.setEnabled(false);
                sleepMinuteText.setTextColor(-7829368);
            }
        }
        return bPage;
    }

    /**
     * Steps back one page when currentIndex is above 0 and returns whether it moved. Unlike
     * moveToNextPage, the enable check here compares only the day with currentHourDate, not the
     * connection state.
     */
    private boolean moveToPreviousPage() {
        boolean bPage = false;
        // At currentIndex 0 nothing changes. At 3 the index becomes 2 and selectedDate becomes the
        // third page's day.
        if (getCurrentIndex() <= getPageCount() && getCurrentIndex() > 0) {
            currentIndex--;
            selectedDate = pageDates.get(currentIndex).longValue();
            bPage = true;
            int i;
            if (DateUtils.isSameDayAsDate(selectedDate, currentHourDate)) {
                for (i = 0; i < sleepValueIds.length; i++) {
                    sleepTextViews[i].setEnabled(true);
                    sleepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
                }
                for (i = 0; i < stepValueIds.length; i++) {
                    stepTextViews[i].setEnabled(true);
                    stepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
                }
                sleepHourText.setEnabled(true);
                sleepHourText.setTextColor(context.getResources().getColor(R.color.home_body_text));

                sleepMinuteText.setEnabled(true);
                sleepMinuteText.setTextColor(context.getResources().getColor(R.color.home_body_text));
            } else {
                for (i = 0; i < sleepValueIds.length; i++) {
                    sleepTextViews[i].setTextColor(-7829368);
                    sleepTextViews[i].setEnabled(false);
                }
                for (i = 0; i < stepValueIds.length; i++) {
                    stepTextViews[i].setTextColor(-7829368);
                    stepTextViews[i].setEnabled(false);
                }
                sleepHourText.setEnabled(false);
                sleepHourText.setTextColor(-7829368);

                sleepMinuteText.setEnabled(false);
                sleepMinuteText.setTextColor(-7829368);
            }
        }
        return bPage;
    }

    /**
     * Puts band events onto the looper of the thread that constructed the fragment. Codes: 20000
     * connect, 20001 disconnect, 20002 pedometer packet, 30001 midnight, 9999 page-button update.
     * Any other code, including 30000 from fixedTimeListener, falls to default and is dropped.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppLogger.logVerbose(HomeFragment.TAG, "mHandler  msg.what = " + msg.what);
            switch (msg.what) {
                // Sent 500 ms after onConnect.
                case 20000:
                    // dataManager is null after onDestroyView. In that case only the animation and
                    // sync-button steps below run.
                    if (dataManager != null) {
                        setStepEnabled();
                        setSleepEnabled();
                        // The progress layout stays disabled even while connected. Only bindViews
                        // enables it.
                        sleepProgressLayout.setEnabled(false);
                        goalIconButton.setEnabled(true);
                        scheduleRefresh();
                        if (ATrackerMain.getInstance() != null) {
                            // Firmware prompt. initialized and syncStarted are both cleared before
                            // the dialog is posted, so it is posted once per setting of those
                            // flags. syncListener makes the same check, so whichever event comes
                            // first posts it. The saved application_version comes from lastTitle.
                            if (ATrackerMain.getInstance().initialized && ATrackerMain.getInstance().syncStarted
                                    && BandConnectionManager.peekInstance().isFirmwareNewer()) {
                                ATrackerMain.getInstance().initialized = false;
                                ATrackerMain.getInstance().syncStarted = false;
                                PreferenceHelper.putString(HomeFragment.this.context, "application_version",
                                        ATrackerMain.getInstance().lastTitle);
                                ATrackerMain.getInstance().dismissHelpDialog();
                                if (ATrackerMain.getInstance().isDrawerOpen()) {
                                    ATrackerMain.getInstance().closeDrawer();
                                }
                                // The dialog opens 5 s after the help dialog is dismissed and the
                                // drawer closed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFirmwareUpdateDialog();
                                    }
                                }, 5000);
                            }
                        }
                    }
                    // Runs an arc animation that was asked for but not yet run. shouldAnimate is
                    // false once an earlier animation has finished.
                    if (shouldAnimate) {
                        startProgressAnimation();
                    }
                    syncImage.setEnabled(true);
                    return;
                // Sent at once on disconnect. setStepEnabled and setSleepEnabled grey the value
                // views because isConnected is now false, and goal editing and manual sync are
                // blocked.
                case 20001:
                    setStepEnabled();
                    setSleepEnabled();
                    sleepProgressLayout.setEnabled(false);
                    goalIconButton.setEnabled(false);
                    syncImage.setEnabled(false);
                    return;
                // Packet from dataListener, passed in msg.obj.
                case 20002:
                    onDataReceived((byte[]) msg.obj);
                    return;
                // Runs 1 s after this message, which itself was posted 1 s after onMidnight.
                // refreshAll then rebuilds the pages so the new day is included. If getView() is null,
                // ATrackerMain.pendingReload is set instead.
                case 30001:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (HomeFragment.this.getView() == null) {
                                ATrackerMain.getInstance().pendingReload = true;
                                return;
                            }
                            Calendar c = Calendar.getInstance();
                            HomeFragment.this.dateButton.setText(HomeFragment.this.dateFormat.format(Long.valueOf(c.getTimeInMillis())));
                            HomeFragment.this.arcProgress.resetProgress();
                            HomeFragment.this.progressFraction = 0f;
                            HomeFragment.this.arcProgress.setPreciseProgress(HomeFragment.this.progressFraction * 100f);
                            HomeFragment.this.refreshAll();
                        }
                    }, 1000);
                    return;
                // Recomputes the page buttons from currentIndex and pageCount. Example: pageCount
                // 4 and currentIndex 3 enable prev and disable next, and on this last page the
                // goal icon is enabled only while connected. On any earlier page the goal icon is
                // disabled; onClick also refuses goal edits unless the selected day is today.
                case 9999:
                    Date selectedDateObj = new Date(selectedDate);
                    selectedDateObj.setHours(0);
                    if (HomeFragment.this.currentIndex < 1) {
                        HomeFragment.this.prevButton.setEnabled(false);
                    } else {
                        HomeFragment.this.prevButton.setEnabled(true);
                    }
                    if (HomeFragment.this.pageCount > HomeFragment.this.currentIndex + 1) {
                        HomeFragment.this.nextButton.setEnabled(true);
                        HomeFragment.this.goalIconButton.setEnabled(false);
                        return;
                    }
                    HomeFragment.this.nextButton.setEnabled(false);
                    if (HomeFragment.this.dataManager != null && HomeFragment.this.dataManager.isConnected()) {
                        HomeFragment.this.goalIconButton.setEnabled(true);
                        return;
                    }
                    return;
                default:
                    return;
            }

        }
    };
    /**
     * A completed time-zone change rebuilds the whole screen: initData recomputes today, and the
     * page dates depend on it.
     */
    private CallbackDispatcher.TimeZoneCompleteListener refreshListener = new CallbackDispatcher.TimeZoneCompleteListener() {
        @Override
        public void onTimeZoneComplete() {
            refreshAll();
        }
    };

    /**
     * Background thread that counts an integer from 0 up to a percentage in 15 ms steps and posts
     * each value to progressHandler, which routes it to one of the two linear bars. Value 101, set
     * by showSleepMode, animates the step ratio. Any other value, such as 102 from showPedoMode,
     * animates the sleep ratio against getGoalMinutes. The mode draws interrupt the previous
     * instance before starting a new one.
     */
    private class ArcAnimator extends Thread {
        Handler handler;
        boolean running = false;

        int progress;
        int value;

        ArcAnimator(Handler h) {
            this.handler = h;
        }

        public int getValue() {
            return this.value;
        }

        public void setValue(int iVal) {
            this.value = iVal;
        }

        @Override
        public void run() {
            float progFrac;
            this.progress = 0;
            if (!this.running) {
                final float maxVal;
                // On today's page the live ATrackerMain.homeStep is used, on other days the
                // stepCount loaded for that page. Example: 2500 of 10000 gives 25.0, so 0 to 25
                // are posted, 26 messages over about 390 ms.
                if (DateUtils.isSameDay(todayDate.getTime(), selectedDate)) {
                    maxVal = (((float) ATrackerMain.homeStep) / ((float) stepGoal)) * 100.0f;
                } else {
                    maxVal = (((float) stepCount) / ((float) stepGoal)) * 100;
                }
                if (HomeFragment.this.arcAnimator.getValue() == 101) {
                    while (this.progress <= maxVal) {
                        this.running = true;
                        try {
                            // An interrupt from showSleepMode or showPedoMode lands here and ends
                            // the thread with no further posts.
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            AppLogger.logError("ERROR", "Thread was Interrupted");
                            this.running = false;
                            return;
                        }
                        Message m = this.handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putInt("start", this.progress);
                        m.setData(b);
                        this.handler.sendMessage(m);
                        this.progress++;
                    }
                    this.running = false;
                } else {
                    // Example: 360 minutes of sleep against the "08:00" goal of 480 minutes gives
                    // 75.0, so 0 to 75 are posted.
                    int goalMinutes = getGoalMinutes(goalSleep);
                    progFrac = (((float) sleepMinutes) / ((float) goalMinutes)) * 100;
                    while (this.progress <= progFrac) {
                        this.running = true;
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e2) {
                            AppLogger.logError("ERROR", "Thread was Interrupted");
                            this.running = false;
                            return;
                        }
                        Message m2 = this.handler.obtainMessage();
                        Bundle b2 = new Bundle();
                        b2.putInt("start", this.progress);
                        m2.setData(b2);
                        this.handler.sendMessage(m2);
                        this.progress++;
                    }
                    this.running = false;
                }
            }
        }
    }

    /**
     * Hides the start arrow once there is any progress, then starts a new thread for
     * progressRunnable. Several calls can start several threads, and the isAnimating check inside
     * progressRunnable lets only one of them draw.
     */
    private void startProgressAnimation() {
        // Index 1 of a fresh stack trace is the caller, so the log names the method that asked for
        // the animation.
        StackTraceElement traceElement = new Throwable().getStackTrace()[1];
        AppLogger.logVerbose(TAG, traceElement.getLineNumber() + " " + traceElement.getMethodName());
        if (progressFraction > 0f) {
            arrowLayout.setVisibility(View.INVISIBLE);
        } else {
            arrowLayout.setVisibility(View.VISIBLE);
        }
        progressThread = new Thread(progressRunnable);
        progressThread.start();
    }

    /**
     * Draws the arc from 0 up to progressFraction times 100 in whole steps every 10 ms, calling
     * arcProgress from this background thread. Examples: 0.004 gives 0.4, raised to 1 so a small
     * nonzero value still shows; 1.3 gives 130, capped at 100; 0.25 gives 26 steps over about 260
     * ms. It stops early when resumed turns false. The final call sets the exact, possibly
     * fractional, value.
     */
    final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The check-and-set of isAnimating is synchronized, so two threads started together
            // cannot both get past it.
            synchronized (HomeFragment.this) {
                if (isAnimating) return;
                isAnimating = true;
            }
            // progressValue is a field, so this resets the shared counter that the loop advances.
            progressValue = 0;
            float maxVal = maxProgress * (progressFraction);
            if (maxVal > 100) maxVal = 100;        // Limit in case fraction might be >100%
            if (maxVal > 0 && maxVal < 1) maxVal = 1;
            while (progressValue <= maxVal) {
                if (!resumed) {
                    isAnimating = false;
                    shouldAnimate = false;
                    return;
                }
                // An exception from the view call is swallowed. Because progressValue++ sits after
                // the call in the same try, the counter does not advance for that pass, and the
                // loop then ends through the resumed check.
                try {
                    arcProgress.setPreciseProgress(progressValue);
                    progressValue++;
                } catch (Exception e) {

                }
                // An interrupt, such as the one from onDestroyView, is caught here and does not
                // end the loop. The loop ends through the resumed check, which onPause has already
                // cleared by then.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // arcProgress may already be null here, because onDestroyView() clears it.
            if (arcProgress != null) arcProgress.setPreciseProgress(maxVal);
            isAnimating = false;
            shouldAnimate = false;
        }
    };

    // The argument is not used; the current sleep goal is parsed instead.
    public int getGoalMinutes(String sleepGoal) {
        // Minutes in the parsed goal: "07:30" gives 7 * 60 + 30 = 450. A parse failure returns
        // 480, the same as the "08:00" default goal.
        int iGoalHr;
        int iGoalMin;
        try {
            Date timeGoal = timeFormat.parse(goalSleep);
            iGoalHr = timeGoal.getHours() * 60;
            iGoalMin = timeGoal.getMinutes();
            return iGoalMin + iGoalHr;
        } catch (ParseException e) {
            AppLogger.logVerbose(TAG, "Date Parse Error");
            e.printStackTrace();
            return 480;
        }
    }

    /**
     * Prepares today's state. It loads both goals from preferences with defaults, sets the today
     * dates and selectedDate, writes today's goal row, draws the goal texts, sets isPedoGoal from
     * the trophies, and makes sure today's sleep and pedometer rows exist. bindViews must run
     * first, because this writes to dateButton, goalValueText and bottomGoalText.
     */
    private void initData() {
        savedStepGoal = PreferenceHelper.getInt(context, "home_goal_step");
        goalSleep = PreferenceHelper.getString(context, "home_goal_sleep");
        // A stored step goal of 0 counts as unset.
        if (savedStepGoal == 0) {
            savedStepGoal = 10000;
        }
        // The preference text "null" counts as an unset sleep goal.
        if (goalSleep.equals("null")) {
            goalSleep = "08:00";
        }

        // Copies the live step count, so the next draw shows today's steps whichever page was
        // selected before.
        stepGoal = savedStepGoal;
        stepCount = ATrackerMain.homeStep;
        calendar = Calendar.getInstance();
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, which
        // match the Calendar fields used. Minutes and seconds are zeroed.
        currentHourDate = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), 0, 0);

        todayDate = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        // Every initData call, including those from refreshAll and onCreateView, moves the selection
        // back to today.
        selectedDate = DateUtils.startOfDay(calendar.getTimeInMillis());
        timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_hh_mm));
        dateFormat = new SimpleDateFormat(
                context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee));
        DateFormat dateFormatTemp = new SimpleDateFormat(
                context.getResources().getString(R.string.act_common_date_yyyy_mm_dd_eee));
        dateButton.setText(dateFormatTemp.format(currentHourDate));

        // Inserted on every call with the current preference values, dated at today's start.
        goalRecord = new GoalRecord(DateUtils.toMillis(DateUtils.startOfDay(selectedDate)), savedStepGoal,
                goalSleep);
        goalRecord.setStep(savedStepGoal);
        goalRecord.setSleep(goalSleep);

        BandConnectionManager.getTrackerDatabase().insertGoal(goalRecord);

        spannableText = new SpannableStringBuilder(String.valueOf(savedStepGoal));
        spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, String.valueOf(savedStepGoal).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        goalValueText.setText("");
        goalValueText.append(spannableText);
        try {
            // Replaces the colon with the hour unit and a space, then appends the minute unit.
            // With units H and M, "08:00" becomes "08H 00M". Any exception falls back to the raw
            // goal string.
            String sleepGoalText = goalSleep.replaceAll(":", context.getResources().getString(
                    R.string.act_common_hour)
                    + " ")
                    + context.getResources().getString(R.string.act_common_minute);

            bottomGoalText.setText(sleepGoalText);
        } catch (Exception e) {
            bottomGoalText.setText(goalSleep);
        }
        Calendar c = Calendar.getInstance();
        // Scans every trophy row from last to first for a "walking_1" entry (column 2) dated at
        // today's start (column 1). isPedoGoal is reset first, so only a row for today can set it.
        Cursor bxcursor = BandConnectionManager.getTrackerDatabase().queryTrophies();
        if (bxcursor != null) {
            bxcursor.moveToLast();
            isPedoGoal = false;
            do {
                if ("walking_1".equals(bxcursor.getString(2))
                        && DateUtils.startOfDay(c.getTimeInMillis()) == bxcursor.getLong(1)) {
                    isPedoGoal = true;
                }
            } while (bxcursor.moveToPrevious());
            bxcursor.close();
        }

        Cursor sleepCursor = BandConnectionManager.getTrackerDatabase().queryTodaySleeps();
        if (sleepCursor == null || sleepCursor.getCount() < 1) {
            if (sleepCursor != null) {
                sleepCursor.close();
            }
            DaySleepInfo sleepRecordNew = new DaySleepInfo();
            // Before noon the placeholder sleep row is dated on the previous day. Its start and
            // end both use DateUtils.noonOf that day, so the two are equal.
            if (c.get(Calendar.HOUR_OF_DAY) < 12) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
            sleepRecordNew.setDate(DateUtils.toMillis(DateUtils.startOfDay(c.getTimeInMillis())));
            sleepRecordNew.setStart(DateUtils.noonOf(c.getTimeInMillis()));
            sleepRecordNew.setEnd(DateUtils.noonOf(c.getTimeInMillis()));
            BandConnectionManager.getTrackerDatabase().insertTodaySleep(sleepRecordNew);
        } else {
            sleepCursor.close();
        }

        // A blank pedometer row for today is inserted when none exists, so loadStepDates finds a
        // row for today and gives it a page.
        Cursor stepRecordCursor = BandConnectionManager.getTrackerDatabase().queryTodayPedos();
        if (stepRecordCursor == null || stepRecordCursor.getCount() < 1) {
            if (stepRecordCursor != null) {
                stepRecordCursor.close();
            }
            StepRecord2 stepRecord = new StepRecord2();

            stepRecord.setDate(DateUtils.toMillis(DateUtils.startOfDay(calendar.getTimeInMillis())));
            BandConnectionManager.getTrackerDatabase().insertTodayPedo(stepRecord);
        } else {
            stepRecordCursor.close();
        }
    }

    /**
     * Draws the sleep layout. The large goal is the sleep goal, and the bottom row shows the step
     * count against the step goal. The small bar animates the step ratio (ArcAnimator value 101),
     * and updateSleepDisplay animates the arc with the sleep ratio. A running ArcAnimator is
     * interrupted first, so two threads do not drive the bars.
     */
    private void showSleepMode() {
        AppLogger.logVerbose(TAG, "SleepMode");
        if (arcAnimator != null && arcAnimator.isAlive()) {
            arcAnimator.interrupt();
        }
        stepValueLayout.setVisibility(View.GONE);
        sleepValueLayout.setVisibility(View.VISIBLE);
        stepProgressBar.setVisibility(View.GONE);

        sleepProgressBar.setVisibility(View.VISIBLE);
        sleepProgressBar.setProgress(0);
        sleepProgressBar.setProgressDrawable(stepProgressDrawable);
        arcProgress.setProgressColor(2);
        try {
            String sleepGoalText = goalSleep.replaceAll(":", context.getResources().getString(
                    R.string.act_common_hour)
                    + " ")
                    + context.getResources().getString(R.string.act_common_minute);

            spannableText = new SpannableStringBuilder(sleepGoalText);
            // The offsets assume two-digit hours: 0 to 2 covers the hour digits and 3 to 6 the
            // space and minute digits. The 2-2 and 6-6 spans cover no characters.
            spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new AbsoluteSizeSpan(goalTextSize), 2, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 3, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new AbsoluteSizeSpan(goalTextSize), 6, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            goalValueText.setText("");
            goalValueText.append(spannableText);

            // For TalkBack
            String sleepGoalTalkbackText = DateUtils.replaceColon(context, goalSleep, context.getResources()
                    .getString(R.string.act_talkback_hours), context.getResources().getString(
                    R.string.act_talkback_minutes));
            goalValueText.setContentDescription(sleepGoalTalkbackText);

        } catch (Exception e) {
            spannableText = new SpannableStringBuilder(goalSleep);
            spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, goalSleep.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            goalValueText.setText("");
            goalValueText.append(spannableText);
        }

        goalValueText.setTextColor(context.getResources().getColor(R.color.atracker_goal_sleep_text_color));
        goalTypeText.setText(context.getResources().getString(R.string.act_common_abb_sleep_small));
        currentTypeText.setText(context.getResources().getString(R.string.act_common_abb_sleep_small));
        currentValueText.setText(String.valueOf(stepCount));

        // For TalkBack
        currentValueText.setContentDescription(String.valueOf(stepCount));

        currentValueText.setTextColor(context.getResources().getColor(R.color.goal_step_text_color_sub));

        // For TalkBack
        bottomGoalText.setText(String.valueOf(stepGoal));
        bottomGoalText.setContentDescription(String.valueOf(stepGoal));

        homeIcon.setImageResource(R.drawable.home_progress_icon_run);

        // The icon and text show whether any steps exist. Alpha 114 out of 255 draws them partly
        // transparent.
        if (stepCount > 0) {
            homeIcon.setImageDrawable(stepIconOnDrawable);
            homeIcon.setImageAlpha(114);
            currentValueText.setTextColor(Color.argb(114, 0, 195, 0));
        } else {
            homeIcon.setImageDrawable(stepIconOffDrawable);
            homeIcon.setImageAlpha(114);
            currentValueText.setTextColor(Color.argb(114, 0, 0, 0));
        }

        arcAnimator = new ArcAnimator(progressHandler);
        arcAnimator.setValue(101);
        arcAnimator.start();
        // While a sync refresh is pending, the digits show the final value at once; otherwise they
        // count up from zero.
        if (!syncPending) {
            updateSleepDisplay(true);
        } else {
            updateSleepDisplay(false);
        }
        // The panel opens the sleep detail on tap only when selectedDate is found exactly in
        // sleepDates.
        if (sleepDates.contains(selectedDate)) {
            sleepValueLayout.setEnabled(true);
        } else {
            sleepValueLayout.setEnabled(false);
            AppLogger.logDebug(TAG, "No date");
        }
    }


    /**
     * Draws the step layout. The large goal is the step goal, the digits show stepCount, and the
     * bottom row shows sleep time against the sleep goal. The arc shows stepCount over stepGoal,
     * and the small bar animates the sleep ratio (ArcAnimator value 102).
     */
    private void showPedoMode() {
        AppLogger.logVerbose(TAG, "PedoMode");
        if (arcAnimator != null && arcAnimator.isAlive()) {
            arcAnimator.interrupt();
        }
        sleepValueLayout.setVisibility(View.GONE);
        stepValueLayout.setVisibility(View.VISIBLE);
        stepProgressBar.setVisibility(View.VISIBLE);
        sleepProgressBar.setVisibility(View.GONE);

        spannableText = new SpannableStringBuilder(String.valueOf(stepGoal));

        spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, String.valueOf(stepGoal).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        goalValueText.setText("");
        goalValueText.append(spannableText);
        // For TalkBack
        goalValueText.setContentDescription(String.valueOf(stepGoal));

        goalValueText.setTextColor(context.getResources().getColor(R.color.atracker_goal_step_text_color));
        goalTypeText.setText(context.getResources().getString(R.string.act_common_steps_small));
        stepProgressBar.setProgress(0);

        stepProgressBar.setProgressDrawable(sleepProgressDrawable);
        if (!syncPending) {
            updateStepCount(stepCount, true);
        } else {
            updateStepCount(stepCount, false);
        }

        currentTypeText.setText(context.getResources().getString(R.string.act_common_steps_small));
        // DateUtils.formatDuration turns the minute total into text with a colon, which then gets
        // the same hour and minute units as the goal. On failure the plain duration text is shown.
        try {
            String sleepTimeText = DateUtils.formatDuration(sleepMinutes).replaceAll(":",
                    context.getResources().getString(R.string.act_common_hour) + " ")
                    + context.getResources().getString(R.string.act_common_minute);

            currentValueText.setText(sleepTimeText);

            // For TalkBack
            String sleepTimeTalkbackText = DateUtils.replaceColon(context, DateUtils.formatDuration(sleepMinutes),
                    context.getResources().getString(R.string.act_talkback_hours), context
                            .getResources().getString(R.string.act_talkback_minutes));
            currentValueText.setContentDescription(sleepTimeTalkbackText);

        } catch (Exception e2) {
            StackTraceElement traceElement = new Throwable().getStackTrace()[1];
            AppLogger.logError(TAG, "Time format parse Error in " + traceElement.getMethodName());
            currentValueText.setText(DateUtils.formatDuration(sleepMinutes));

            // For TalkBack
            String sleepTimeTalkbackText = DateUtils.replaceColon(context, DateUtils.formatDuration(sleepMinutes),
                    context.getResources().getString(R.string.act_talkback_hours), context
                            .getResources().getString(R.string.act_talkback_minutes));
            currentValueText.setContentDescription(sleepTimeTalkbackText);
        }

        try {
            String sleepGoalText = goalSleep.replaceAll(":", context.getResources().getString(
                    R.string.act_common_hour)
                    + " ")
                    + context.getResources().getString(R.string.act_common_minute);

            bottomGoalText.setText(sleepGoalText);

            // For TalkBack
            String sleepGoalTalkbackText = DateUtils.replaceColon(context, goalSleep, context.getResources()
                    .getString(R.string.act_talkback_hours), context.getResources().getString(
                    R.string.act_talkback_minutes));
            bottomGoalText.setContentDescription(sleepGoalTalkbackText);

        } catch (Exception e3) {
            StackTraceElement traceElement2 = new Throwable().getStackTrace()[1];
            AppLogger.logError(TAG, "Time format parse Error in " + traceElement2.getMethodName());
            bottomGoalText.setText(goalSleep);

            // For TalkBack
            String sleepGoalTalkbackText = DateUtils.replaceColon(context, goalSleep, context.getResources()
                    .getString(R.string.act_talkback_hours), context.getResources().getString(
                    R.string.act_talkback_minutes));
            bottomGoalText.setContentDescription(sleepGoalTalkbackText);
        }

        currentValueText.setTextColor(context.getResources().getColor(R.color.goal_sleep_text_color_sub));

        arcProgress.setProgressColor(1);

        if (sleepMinutes > 0) {
            homeIcon.setImageDrawable(sleepIconOnDrawable);
            homeIcon.setImageAlpha(114);
            currentValueText.setTextColor(Color.argb(114, 184, 85, 40));
        } else {
            homeIcon.setImageDrawable(sleepIconOffDrawable);
            homeIcon.setImageAlpha(114);
            currentValueText.setTextColor(Color.argb(114, 0, 0, 0));
        }

        // Example: 2500 steps against 10000 gives 0.25 and an arc of 25. The ratio uses the
        // selected page's stepCount, not the live count.
        progressFraction = (float) stepCount / (float) stepGoal;
        StackTraceElement traceElement3 = new Throwable().getStackTrace()[1];
        AppLogger.logDebug(TAG, traceElement3.getLineNumber() + " " + traceElement3.getMethodName());
        if (progressFraction > 0f) {
            arrowLayout.setVisibility(View.INVISIBLE);
        } else {
            arrowLayout.setVisibility(View.VISIBLE);
        }
        arrowLayout.setBackground(startArrowDrawable);
        // The flag is set just before it is checked, so this path starts a new animation on every
        // call.
        shouldAnimate = true;

        if (shouldAnimate) startProgressAnimation();

        arcAnimator = new ArcAnimator(progressHandler);
        arcAnimator.setValue(102);
        arcAnimator.start();

        if (stepDates.contains(selectedDate)) {
            stepValueLayout.setEnabled(true);
        } else {
            stepValueLayout.setEnabled(false);
            AppLogger.logDebug(TAG, "No date");
        }
    }

    /**
     * Copies the connection state onto the four sleep digits and the hour and minute labels. When
     * connected they are enabled with the body color; otherwise they are disabled with a fixed
     * color. dataManager must be non-null.
     */
    private void setSleepEnabled() {
        int i;
        for (i = 0; i < sleepValueIds.length; i++) {
            if (!dataManager.isConnected()) {
                sleepTextViews[i].setTextColor(-7829368);
                sleepTextViews[i].setEnabled(false);
            } else {
                sleepTextViews[i].setEnabled(true);
                sleepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
            }
        }
        if (!dataManager.isConnected()) {
            sleepHourText.setEnabled(false);
            sleepHourText.setTextColor(-7829368);
            sleepMinuteText.setEnabled(false);
            sleepMinuteText.setTextColor(-7829368);
        } else {
            sleepHourText.setEnabled(true);
            sleepHourText.setTextColor(context.getResources().getColor(R.color.home_body_text));

            sleepMinuteText.setEnabled(true);
            sleepMinuteText.setTextColor(context.getResources().getColor(R.color.home_body_text));
        }
    }

    /**
     * Same rule for the five step digits. Their visibility is left to updateStepCount.
     */
    private void setStepEnabled() {
        for (int i = 0; i < stepValueIds.length; i++) {
            if (!dataManager.isConnected()) {
                stepTextViews[i].setTextColor(-7829368);
                stepTextViews[i].setEnabled(false);
            } else {
                stepTextViews[i].setEnabled(true);
                stepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
            }
        }
    }

    /**
     * The touch listeners make these views ignore taps while the drawer is open, because onTouch
     * then returns true.
     */
    private void registerClickListeners() {
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        goalIconButton.setOnClickListener(this);
        prevButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
        goalIconButton.setOnTouchListener(this);
    }

    /**
     * Page buttons are updated 500 ms later through message 9999. Several quick calls queue
     * several messages, and each recomputes the same state.
     */
    private void scheduleRefresh() {
        messageHandler.sendEmptyMessageDelayed(9999, 500);
    }

    /**
     * Appends a day for every row with nonzero steps, and always for today even at zero, so today
     * gets a page. The cursor is returned still open. The caller stores it, and onDestroyView() closes it.
     * Returns null when the database gives no cursor.
     */
    private Cursor loadStepDates(long date) {
        // Reads calendar, which initData sets, so this must run after initData. Column 2 is the
        // step total and column 1 the day.
        Cursor stepCursor = BandConnectionManager.getTrackerDatabase().queryTodayPedos();
        if (stepCursor == null) {
            return null;
        }
        stepCursor.moveToLast();
        do {
            if (stepCursor.getLong(2) != 0
                    || DateUtils.isSameDay(calendar.getTimeInMillis(), stepCursor.getLong(1))) {
                stepDates.add(Long.valueOf(DateUtils.fromMillis(stepCursor.getLong(1))));
            }
        } while (stepCursor.moveToPrevious());
        return stepCursor;
    }

    /**
     * Appends only days whose column 6 is nonzero. The cursor is returned still open and is closed
     * in onDestroyView().
     */
    private Cursor loadSleepCursor(long date) {
        Cursor sleepCursor = BandConnectionManager.getTrackerDatabase().queryTodaySleeps();
        if (sleepCursor == null) {
            return null;
        }
        // Rows are read last to first and the days appended in that order. buildDateList sorts
        // them later.
        sleepCursor.moveToLast();
        do {
            if (sleepCursor.getLong(6) != 0) {
                sleepDates.add(Long.valueOf(DateUtils.fromMillis(sleepCursor.getLong(1))));
            }
        } while (sleepCursor.moveToPrevious());
        return sleepCursor;
    }

    /**
     * Loads the goals in effect for a past day. It walks the goal cursor from the last row to the
     * first, and every row whose day falls in the range overwrites goalSleep and both step-goal
     * fields, so the matching row nearest the first row wins. With no match the current goals
     * stay. The goal texts are then redrawn and the arc reset to zero for the mode draw that
     * follows. The goal cursor must be non-null.
     */
    private void updateGoalFromRange(long startMillis, long endMillis) {
        Cursor cursor = getGoalCursor();
        cursor.moveToLast();
        do {
            long dayMillis = DateUtils.fromMillis(cursor.getLong(1));
            if (dayMillis >= startMillis && dayMillis <= endMillis) {
                goalSleep = cursor.getString(3);
                savedStepGoal = (int) cursor.getLong(2);
                stepGoal = savedStepGoal;
            }
        } while (cursor.moveToPrevious());
        spannableText = new SpannableStringBuilder(String.valueOf(savedStepGoal));
        spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, String.valueOf(savedStepGoal).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        goalValueText.setText("");
        goalValueText.append(spannableText);
        try {
            String sleepGoalText = goalSleep.replaceAll(":", context.getResources().getString(
                    R.string.act_common_hour)
                    + " ")
                    + context.getResources().getString(R.string.act_common_minute);

            bottomGoalText.setText(sleepGoalText);
        } catch (Exception e) {
            bottomGoalText.setText(goalSleep);
        }
        arcProgress.resetProgress();
        progressFraction = 0f;
    }

    private void setGoalCursor(Cursor cursor) {
        if (goalCursor != null && goalCursor != cursor) {
            goalCursor.close();
        }
        goalCursor = cursor;
    }

    /**
     * Looks up every view and wires the click and touch handlers. It reads
     * dataManager.isConnected, so dataManager must be set first, as onCreateView does. The step
     * digits start hidden, and updateStepCount shows as many as the count needs.
     */
    private void bindViews(View view) {

        sleepProgressLayout = view.findViewById(R.id.setp_sleep_progress_layout);

        goalIconButton = (ImageView) view.findViewById(R.id.goal_icon_btn);
        goalValueText = (TextView) view.findViewById(R.id.goal_value);
        goalTypeText = (TextView) view.findViewById(R.id.goal_type);

        sleepHourText = (TextView) view.findViewById(R.id.sleep_time_hour_tv);
        sleepMinuteText = (TextView) view.findViewById(R.id.sleep_time_min_tv);
        sleepValueLayout = view.findViewById(R.id.current_sleep_value_layout);
        stepValueLayout = view.findViewById(R.id.current_step_value_layout);
        sleepValueLayout.setOnClickListener(this);
        stepValueLayout.setOnClickListener(this);
        stepValueLayout.setVisibility(View.GONE);
        sleepValueLayout.setVisibility(View.GONE);
        syncImage = (ImageView) view.findViewById(R.id.sync_image);
        syncImage.setOnClickListener(this);
        syncImage.setOnTouchListener(this);
        currentTypeText = (TextView) view.findViewById(R.id.current_type);
        currentValueText = (TextView) view.findViewById(R.id.bottom_current_value);
        bottomGoalText = (TextView) view.findViewById(R.id.bottom_goal_value);
        homeIcon = (ImageView) view.findViewById(R.id.home_progress_icon);
        dateButton = (Button) view.findViewById(R.id.date_text);
        dateButton.setOnClickListener(this);
        lastSyncText = (TextView) view.findViewById(R.id.sleep_sync_last_time);
        stepLabelLayout = (LinearLayout) view.findViewById(R.id.step_count_label);
        sleepLabelLayout = (LinearLayout) view.findViewById(R.id.sleep_count_label);
        sleepTextViews = new TextView[sleepValueIds.length];
        for (int i = 0; i < sleepValueIds.length; i++) {
            sleepTextViews[i] = (TextView) view.findViewById(sleepValueIds[i]);
        }

        stepTextViews = new TextView[stepValueIds.length];
        for (int i = 0; i < stepValueIds.length; i++) {
            stepTextViews[i] = (TextView) view.findViewById(stepValueIds[i]);
            stepTextViews[i].setVisibility(View.GONE);
        }

        setSleepEnabled();
        setStepEnabled();
        if (!dataManager.isConnected()) {
            sleepProgressLayout.setEnabled(false);
            goalIconButton.setEnabled(false);
            syncImage.setEnabled(false);
        } else {
            sleepProgressLayout.setEnabled(true);
            goalIconButton.setEnabled(true);
            syncImage.setEnabled(true);
        }
        prevButton = (ImageView) view.findViewById(R.id.prev_btn);
        nextButton = (ImageView) view.findViewById(R.id.next_btn);
        stepProgressBar = (ProgressBar) view.findViewById(R.id.pedoProgressbar);
        sleepProgressBar = (ProgressBar) view.findViewById(R.id.sleepProgressbar);
        arcProgress = (TrackProgress) view.findViewById(R.id.ArcProgressbar);
        // showPedoMode uses startArrowDrawable and updateSleepProgress uses startArrowAltDrawable
        // as the arrow background.
        startArrowDrawable = context.getResources().getDrawable(R.drawable.home_track_start_arrow);
        startArrowAltDrawable = context.getResources().getDrawable(R.drawable.home_track_start_arrow_1);
        arrowLayout = (FrameLayout) view.findViewById(R.id.arc_progressbar_track_arrow);
        arcProgress.resetProgress();
        progressFraction = 0f;
    }

    /**
     * Returns the goal rows from queryGoalsUntil for the given day, or null when the database
     * gives none. The caller stores it with setGoalCursor.
     */
    private Cursor getStepRecordCursor(long selectedDate) {
        Cursor goalCurs = BandConnectionManager.getTrackerDatabase().queryGoalsUntil(selectedDate);
        if (goalCurs == null) {
            return null;
        }
        return goalCurs;
    }

    private void setPageCount(int count) {
        pageCount = count;
    }

    private void setSleepCursor(Cursor cursor) {
        if (sleepCursor != null && sleepCursor != cursor) {
            sleepCursor.close();
        }
        sleepCursor = cursor;
    }

    private void setCurrentIndex(int iIndex) {
        currentIndex = iIndex;
    }

    public static void setFirstRun(boolean run) {
        firstRun = run;
    }

    /**
     * Receives ArcAnimator's counts on the handler's thread. Values 1 to 9 are drawn as 3 and 0
     * stays 0, so a posted run 0, 1, ..., 9, 10 shows as 0, 3, ..., 3, 10. The target bar follows
     * the current arcAnimator's value: 101 drives the sleep bar, any other value the step bar.
     */
    final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("start");

            if (total != 0 && total < 10) {

                total = 3;

            }

            if (HomeFragment.this.arcAnimator.getValue() == 101) {

                HomeFragment.this.sleepProgressBar.setProgress(total);

            } else {

                HomeFragment.this.stepProgressBar.setProgress(total);

            }
        }
    };

    /**
     * While disconnected, clears the live step counters when the step cursor's first row is not
     * today. The three static counters are set to 0 and written to preferences. It reads the step
     * cursor, so it needs a non-null cursor and must follow setStepCursor.
     */
    public void resetTodayIfNeeded() {

        if (!dataManager.isConnected()) {

            Cursor aTrackerCursor = this.getStepCursor();
            aTrackerCursor.moveToFirst();
            if (!DateUtils.isSameDay(todayDate.getTime(), DateUtils.fromMillis(aTrackerCursor.getLong(1)))) {

                ATrackerMain.walkStep = 0;
                ATrackerMain.jogStep = 0;
                ATrackerMain.homeStep = 0;

                PreferenceHelper.putInt(context, "home_step", ATrackerMain.homeStep);
                PreferenceHelper.putInt(context, "home_calory", ATrackerMain.jogStep);
                PreferenceHelper.putInt(context, "home_distance", ATrackerMain.walkStep);

            }
        }
    }

    /**
     * Asks, on the main activity, whether to update the firmware. Yes while disconnected just
     * dismisses. Yes while connected opens the about screen through callAboutFragment, guarded by
     * navEnabled. No adds no action of its own. The dialog cannot be cancelled, shows its message
     * at 19 dip, and keeps the screen on while shown.
     */
    private void showFirmwareUpdateDialog() {

        if (ATrackerMain.getInstance() != null) {
            AlertDialog.Builder fwUpgradeDialog = new AlertDialog.Builder(ATrackerMain.getInstance());
            fwUpgradeDialog
                    .setMessage(R.string.act_pop_check_fw_update_condition)
                    .setCancelable(false)
                    .setPositiveButton(R.string.act_button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    if (dataManager != null && !dataManager.isConnected()) {

                                        dialog.dismiss();
                                    } else {
                                        if (navEnabled == true) {
                                            navEnabled = false;
                                            ATrackerMain.getInstance().callAboutFragment();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    navEnabled = true;
                                                }
                                            }, 2000);
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(R.string.act_button_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            });
            final AlertDialog fwUpgradeAlert = fwUpgradeDialog.create();
            fwUpgradeAlert.setTitle(R.string.act_header_pop_fw_update);
            fwUpgradeAlert.show();
            ((TextView) fwUpgradeAlert.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            fwUpgradeAlert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rebuilds the whole screen for today. Goals are saved to preferences first, so initData reads
     * back the values just in effect. The date lists are then recreated before the loaders append,
     * and buildDateList must follow the three cursor loads. Nothing happens without a database.
     * After onDestroyView, dataManager is null and only syncPending is cleared.
     */
    public void refreshAll() {
        if (BandConnectionManager.getTrackerDatabase() == null) {
            return;
        }
        PreferenceHelper.putInt(context, "home_goal_step", stepGoal);
        PreferenceHelper.putString(context, "home_goal_sleep", goalSleep);
        initData();
        stepDates = new ArrayList<>();
        sleepDates = new ArrayList<>();
        allDates = new ArrayList<>();
        pageDates = new ArrayList<>();
        setSleepCursor(loadSleepCursor(selectedDate));
        setStepCursor(loadStepDates(selectedDate));
        setGoalCursor(getStepRecordCursor(selectedDate));
        buildDateList();
        scheduleRefresh();
        updateSleepMinutes();
        if (dataManager == null) {
            if (syncPending) {
                syncPending = false;
            }
        } else {
            // Mode 2 draws the sleep layout, and any other value draws the step layout.
            if (dataManager.getOperationMode() == 2) {
                // Sleep mode
                showSleepMode();
            } else {
                showPedoMode();
            }
            syncPending = false;
            isPedoGoal = false;

            if (!dataManager.isConnected()) {
                goalIconButton.setEnabled(false);
            }
        }
    }

    /**
     * Computes the sleep ratio and starts the arc. Example: the goal "08:00" is 480 minutes, so
     * 360 minutes of sleep gives 0.75 and the arc rises to 75. The alternate arrow drawable is
     * used. If goalSleep does not parse, nothing changes.
     */
    public void updateSleepProgress() {
        try {
            Date timeGoal = timeFormat.parse(goalSleep);
            long iGoalHr = (long) (timeGoal.getHours() * 60);
            long iGoalMin = (long) timeGoal.getMinutes();
            iGoalHr += iGoalMin;
            progressFraction = (float) sleepMinutes / (float) iGoalHr;

            StackTraceElement traceElement = new Throwable().getStackTrace()[1];
            AppLogger.logVerbose(TAG, traceElement.getLineNumber() + " " + traceElement.getMethodName());
            if (progressFraction > 0f) {
                arrowLayout.setVisibility(View.INVISIBLE);
            } else {
                arrowLayout.setVisibility(View.VISIBLE);
            }
            arrowLayout.setBackground(startArrowAltDrawable);
            shouldAnimate = true;

            if (shouldAnimate) startProgressAnimation();

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void updateSleepMinutes() {
        sleepMinutes = getSleepForDate(selectedDate);
    }

    /**
     * Opens the sleep-goal editor unless today's sleep already meets the goal, in which case it
     * only shows the goal-complete toast. A parse failure leaves the goal at 0 minutes, so 0 >= 0
     * and the toast shows.
     */
    public void showSleepGoalDialog() {
        int iGoalHr, iGoalMin;
        long sleepGoalMinutes = 0;
        try {
            Date timeGoal = timeFormat.parse(goalSleep);
            iGoalHr = timeGoal.getHours() * 60;
            iGoalMin = timeGoal.getMinutes();
            sleepGoalMinutes = (long) (iGoalHr + iGoalMin);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        if (sleepMinutes >= sleepGoalMinutes) {
            Toast.makeText(context, R.string.act_tpop_complete_goal, Toast.LENGTH_SHORT).show();
            if (dataManager.isConnected()) {

                goalIconButton.setEnabled(true);
            }
        } else {
            View view = inflater.inflate(R.layout.set_sleep_dialog, null);
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
            alertDlg.setView(view);

            // In 24-hour mode the picker can hold any goal from 0:00 to 23:59.
            sleepTimePicker = (TimePicker) view.findViewById(R.id.sleep_picker);
            sleepTimePicker.setIs24HourView(true);

            try {
                Date timeGoal2 = timeFormat.parse(goalSleep);
                sleepTimePicker.setCurrentHour(timeGoal2.getHours());
                sleepTimePicker.setCurrentMinute(timeGoal2.getMinutes());
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
            try {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 12);
                cal.set(Calendar.MINUTE, 0);
            } catch (Exception e4) {
                StackTraceElement traceElement = new Throwable().getStackTrace()[1];
                AppLogger.logError(TAG, "Line = " + traceElement.getLineNumber());
            }
            alertDlg.setTitle(R.string.act_header_pop_enter_new_goal);
            alertDlg.setPositiveButton(getResources().getString(R.string.act_button_ok), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Date timeGoal;
                            long sleepGoalMinutes;
                            int iGoalHr, iGoalMin;
                            try {

                                timeGoal = timeFormat.parse(goalSleep);
                                iGoalHr = timeGoal.getHours() * 60;
                                iGoalMin = timeGoal.getMinutes();
                                sleepGoalMinutes = (long) (iGoalHr + iGoalMin);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                sleepGoalMinutes = 0;
                            }

                            // Checks again at tap time, since the sleep total can change while the
                            // dialog is open.
                            if (sleepMinutes >= sleepGoalMinutes) {
                                Toast.makeText(context, R.string.act_tpop_complete_goal,
                                       Toast.LENGTH_SHORT).show();
                                if (dataManager.isConnected()) {

                                    goalIconButton.setEnabled(true);
                                }
                                sleepGoalDialog.dismiss();
                            } else {
                                sleepTimePicker.clearFocus();
                                // Example: the picker at 7:45 gives 465 minutes. If 480 minutes
                                // are already slept, it is refused as lower than current.
                                // Otherwise DateUtils.isWithinTimeWindow decides, and a value
                                // outside it shows the min-max toast with AppConstants.baseCount
                                // and baseHours.
                                int hr = sleepTimePicker.getCurrentHour();
                                int hr2 = sleepTimePicker.getCurrentMinute();
                                long sleepPickerMin = (long) ((hr * 60) + hr2);
                                if (sleepMinutes > sleepPickerMin) {
                                    Toast.makeText(context, R.string.act_tpop_enter_higher_than_current,
                                            Toast.LENGTH_SHORT).show();
                                } else if (DateUtils.isWithinTimeWindow(sleepPickerMin)) {
                                    // A Date holding only hour and minute is formatted with
                                    // timeFormat, so the goal is stored in the same pattern
                                    // goalSleep is parsed with. The goal record, preferences and
                                    // goalSleep all get that string.
                                    Date goalsleepset = new Date(0, 0, 0, hr, hr2);
                                    Calendar c = Calendar.getInstance();
                                    goalRecord.setSleep(timeFormat.format(goalsleepset.getTime()));
                                    goalRecord.setDate(DateUtils.toMillis(DateUtils.startOfDay(c.getTimeInMillis())));
                                    goalRecord.setStep(stepGoal);
                                    PreferenceHelper.putInt(context, "home_goal_step", stepGoal);
                                    PreferenceHelper.putString(context, "home_goal_sleep", timeFormat.format(
                                            goalsleepset.getTime()));
                                    BandConnectionManager.getTrackerDatabase().insertGoal(goalRecord);
                                    goalSleep = timeFormat.format(goalsleepset.getTime());
                                    try {

                                        String sleepGoalText = goalSleep.replaceAll(":", context.getResources()
                                                .getString(R.string.act_common_hour)
                                                + " ")
                                                + context.getResources().getString(R.string.act_common_minute);
                                        spannableText = new SpannableStringBuilder(sleepGoalText);

                                        spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, 2,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannableText.setSpan(new AbsoluteSizeSpan(goalTextSize), 2, 2, Spanned
                                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 3, 6, Spanned
                                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannableText.setSpan(new AbsoluteSizeSpan(goalTextSize), 6, 6, Spanned
                                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                                        goalValueText.setText("");
                                        goalValueText.append(spannableText);
                                    } catch (Exception e2) {
                                        spannableText = new SpannableStringBuilder(goalSleep);
                                        spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, goalSleep
                                                .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        goalValueText.append(spannableText);
                                    }
                                    // The arc is reset, and updateSleepProgress recomputes the
                                    // ratio against the new goal and animates it.
                                    arcProgress.resetProgress();
                                    progressFraction = 0f;
                                    updateSleepProgress();

                                    sleepGoalDialog.dismiss();
                                    if (dataManager.isConnected()) {

                                        goalIconButton.setEnabled(true);
                                    }
                                } else {
                                    String str = String.format(context.getResources().getString(R
                                                    .string.act_tpop_sleep_goal_min_max),
                                            AppConstants.baseCount, AppConstants.baseHours);
                                    Toast.makeText(context,
                                            str, Toast.LENGTH_SHORT).show();
                                    if (dataManager.isConnected()) {

                                        goalIconButton.setEnabled(true);
                                    }
                                }
                            }
                        }
                    });

            alertDlg.setNegativeButton(getResources().getString(R.string.act_button_cancel), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sleepGoalDialog.dismiss();
                            if (dataManager.isConnected()) {

                                goalIconButton.setEnabled(true);
                            }
                        }
                    });
            // Kept in sleepGoalDialog so modeListener and onDestroyView can dismiss it.
            sleepGoalDialog = alertDlg.create();

            sleepGoalDialog.show();
            // Back re-enables the goal icon while connected. Returning false lets the dialog
            // handle back as usual.
            sleepGoalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (dataManager.isConnected()) {

                            goalIconButton.setEnabled(true);
                        }
                    }
                    return false;
                }
            });

            sleepGoalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dataManager.isConnected()) {

                        goalIconButton.setEnabled(true);
                    } else {

                        goalIconButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Toggles the soft keyboard 200 ms later, after the step-goal dialog is shown and its field
     * focused.
     */
    public void showKeyboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(1, 0);
            }
        }, 200);
    }

    /**
     * Builds the view and state in a fixed order: context and drawables, action bar, band
     * managers, bindViews (needs dataManager), initData (needs the views), click listeners, fresh
     * date lists, the three cursors, buildDateList, listener registration, text sizes, then
     * resetTodayIfNeeded (needs the step cursor). The mode layout is drawn 300 ms later.
     * onConfigurationChanged calls this again on the same instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        context = getActivity();
        actionBarDrawable = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
        stepProgressDrawable = context.getResources().getDrawable(R.drawable.home_progress);
        sleepProgressDrawable = context.getResources().getDrawable(R.drawable.home_progress_sleep);
        stepIconOffDrawable = context.getResources().getDrawable(R.drawable.home_progress_icon_run_off);
        stepIconOnDrawable = context.getResources().getDrawable(R.drawable.home_progress_icon_run_on);
        sleepIconOffDrawable = context.getResources().getDrawable(R.drawable.home_progress_icon_sleep_off);
        sleepIconOnDrawable = context.getResources().getDrawable(R.drawable.home_progress_icon_sleep_on);

        // The action bar is set up for up navigation. Its title set here is replaced below by the
        // home title.
        actionBar = getActivity().getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(context.getResources().getString(R.string.act_header_challenges));
        actionBar.setBackgroundDrawable(actionBarDrawable);

        context = getActivity();
        this.inflater = inflater;
        dataManager = BandConnectionManager.peekInstance();
        circleUiManager = CallbackDispatcher.getInstance();
        mainActivity = ATrackerMain.getInstance();
        goalTextLayout = (LinearLayout) view.findViewById(R.id.home_goal_txt_linear);
        dateHelper = new CalendarHelper();
        bindViews(view);
        setHasOptionsMenu(true);
        initData();
        registerClickListeners();

        stepDates = new ArrayList<>();
        sleepDates = new ArrayList<>();
        allDates = new ArrayList<>();
        pageDates = new ArrayList<>();
        setSleepCursor(loadSleepCursor(selectedDate));
        setStepCursor(loadStepDates(selectedDate));
        setGoalCursor(getStepRecordCursor(selectedDate));
        buildDateList();

        // Every listener registered here is unregistered in onDestroyView().
        circleUiManager.registerListener(refreshListener);
        circleUiManager.registerListener(dataListener);
        circleUiManager.registerListener(midnightListener);
        circleUiManager.registerListener(fixedTimeListener);
        circleUiManager.registerListener(accessoryListener);

        circleUiManager.registerListener(syncListener);
        circleUiManager.registerListener(modeListener);

        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        getActivity().setTitle(context.getResources().getString(R.string.act_header_home));

        ATrackerMain.setTitleFromResource(context, R.string.act_header_home);

        // The dimension is divided by the density and converted back as dip, which gives the same
        // pixel size cut to an int: 60 px at density 2 becomes 30 dip, then 60 px.
        goalValueTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                context.getResources().getDimension(R.dimen.home_txt_goal_value_height)
                / getResources().getDisplayMetrics().density, getResources().getDisplayMetrics());

        goalTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                context.getResources().getDimension(R.dimen.home_txt_goal_text_size)
                / getResources().getDisplayMetrics().density, getResources().getDisplayMetrics());

        navEnabled = true;
        scheduleRefresh();

        resetTodayIfNeeded();

        // After 300 ms, and only if getView() is non-null, the mode view is drawn and the goal text made
        // visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (HomeFragment.this.getView() != null) {

                    updateSleepMinutes();
                    // The delayed draw reloads sleepMinutes first, because both mode draws display
                    // it.
                    if (dataManager.getOperationMode() == 2) {
                        // Sleep mode
                        showSleepMode();
                    } else {
                        showPedoMode();
                    }

                    goalTextLayout.setVisibility(View.VISIBLE);
                }
            }
        }, 300);

        // Goal editing stays off until the band is connected.
        if (!dataManager.isConnected()) {
            goalIconButton.setEnabled(false);
        }

        return view;
    }

    /**
     * Handles the calendar screen started from the date button with request 2000. resultCode -1 is
     * the value of Activity.RESULT_OK. The chosen day and page index replace selectedDate and
     * currentIndex, the value views are enabled only for today while connected, and refreshDisplay
     * redraws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logVerbose(TAG, "onActivityResult  requestCode = " + requestCode + "  resultCode = " + resultCode);
        if (resultCode == -1) {
            switch (requestCode) {
                case 2000:
                    int i;
                    long dateSelected = data.getLongExtra("custom_calendar_date", 0);
                    int pageSelected = data.getIntExtra("custom_calendar_page", 0);
                    AppLogger.logDebug(TAG, "date ::" + DateUtils.formatFullDate(dateSelected));
                    AppLogger.logDebug(TAG, "page ::" + pageSelected);
                    selectedDate = dateSelected;
                    currentIndex = pageSelected;

                    if (DateUtils.isSameDayAsDate(selectedDate, currentHourDate) && dataManager.isConnected()) {
                        for (i = 0; i < sleepValueIds.length; i++) {
                            sleepTextViews[i].setEnabled(true);
                            sleepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
                        }
                        for (i = 0; i < stepValueIds.length; i++) {
                            stepTextViews[i].setEnabled(true);
                            stepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
                        }
                        sleepHourText.setEnabled(true);
                        sleepHourText.setTextColor(context.getResources().getColor(R.color.home_body_text));

                        sleepMinuteText.setEnabled(true);
                        sleepMinuteText.setTextColor(context.getResources().getColor(R.color.home_body_text));
                    } else {
                        for (i = 0; i < sleepValueIds.length; i++) {
                            sleepTextViews[i].setTextColor(-7829368);
                            sleepTextViews[i].setEnabled(false);
                        }
                        for (i = 0; i < stepValueIds.length; i++) {
                            stepTextViews[i].setTextColor(-7829368);
                            stepTextViews[i].setEnabled(false);
                        }
                        sleepHourText.setEnabled(false);
                        sleepHourText.setTextColor(-7829368);

                        sleepMinuteText.setEnabled(false);
                        sleepMinuteText.setTextColor(-7829368);
                    }
                    // Set here because the result arrives before onResume, and progressRunnable
                    // would stop at once while resumed is false.
                    resumed = true;
                    refreshDisplay();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Fills the five step digits from the ones digit leftward. Example: 347 has length 3, so
     * indexes 4, 3 and 2 get 7, 4 and 3 and are visible, while 0 and 1 are hidden. With
     * isStartCount each digit starts at "0" and animateDigits counts up; with 0 steps a running
     * stepAnimator is interrupted instead. Digits are enabled only for today while connected, and
     * TextSwitcherArray is built only for the log.
     */
    public void updateStepCount(int stepCount, boolean isStartCount) {
        String currentSteps = String.valueOf(stepCount);
        stepLabelLayout.setContentDescription(currentSteps);
        String[] TextSwitcherArray = new String[stepValueIds.length];
        int remaining = stepCount;

        for (int i = stepValueIds.length - 1; i >= 0; i--) {
            if (i >= stepValueIds.length - currentSteps.length()) {
                stepTextViews[i].setVisibility(View.VISIBLE);
            } else {
                stepTextViews[i].setVisibility(View.GONE);
            }

            TextSwitcherArray[i] = String.valueOf(remaining % 10);
            if (DateUtils.isSameDayAsDate(selectedDate, currentHourDate) && dataManager != null
                    && dataManager.isConnected()) {
                stepTextViews[i].setEnabled(true);

                stepTextViews[i].setTextColor(context.getResources().getColor(R.color.home_body_text));
            } else {
                stepTextViews[i].setTextColor(-7829368);
                stepTextViews[i].setEnabled(false);
            }

            if (isStartCount) {
                stepTextViews[i].setText("0");
            } else {
                stepTextViews[i].setText(String.valueOf(remaining % 10));
            }

            remaining /= 10;
        }
        if (isStartCount) {
            if (stepCount > 0) {
                animateDigits(stepTextViews, stepCount, 1);
            } else {
                if (stepAnimator != null && stepAnimator.isAlive()) {
                    stepAnimator.interrupt();
                }
                AppLogger.logVerbose(TAG, "<DrawSleep> interrupt");
            }
        }
        AppLogger.logDebug(TAG, "<setWalkingStep> TextSwitcherArray = " + Arrays.toString(TextSwitcherArray));
    }

    /**
     * Hides the soft keyboard for the given field. Any exception is only logged.
     */
    public void hideKeyboard(EditText editText) {
        try {
            ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            AppLogger.logError(TAG, ">hiddenKeyboard error : " + e.toString());
        }
    }

    /**
     * Live pedometer packet, handled on messageHandler's thread. It is ignored while the operation
     * mode is 2. Packets shorter than 7 bytes are only logged.
     */
    void onDataReceived(byte[] idtval) {
        // Packet layout as read here: bytes 0-2 are steps, 3-4 distance and 5-6 calories. Each is
        // copied into the trailing bytes of a zero-filled 4-byte buffer for
        // ByteTimeUtil.bytesToInt32. The count drawn on screen comes from ATrackerMain.homeStep;
        // the decoded packet values go only into the history list.
        if (dataManager == null || dataManager.getOperationMode() != 2) {
            // The packet is cloned, so the buffers built below read from this fragment's own copy.
            byte[] idtval2 = idtval.clone();
            if (idtval2.length < 7) {

                AppLogger.logInfo(TAG, "idtval.length<7");
            } else {

                byte[] mbuffstep = new byte[]{0, 0, 0, 0};
                byte[] mbuffdistance = new byte[]{0, 0, 0, 0};
                byte[] mbuffcalory = new byte[]{0, 0, 0, 0};
                System.arraycopy(idtval2, 0, mbuffstep, 1, 3);
                System.arraycopy(idtval2, 3, mbuffdistance, 2, 2);
                System.arraycopy(idtval2, 5, mbuffcalory, 2, 2);

                if (ATrackerMain.homeStep >= stepGoal) {
                    isPedoGoal = true;
                } else {
                    isPedoGoal = false;
                }
                // Only today's page shows live counts. On past pages a packet changes nothing on
                // screen.
                if (DateUtils.isSameDay(todayDate.getTime(), selectedDate)) {

                    updateStepCount(ATrackerMain.homeStep, false);
                    // The first branch runs while stepGoal is positive and the previous ratio is
                    // at most 1, or while steps are below the goal. Example with a 10000 goal: a
                    // previous ratio of 0.9 and 12000 steps take this branch, and the arc animates
                    // to its cap of 100. A previous ratio of 1.2 with 12000 steps goes to the
                    // second branch, which sets the arc to 100 if no animation is running.
                    if (stepGoal > 0 && stepGoal >= progressFraction * (float) stepGoal
                            || ATrackerMain.homeStep < stepGoal) {
                        progressFraction = ((float) ATrackerMain.homeStep / (float) stepGoal);
                        try {
                            if (arcProgress == null) {
                                return;
                            }
                            // With no animation requested, the arc is set straight to the new
                            // ratio instead of being replayed from zero on every packet.
                            if (shouldAnimate) {
                                startProgressAnimation();
                            } else {
                                StackTraceElement traceElement = new Throwable().getStackTrace()[1];
                                AppLogger.logDebug(TAG, traceElement.getLineNumber() + " " + traceElement
                                        .getMethodName());
                                if (progressFraction > 0f) {
                                    arrowLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    arrowLayout.setVisibility(View.VISIBLE);
                                }
                                arcProgress.setPreciseProgress(progressFraction * 100);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (ATrackerMain.homeStep >= stepGoal && ATrackerMain.homeStep > stepGoal
                            && stepGoal > 0) {
                        if (!isAnimating) arcProgress.setProgress(100);
                    }
                }

                // History entries are added only while the main activity is not paused.
                if (ATrackerMain.getInstance() != null && !ATrackerMain.getInstance().paused) {
                    try {
                        Calendar c = Calendar.getInstance();
                        ActivityRecord record = new ActivityRecord();
                        record.time = c.getTimeInMillis();
                        record.steps = ByteTimeUtil.bytesToInt32(mbuffstep);
                        record.distance = ByteTimeUtil.bytesToInt32(mbuffdistance);
                        // The decoded calorie value is multiplied by 10 before it is stored.
                        record.calories = ByteTimeUtil.bytesToInt32(mbuffcalory) * 10;
                        if (ATrackerMain.historyEntries != null) {
                            // Keeps at most 10 entries. At 10 or more, the oldest are removed from
                            // the front until 9 remain, then the new one is added.
                            if (ATrackerMain.historyEntries.size() >= 10) {
                                while (ATrackerMain.historyEntries.size() != 9) {
                                    ATrackerMain.historyEntries.remove(0);
                                }
                                ATrackerMain.historyEntries.add(record);
                            } else {
                                ATrackerMain.historyEntries.add(record);
                            }

                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Starts a StepAnimator thread on the given digit views; callers pass 1 for step digits and 2
     * for sleep digits. The looping sound effect 5 is restarted only while resumed. Each call
     * replaces the stepAnimator field with a new thread.
     */
    public void animateDigits(TextView[] textSwitcherArray, int Count, int viewchoicer) {
        if (resumed) {
            SoundEffectPlayer.getInstance().stop();
            SoundEffectPlayer.getInstance().handleLoopEffect(5);
        }
        stepAnimator = new StepAnimator(textSwitcherArray, Count, viewchoicer);
        stepAnimator.start();
    }

    /**
     * Opens the step-goal editor only while today's steps are below the goal and isPedoGoal is
     * false; otherwise it only shows the goal-complete toast. The field is prefilled with the
     * current large goal text.
     */
    public void showStepGoalDialog() {
        AppLogger.logDebug(TAG,
                "ATrackerMain.MainStep = " + ATrackerMain.homeStep + "   mGoalStep = "
                        + stepGoal + "  isPedoGoal = " + isPedoGoal);
        if (ATrackerMain.homeStep < stepGoal && !isPedoGoal) {
            View view = inflater.inflate(R.layout.set_step_dialog, null);
            AlertDialog.Builder aTrackerSetGuideBuilder = new AlertDialog.Builder(context);
            aTrackerSetGuideBuilder.setView(view);
            aTrackerSetGuideBuilder.setTitle(R.string.act_header_pop_enter_new_goal);
            stepsEditText = (EditText) view.findViewById(R.id.steps_edit);
            stepsEditText.setText(goalValueText.getText().toString());
            aTrackerSetGuideBuilder.setPositiveButton(getResources().getString(R.string.act_button_ok), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ATrackerMain.homeStep >= stepGoal || isPedoGoal) {
                                Toast.makeText(context, R.string.act_tpop_complete_goal,
                                        Toast.LENGTH_SHORT).show();
                                if (dataManager.isConnected()) {

                                    goalIconButton.setEnabled(true);
                                }
                                stepGoalDialog.dismiss();
                                return;
                            } else if (!TextUtils.isEmpty(stepsEditText.getText().toString())) {
                                // Commas are removed before parsing, so "8,000" becomes 8000.
                                // Example: with 4000 steps so far, 8000 passes the range and
                                // current-count checks, the ratio becomes 0.5, and the arc
                                // animates to 50.
                                int newGoal = Integer.parseInt(stepsEditText.getText()
                                        .toString().replaceAll(",", ""));
                                // DateUtils.isWithinValidRange decides the allowed range. The
                                // toast gives AppConstants.baseSteps and baseLimit as its bounds.
                                if (!DateUtils.isWithinValidRange(newGoal)) {
                                    String str = String.format(context.getResources().getString(R
                                                    .string.act_tpop_activity_goal_min_max),
                                            AppConstants.baseSteps, AppConstants.baseLimit);

                                    Toast.makeText(context,
                                            str, Toast.LENGTH_SHORT).show();
                                    if (dataManager.isConnected()) {
                                        goalIconButton.setEnabled(true);
                                    }
                                    // These returns skip the icon re-enable at the end of the
                                    // handler. The dialog's dismiss listener re-enables the icon
                                    // while connected.
                                    return;
                                } else if (ATrackerMain.homeStep > newGoal) {
                                    Toast.makeText(context, R.string.act_tpop_enter_higher_than_current,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    // The new goal is passed to stepGoalTracker. A failure there
                                    // is only logged, and stepGoal has already taken the new
                                    // value.
                                    if (newGoal > 0) {
                                        try {
                                            stepGoal = newGoal;
                                            ATrackerMain.getInstance().stepGoalTracker.setHomeGoalStep((long) newGoal);
                                        } catch (Exception e) {
                                            AppLogger.logError(TAG + "[Error]", "parsing error");
                                        }
                                    }
                                    spannableText = new SpannableStringBuilder(Integer.toString(stepGoal));
                                    spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, Integer
                                            .toString(stepGoal).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    goalValueText.setText("");
                                    goalValueText.append(spannableText);
                                    arcProgress.resetProgress();
                                    progressFraction = 0f;
                                    stepGoalDialog.dismiss();
                                    hideKeyboard(stepsEditText);
                                    Calendar c = Calendar.getInstance();
                                    goalRecord.setSleep(goalSleep);
                                    goalRecord.setDate(DateUtils.toMillis(DateUtils.startOfDay(c.getTimeInMillis())));
                                    goalRecord.setStep(stepGoal);
                                    // The goal is saved to preferences,
                                    // BandConnectionManager.setGoal is called, and today's goal
                                    // row is written, so the next refreshAll and initData read it
                                    // back.
                                    PreferenceHelper.putInt(context, "home_goal_step", stepGoal);
                                    PreferenceHelper.putString(context, "home_goal_sleep", goalSleep);
                                    BandConnectionManager.peekInstance().setGoal();
                                    BandConnectionManager.getTrackerDatabase().insertGoal(goalRecord);
                                    progressFraction = (float) ATrackerMain.homeStep / (float) stepGoal;
                                    shouldAnimate = true;

                                    if (shouldAnimate) startProgressAnimation();
                                }
                            } else {
                                Toast.makeText(context, context.getResources()
                                        .getString(R.string.act_tpop_enter_activity_goal), Toast.LENGTH_SHORT).show();
                            }
                            if (dataManager.isConnected()) {

                                goalIconButton.setEnabled(true);
                            }
                        }
                    });
            aTrackerSetGuideBuilder.setNegativeButton(getResources().getString(R.string.act_button_cancel), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stepGoalDialog.dismiss();
                            hideKeyboard(stepsEditText);
                            if (dataManager.isConnected()) {

                                goalIconButton.setEnabled(true);
                            }
                        }
                    });
            // Kept in stepGoalDialog so the button handlers, modeListener and onDestroyView can
            // dismiss it.
            stepGoalDialog = aTrackerSetGuideBuilder.create();
            stepGoalDialog.show();

            stepGoalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (dataManager.isConnected()) {
                            goalIconButton.setEnabled(true);
                        }
                    }
                    return false;
                }
            });

            // Dismissing this dialog leaves the goal icon enabled only while dataManager exists
            // and is connected.
            stepGoalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dataManager != null && dataManager.isConnected()) {
                        goalIconButton.setEnabled(true);
                    } else {
                        goalIconButton.setEnabled(false);
                    }
                }
            });

            // The field gets focus first, so the delayed showKeyboard opens the keyboard for it.
            stepsEditText.requestFocus();
            showKeyboard();
        } else {
            Toast.makeText(context, R.string.act_tpop_complete_goal, Toast.LENGTH_SHORT).show();
            if (dataManager.isConnected()) {
                goalIconButton.setEnabled(true);
            }
        }
    }

    /**
     * Forwards raw pedometer packets to messageHandler as message 20002, so onDataReceived runs on
     * the handler's thread. Packets are dropped while the main activity is animating or missing.
     */
    private CallbackDispatcher.PedometerListener dataListener = new CallbackDispatcher.PedometerListener() {
        @Override
        public void onPedometer(byte[] msgdata) {
            if (ATrackerMain.getInstance() != null && !ATrackerMain.getInstance().isAnimating()) {

                AppLogger.logVerbose(HomeFragment.TAG, "<CircleUiListener> : <OnHomeListener> - onRecieve");
                Message msg = new Message();
                msg.what = 20002;
                msg.obj = msgdata;
                messageHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Sends message 30000, which messageHandler has no case for.
     */
    private CallbackDispatcher.FixedTimeChangeListener fixedTimeListener = new CallbackDispatcher
            .FixedTimeChangeListener() {
        @Override
        public void onFixedTimeChange() {

            AppLogger.logVerbose(HomeFragment.TAG, "<CircleUiListener> : <mFixedTimeListener> - onFixedTime");
            Message msg = new Message();
            msg.what = 30000;
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * Delays the midnight reload by 1 s through message 30001.
     */
    private CallbackDispatcher.MidnightListener midnightListener = new CallbackDispatcher.MidnightListener() {
        @Override
        public void onMidnight() {

            AppLogger.logVerbose(HomeFragment.TAG, "<CircleUiListener> : <mMidNightListener> - OnMidNight");
            messageHandler.sendEmptyMessageDelayed(30001, 1000);
        }
    };

    /**
     * Acts only when the reported mode differs from getPreviousMode(). Open goal dialogs are closed,
     * because the goal type changes. Mode 1 shows steps, mode 2 shows sleep, and other values
     * leave the layout as it is. The navigation refresh runs in every case.
     */
    private CallbackDispatcher.OpModeListener modeListener = new CallbackDispatcher.OpModeListener() {
        @Override
        public void onOpMode(byte mode) {
            // When the mode is unchanged, only the page-button update at the end runs.
            if (BandConnectionManager.peekInstance().getPreviousMode() != mode) {

                arcProgress.resetProgress();
                if (sleepGoalDialog != null && sleepGoalDialog.isShowing()) {
                    sleepGoalDialog.dismiss();
                }
                if (dataManager.isConnected()) {

                    goalIconButton.setEnabled(true);
                }
                if (stepGoalDialog != null && stepGoalDialog.isShowing()) {
                    stepGoalDialog.dismiss();
                    hideKeyboard(stepsEditText);
                    if (dataManager.isConnected()) {

                        goalIconButton.setEnabled(true);
                    }
                }
                // On today's page the bottom row and the arc use the live count.
                if (DateUtils.isSameDay(currentHourDate.getTime(), selectedDate)) {
                    stepCount = ATrackerMain.homeStep;
                }
                switch (mode) {
                    case (byte) 1:
                        sleepValueLayout.setEnabled(false);
                        stepValueLayout.setEnabled(true);
                        showPedoMode();
                        break;
                    case (byte) 2:
                        sleepValueLayout.setEnabled(true);
                        stepValueLayout.setEnabled(false);
                        showSleepMode();
                        break;
                    default:
                        break;
                }
            }

            scheduleRefresh();
        }
    };

    /**
     * After a sync, shows the last-sync time and, 1 s later, rebuilds the screen with refreshAll.
     * syncPending makes that rebuild write final digits without a count-up. If the view is gone,
     * the main activity's pendingReload is set instead. If the service is still connecting, the
     * rebuild is skipped. The firmware check mirrors the one in the connect message.
     */
    private CallbackDispatcher.SyncListener syncListener = new CallbackDispatcher.SyncListener() {
        @Override
        public void onSync() {

            AppLogger.logVerbose(HomeFragment.TAG, "<syncListener> : <onCompleted>");
            // A last sync time of 0 means no sync yet, so noRecordsText is shown.
            if (ATrackerMain.lastSyncTime == 0) {
                lastSyncText.setText(
                        context.getResources().getString(R.string.act_body_abb_last_sync) + " : " +
                                ATrackerMain.noRecordsText);
            } else {
                lastSyncDate = new Date(ATrackerMain.lastSyncTime);
                // The 12- or 24-hour setting chooses which formatLastSync variant is used.
                if (DateUtils.getTimeFormatSetting(context).equals("12")) { // check setting for 12h or 24h time format
                    lastSyncText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, false));
                } else {
                    lastSyncText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, true));

                }
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (HomeFragment.this.getView() == null) {
                        if (ATrackerMain.getInstance() != null) {
                            ATrackerMain.getInstance().pendingReload = true;
                        }
                    } else {
                        syncPending = true;
                        if (!ATrackerService.getInstance().isConnecting()) {
                            refreshAll();
                        } else {
                            syncPending = false;
                        }
                        syncImage.setEnabled(true);
                    }
                }
            }, 1000);
            if (ATrackerMain.getInstance() != null && ATrackerMain.getInstance().initialized) {
                PreferenceHelper.getString(context, "profile_name");
                if (ATrackerMain.getInstance().syncStarted && BandConnectionManager.peekInstance().isFirmwareNewer()) {
                    ATrackerMain.getInstance().initialized = false;
                    ATrackerMain.getInstance().syncStarted = false;
                    PreferenceHelper.putString(context, "application_version", ATrackerMain.getInstance().lastTitle);
                    ATrackerMain.getInstance().dismissHelpDialog();
                    if (ATrackerMain.getInstance().isDrawerOpen()) {
                        ATrackerMain.getInstance().closeDrawer();
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFirmwareUpdateDialog();
                        }
                    }, 5000);
                }
            }
        }
    };

    /**
     * Connect is handled 500 ms later through message 20000, and disconnect at once through 20001.
     */
    private CallbackDispatcher.ConnectListener accessoryListener = new CallbackDispatcher.ConnectListener() {
        @Override
        public void onConnect() {
            AppLogger.logVerbose(HomeFragment.TAG, "<CircleUiListener> : <OnAccessoryAttached>");
            messageHandler.sendEmptyMessageDelayed(20000, 500);
        }

        @Override
        public void onDisconnect() {

            AppLogger.logVerbose(HomeFragment.TAG, "<CircleUiListener> : <OnDetached>");
            messageHandler.sendEmptyMessage(20001);
        }
    };

    /**
     * Recomputes sleepMinutes and the sleep arc, then fills the sleep digits. Example: 455 minutes
     * is 7 h 35 min, drawn as 0, 7, 3, 5. With isStartCount the digits start at zero and
     * animateDigits counts up to the minute total. The TalkBack text is hours:minutes in both
     * paths.
     */
    public void updateSleepDisplay(boolean isStartCount) {
        updateSleepMinutes();

        updateSleepProgress();

        if (isStartCount) {
            sleepTextViews[0].setText("0");
            sleepTextViews[1].setText("0");
            sleepHourText.setText(R.string.act_common_hour);
            sleepTextViews[2].setText("0");
            sleepTextViews[3].setText("0");
            sleepMinuteText.setText(R.string.act_common_minute);
            if (sleepMinutes > 0) {
                animateDigits(sleepTextViews, (int) sleepMinutes, 2);
                sleepLabelLayout.setContentDescription(DateUtils.replaceColon(context,
                        sleepMinutes / 60 + ":" + sleepMinutes % 60,
                        context.getResources().getString(R.string.act_talkback_hours), context
                                .getResources().getString(R.string.act_talkback_minutes)));
            } else {
                sleepLabelLayout.setContentDescription(DateUtils.replaceColon(context, "00:00", context
                        .getResources().getString(R.string.act_talkback_hours), context.getResources()
                        .getString(R.string.act_talkback_minutes)));
                if (stepAnimator != null && stepAnimator.isAlive()) {
                    stepAnimator.interrupt();
                }
                AppLogger.logVerbose(TAG, "<DrawSleep> interrupt");
            }
        } else {
            AppLogger.logDebug(TAG, "<SleepTime> SleepTime = " + sleepMinutes);
            sleepTextViews[0].setText(String.valueOf((sleepMinutes / 60) / 10));
            sleepTextViews[1].setText(String.valueOf((sleepMinutes / 60) % 10));
            sleepHourText.setText(R.string.act_common_hour);
            sleepTextViews[2].setText(String.valueOf((sleepMinutes % 60) / 10));
            sleepTextViews[3].setText(String.valueOf((sleepMinutes % 60) % 10));
            sleepMinuteText.setText(R.string.act_common_minute);
            sleepLabelLayout.setContentDescription(DateUtils.replaceColon(context, (sleepMinutes / 60) + ":"
                            + (sleepMinutes % 60), context.getResources().getString(R.string.act_talkback_hours),
                    context.getResources().getString(R.string.act_talkback_minutes)));
        }
    }

    /**
     * Redraws the last-sync label and sets the arc straight to the current ratio, because a
     * running animation stops once onPause clears resumed.
     */
    @Override
    public void onResume() {
        this.resumed = true;
        if (ATrackerMain.lastSyncTime == 0) {
            lastSyncText.setText(
                    context.getResources().getString(R.string.act_body_abb_last_sync) + " : " +
                            ATrackerMain.noRecordsText);
        } else {
            lastSyncDate = new Date(ATrackerMain.lastSyncTime);
            if (DateUtils.getTimeFormatSetting(context).equals("12")) { // check setting for 12h or 24h time format
                lastSyncText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, false));
            } else {
                lastSyncText.setText(BandConnectionManager.peekInstance().formatLastSync(context, lastSyncDate, true));
            }
        }
        arcProgress.setPreciseProgress(progressFraction * 100);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops progressRunnable at its next step.
        this.resumed = false;
    }

    /**
     * Tears down in order: stops sounds and animation threads, drops queued connect, disconnect
     * and midnight messages, unregisters the listeners, dismisses the goal dialogs, resets goal
     * and progress state, and closes all three cursors. dataManager is set to null, and refreshAll
     * and the connect message check for that.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SoundEffectPlayer.getInstance().stop();
        if (stepAnimator != null && stepAnimator.isAlive()) {
            stepAnimator.interrupt();
        }
        if (progressThread != null && progressThread.isAlive()) {
            progressThread.interrupt();
        }
        if (arcProgress != null) arcProgress.clearAnimation();
        messageHandler.removeMessages(30001);
        messageHandler.removeMessages(20000);
        messageHandler.removeMessages(20001);
        if (dataManager != null) {
            circleUiManager.unregisterListener(refreshListener);
            circleUiManager.unregisterListener(dataListener);
            circleUiManager.unregisterListener(midnightListener);
            circleUiManager.unregisterListener(fixedTimeListener);
            circleUiManager.unregisterListener(syncListener);
            circleUiManager.unregisterListener(accessoryListener);
            circleUiManager.unregisterListener(modeListener);
            dataManager = null;
        }
        if (sleepGoalDialog != null && sleepGoalDialog.isShowing()) {
            sleepGoalDialog.dismiss();
            sleepGoalDialog = null;
        }
        if (stepGoalDialog != null && stepGoalDialog.isShowing()) {
            stepGoalDialog.dismiss();
            stepGoalDialog = null;
        }
        stepGoal = 0;
        progressFraction = 0f;
        arcProgress = null;
        this.syncPending = false;
        getView().setBackground(null);
        if (stepCursor != null) {
            stepCursor.close();
            stepCursor = null;
        }
        if (goalCursor != null) {
            goalCursor.close();
            goalCursor = null;
        }
        if (sleepCursor != null) {
            sleepCursor.close();
            sleepCursor = null;
        }

    }

    /**
     * Dispatches taps. The goal icon is disabled first and re-enabled by the dialogs or by message
     * 9999. Goal editing needs today's page and a connection, and mode 2 picks the sleep editor.
     */
    @Override
    public void onClick(View v) {
        AppLogger.logVerbose(TAG, "onClick  v.getId() = " + v.getId());
        Intent calendarIntent;
        switch (v.getId()) {
            case R.id.goal_icon_btn:
                goalIconButton.setEnabled(false);
                // selectedDate is compared with the start of the day held in calendar, which
                // initData sets.
                if (selectedDate == DateUtils.startOfDay(calendar.getTimeInMillis())) {
                    if (dataManager.isConnected()) {
                        if (dataManager.getOperationMode() != 2) {
                            showStepGoalDialog();
                        } else {
                            showSleepGoalDialog();
                        }
                    }
                }
                break;
            case R.id.current_sleep_value_layout:
                if (ATrackerMain.getInstance().isDrawerOpen()) {
                    ATrackerMain.getInstance().closeDrawer();
                } else {
                    // The detail screens get selectedDate through setSyncTimestamp.
                    ATrackerMain.getInstance().setWaitingForSync(true);
                    ATrackerMain.getInstance().setSyncTimestamp(selectedDate);
                    ATrackerMain.getInstance().callSleepFragment();
                }
                break;
            case R.id.current_step_value_layout:
                if (ATrackerMain.getInstance().isDrawerOpen()) {
                    ATrackerMain.getInstance().closeDrawer();
                } else {
                    ATrackerMain.getInstance().setWaitingForSync(true);
                    ATrackerMain.getInstance().setSyncTimestamp(selectedDate);
                    ATrackerMain.getInstance().callWalkingFragment();
                }
                break;
            case R.id.sync_image:
                dataManager.requestSyncData();
                break;
            case R.id.prev_btn:
                prevButton.setEnabled(false);
                // While the arc is animating, the page does not change, and message 9999
                // re-enables the button 1 s later.
                if (isAnimating) {
                    messageHandler.sendEmptyMessageDelayed(9999, 1000);
                    return;
                } else if (moveToPreviousPage()) {
                    SoundEffectPlayer.getInstance().stop();
                    refreshDisplay();
                }
                break;
            case R.id.next_btn:
                nextButton.setEnabled(false);
                if (isAnimating) {
                    messageHandler.sendEmptyMessageDelayed(9999, 1000);
                    return;
                } else if (moveToNextPage()) {
                    SoundEffectPlayer.getInstance().stop();
                    refreshDisplay();
                }
                break;
            case R.id.date_text:
                calendarIntent = new Intent(this.context, CustomCalendarView.class);
                calendarIntent.putExtra("custom_calendar_select", selectedDate);
                // The calendar screen receives at least one page day.
                if (pageDates.size() < 1) {
                    pageDates.add(Long.valueOf(selectedDate));
                }
                calendarIntent.putExtra("custom_calendar_intent", pageDates);
                calendarIntent.putExtra("custom_calendar_step", stepDates);
                calendarIntent.putExtra("custom_calendar_sleep", sleepDates);
                calendarIntent.putExtra("custom_calendar_type_step_sleep", 3);
                calendarIntent.addFlags(603979776);
                startActivityForResult(calendarIntent, 2000);
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the page for selectedDate. Today uses the live step count and the preference goals;
     * other days take steps and goals from the cursors through getStepsBetween and
     * updateGoalFromRange. It then reloads sleepMinutes, draws the mode layout, schedules the page
     * buttons and updates the date button. It does nothing when neither cursor is available, and
     * dataManager must be non-null.
     */
    private void refreshDisplay() {
        arcProgress.resetProgress();
        if (getStepCursor() != null || getSleepCursor() != null) {

            long startMillis = DateUtils.startOfDay(selectedDate);

            long endMillis = DateUtils.endOfDay(selectedDate);
            if (DateUtils.isSameDay(todayDate.getTime(), selectedDate)) {

                stepCount = ATrackerMain.homeStep;
                stepGoal = PreferenceHelper.getInt(context, "home_goal_step");
                goalSleep = PreferenceHelper.getString(context, "home_goal_sleep");
                // The large goal number uses savedStepGoal, while stepGoal above was reread from
                // preferences.
                spannableText = new SpannableStringBuilder(String.valueOf(savedStepGoal));
                spannableText.setSpan(new AbsoluteSizeSpan(goalValueTextSize), 0, String
                        .valueOf(savedStepGoal).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                goalValueText.setText("");
                goalValueText.append(spannableText);
                try {
                    String sleepGoalText = goalSleep.replaceAll(":", context
                            .getResources().getString(R.string.act_common_hour) + " ")
                            + context.getResources().getString(R.string.act_common_minute);

                    bottomGoalText.setText(sleepGoalText);
                } catch (Exception e) {
                    bottomGoalText.setText(goalSleep);
                }
            } else {
                stepCount = getStepsBetween(startMillis, endMillis);
                updateGoalFromRange(startMillis, endMillis);
            }
            updateSleepMinutes();
            if (dataManager.getOperationMode() == 2) {
                // Sleep mode
                showSleepMode();
            } else {
                // showPedoMode then writes the digits again, counting up unless a sync is pending.
                updateStepCount(stepCount, false);
                showPedoMode();
            }

            if (!dataManager.isConnected()) {
                goalIconButton.setEnabled(false);
            }
            scheduleRefresh();
            dateButton.setText(dateFormat.format(Long.valueOf(selectedDate)));
        }
    }

    /**
     * Rebuilds the content by calling onCreateView again. That re-runs initData and re-registers the
     * listeners, so the selection returns to today.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ViewGroup root = (ViewGroup) this.getView();
        root.removeAllViews();
        root.addView(this.onCreateView((LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                root, null));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returning true consumes the touch, so no click reaches the prev, next, goal or sync views
     * while the drawer is open.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return ATrackerMain.getInstance().isDrawerOpen();
    }
}
