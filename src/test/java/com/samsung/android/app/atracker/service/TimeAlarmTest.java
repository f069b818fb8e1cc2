package com.samsung.android.app.atracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The service's daily "MIDNIGHT" and hourly "FIXEDTIME" alarms and the paused challenge's
 * "CHALLENGE" alarm reach the code that handles them: the midnight reset of the day's counters,
 * the hourly refresh listeners, and the challenge time-up screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private int fixedTimeCalls;

    /** Fires the alarm set with this action and returns the time of day it was set for. */
    private String fire(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        String at = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                at = new SimpleDateFormat("HH:mm:ss").format(new Date(alarm.triggerAtTime));
                alarms.fireAlarm(alarm);
            }
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return at;
    }

    @Test
    public void alarmsReachTheirHandlers() {
        ATrackerMain main = TestApp.startSetUp(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ATrackerMain.homeStep = 500;
        PreferenceHelper.put(app, "home_step", 500);
        assertEquals("23:59:59", fire("MIDNIGHT"));
        assertEquals(0, ATrackerMain.homeStep);
        assertEquals(0, PreferenceHelper.getInt(app, "home_step"));
        assertEquals("armed again for the next day", "23:59:59", fire("MIDNIGHT"));

        CallbackDispatcher.getInstance().registerListener(new CallbackDispatcher.FixedTimeChangeListener() {
            @Override
            public void onFixedTimeChange() {
                fixedTimeCalls++;
            }
        });
        assertTrue(fire("FIXEDTIME").endsWith(":59:59"));
        assertEquals(1, fixedTimeCalls);

        main.scheduleTrialAlarm();
        fire("CHALLENGE");
        assertEquals(main.getString(R.string.act_opt_abb_challenges), ATrackerMain.getCurrentTitle());
        AlertDialog timeOver = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(timeOver.isShowing());
        assertEquals(main.getString(R.string.act_tpop_challenge_cancelled),
                ((TextView) timeOver.findViewById(android.R.id.message)).getText().toString());
    }
}
