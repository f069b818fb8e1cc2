package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.CustomCalendarView;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.graph.FullSizeSleepGraph;
import com.samsung.android.app.atracker.graph.GraphEntry;
import com.samsung.android.app.atracker.graph.history.History_graph_activity;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.DaySleepInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * J9: the sleep log draws its day and week graphs and times from the sleep_sync_raw minutes of
 * the nights listed in today_sleep, and opens the history and the full-size graph.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepLogTest {

    /** The app keeps its band manager and database in statics; each test starts and ends without them. */
    @After
    public void dropAppSingletons() {
        TestApp.reset();
    }

    public static String run(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * One night from 23:00 of the evening daysAgo, one sleep_sync_raw row an hour ('1' sleep,
     * '3' awake, '2' active), and its today_sleep row.
     */
    public static void seedNight(TrackerDatabase db, int daysAgo, String... hours) {
        int sleep = 0;
        int awake = 0;
        for (int i = 0; i < hours.length; i++) {
            db.insertSleepSyncData(TestApp.at(daysAgo, 23, 0) + i * 3600000L, hours[i]);
            sleep += hours[i].replaceAll("[^1]", "").length();
            awake += hours[i].replaceAll("[^3]", "").length();
        }
        DaySleepInfo day = new DaySleepInfo();
        day.setDate(TestApp.at(daysAgo, 0, 0));
        day.setStart(TestApp.at(daysAgo, 23, 0));
        day.setEnd(TestApp.at(daysAgo - 1, hours.length - 1, 0));
        day.setSleep(sleep);
        day.setAwake(awake);
        day.setMinute(sleep + awake);
        db.insertTodaySleep(day);
    }

    public static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Waits (bounded) for the count-up thread to show the total as h:mm digits. */
    public static String shownTotal(View root, String expected) throws InterruptedException {
        String shown = "";
        for (int i = 0; i < 40 && !shown.equals(expected); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shown = (text(root, R.id.switcher_hour0) + text(root, R.id.switcher_hour1) + text(root, R.id.switcher_hour2)
                    + ":" + text(root, R.id.switcher_minute1) + text(root, R.id.switcher_minute2)).trim();
        }
        return shown;
    }

    /** Picks the oldest row of a history tab; it must read expectedRow and return that night. */
    private void pickHistory(ATrackerMain main, View root, int tab, String expectedRow, long night) {
        root.findViewById(R.id.sleep_arrow_right).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(1002, request.getIntExtra("ACTION", 0));
        History_graph_activity history = Robolectric.buildActivity(History_graph_activity.class, request).setup().get();
        history.findViewById(tab).performClick();
        ListView list = (ListView) history.findViewById(R.id.history_day_list);
        shadowOf(list).populateItems();
        int last = list.getAdapter().getCount() - 1;
        assertEquals(expectedRow, text(list.getChildAt(last), R.id.history_list_count));
        shadowOf(list).performItemClick(last);
        Intent result = shadowOf(history).getResultIntent();
        assertEquals(night, result.getLongExtra("SLEEPDATE", 0));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void sleepLogWithoutNightsOpensOnToday() {
        ATrackerMain main = TestApp.startSetUp(null);
        TrackerDatabase.writeDb.delete("today_sleep", null, null); // as a data reset leaves it
        main.findViewById(R.id.drawr_list_sleep_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup).getView();
        assertEquals(new SimpleDateFormat(main.getString(R.string.act_common_date_yyyy_mm_dd_eee))
                .format(TestApp.at(0, 0, 0)), text(root, R.id.sleep_date));

        // The calendar gets today as its only date and opens.
        root.findViewById(R.id.sleep_date).performClick();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        ArrayList<Long> dates = (ArrayList<Long>) calendar.getSerializableExtra("custom_calendar_intent");
        assertEquals(1, dates.size());
        assertEquals(TestApp.at(0, 0, 0), dates.get(0).longValue());
        Robolectric.buildActivity(CustomCalendarView.class, calendar).setup();
    }

    @Test
    public void sleepLogShowsTheStoredNights() throws Exception {
        ATrackerMain main = TestApp.startSetUp(null);
        // 23:00 active then awake then asleep; 00:00 asleep then awake; 01:00 asleep, awake, up.
        seedNight(BandConnectionManager.getTrackerDatabase(), 9, run('2', 30) + run('3', 10) + run('1', 20),
                run('1', 50) + run('3', 10), run('1', 45) + run('3', 5) + run('2', 10));

        main.findViewById(R.id.drawr_list_sleep_record).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = main.getSupportFragmentManager().findFragmentById(R.id.contentPopup).getView();
        View graph = root.findViewById(R.id.sleep_imageView1);

        // The history's day row for that night turns the log to it: each hour's sleep share, the
        // 140 minutes, 115 asleep, 25 awake, 11 to fall asleep, 6 to get up and 8 others.
        pickHistory(main, root, R.id.tab_day, "02h 20m", TestApp.at(9, 0, 0));
        assertEquals("66 83 90 0 0 0 0 0", ActivityLogTest.bars(graph));
        assertEquals("02:20", shownTotal(root, "02:20"));
        assertEquals("01h 55m", text(root, R.id.sleep_deep));
        assertEquals("00h 25m", text(root, R.id.sleep_snooze));
        assertEquals("00h 11m", text(root, R.id.sleep_light));
        assertEquals("00h 06m", text(root, R.id.sleep_to));
        assertEquals("00h 08m", text(root, R.id.sleep_other));
        assertEquals("82%", text(root, R.id.sleep_efficiency_text));

        // Its week row shows the week with the night on its weekday; the times stay the night's.
        pickHistory(main, root, R.id.tab_week, "02h 20m", TestApp.at(9, 0, 0));
        Calendar evening = Calendar.getInstance();
        evening.setTimeInMillis(TestApp.at(9, 0, 0));
        int weekday = evening.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        StringBuilder week = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            week.append(i == 0 ? "" : " ").append(i == weekday ? "82" : "0");
        }
        assertEquals(week.toString(), ActivityLogTest.bars(graph));
        assertEquals("02:20", shownTotal(root, "02:20"));
        assertEquals("00h 08m", text(root, R.id.sleep_other));

        // A tap opens the full-size graph with the same days.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActivityLogTest.touch(ActivityLogTest.barRow(graph), 50, 50);
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullSizeSleepGraph.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("INTENT_FULL_SCREEN_GRAPH_STYLE", -1));
        ArrayList<GraphEntry> days = full.getParcelableArrayListExtra("INTENT_FULL_SCREEN_GRAPH");
        assertEquals(115, days.get(weekday).sleep);
        ActivityController<FullSizeSleepGraph> shown = Robolectric.buildActivity(FullSizeSleepGraph.class, full).setup();
        assertEquals(week.toString(), ActivityLogTest.bars(shown.get().findViewById(R.id.fullsizeGraph)));
        ActivityLogTest.shareAndLeaveWhileDrawing(shown);
    }
}
