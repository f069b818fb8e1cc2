package com.samsung.android.app.atracker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.TestApp;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.service.TrialNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

/**
 * J12: a challenge run against the band's live steps, and the checks on the target entered.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    private ATrackerMain main;
    private BandStandIn band;

    /** A set-up app whose band is connected at start, showing the challenge screen. */
    private void openChallenge() {
        band = TestApp.band("AA:BB:CC:DD:EE:01").setFirmware("0102");
        main = TestApp.startSetUp(band);
        TestApp.connect(band);
        click(R.id.drawr_list_challenge);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentPopup) instanceof ChallengeFragment);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void walk(int steps, int calories, int meters) {
        band.walk(steps, calories, meters);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Opens a target's input dialog and presses OK once the field is filled. */
    private AlertDialog target(int row) {
        // Returns the dialog without pressing anything; callers fill its field and then pass it to
        // ok.
        click(row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Looks at the first scheduled alarm whose intent action is "CHALLENGE" and is true only if it
     * fires more than 3,590,000 ms, one hour less ten seconds, from now; with no such alarm it is
     * false.
     */
    private boolean challengeAlarm() {
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("CHALLENGE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime > System.currentTimeMillis() + 3590000L;
            }
        }
        return false;
    }

    @Test
    public void timeChallengeRunsOnLiveStepsPausesAndIsStored() {
        openChallenge();
        // Zero hours and ten minutes is the 600 s that later appears as target_start.
        AlertDialog time = target(R.id.time_init);
        ((TimePicker) time.findViewById(R.id.trial_timepicker)).setHour(0);
        ((TimePicker) time.findViewById(R.id.trial_timepicker)).setMinute(10);
        ok(time);
        click(R.id.trial_start);
        assertTrue(main.trialRunning);
        assertTrue(band.streaming);

        // After both reports the step view reads 100; the stored run later counts 200 steps and
        // 1000 m for the two pairs of walks.
        walk(1, 0, 0);
        walk(100, 5, 500);
        assertEquals("100", ((TextView) main.findViewById(R.id.layout_1_step_textview_stub)).getText().toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getNotification(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The notification's pause button starts TrialNotification, which pauses the challenge.
        ongoing.contentView.apply(main, new FrameLayout(main)).findViewById(R.id.noti_pause).performClick();
        // Service starts queued before the pause are skipped until one with the "pause" action
        // turns up.
        Intent pause = shadowOf(main.getApplication()).getNextStartedService();
        while (!"pause".equals(pause.getAction())) {
            pause = shadowOf(main.getApplication()).getNextStartedService();
        }
        // Robolectric only records started services, so the service is built and its start command
        // run here to deliver the pause.
        Robolectric.buildService(TrialNotification.class, pause).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(main.trialRunning);
        // While paused, an alarm roughly an hour ahead must be set; after the restart below no
        // such alarm may remain.
        assertTrue(challengeAlarm());

        click(R.id.trial_start);
        assertTrue(main.trialRunning);
        assertFalse(challengeAlarm());
        walk(1, 0, 0);
        walk(100, 5, 500);
        // Running the clock 620 s passes the 600 s target, so the challenge ends on its own and is
        // stored.
        ShadowLooper.idleMainLooper(620, TimeUnit.SECONDS);

        Cursor trial = TrackerDatabase.readDb.rawQuery(
                "SELECT target, target_start, time, step, distance FROM trial", null);
        assertEquals(1, trial.getCount());
        trial.moveToFirst();
        // The time dialog stores target 1, while the distance dialog in the next test stores 2;
        // time may differ from 600 by up to 2.
        assertEquals(1, trial.getInt(0));
        assertEquals(600, trial.getInt(1));
        assertEquals(600, trial.getLong(2), 2);
        assertEquals(200, trial.getLong(3));
        assertEquals(1000, trial.getLong(4));
        trial.close();
        // Exactly two medal rows whose type starts with "jogging" are expected, read in
        // alphabetical order.
        Cursor medals = TrackerDatabase.readDb.rawQuery("SELECT type FROM trophy WHERE type LIKE 'jogging%' ORDER BY type", null);
        assertEquals(2, medals.getCount());
        medals.moveToFirst();
        assertEquals("jogging_1", medals.getString(0));
        medals.moveToNext();
        assertEquals("jogging_4", medals.getString(0));
        medals.close();
        assertFalse(main.trialRunning);
    }

    @Test
    public void targetsOutsideTheirRangesAreRefused() {
        openChallenge();
        AlertDialog time = target(R.id.time_init);
        ((TimePicker) time.findViewById(R.id.trial_timepicker)).setMinute(9);
        ok(time);
        assertEquals(0, main.challengeState.target);

        // Empty text and values just past each end of the range must all be refused; the entered
        // value is the failure message.
        String[] distances = {"", "0.9", "50.1"};
        for (String km : distances) {
            AlertDialog distance = target(R.id.distance_init);
            ((EditText) distance.findViewById(R.id.challenge_text_body)).setText(km);
            ok(distance);
            assertEquals(km, 0, main.challengeState.target);
        }
        String[] calories = {"", "19", "3001"};
        for (String kcal : calories) {
            AlertDialog calorie = target(R.id.calorie_init);
            ((EditText) calorie.findViewById(R.id.calorie_text_body)).setText(kcal);
            ok(calorie);
            assertEquals(kcal, 0, main.challengeState.target);
        }

        AlertDialog distance = target(R.id.distance_init);
        ((EditText) distance.findViewById(R.id.challenge_text_body)).setText("50");
        ok(distance);
        assertEquals(2, main.challengeState.target);
        // The 50 entered in the distance field is kept as 50000 in targetStart.
        assertEquals(50000, main.challengeState.targetStart);
    }
}
