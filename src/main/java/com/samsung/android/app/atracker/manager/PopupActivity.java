/*
 * Shows one popup for the tracker, chosen in onCreate by the integer "Dialog" intent extra, and
 * finishes the activity once that popup is answered or closed. Most types show an alert dialog.
 * Types 3 and 4 instead show a progress dialog while an AsyncTask polls a flag on a worker thread.
 * A dispatcher callback sets that flag through the main-thread handler two seconds after its
 * event. The newest activity is published through a static field, and onDestroy dismisses the
 * dialogs, unregisters both listeners and cancels the sync task; types 5 and 6 stop the alarm
 * player whenever their popup closes.
 */
package com.samsung.android.app.atracker.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.SyncListener;
import com.samsung.android.app.atracker.callback.CallbackDispatcher.TimeZoneDataListener;
import com.samsung.android.app.atracker.common.AlarmPlayer;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.service.ATrackerService;

public class PopupActivity extends Activity {

    private static final String logTag = "[ActivityTracker]" + "[" + PopupActivity.class.getSimpleName() + "]";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the same object, so
     * destroying an older popup never clears a newer one.
     */
    private static PopupActivity instance = null;

    private AlertDialog alertDialog;
    /**
     * Package-private and also assigned by TimeZoneConnectTask through the outer reference, so
     * onDestroy can dismiss whichever progress dialog is showing.
     */
    ProgressDialog progressDialog;

    private CallbackDispatcher trackerManager;
    private SyncTask syncTask = null;

    /**
     * Counts 100 ms sleeps of the sync wait loop. It is reset to 0 by the SyncTask constructor,
     * its onPreExecute, resetSyncCounter and onDestroy.
     */
    private int syncWaitTicks;
    /**
     * Defaults to 0 when the extra is missing, and 0 selects the re-register dialog.
     */
    private int dialogType;

    /**
     * Set on the main thread by handler message 3 and read by SyncTask's background loop, which
     * stops waiting once it is true.
     */
    public boolean syncCompleted = false;
    /**
     * Set by handler message 4 and read by TimeZoneConnectTask's background loop; nothing here
     * resets it to false.
     */
    private boolean connected = false;

    public static PopupActivity getInstance() {
        return instance;
    }

    /**
     * The OK button and the dismiss listener stop the alarm for types 5 and 6 and then finish.
     * They test the field dialogType while the key listener tests the type parameter. onCreate
     * always passes dialogType, so the two agree.
     */
    public void showMessageDialog(final int type, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.act_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppLogger.logVerbose(logTag, "<PopupActivity> dialog =" + type);

                if ((dialogType == 5 || dialogType == 6) && AlarmPlayer.getInstance() != null) {
                    AlarmPlayer.getInstance().stop();
                }
                finish();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override

            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes every key, so Back cannot close the alarm popups of
                // types 5 and 6; only OK closes them. For other types any key finishes the
                // activity, and returning false lets the dialog handle the key as well.
                if (type == 6 || type == 5) {
                    return true;
                } else {
                    finish();
                    return false;
                }
            }
        });

        alertDialog = builder.create();
        // Also runs when onDestroy dismisses the dialog, so the alarm is stopped on every close
        // path, not only on OK.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if ((dialogType == 5 || dialogType == 6) && AlarmPlayer.getInstance() != null) {
                    AlarmPlayer.getInstance().stop();
                }
                finish();
            }
        });

        alertDialog.show();

        // The alarm for type 6 starts only after the dialog is on screen.
        if (dialogType == 6) {
            AlarmPlayer.getInstance().startAlarm(3, 2);
        }

        // The message view is looked up after show(), because an AlertDialog builds its content
        // view when it is first shown.
        TextView txtView = (TextView) alertDialog.findViewById(android.R.id.message);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
    }

    /**
     * This dialog cannot be cancelled. Yes goes on to register again (step 20); No clears both the
     * service connection and the band registration.
     */
    public void showReRegisterDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.act_pop_re_register).setCancelable(false)
                .setPositiveButton(R.string.act_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ATrackerService.getInstance().executeNextCommand(false);
                        finish();
                    }
                })
                .setNegativeButton(R.string.act_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ATrackerService.getInstance().initConnect();
                        BandConnectionManager.peekInstance().clearRegistration();
                        finish();
                    }
                });
        // The title is set on the built dialog rather than the builder; the result is the same
        // header.
        alertDialog = builder.create();
        alertDialog.setTitle(R.string.act_header_abb_re_register);
        alertDialog.show();

        TextView txtView = (TextView) alertDialog.findViewById(android.R.id.message);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
    }

    /**
     * Cannot be cancelled. Its single OK button only finishes the activity, and it reuses the
     * re-register header as its title.
     */
    public void showAlreadyRegisteredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.act_pop_tracker_already_register_other_device).setCancelable(false).setPositiveButton(R.string.act_button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        alertDialog = builder.create();
        alertDialog.setTitle(R.string.act_header_abb_re_register);
        alertDialog.show();

        TextView txtView = (TextView) alertDialog.findViewById(android.R.id.message);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
    }

    /**
     * This dialog cannot be cancelled. Yes calls autoConnect(0); No clears the service
     * connection.
     */
    public void showConnectionFailedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.act_pop_connection_failed).setCancelable(false)
                .setPositiveButton(R.string.act_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BandConnectionManager.peekInstance().autoConnect(0);
                        finish();
                    }
                })
                .setNegativeButton(R.string.act_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ATrackerService.getInstance().initConnect();
                        finish();
                    }
                });
        alertDialog = builder.create();
        alertDialog.setTitle(R.string.act_header_abb_pop_connection_failed);
        alertDialog.show();

        TextView txtView = (TextView) alertDialog.findViewById(android.R.id.message);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
    }

    /**
     * The task is not kept in a field, so onDestroy cannot cancel it. Its loop ends only when
     * connected turns true or its own 30 s limit passes.
     */
    public void startTimeZoneConnectTask() {
        TimeZoneConnectTask timeZoneConnectTask = new TimeZoneConnectTask();
        timeZoneConnectTask.execute();
    }

    /**
     * Called from syncListener.onSync. The 60 s timeout count restarts at the moment the sync is
     * reported, which covers the 2 s delay before syncCompleted is set (about 20 more ticks).
     */
    public void resetSyncCounter() {
        syncWaitTicks = 0;
    }

    public void startSyncTask() {
        AppLogger.logVerbose(logTag, "<PopupActivity> RunSyncTask");
        // Kept in a field so onDestroy can cancel it.
        syncTask = new SyncTask();
        syncTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        dialogType = getIntent().getIntExtra("Dialog", 0);

        // Only dialog types 5, 6, 7 and 8 may be shown while the main screen is not running
        if (ATrackerMain.getInstance() == null &&
                !(dialogType == 6 || dialogType == 5
                        || dialogType == 8 || dialogType == 7)) {
            finish();
        } else {
            // requestWindowFeature must run before any content is added to the window, so it comes
            // before the dialogs below are shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

            // onDestroy treats a non-null trackerManager as the sign that this branch ran.
            trackerManager = CallbackDispatcher.getInstance();

            AppLogger.logVerbose(logTag, "onCreate  - dialog = " + dialogType);

            switch (dialogType) {
                case 0:
                    showReRegisterDialog();
                    break;

                case 1:
                    showMessageDialog(dialogType, R.string.act_header_pop_low_batt_warning, R.string.act_tpop_battery_10);
                    break;

                case 2:
                    showMessageDialog(dialogType, R.string.act_header_abb_pop_notice, R.string.act_pop_not_register_mode);
                    break;

                case 3:
                    // Types 3 and 4 show no alert dialog; their progress dialogs come from the
                    // tasks' onPreExecute, which execute runs at once on the main thread.
                    startSyncTask();
                    trackerManager.registerListener(syncListener);
                    break;

                case 4:
                    startTimeZoneConnectTask();
                    trackerManager.registerListener(connectListener);
                    break;

                case 5:
                    showMessageDialog(dialogType, R.string.act_header_abb_connect_loss_alert, R.string.act_pop_detail_no_signal);
                    break;

                case 6:
                    showMessageDialog(dialogType, R.string.act_header_abb_find_my_device, R.string.act_pop_trying_to_find_device);
                    break;

                case 7:
                    showConnectionFailedDialog();
                    break;

                case 8:
                    showMessageDialog(dialogType, R.string.act_header_abb_pop_notice, R.string.act_pop_time_changed_manually);
                    break;

                case 9:
                    showMessageDialog(dialogType, R.string.act_header_abb_pop_notice, R.string.act_pop_restore_fail);
                    break;

                case 10:
                    showMessageDialog(dialogType, R.string.act_header_abb_pop_notice, R.string.act_pop_fw_update_completed);
                    break;

                case 12:
                    showMessageDialog(dialogType, R.string.act_header_abb_pop_notice, R.string.act_pop_fw_recovery_completed);
                    break;

                case 13:
                    showMessageDialog(dialogType, R.string.act_header_abb_pop_notice, R.string.act_pop_fw_update_fail);
                    break;

                case 14:
                    showAlreadyRegisteredDialog();
                    break;

                // Type 11 and unknown values show nothing and do not finish here. The empty
                // activity stays open until it is paused.
                default:
                    break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        AppLogger.logVerbose(logTag, "onDestroy()");
        if (instance == this) {
            instance = null;
        }
        // If onCreate finished early, only the superclass runs; nothing was shown or registered.
        if (trackerManager == null) {
            super.onDestroy();
        } else {
            // Dismissing a message dialog fires its dismiss listener, which stops the alarm for
            // types 5 and 6 and calls finish.
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Both listeners are unregistered whatever the type, although at most one was
            // registered in onCreate.
            trackerManager.unregisterListener(syncListener);
            trackerManager.unregisterListener(connectListener);

            if (syncTask != null) {
                // cancel(true) interrupts the worker's sleep. waitForSync catches the interrupt
                // and then leaves the loop at its isCancelled check.
                syncTask.cancel(true);
            }

            syncTask = null;
            syncWaitTicks = 0;

            super.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        // When the keyguard does not restrict input, pausing ends the popup and stops the alarm
        // for types 5 and 6. While the device is locked, the popup survives the pause.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            if (dialogType == 5 || dialogType == 6) {
                if (AlarmPlayer.getInstance() != null) {
                    AlarmPlayer.getInstance().stop();
                }
            }
            finish();
        }
        super.onPause();
    }

    private final SyncListener syncListener = new SyncListener() {

        @Override
        public void onSync() {
            AppLogger.logVerbose(logTag, "<syncListener> : <onCompleted>");
            resetSyncCounter();

            // The delay means SyncTask sees completion about 2 s after onSync, within one 100 ms
            // poll after message 3 is handled.
            handler.sendEmptyMessageDelayed(3, 2000);
        }
    };

    private final TimeZoneDataListener connectListener = new TimeZoneDataListener() {

        @Override
        public void onTimeZoneData() {
            // Message 4 sets connected 2 s later, and TimeZoneConnectTask's loop sees it on its
            // next 100 ms poll.
            handler.sendEmptyMessageDelayed(4, 2000);
        }
    };

    // Message 3 marks the sync as completed, message 4 marks the connection as established
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created during activity construction on the main thread, so these
            // flags are written on the main thread while the worker threads only read them.
            switch (msg.what) {
                case 3:
                    syncCompleted = true;
                    break;
                case 4:
                    connected = true;
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Shows the time-zone progress dialog and waits up to about 30 s for connected. It then
     * dismisses the dialog and finishes the activity whether or not the connection came.
     */
    private class TimeZoneConnectTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * This field hides the activity's progressDialog; onPreExecute sets both, so onDestroy
         * dismisses it too.
         */
        ProgressDialog progressDialog;
        /**
         * Counts 100 ms sleeps; it is never reset because each task instance runs once.
         */
        private int waitTicks = 0;

        /**
         * Always returns true, so a timeout differs from success only by the error log. The limit
         * is 30000 / 100 = 300, so the loop breaks on tick 301, after about 30.1 s. An interrupt
         * is caught and the loop keeps going.
         */
        protected Boolean waitForConnection(Void... arg) {
            int timeout = 30000;

            while (!connected) {
                waitTicks++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (waitTicks > (timeout / 100))
                    break;
            }

            if (waitTicks > (timeout / 100))
                AppLogger.logError(logTag, "Connect Fail");

            return true;
        }

        protected void onPreExecute() {
            // Assigning both fields lets this task dismiss its own dialog and lets onDestroy
            // dismiss it through the activity's field.
            progressDialog = PopupActivity.this.progressDialog = ProgressDialog.show(PopupActivity.this, "", getResources().getString(R.string.act_pop_time_zone_changed), true);
            TextView txtView = (TextView) progressDialog.findViewById(android.R.id.message);
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            super.onPreExecute();
        }

        /**
         * Called from onPostExecute on the main thread, so it may touch the dialog and finish the
         * activity.
         */
        protected void onConnectResult(Boolean result) {
            AppLogger.logVerbose(logTag, "<PopupActivity> TimeZoneConnectTask onPostExecute");
            progressDialog.dismiss();
            // AsyncTask's own onPostExecute does nothing, so this call has no effect beyond the
            // dismiss and finish.
            super.onPostExecute(result);

            finish();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return waitForConnection(arg0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConnectResult(result);
        }
    }


    /**
     * Shows the syncing progress dialog and polls syncCompleted every 100 ms. It stops on
     * completion, on cancellation or after 60 s, and the result is always true.
     */
    private class SyncTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean waitForSync(Void... arg) {
            int timeout = 60000;
            while (!syncCompleted) {
                // This check is what lets onDestroy's cancel(true) end the loop; without it the
                // loop would keep polling after the activity is gone.
                if (isCancelled()) {
                    break;
                }
                syncWaitTicks++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The limit is 60000 / 100 = 600, so the timeout fires on tick 601, about 60 s
                // after the last counter reset.
                if (syncWaitTicks > (timeout / 100)) {
                    // The toast and the service calls must run on the main thread, so they are
                    // posted to the main looper. The loop breaks at once without waiting for them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            AppLogger.logError(logTag, "<doInBackground> - sync failed");
                            Toast.makeText(PopupActivity.this, R.string.act_tpop_sync_failed, Toast.LENGTH_SHORT).show();
                            ATrackerService.getInstance().stopConnection();
                            // The connection is stopped before initConnect resets it, the same
                            // order the re-register No button uses for its reset.
                            ATrackerService.getInstance().initConnect();
                        }
                    });

                    break;
                }
            }
            return true;
        }

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PopupActivity.this, "", getResources().getString(R.string.act_pop_syncing_wait), true);
            TextView txtView = (TextView) progressDialog.findViewById(android.R.id.message);
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);

            // The text is compared with the same string just passed to ProgressDialog.show. When
            // they match, the text is set again and left-aligned; otherwise it is centered.
            if (txtView.getText().toString().equals(getResources().getString(R.string.act_pop_syncing_wait))) {
                txtView.setText(getResources().getString(R.string.act_pop_syncing_wait));
                txtView.setGravity(Gravity.LEFT);
            } else
                txtView.setGravity(Gravity.CENTER);

            // Reset again here because the tick count is shared with resetSyncCounter and the
            // previous task.
            syncWaitTicks = 0;
            super.onPreExecute();
        }

        /**
         * Runs on the main thread after completion, timeout or a finished wait alike. It always
         * clears the band's sync status and finishes the activity.
         */
        protected void onSyncResult(Boolean result) {
            AppLogger.logVerbose(logTag, "<PopupActivity> SyncTask onPostExecute");
            super.onPostExecute(result);
            // The service flag is cleared only if it was set. The completion toast is posted 700
            // ms later and shown only while the main screen exists, is not paused, and
            // connectMode is not 5.
            if (ATrackerService.getInstance() != null && ATrackerService.getInstance().isSyncFlagSet()) {
                ATrackerService.getInstance().setSyncFlag(false);
                // Posted on the main thread's handler. The 700 ms delay lets the popup finish
                // before the toast is shown over the main screen.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        if (ATrackerMain.getInstance() != null && ATrackerMain.getInstance().paused == false) {
                            if (ATrackerMain.getInstance() != null && BandConnectionManager.peekInstance().connectMode != 5) {
                                Toast.makeText(ATrackerMain.getInstance(), R.string.act_tpop_sync_complete, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 700);
            }
            // Runs whether or not the service flag was set or the service exists.
            BandConnectionManager.peekInstance().setSyncStatus(false);
            finish();
        }


        /**
         * Resets the shared counter as soon as the task is created; onPreExecute resets it again
         * just before polling starts.
         */
        public SyncTask() {
            syncWaitTicks = 0;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return waitForSync(arg0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSyncResult(result);
        }
    }

}
