package com.samsung.android.app.atracker.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.callback.PacketParser;
import com.samsung.android.app.atracker.common.AlarmPlayer;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.common.SoundEffectPlayer;
import com.samsung.android.app.atracker.database.TrackerDatabase;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.fragment.AboutTrackerFragment;
import com.samsung.android.app.atracker.fragment.HomeFragment;
import com.samsung.android.app.atracker.fragment.SideMenuFragment;
import com.samsung.android.app.atracker.trophy.SleepRecord;
import com.samsung.android.app.atracker.trophy.StepRecord;
import com.samsung.android.app.atracker.trophy.StepRecord2;
import com.samsung.android.app.atracker.trophy.TrialRecord;
import com.samsung.android.app.atracker.service.ATrackerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Obtain the instance through getInstance on a thread with a Looper, because the no-argument
 * Handler fields created during construction bind to that thread's Looper; peekInstance returns
 * the current instance or null without creating one.
 */
public class BandConnectionManager {

    private static final String TAG = "[ActivityTracker][" + BandConnectionManager.class.getSimpleName() + "]";
    /**
     * Written only inside getInstance's synchronized block.
     */
    private static BandConnectionManager instance = null;
    private static TrackerDatabase trackerDatabase;
    /**
     * Static so getSyncMode works without an instance; notifySyncComplete sends it as the
     * parameter of command 42.
     */
    private static int syncMode;
    private static Locale localeSetting;
    /**
     * PRV_SERVICE, RECV_CHARAC and WRITE_CHARAC are mutable statics: writeUuidPrefix, setRecvUuid
     * and setWriteUuid replace them with "fc1c" plus a four-hex-digit code plus this fixed suffix,
     * and every service and characteristic lookup uses the latest values.
     */
    public static UUID PRV_SERVICE = UUID.fromString("fc1cff01-71f1-887f-c5fa-a19b3dca3230");
    public static UUID WRITE_CHARAC = UUID.fromString("fc1cff07-71f1-887f-c5fa-a19b3dca3230");
    public static UUID RECV_CHARAC = UUID.fromString("fc1cff08-71f1-887f-c5fa-a19b3dca3230");
    /**
     * Descriptor that enableIndication writes the notification or indication value to;
     * readCccDescriptor and readRecvCharacteristic read it first.
     */
    public static UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Scan attempts per autoConnect run: scanLeDevice increments retryCounter for each scan and
     * rescans after a timeout only while retryCounter is below this.
     */
    private static int maxRetry = 3;
    /**
     * Put into retryCounter once a connect starts; being far above maxRetry, it stops any rescan
     * when the pending 20-second scan timeout fires.
     */
    private static int retryOnConnect = 100;

    /**
     * Cached mode; getOperationMode reloads it from the "operation_mode" preference whenever the
     * link is down, and setOperationMode shifts the old value into previousMode.
     */
    public int operationMode = 3;
    public int previousMode = 3;
    public boolean newProtocol;
    public boolean busy;
    /**
     * Session mode passed to ATrackerService.startConnect once the subscription is written; in
     * mode 2 the disconnect broadcast skips the usual disconnect notification and reconnects to
     * deviceAddress after 500 ms.
     */
    public int connectMode;
    public boolean syncStatus;
    public boolean pedoStreamingOn;
    public PacketParser packetParser;
    public int joggingMode;
    /**
     * Created lazily by sendWithRetry on the calling thread; stopCmdTimer removes all its pending
     * resends.
     */
    public Handler cmdTimer = null;
    /**
     * Sends made by the current sendWithRetry run; stopCmdTimer resets it to 0.
     */
    public int cmdCount = 0;
    protected ATrackerService trackerService;
    private Context appContext;
    public AlarmPlayer alarmPlayer;
    public boolean idle = false;
    /**
     * Automatic reconnects left after a drop: the disconnect callback decrements it first and
     * reconnects only if the result is still positive, so 2 gives one retry and 0 or 1 give none;
     * disconnect() sets it back to 0.
     */
    public int retryCount = 0;
    public int pendingCount;
    public SoundEffectPlayer soundPlayer;
    /* Firmware Update */
    public static final UUID FIRMWARE_RESP = UUID.fromString("fc1cbb02-71f1-887f-c5fa-a19b3dca3230");
    /**
     * Last backup or restore task; isTaskDone checks its status.
     */
    DbTransferTask dbTask;
    /**
     * Image loaded by startFirmwareSession; sendFirmwareChunk reads it 18 bytes per packet.
     */
    private byte fwData[];
    private String firmwareVersion; // first 4 characters only
    /**
     * Image length in bytes, taken from the raw resource stream by readFirmwareBytes.
     */
    private int fwSize;
    /**
     * connected is cleared by disconnect and the disconnect broadcast and set through
     * setConnected; pendingConnect lets only the first scan hit for the saved address start a
     * connect.
     */
    private boolean connected, pendingConnect;
    public CallbackDispatcher callbackDispatcher;
    private BluetoothAdapter bluetoothAdapter;
    private String privateKey, scanAddress;
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private String deviceAddress = null;
    /**
     * True between the connected and disconnected GATT callbacks; a scan timeout rescans only
     * while it is false.
     */
    public boolean gattConnected = false;
    /**
     * Set by autoConnect and cleared by disconnect, resetConnection and connection failures; the
     * Bluetooth-on and discovery-finished handlers start no auto connect while it is true, and
     * notifyFirmwareMode keeps polling for the main activity only while it is true.
     */
    public boolean autoConnectEnabled = false;
    private ProgressDialog pd;
    private ProgressBar pb;
    private TextView text;
    private AlertDialog fwUpdateDlg;
    /**
     * Cleared to make a running sendFirmwareChunk loop stop after its current packet; volatile
     * because the send thread and the handler thread both touch it.
     */
    private volatile boolean sendFlag = true;
    /**
     * Index of the next firmware packet to send; a resend request from the band is honoured only
     * for an index not above it.
     */
    private volatile int startIndex = 0;
    /**
     * Bumped by each sendFirmwareChunk call so that an older call waking from wait(20) sees a
     * newer one has started and stops.
     */
    private int sendGeneration = 0;
    Typeface typeface;

    public static int getSyncMode() {
        return syncMode;
    }

    public static Locale getLocale() {
        return localeSetting;
    }

    /**
     * Returns null for a null context without touching the singleton; otherwise the first caller's
     * context, reduced to its application context, fixes the instance and later contexts are
     * ignored.
     */
    public static BandConnectionManager getInstance(Context context) {
        if (context == null) {
            return null;
        }

        synchronized (BandConnectionManager.class) {
            if (instance == null) {
                instance = new BandConnectionManager(context);
            }

            return instance;
        }
    }

    /**
     * Step of the subscription chain run from onCharacteristicRead; the descriptor read's result
     * arrives in onDescriptorRead.
     */
    private void readCccDescriptor(BluetoothGattCharacteristic characteristic) {

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) {
            AppLogger.logError(TAG + "[Error]",
                    "CCC for Recv charateristic not found!");
        } else {
            bluetoothGatt.readDescriptor(descriptor);
        }
    }

    public static void setTrackerDatabase(TrackerDatabase database) {
        trackerDatabase = database;
    }

    public static void setLocale(Locale setLocale) {
        localeSetting = setLocale;
    }


    /**
     * Registers for local callbacks on the characteristic, then writes the descriptor so the band
     * starts pushing values. Returns false if bluetoothGatt is null, registration fails or the
     * descriptor is missing, otherwise the result of starting the write, which completes in
     * onDescriptorWrite.
     */
    private boolean enableIndication(boolean enable, BluetoothGattCharacteristic characteristic, boolean indicate) {
        AppLogger.logVerbose(TAG, "enableIndication");
        if (bluetoothGatt != null
                && bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (descriptor != null) {

                byte[] value;
                // newProtocol selects indications for the BB UUID sets and notifications for the
                // FF set.
                if (indicate) {
                    value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                } else {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                }

                descriptor.setValue(value);
                return bluetoothGatt.writeDescriptor(descriptor);
            }
        }

        return false;
    }

    /**
     * Compares the two name lists position by position; both come from getDbTableNames, which
     * sorts by name, so equal schemas line up index for index.
     */
    private boolean sameNames(String[] curTables, String[] backupTables) {
        boolean sameFlag = true;
        for (int i = 0; i < (curTables.length - 1); i++) {
            if (!curTables[i].equals(backupTables[i])) {
                sameFlag = false;
            }
        }
        return sameFlag;
    }

    /**
     * Set chosen in onServicesDiscovered for two specific advertised names: service code BB01,
     * with receive and write both on BB08.
     */
    private void useBandFirmware() {
        writeUuidPrefix("BB01");
        setRecvUuid("BB08");
        setWriteUuid("BB08");
        newProtocol = true;
    }

    /**
     * Set used by startFirmwareUpdate: service BB01, receive BB02, write BB03. The receive UUID
     * then equals FIRMWARE_RESP, because UUID.fromString parses hex digits case-insensitively.
     */
    private void useSecondaryFirmware() {
        writeUuidPrefix("BB01");
        setRecvUuid("BB02");
        setWriteUuid("BB03");
        newProtocol = true;
    }

    /**
     * Set for any other named device: service FF01, receive FF08, write FF07, with notifications
     * instead of indications.
     */
    private void useStandardUuids() {
        writeUuidPrefix("FF01");
        setRecvUuid("FF08");
        setWriteUuid("FF07");
        newProtocol = false;
    }

    /**
     * Inflates the progress layout and keeps pb and text, which responseHandler's progress case
     * updates; any earlier update dialog is dismissed first, so fwUpdateDlg holds at most one.
     */
    private void showFwProgress() {
        AppLogger.logVerbose(TAG, "showFwProgress");
        LayoutInflater inflater = (LayoutInflater) appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.dialog_firmware, null);
        pb = (ProgressBar) layout.findViewById(R.id.firmware_progress);
        text = (TextView) layout.findViewById(R.id.firmware_level);
        typeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto-Regular.ttf");
        text.setTypeface(typeface);


        if (fwUpdateDlg != null) {
            fwUpdateDlg.dismiss();
            fwUpdateDlg = null;
        }

        // Built on ATrackerMain's instance rather than appContext because a dialog needs an
        // activity window; the only caller, sendRequestData, checks that instance first.
        fwUpdateDlg = new AlertDialog.Builder(ATrackerMain.getInstance())
                .setTitle(R.string.act_pop_updating_fw).setView(layout)
                .setCancelable(false).show();

    }

    /**
     * Uses the first R.raw field whose name contains "bin", looked up by name as a raw
     * resource. Returns null if there is none. fwSize comes from available(), and a single read is
     * expected to fill the array. A read error is only logged, and the allocated array is still
     * returned.
     */
    private byte[] readFirmwareBytes() throws IOException {
        Resources res = appContext.getResources();
        int id = 0;

        // The firmware image is the raw resource whose name contains "bin"
        for (Field f : R.raw.class.getFields()) {
            if (f.getName().contains("bin")) {
                id = appContext.getResources().getIdentifier(f.getName(), "raw",
                        appContext.getPackageName());
                break;
            }
        }

        if (id == 0)
            return null;

        InputStream is = res.openRawResource(id);
        byte[] b = null;
        try {
            fwSize = is.available();
            b = new byte[fwSize];

            if (is.read(b) < 0)
                AppLogger.logError(TAG, "read failure");

            is.close();
        } catch (IOException e) {
            if (is != null) {
                is.close();
            }
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Actions for stateReceiver: the three app broadcasts sent by sendBroadcastAction, adapter
     * state and discovery events, screen on and off, and the three alarm actions.
     */
    private static IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.app.atracker.ACTION_CONNECTED");
        filter.addAction("com.samsung.android.app.atracker.CHARACTERISTICWRITE");
        filter.addAction("com.samsung.android.app.atracker.ACTION_DISCONNECTED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("MIDNIGHT");
        filter.addAction("FIXEDTIME");
        filter.addAction("CHALLENGE");
        return filter;
    }


    /**
     * Logs packets through ByteTimeUtil.dumpPacket: what 0 carries a value received in
     * onCharacteristicChanged, what 1 a value written in onCharacteristicWrite.
     */
    @SuppressLint("HandlerLeak")
    Handler dataHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            byte value[];
            switch (msg.what) {
                case 0:
                    value = (byte[]) msg.obj;
                    ByteTimeUtil.dumpPacket(0, value);
                    break;

                case 1:
                    value = (byte[]) msg.obj;
                    ByteTimeUtil.dumpPacket(1, value);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Performs the writes queued by sendCommand on this handler's thread. A command is dropped,
     * with only a log line, when its code is 0, when the parser is still assembling a multi-part
     * response, or when there is no GATT client.
     */
    Handler sendCmdHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // 0x100 is the empty message that sendCommand queues 100 ms after each command; it
            // carries no bundle and is skipped before peekData is read.
            if (msg.what != 0x100) {
                Bundle bundle = msg.peekData();
                byte cmd = bundle.getByte("cmd", (byte) 0);
                byte[] param = bundle.getByteArray("param");
                if (cmd == 0) {
                    AppLogger.logError(TAG, "mSendCmdHandler::handleMessage :  Bundle has wrong values");
                    return;
                } else {
                    AppLogger.logVerbose(TAG, "mSendCmdHandler::handleMessage : " + "CMD[" + cmd + "], param["
                            + ByteTimeUtil.bytesToHex(param) + "]");
                }

                if (packetParser.hasAppendedData()) {
                    AppLogger.logError(TAG + "[Error]", "mCmdParser.recevingData() is true!");
                    return;
                }

                if (bluetoothGatt == null) {
                    AppLogger.logError(TAG + "[Error]", "mBluetoothGatt is null!");
                    return;
                }


                // Frame is 0, length, code, parameters, where length counts the code plus the
                // parameters. Example: code 18 with goal bytes 00 27 10 gives buf = {0, 4, 18,
                // 0x00, 0x27, 0x10}; a null param gives {0, 1, code}.
                int param_len = (param != null) ? param.length : 0;
                byte[] buf = new byte[3 + param_len];
                buf[0] = 0;
                buf[1] = (byte) (1 + param_len); // size includes the command byte
                buf[2] = cmd; // cmd code in request
                if (param != null) {
                    System.arraycopy(param, 0, buf, 3, param_len);
                }
                writeCharacteristic(buf);
                PacketParser.logPacket(1, buf);
            }
        }
    };

    /**
     * Runs band responses and firmware progress on the handler thread: what 0 goes to the packet
     * parser, what 2 is a reply from FIRMWARE_RESP, what 3 moves the progress bar, and what 4,
     * posted by cancelFirmwareUpdate, tears the update down.
     */
    Handler responseHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    AppLogger.logInfo(TAG, "RSP_NORMAL_CMD ");
                    packetParser.parseCmdData((byte[]) msg.obj);
                    break;
                case 3:
                    AppLogger.logInfo(TAG, "UPDATE_PROGRESS_FW ");
                    // Progress is shown only while the update dialog exists, since pb and text
                    // belong to its layout.
                    if (fwUpdateDlg != null) {
                        String progress = Integer.toString(msg.arg1);
                        pb.setProgress(msg.arg1);
                        text.setText(progress + "%");
                    }
                    break;
                // Resets the transfer position, drops the image, stops the service connection and
                // resets device data, then shows a non-cancelable failure dialog on the main
                // activity.
                case 4:
                    AppLogger.logInfo(TAG, "UPDATE_PROGRESS_ERROR ");
                    startIndex = 0;
                    fwData = null;
                    ATrackerService.getInstance().stopConnection();
                    String message = "Firmware update has failed - Unregister deivce";
                    AppLogger.logError(TAG, message);
                    ATrackerService.getInstance().resetDeviceData();
                    if(SideMenuFragment.getInstance() != null)
                        SideMenuFragment.getInstance().updateConnectionState();
                    PreferenceHelper.putBoolean(ATrackerService.getInstance(), "is_firmware_update_success", true);
                    Resources res = appContext.getResources();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ATrackerMain.getInstance());
                    alertDialog.setMessage(R.string.act_pop_fw_update_fail_disconnect)
                            .setCancelable(false)
                            .setPositiveButton(R.string.act_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = alertDialog.create();
                    alert.setTitle(R.string.act_header_pop_unable_to_update);
                    alert.show();
                    ((TextView) alert.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    break;
                case 2:
                    byte[] info = (byte[]) msg.obj;
                    // info[0] selects the reply: 1 or 3 ask for packets again from an index, 2
                    // reports the whole image received, and other values are ignored.
                    switch (info[0]) {
                        case 1:
                        case 3:
                            AppLogger.logInfo(TAG, "WRONG_INDEX  NO_NEW_PACKET");
                            int prev = startIndex;
                            // Packet index requested by the band, little endian
                            int high = (info[2] < 0) ? ((info[2] + 256) << 8) & 0xFF00
                                    : (info[2] << 8);
                            // Both bytes are read as unsigned. Example: info[1] = (byte) 0xFE (-2)
                            // and info[2] = 0x01 give high = 256 and msb = 254 | 256 = 510.
                            int msb = (info[1] < 0) ? (info[1] + 256) | high
                                    : info[1] | high;

                            // Only an index at or below startIndex, meaning already sent, is
                            // resent: clearing sendFlag ends the running loop after its current
                            // packet, and a new SendThread restarts from msb, whose generation
                            // bump also stops any older loop.
                            if (msb <= startIndex) {
                                sendFlag = false;
                                new SendThread(msb).start();
                            } else {
                                String msgLog = "WRONG_INDEX  NO_NEW_PACKET : " + msb;
                                AppLogger.logError(TAG, msgLog);
                            }
                            break;
                        // On completion the link is closed; a registered band is reconnected in
                        // mode 0 after 3 s, while an unregistered one gets popup 12 after 1 s
                        // instead.
                        case 2:
                            AppLogger.logInfo(TAG, "RX_COMPLETED ");
                            disconnect();

                            PreferenceHelper.putBoolean(appContext, "is_firmware_update_success", true);
                            startIndex = 0;
                            ATrackerService.getInstance().refreshFirmwareUi();

                            if (isRegistered()) {
                                ATrackerService.getInstance().syncPending = true;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (fwUpdateDlg != null) {
                                            fwUpdateDlg.dismiss();
                                            fwUpdateDlg = null;
                                        }
                                        // With 2, the next drop leaves retryCount at 1 after the
                                        // decrement in onConnectionStateChange, so exactly one
                                        // automatic reconnect follows.
                                        retryCount = 2;
                                        autoConnect(0);
                                    }
                                }, 3000);
                            } else {
                                if (fwUpdateDlg != null) {
                                    fwUpdateDlg.dismiss();
                                    fwUpdateDlg = null;
                                }
                                AboutTrackerFragment.getInstance().mSkipResume = true;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        showPopupActivity(12);
                                    }
                                }, 1000);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sends firmware from fromIndex off the handler thread, since sendFirmwareChunk waits 20 ms
     * between packets.
     */
    class SendThread extends Thread {
        int fromIndex;

        public SendThread(int index) {
            this.fromIndex = index;
        }

        @Override
        public void run() {
            // Skipped when startIndex has meanwhile fallen below fromIndex, for example after the
            // failure case reset it to 0; sendRequestData starts at 0 with startIndex 0, so that
            // first run always proceeds.
            if (startIndex >= fromIndex)
                sendFirmwareChunk(fromIndex);
        }
    }

    /**
     * Callbacks run on a Bluetooth binder thread; received bytes are handed to responseHandler and
     * dataHandler, and delayed steps run as Runnables on the main looper.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            AppLogger.logDebug(TAG, "onConnectionStateChange  newState = " + newState);


            AppLogger.logDebug(TAG, "PROXIMITY_PREF_LINK_LOSS_ON_OFF=" + PreferenceHelper.getBoolean(appContext, "proximity_link_loss_on_off"));
            AppLogger.logDebug(TAG, "PROXIMITY_PREF_LINK_LOSS_STATUS=" + PreferenceHelper.getBoolean(appContext, "proximity_link_loss_status"));
            AppLogger.logDebug(TAG, "CONNECT_PREF_LINK_LOSS_STATE=" + PreferenceHelper.getBoolean(appContext, "connect_link_loss_state"));

            // A connected event with status 133 closes the client, and reconnectGatt waits for the
            // stack to report disconnected before opening a new one.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Status 133: connection attempt failed, reopen the GATT client
                if (status == 133) {
                    gatt.close();
                    bluetoothGatt = null;
                    reconnectGatt();
                } else {
                    // Otherwise the link is up: link-loss state is cleared, any alarm and popup
                    // are dismissed, ACTION_CONNECTED is broadcast, and service discovery starts 1
                    // s later on the main looper.
                    gattConnected = true;
                    PreferenceHelper.putBoolean(ATrackerService.getInstance(), "connect_link_loss_state", false);

                    if (alarmPlayer != null) {
                        alarmPlayer.stop();
                    }

                    if (PopupActivity.getInstance() != null) {
                        PopupActivity.getInstance().finish();
                    }
                    AppLogger.logVerbose(TAG, "Connected to Gatt.  Starting service discovery.");
                    sendBroadcastAction("com.samsung.android.app.atracker.ACTION_CONNECTED");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // bluetoothGatt may have been nulled by disconnect during the delay.
                            if (bluetoothGatt != null) {
                                discoverServicesWithRetry();
                            }

                        }
                    }, 1000);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Disconnected events with status 133 are ignored.
                if (status != 133) {
                    gattConnected = false;

                    // The disconnect broadcast goes out 200 ms later; stateReceiver then clears
                    // connected unless connectMode is 2.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcastAction("com.samsung.android.app.atracker.ACTION_DISCONNECTED");
                        }
                    }, 200);

                    // A running update with its dialog shown is torn down through responseHandler
                    // case 4.
                    cancelFirmwareUpdate();
                    // Example: retryCount 2 becomes 1, disconnect() closes the client and zeroes
                    // the count, and 3 s later autoConnect runs once in the same connectMode; from
                    // 0 or 1 the count drops to 0 or below and nothing is retried.
                    retryCount--;
                    if (retryCount > 0) {
                        AppLogger.logVerbose(TAG, "ReTry connecting!");
                        disconnect();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryCount = 0;
                                autoConnect(connectMode);
                            }
                        }, 3000);
                    }
                    // Cleared even when a retry is queued; the retry's autoConnect sets it again.
                    setAutoConnectEnabled(false);
                }
            }
        }

        // Starts discovery, then after 1 s starts it again if the client still lists no services;
        // this repeats every second with no limit until services appear or bluetoothGatt is null.
        private void discoverServicesWithRetry() {
            AppLogger.logVerbose(TAG, "discoverService");

            if (bluetoothGatt != null) {
                bluetoothGatt.discoverServices();

                (new Handler(Looper.getMainLooper())).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {

                                if (bluetoothGatt != null) {
                                    List<BluetoothGattService> services;
                                    services = bluetoothGatt.getServices();
                                    AppLogger.logVerbose(TAG, "discoverService   - find servie = " + services.size());

                                    if (services.size() == 0) {
                                        discoverServicesWithRetry();
                                    }
                                }

                            }
                        }, 1000);
            }


        }


        // Only a successful read of the receive characteristic's descriptor leads to enabling its
        // notifications or indications.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            AppLogger.logVerbose(TAG, "onDescriptorRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                AppLogger.logDebug("TAG", "onDescriptorRead" + characteristic.getUuid());
                if (characteristic.getUuid().equals(RECV_CHARAC)) {
                    enableIndication(true, characteristic, newProtocol);
                }
            }
        }

        // Broadcasts CHARACTERISTICWRITE whatever the write status was.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            sendBroadcastAction("com.samsung.android.app.atracker.CHARACTERISTICWRITE");
            AppLogger.logVerbose(TAG, "onDescriptorWrite");
        }

        // Passes the written value to dataHandler as what 1 for packet logging.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = characteristic.getValue();
            super.onCharacteristicWrite(gatt, characteristic, status);
            android.os.Message msg = new android.os.Message();
            msg.what = 1;
            msg.obj = bytes;
            dataHandler.sendMessage(msg);
            AppLogger.logVerbose(TAG, "onCharacteristicWrite");
        }

        // A successful read of the receive characteristic leads on to reading its descriptor.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            AppLogger.logVerbose(TAG, "onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(RECV_CHARAC)) {
                    readCccDescriptor(characteristic);
                }
            }
        }

        // Values from FIRMWARE_RESP go to responseHandler as what 2; every other value goes to it
        // as what 0 for the parser, and also to dataHandler for logging unless its third byte is
        // 0x81.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] data = characteristic.getValue();
            AppLogger.logDebug(TAG, "onCharacteristicChanged :: " + ByteTimeUtil.bytesToHex(data));

            if (characteristic.getUuid().equals(FIRMWARE_RESP)) {
                AppLogger.logInfo(TAG, "onCharacteristicChanged RSP_FIRMWARE_UPDATE");
                android.os.Message msg = new android.os.Message();
                msg.what = 2;
                msg.obj = data;
                responseHandler.sendMessageDelayed(msg, 0);
            } else {
                AppLogger.logVerbose(TAG, "onCharacteristicChanged RSP_NORMAL_CMD");
                android.os.Message msg = new android.os.Message();
                msg.what = 0;
                msg.obj = data;
                responseHandler.sendMessageDelayed(msg, 0);

                if (data.length >= 3 && (data[2] & 0xff) == 0x81) {
                } else {
                    android.os.Message msg1 = new android.os.Message();
                    msg1.what = 0;
                    msg1.obj = data;

                    // Pending log messages are dropped so that only the newest received value
                    // waits to be logged.
                    dataHandler.removeMessages(0);
                    dataHandler.sendMessage(msg1);
                }
            }
        }

        // A null device stops the connect flow. On success the UUID set is picked 1 s later from
        // the advertised name and the subscription chain starts; a null name leaves the link
        // without a subscription.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            AppLogger.logVerbose(TAG, "onServicesDiscovered");

            if (gatt.getDevice() == null) {
                setAutoConnectEnabled(false);
                AppLogger.logError(TAG, "BluetoothGatt.getdevice() is null");
                return;
            }


            if (status == BluetoothGatt.GATT_SUCCESS) {

                (new Handler(Looper.getMainLooper())).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {

                                if (gatt.getDevice().getName() != null) {
                                    // Names are matched exactly, trailing spaces included.
                                    if (gatt.getDevice().getName().equals("Samsung S Band  ") || gatt.getDevice().getName().equals("Samsung EI-AN900A  ")) {
                                        AppLogger.logVerbose("TAG", "onServicesDiscovered-Firm up");
                                        useBandFirmware();
                                        readRecvCharacteristic();
                                    } else {
                                        AppLogger.logVerbose("TAG", "onServicesDiscovered-normal");
                                        useStandardUuids();
                                        readRecvCharacteristic();
                                    }
                                } else {
                                    AppLogger.logError("TAG", "device name is null");
                                }

                            }
                        }, 1000);

            }
        }
    };

    /**
     * Streams fwData from packet index onward, 20 bytes per write: 18 image bytes, then the packet
     * index low byte first. Example: index 3 starts at byte 54 and its last two bytes are 0x03,
     * 0x00. The method is synchronized, but wait(20) releases the lock between packets, so a newer
     * call can start while an older one waits.
     */
    private synchronized void sendFirmwareChunk(int index) {
        byte buffer[] = new byte[20], value;
        int count = index * 18;
        int cnt = 0;
        startIndex = index;
        Message msg;
        sendFlag = true;
        // generation lets an older call, on waking, see that a newer call has taken over and leave
        // its loop.
        int generation = ++sendGeneration;
        // Each packet carries 18 firmware bytes followed by a 2-byte packet index
        while (count < fwSize) {
            if (!sendFlag || generation != sendGeneration)
                break;
            value = fwData[count++];
            buffer[cnt++] = value;

            // A full packet is stamped with startIndex, sent, and startIndex advanced, so
            // startIndex always names the next packet.
            if (cnt == 18) {
                AppLogger.logDebug(TAG, "<sendThread> startIndex = " + startIndex);
                buffer[18] = (byte) (startIndex & 0x00FF);
                buffer[19] = (byte) (startIndex >> 8);
                startIndex++;
                writeCharacteristic(buffer);

                // Percent of the image sent, posted only when it beats the bar's current value.
                // Example: 2070 of 41400 bytes gives 5.
                double raw = (double) count / (double) fwSize;
                raw *= 100;
                if (pb != null && (int) raw > pb.getProgress()) {
                    msg = new Message();
                    msg.what = 3;
                    msg.arg1 = (int) raw;
                    responseHandler.sendMessageDelayed(msg, 0);
                }

                /** Stop after every 2 KB and wait for the band's request **/
                try {
                    // From index 0 the first pause comes after packet 114: count is then 2070, and
                    // 2052 % 2048 = 4 < 18 with 2052 / 2048 = 1, so sendFlag is cleared and the
                    // loop ends until the band asks for the next index; all other packets are
                    // spaced by 20 ms.
                    if (((count - 18) % 2048) < 18
                            && ((count - 18) / 2048) > 0)
                        sendFlag = false;
                    else
                        wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                cnt = 0;
            }
        }

        // When fwSize is not a multiple of 18, the loop ends with a partial packet, which is sent
        // with the next index; when it is a multiple, cnt is 0 and nothing more is sent.
        if ((fwSize - count) == 0 && cnt > 0) {
            buffer[18] = (byte) (startIndex & 0x00FF);
            buffer[19] = (byte) (startIndex >> 8);
            startIndex++;
            writeCharacteristic(buffer);

            double raw = (double) count / (double) fwSize;
            raw *= 100;
            if (pb != null && (int) raw > pb.getProgress()) {
                msg = new Message();
                msg.what = 3;
                msg.arg1 = (int) raw;
                responseHandler.sendMessageDelayed(msg, 0);
            }
        }
        sendFlag = true;
    }


    /**
     * Sends the app's own actions, which reach stateReceiver because initialize registered it for
     * them.
     */
    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        appContext.sendBroadcast(intent);
    }


    /**
     * Expects a six-byte colon-separated address; the key is the hex of five random bytes from
     * generateRandomKey followed by the hex of the address's sixth byte.
     */
    private String buildPrivateKey(String address) {
        if (address == null) {
            return null;
        } else {
            String plainAddress = address.replaceAll(":", "");

            byte[] lowerBytes = ByteTimeUtil.hexToBytes(plainAddress);
            return generateRandomKey().append(ByteTimeUtil.byteToHex(lowerBytes[5])).toString();
        }
    }

    /**
     * Tells the main activity a connect has begun: reasons 4 and 5 start its process with 21, any
     * other with 20. With no activity yet, it checks again every second while the band is
     * registered and autoConnectEnabled stays true.
     */
    private void notifyFirmwareMode(final int reason) {
        if (ATrackerMain.getInstance() != null) {
            if (reason != 4 && reason != 5) {
                ATrackerMain.getInstance().startConnectProcess(20);
            } else {
                AppLogger.logVerbose(TAG, "***** START FIRMWARE UPDATE !!!! ***  reason : "
                        + reason);
                ATrackerMain.getInstance().startConnectProcess(21);
            }
        } else {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRegistered()) {
                        if (autoConnectEnabled)
                            notifyFirmwareMode(reason);
                    }
                }
            }, 1000);
        }
    }


    /**
     * Keeps only the application context, so the singleton holds no activity.
     */
    private BandConnectionManager(Context context) {
        appContext = context.getApplicationContext();
        initialize(appContext);
    }

    /**
     * Returns the string "null", not null, when nothing is saved; getRegisteredAddress uses a null
     * default instead.
     */
    public String getSavedDeviceAddress() {
        return appContext.getSharedPreferences("Information", 0).getString(
                "DeviceAddress", "null");
    }

    public String getSavedName() {
        return appContext.getSharedPreferences("Information", 0).getString(
                "name", "null");
    }

    /**
     * Needs bluetoothGatt set. The key saved here is whatever setPrivateInfo last placed in the
     * privateKey field.
     */
    public void saveConnectedDevice() {
        BluetoothDevice device = bluetoothGatt.getDevice();
        SharedPreferences pref = appContext.getSharedPreferences("Information", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DeviceAddress", device.getAddress());
        editor.putString("name", device.getName());
        editor.commit();
        savePrivateKey(device.getAddress());
    }

    public String getRegisteredAddress() {
        return appContext.getSharedPreferences("Information", 0).getString("DeviceAddress", null);
    }

    /**
     * putString with null removes an entry from SharedPreferences, so afterwards
     * getRegisteredAddress returns null and isRegistered is false.
     */
    public void clearRegistration() {
        SharedPreferences pref = appContext.getSharedPreferences("Information", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DeviceAddress", null);
        editor.putString("name", null);
        editor.commit();

        // A challenge running under exitConfirm is cancelled together with the registration.
        if (ATrackerMain.getInstance() != null) {
            if (ATrackerMain.getInstance().exitConfirm) {
                ATrackerMain.getInstance().trialRunning = false;
                ATrackerMain.getInstance().exitConfirm = false;
                ATrackerMain.getInstance().challengeState = null;
                ATrackerMain.getInstance().challengeState = new TrialRecord();
                ATrackerMain.getInstance().eraseNotification();
                ATrackerMain.getInstance().showChallengeCancelled();
            }
        }
        PreferenceHelper.putInt(appContext, "is_register_pref_atracker", 1);

    }

    /**
     * Gates autoConnect, syncing and the automatic reconnects.
     */
    public boolean isRegistered() {
        return (getRegisteredAddress() != null && getPrivateKey() != null);
    }

    /**
     * Returns the string "null" when no key is stored; setPrivateInfo and getPrivateInfo test for
     * that string.
     */
    public String getPrivateKey() {
        return appContext.getSharedPreferences("Information", 0).getString("PrivateKey", "null");
    }

    /**
     * Five bytes from SecureRandom in ByteTimeUtil's hex form; buildPrivateKey appends the sixth.
     */
    public StringBuffer generateRandomKey() {

        SecureRandom rand = new SecureRandom();
        StringBuffer buffer = new StringBuffer();

        byte[] mac = new byte[5];
        rand.nextBytes(mac);
        return buffer.append(ByteTimeUtil.bytesToHex(mac));
    }

    /**
     * Returns retryCounter, the scan attempt count: 0 up to maxRetry while scanning,
     * retryOnConnect once a connect starts.
     */
    public int getRetryCount() {
        return retryCounter;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getPreviousMode() {
        return previousMode;
    }

    /**
     * While disconnected, the cached mode is reloaded from the preference that setOperationMode
     * writes.
     */
    public int getOperationMode() {
        if (!isConnected())
            operationMode = PreferenceHelper.getInt(appContext, "operation_mode");

        return operationMode;
    }

    /**
     * Sends the reset command first, then wipes local tables, restores default preferences, drops
     * the registration and zeroes the step counters, and finally shows a dialog that opens the
     * intro screen.
     */
    public void resetDevice() {
        cmdResetDevice();
        resetDataFromDB(false);
        setFirstConnection(false);
        HomeFragment.setFirstRun(true);
        PreferenceDefaults.setDefaultPreferences(appContext);
        PreferenceHelper.putBoolean(appContext, "system_time_changed", false);
        clearRegistration();
        ATrackerMain.homeStep = 0;
        ATrackerMain.jogStep = 0;
        ATrackerMain.walkStep = 0;
        showMessageDialog(R.string.act_header_abb_pop_notice,
                R.string.act_pop_after_reset_guide_user, true);
    }

    /**
     * Hands off to the service only with the adapter on, a registered band and an open link, and
     * returns the service's result; otherwise it logs each condition and returns false.
     */
    public boolean requestSyncData() {
        AppLogger.logInfo(TAG, "SyncSircleData start");
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isRegistered() && isConnected()) {
            return trackerService.tryStartConnect();
        } else {
            AppLogger.logInfo(TAG, "mBluetoothAdapter : " + bluetoothAdapter);
            AppLogger.logInfo(TAG, "mBluetoothAdapter.isEnabled()" + (bluetoothAdapter != null && bluetoothAdapter.isEnabled()));
            AppLogger.logInfo(TAG, "isRegistered() " + isRegistered());
            AppLogger.logInfo(TAG, "isConnected() " + isConnected());

            return false;
        }
    }

    /**
     * Marks the link idle without closing the GATT client.
     */
    public void resetConnection() {
        connectMode = 0;
        gattConnected = false;
        setAutoConnectEnabled(false);
    }

    public boolean isFirstConnection() {
        return PreferenceHelper.getBoolean(appContext, "first_connection");
    }

    /**
     * Clears the registration and trial state, saves the current home counters to preferences,
     * then closes the link.
     */
    public void unregisterInit() {
        AppLogger.logVerbose(TAG, "InitValueUnregister ");
        clearRegistration();
        PreferenceHelper.putString(appContext, "trial_status", "trial_destroy");
        PreferenceHelper.putBoolean(appContext, "proximity_link_loss_status", false);
        PreferenceHelper.putInt(appContext, "parser_battery_info", 0);
        ATrackerService.getInstance().refreshDbFromStreaming();
        PreferenceHelper.putInt(appContext, "home_step", ATrackerMain.homeStep);
        PreferenceHelper.putInt(appContext, "home_calory", ATrackerMain.jogStep);
        PreferenceHelper.putInt(appContext, "home_distance", ATrackerMain.walkStep);
        peekInstance().disconnect();
    }

    public void resetParser() {
        packetParser.resetStepData();
    }

    /**
     * With a link, data is synced first and the export flag set; without one, the local database
     * is exported at once.
     */
    public void syncOrExport() {
        if (isConnected()) {
            requestSyncData();
            PreferenceHelper.putInt(appContext, "is_export_flag", 1);
        } else
            startExport();
    }


    /**
     * Any mode other than 1 makes DbTransferTask run backupDatabase.
     */
    public void startExport() {
        dbTask = new DbTransferTask(2, null);
        dbTask.execute();
    }

    /**
     * Copies atracker.db into the Backup folder on external storage as atracker_ plus a
     * yyyyMMdd_HHmmss stamp, 1 KB at a time, and reports the outcome in a toast. Runs on
     * DbTransferTask's background thread.
     */
    public void backupDatabase() {
        File backupDB = null;
        Date date = new Date();
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        File destDir = new File(Environment.getExternalStorageDirectory() + "/Samsung activity tracker/Backup/");
        if (!destDir.exists()) {
            if (!destDir.mkdirs())
                AppLogger.logError(TAG, "failed to create directory");
        }

        String backupDBPath = mSimpleDateFormat.format(date);
        File currentDB = appContext.getDatabasePath("atracker.db");
        String targetDir = Environment.getExternalStorageDirectory() + "/Samsung activity tracker/Backup/atracker_"
                + backupDBPath + ".db";
        backupDB = new File(targetDir);
        if (backupDB.exists()) {
            if (!backupDB.delete())
                AppLogger.logError(TAG, "failed to delete exist file");
        }

        BufferedOutputStream bufferedInputStream = null;
        FileOutputStream outputStream = null;
        BufferedInputStream fis = null;

        try {
            fis = new BufferedInputStream(new FileInputStream(currentDB));

            if (backupDB.exists()) {
                if (!backupDB.delete())
                    AppLogger.logError(TAG, "failed to delete db file");
                if (!backupDB.createNewFile())
                    AppLogger.logError(TAG, "failed to create db file");
            } else {
                if (!backupDB.createNewFile())
                    AppLogger.logError(TAG, "failed to create new file");
            }

            outputStream = new FileOutputStream(backupDB);
            bufferedInputStream = new BufferedOutputStream(outputStream);

            int len;
            byte[] buffer = new byte[1024];

            while ((len = fis.read(buffer, 0, 1024)) != -1) {
                bufferedInputStream.write(buffer, 0, len);
            }

            bufferedInputStream.flush();

            if (outputStream != null)
                outputStream.close();

            if (bufferedInputStream != null)
                bufferedInputStream.close();

            if (fis != null)
                fis.close();

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main looper because this method runs on a background thread.
                    Toast.makeText(ATrackerMain.getInstance(), R.string.act_tpop_export_data_done, Toast.LENGTH_LONG).show();
                }
            });

        } catch (IOException ex) {
            ex.printStackTrace();

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ATrackerMain.getInstance(), R.string.toast_get_db_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * True when no task was started or the last one has finished.
     */
    public boolean isTaskDone() {
        boolean flag;

        if (dbTask == null)
            flag = true;
        else if (dbTask.getStatus() == AsyncTask.Status.FINISHED)
            flag = true;
        else
            flag = false;

        return flag;
    }

    public String getSettingFirmwareVersion() {
        return PreferenceHelper.getString(appContext, "setting_firmware_ver");
    }

    /**
     * Switches to the secondary UUID set, resubscribes 1 s later, then starts streaming 2 s later.
     * fwData must already have been loaded by startFirmwareSession, or sendRequestData sends
     * nothing.
     */
    public void startFirmwareUpdate() {
        useSecondaryFirmware();

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                peekInstance().readRecvCharacteristic();
            }
        }, 1000);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequestData();
            }
        }, 2000);

    }

    /**
     * Formats each date part with its own localized pattern and joins them as year. month. date.
     * hour:minute, adding the am/pm part only in the 12-hour form.
     */
    public String formatLastSync(Context context, Date d, boolean bigHour) {
        DateFormat monthFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_mm_month));
        DateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_dd));
        DateFormat yearFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_yyyy));
        DateFormat timeFormat;

        if (bigHour)
            timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_hh_big));
        else
            timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_hh_small));

        DateFormat minuteFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_mm_minute));
        DateFormat aaFormat = new SimpleDateFormat(context.getResources().getString(R.string.act_common_date_aa));

        String year = yearFormat.format(d);
        String month = monthFormat.format(d);
        String date = dateFormat.format(d);
        String time = timeFormat.format(d);
        String minute = minuteFormat.format(d);
        String aa = aaFormat.format(d);

        AppLogger.logDebug(TAG, Locale.getDefault().toString());

        if (bigHour)
            return context.getResources().getString(R.string.act_body_abb_last_sync) + " : " + year + ". " + month + ". " + date + ". " + time + ":" + minute;
        else
            return context.getResources().getString(R.string.act_body_abb_last_sync) + " : " + year + ". " + month + ". " + date + ". " + time + ":" + minute + " " + aa;
    }


    /**
     * Writes the bitmap as a JPEG at quality 75 under the app's external storage folder with a
     * yyyyMMdd_HHmmss stamp; returns the path, or null if any step throws.
     */
    public String saveBitmap(Bitmap bitmap) {
        String strFilePath = "";
        Date date = new Date();
        String pattern = "yyyyMMdd_HHmmss";
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        File destDir = new File(Environment.getExternalStorageDirectory() + "/Samsung activity tracker/");
        if (!destDir.exists()) {
            if (!destDir.mkdirs())
                AppLogger.logError(TAG, "failed to create directory");
        }

        String backupDBPath = mSimpleDateFormat.format(date);
        String targetDir = Environment.getExternalStorageDirectory() + "/Samsung activity tracker/ActivityTracker_Shared_" + backupDBPath
                + ".jpg";
        File targetFile = new File(targetDir);

        if (targetFile.exists()) {
            if (!targetFile.delete())
                AppLogger.logError(TAG, "failed to delete saved_image_file");
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();

            strFilePath = targetDir;
            return strFilePath;
        } catch (Exception e) {
            strFilePath = null;
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return strFilePath;
    }


    /**
     * Queues the command so sendCmdHandler frames and writes it on its own thread; an empty 0x100
     * message follows 100 ms later, which that handler ignores.
     */
    public void sendCommand(byte cmd, byte[] param) {
        Bundle bundle = new Bundle();
        bundle.putByte("cmd", cmd);
        bundle.putByteArray("param", param);
        android.os.Message msg = new android.os.Message();
        msg.setData(bundle);
        sendCmdHandler.sendMessage(msg);
        sendCmdHandler.sendEmptyMessageDelayed(0x100, 100);
    }


    /**
     * With no service yet, only the service is started and no command is sent. Otherwise command 1
     * with the mode byte goes out unless a sync is running or the system time has changed.
     */
    public void requestJoggingData(int mode) {
        AppLogger.logVerbose(TAG, "<getJoggingData>");

        if (ATrackerService.getInstance() == null) {
            if (ATrackerMain.getInstance() != null) {
                ATrackerMain.getInstance().startTrackerService();
            }
        } else if (!isSyncing() && !PreferenceHelper.getBoolean(ATrackerService.getInstance(), "system_time_changed")) {
            byte param[] = new byte[1];
            param[0] = (byte) mode;
            this.joggingMode = mode;
            sendCommand((byte) 1, param);

            // Mode 0 also clears the history list.
            if (ATrackerMain.historyEntries != null && mode == 0) {
                ATrackerMain.historyEntries.clear();
            }
        }
    }

    /**
     * With finish set, both OK and cancel open the intro dialog.
     */
    public void showMessageDialog(int title, int desc, final boolean finish) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ATrackerMain.getInstance());
        alert.setTitle(title);
        alert.setMessage(desc);
        alert.setPositiveButton(ATrackerMain.getInstance().getResources().getString(R.string.act_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (finish) {
                    ATrackerMain.getInstance().showIntroDialog();

                }
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (finish) {
                    ATrackerMain.getInstance().showIntroDialog();
                }
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        ((TextView) alertDialog.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

    }

    public void setPedoStreaming(boolean flag) {

        this.pedoStreamingOn = flag;
        AppLogger.logDebug(TAG, " <setPedoStreamingOn> mPedoStreamingOn = " + flag);
    }

    /**
     * Writes buf as it is, without sendCommand's framing and without the parser check.
     */
    public void sendSessionCommand(byte[] buf) {
        AppLogger.logVerbose(TAG, "openSession : " + "CMD[" + buf + "]");

        if (bluetoothGatt == null) {
            AppLogger.logError(TAG + "[Error]", "<openSession> mBluetoothGatt is null!");
            return;
        }

        writeCharacteristic(buf);
        PacketParser.logPacket(1, buf);
    }

    public boolean isPedoStreaming() {
        return pedoStreamingOn;
    }

    /**
     * Reuses the existing client for the same address; otherwise opens a new one with autoConnect
     * true. Both paths set retryCounter to retryOnConnect so the pending scan timeout does not
     * rescan.
     */
    public boolean connect(final String address) {

        if (bluetoothAdapter == null || address == null) {
            AppLogger.logError(TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            retryCounter = retryOnConnect;
            return bluetoothGatt.connect();
        }

        final BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            AppLogger
                    .logError(TAG, "Device not found.  Unable to connect.");
            setAutoConnectEnabled(false);
            return false;
        }

        retryCounter = retryOnConnect;
        deviceAddress = address;
        bluetoothGatt = device
                .connectGatt(appContext, true, gattCallback);
        AppLogger.logVerbose(TAG, "Make Connection with " + address);
        return true;
    }

    /**
     * Lists table and view names from the main and temp schemas, sorted by name; returns null if
     * the query throws.
     */
    public String[] getDbTableNames(SQLiteDatabase db) {
        String[] table = null;
        try {
            String sqlSelectAllTables = "SELECT name FROM sqlite_master "
                    + "WHERE type IN ('table','view') AND name NOT LIKE 'sqlite_%' "
                    + "UNION ALL "
                    + "SELECT name FROM sqlite_temp_master "
                    + "WHERE type IN ('table','view') " + "ORDER BY 1";
            Cursor c = db.rawQuery(sqlSelectAllTables, null);

            c.moveToFirst();
            table = new String[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                table[i++] = c.getString(c.getColumnIndex("name"));
            }
            c.close();
        } catch (SQLiteException e) {
            AppLogger.logError(TAG, " <getDBNames> = " + e);
        }

        return table;
    }

    /**
     * Compares the bundled image's four-character code with the stored version as strings,
     * ignoring case. Example: "0110" against "0099" is newer because '1' > '0' at the second
     * character. A null on either side gives false.
     */
    public Boolean isFirmwareNewer() {
        String mPRFirmwareModelCode = getFirmwareModelCode();
        String cur = getCurrentFirmwareVersion();
        if (mPRFirmwareModelCode == null || cur == null) {
            return false;
        } else if (mPRFirmwareModelCode.compareToIgnoreCase(cur) > 0)
            return true;

        return false;
    }

    /**
     * Takes the four characters right after the 10-character model prefix in the upper-cased name
     * of the first raw resource whose name contains "bin"; null if there is none.
     */
    public String getFirmwareModelCode() {
        String version = null;

        for (Field f : R.raw.class.getFields()) {
            if (f.getName().contains("bin")) {
                String fname = f.getName().toUpperCase(Locale.ENGLISH);
                int index = fname.indexOf("EI_AN900A_");
                // Four version characters follow the model prefix
                version = fname.substring(index + 10, index + 10 + 4);
                break;
            }
        }

        return version;
    }

    public String getCurrentFirmwareVersion() {
        return peekInstance().getSettingFirmwareVersion();
    }

    public boolean isSyncing() {
        return syncStatus;
    }

    /**
     * Takes column 1 of the newest pedometer row and of the newest sleep row and returns the later
     * one; returns 0 unless both tables have rows. restoreDb uses it to refuse backups whose
     * timestamps lie in the future.
     */
    public long getLatestTimestamp(SQLiteDatabase db) {
        long latestTs = 0L;
        Cursor c = getPedometerCursor(db);
        if (c != null && c.getCount() >= 1) {
            c.moveToFirst();
            Long pedoTs = c.getLong(1);
            c.close();

            Cursor sleepCursor = getSleepCursor(db);
            if (sleepCursor != null && sleepCursor.getCount() >= 1) {
                Long sleepTs = sleepCursor.getLong(1);
                sleepCursor.close();
                latestTs = sleepTs.compareTo(pedoTs) > 0 ? sleepTs : pedoTs;
            } else if (sleepCursor != null) {
                sleepCursor.close();
            }
        } else if (c != null) {
            c.close();
        }

        return latestTs;
    }


    /**
     * Sends now and schedules the same call 3 s later, so the caller must call stopCmdTimer when
     * the answer arrives. From cmdCount 0 this gives four sends, at 0, 3, 6 and 9 s; the fifth
     * call, at 12 s, finds cmdCount 4 > 3, cancels the timer and stops the connection.
     */
    public void sendWithRetry(final byte cmd, final byte[] param) {
        if (cmdCount > 3) {
            AppLogger.logVerbose(TAG, "startCmdTimer sync faile ");
            stopCmdTimer();
            ATrackerService.getInstance().stopConnection();
            ATrackerService.getInstance().refreshFirmwareUi();
        } else {

            if (cmdTimer == null) {
                cmdTimer = new Handler();
            }
            sendCommand(cmd, param);
            cmdCount++;

            cmdTimer.postDelayed(new Runnable() {
                public void run() {
                    AppLogger.logVerbose(TAG, "startCmdTimer recall sendRequest ");
                    sendWithRetry(cmd, param);
                }
            }, 3000);
        }
    }

    /**
     * Mode 1 restores from path and any other mode backs up; a non-cancelable progress dialog
     * stays up while it runs.
     */
    private class DbTransferTask extends AsyncTask<Void, Void, Boolean> {

        private int mode;
        private String path;

        public DbTransferTask(int type, String path) {
            this.mode = type;
            this.path = path;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;
            if (mode == 1) {
                try {
                    AppLogger.logVerbose(TAG, "RESTORE_DB ");
                    result = restoreDb(path);
                } catch (Exception e) {
                    result = false;
                    e.printStackTrace();
                }
            } else {
                backupDatabase();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            Resources res = appContext.getResources();

            String message;

            if (mode == 1) {
                message = res.getString(R.string.act_pop_importing_data);

                ATrackerMain.getInstance().setOnImportDB(true);
            } else {
                message = res.getString(R.string.act_pop_exporting_data);
            }

            pd = ProgressDialog.show(ATrackerMain.getInstance(), "", message, true);
            ((TextView) pd.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            pd.setCancelable(false);
            // The search key is consumed while the dialog is up.
            pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH
                            && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A successful restore leaves pd open: the database is reloaded and DbImportTask
            // dismisses the dialog later; every other outcome dismisses it here.
            if (result && mode == 1) {
                ATrackerService.getInstance().reloadDatabase();
                new DbImportTask().execute();
            } else {
                pd.dismiss();
            }
        }

    }

    /**
     * Stores the privateKey field, set by setPrivateInfo, under "PrivateKey".
     */
    public void savePrivateKey(String address) {
        SharedPreferences pref = appContext.getSharedPreferences("Information", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PrivateKey", privateKey);
        editor.commit();
    }


    /**
     * Each enabled scan increments retryCounter and schedules a stop after 20 s; if the link is
     * still down and retryCounter is below maxRetry, the stop handler scans again 400 ms later.
     * autoConnect resets the counter to 0, which allows scans 1, 2 and 3, after which 3 < 3 fails;
     * a hit sets retryOnConnect and ends the cycle.
     */
    public void scanLeDevice(boolean enable) {
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();

        final Handler mHandler = new Handler();
        if (enable) {
            // A missing address reads as the string "null", which no scanned device address
            // matches.
            scanAddress = getSavedDeviceAddress();

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingConnect = false;
                    adapter.stopLeScan(leScanCallback);
                    AppLogger.logVerbose(TAG, "scanLeDevice  mRetryCnt = " + retryCounter + "    mIsGATT_Connected = " + gattConnected);
                    if (retryCounter < maxRetry && !gattConnected) {
                        retryScanAgain();
                    }
                }
            }, 20000);

            pendingConnect = true;
            retryCounter++;
            AppLogger.logVerbose(TAG, "scanLeDevice = true   mRetryCnt = " + retryCounter);

            adapter.startLeScan(leScanCallback);
        } else {
            pendingConnect = false;
            AppLogger.logVerbose(TAG, "scanLeDevice = false");
            adapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Runs for every advertisement, and only the saved address matters; the connect itself runs on
     * the main looper.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            AppLogger.logVerbose(TAG, "<onLeScan> : <onReceive> : mSavedDeviceAddress = "
                    + scanAddress + ",   find device_address = " + device.getAddress());

            if (device.getAddress().equals(scanAddress)) {
                retryCounter = retryOnConnect;
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // pendingConnect is cleared after the first hit, so results for the same
                        // device queued before the scan stopped do not connect again.
                        if (pendingConnect) {
                            AppLogger.logVerbose(TAG, "<onLeScan> : <onReceive> :connect ");
                            scanLeDevice(false);
                            connect(device.getAddress());
                        }

                        pendingConnect = false;
                    }
                });
            }
        }
    };

    /**
     * Registered in initialize; every action is ignored until the service instance exists.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (ATrackerService.getInstance() == null) {
                AppLogger.logInfo(TAG, "Service is null");
                return;
            }

            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int bluetoothState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        AppLogger.logInfo(TAG, "Bluetooth on");
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Reconnects 5 s after Bluetooth comes on if the band is
                                // registered, not linked, not being connected by the service, and
                                // no auto connect is active.
                                if (!isConnected() && isRegistered() && !ATrackerService.getInstance().isConnecting() && !autoConnectEnabled) {
                                    AppLogger.logInfo(TAG, "auto connect by Bluetooth on");

                                    if (ATrackerMain.getInstance() != null)
                                        ATrackerMain.getInstance().connected = true;

                                    ATrackerService.getInstance().stopConnection();
                                    autoConnect(0);
                                }
                            }
                        }, 5000);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        AppLogger.logInfo(TAG, "Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        AppLogger.logInfo(TAG, "Turning Bluetooth off...");
                        PreferenceHelper.putBoolean(appContext, "proximity_link_loss_status", false);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        AppLogger.logInfo(TAG, "Bluetooth off");
                        // The adapter is off, so the client is closed.
                        disconnect();
                        break;
                }
            }
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                AppLogger.logInfo(TAG, "ACTION_DISCOVERY_FINISHED...");
                if (!isConnected() && isRegistered() && !ATrackerService.getInstance().isConnecting() && !autoConnectEnabled) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ATrackerMain.getInstance() != null)
                                ATrackerMain.getInstance().connected = true;
                            ATrackerService.getInstance().stopConnection();
                            autoConnect(0);
                        }
                    }, 1000);
                }

            }
            // Sent by onDescriptorWrite once the subscription is written. This assigns
            // trackerService and starts the session in connectMode, except for the firmware
            // channel that startFirmwareUpdate subscribes to within the running firmware sequence.
            if (action.equals("com.samsung.android.app.atracker.CHARACTERISTICWRITE")
                    && !RECV_CHARAC.equals(FIRMWARE_RESP)) {
                AppLogger.logInfo(TAG, "PDPStatusChangeReceiver.ACTION_GATT_CHARACTERISTICWRITE");
                trackerService = ATrackerService.getInstance();
                if (ATrackerMain.getInstance() != null)
                    ATrackerMain.getInstance().startConnectProcess(20);

                trackerService.startConnect(connectMode);
            }

            if (action.equals("com.samsung.android.app.atracker.ACTION_DISCONNECTED")) {
                AppLogger.logInfo(TAG, "PDPStatusChangeReceiver.PDP_DISCONNECT");

                // In mode 2 the link state is kept and the band is reconnected 500 ms later below.
                if (connectMode != 2) {
                    connected = false;
                    callbackDispatcher.notifyDisconnect();
                    ATrackerService.getInstance().refreshFirmwareUi();
                    setPedoStreaming(false);
                }

                pedoStreamingOn = false;
                // With link-loss alerts on and the status preference set, the user gets a toast
                // and a vibration, the lost state is recorded, and the status is cleared until set
                // again.
                if (PreferenceHelper.getBoolean(appContext, "proximity_link_loss_on_off")) {
                    if (PreferenceHelper.getBoolean(appContext, "proximity_link_loss_status")) {
                        Toast toast = Toast.makeText(appContext, R.string.act_pop_detail_no_signal, Toast.LENGTH_LONG);
                        toast.show();
                        alarmPlayer.vibrateOnce();

                        PreferenceHelper.putBoolean(appContext, "connect_link_loss_state", true);
                        PreferenceHelper.putBoolean(appContext, "proximity_link_loss_status", false);
                    }

                }
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connectMode == 2) {
                            connect(deviceAddress);
                        }
                    }
                }, 500);
            }

            // The service's daily and hourly alarms (each fires once, so they are armed again)
            // and the paused challenge's one-hour alarm
            if ((action.equals("MIDNIGHT") || action.equals("FIXEDTIME")) && ATrackerService.getInstance() != null)
                ATrackerService.getInstance().initTimeAlarm();
            if (action.equals("MIDNIGHT"))
                callbackDispatcher.notifyMidnight();
            if (action.equals("FIXEDTIME"))
                callbackDispatcher.notifyTimeFixed();
            if (action.equals("CHALLENGE"))
                callbackDispatcher.notifyFixedTime();

            /* Jogging*/
            if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off stops the step stream with mode 0 unless a trial is running.
                if (ATrackerMain.getInstance() != null) {
                    if (isPedoStreaming() && isConnected()) {
                        if(!ATrackerMain.getInstance().trialRunning) {
                            AppLogger.logDebug(TAG, " <PDPStatusChangeReceiver>   Screen Mode changed ON->OFF");
                            requestJoggingData(0);
                        }
                    }
                }
            }
            else if(action.equals(Intent.ACTION_SCREEN_ON)) {

                // Screen on restarts the stream 1 s later when the home or activity log screen is
                // shown or a trial runs.
                if (ATrackerMain.getInstance() != null) {
                    if (isConnected()) {
                        if (ATrackerMain.getInstance().isActivityLogTitle() ||
                                ATrackerMain.getInstance().isHomeTitle() || ATrackerMain.getInstance().trialRunning) {
                            AppLogger.logDebug(TAG, " <PDPStatusChangeReceiver>   Screen Mode changed OFF->ON");

                            (new Handler()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startPedoStreaming();
                                }
                            }, 1000);

                        }
                    }
                }
            }
        }
    };


    /**
     * Resets the attempt count and removes every pending resend on cmdTimer.
     */
    public void stopCmdTimer() {
        cmdCount = 0;

        if (cmdTimer != null) {
            AppLogger.logVerbose(TAG, "stopCmdTimer ");
            cmdTimer.removeMessages(0);
            cmdTimer.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Maps a command code, read unsigned, to its sender; unknown codes are ignored. Code 10 reads
     * param[0], so it needs a non-empty param.
     */
    public void sendCmdRequest(byte cmds, byte[] param) {
        AppLogger.logVerbose(TAG, "sendCmdRequest  = " + (cmds & 0xff));

        switch ((cmds & 0xff)) {
            case 2:
                reqCurrentData();
                break;
            case 3: {
                reqSyncData();
                break;
            }
            case 17: {
                setUserProfile(param);
                break;
            }
            case 18: {
                setGoal();
                break;
            }
            case 20: {
                setPrivateInfo();
                break;
            }
            case 26: {
                getPrivateInfo();
                break;
            }
            case 6: {
                sendNotiSettings();
                break;
            }
            case 7: {
                reqLinkLoss();
                break;
            }
            case 10:
                requestDeviceInfo(param[0]);
                break;

            case 21: {
                setCurrentStep(param);
                break;
            }
            // retryCount is zeroed so a disconnect after this command triggers no automatic
            // reconnect.
            case 11: {
                retryCount = 0;
                setModeOta();
                break;
            }

            case 43: {
                notifyProgressCompleted();
                break;
            }
            case 16 : {
                setTime();
                break;
            }
            case 22 : {
                setLocaleZone(param);
                break;
            }

        }
    }

    /**
     * Acknowledges the sync with command 42 carrying the current sync mode, resent every 3 s by
     * sendWithRetry until stopCmdTimer.
     */
    public void notifySyncComplete(int status) {
        AppLogger.logVerbose(TAG, "<notiSyncComplete>");

        byte param[] = new byte[1];
        param[0] = (byte) getSyncMode();
        sendWithRetry((byte) 42, param);

    }

    /**
     * Mode 1 runs restoreDb on the background thread.
     */
    public void startRestore(String Path) {
        dbTask = new DbTransferTask(1, Path);
        dbTask.execute();
    }

    /**
     * Deletes all rows from each data table through the writable handle, keeping the tables, and
     * tells listeners.
     */
    public void resetDataFromDB(boolean showMsg) {
        SQLiteDatabase db = TrackerDatabase.writeDb;
        AppLogger.logVerbose(TAG, "resetDataFromDB");
        if (showMsg)
            showPopupActivity(8);

        db.delete("pedometer", null, null);
        db.delete("sleep", null, null);
        db.delete("trial", null, null);
        db.delete("goal", null, null);
        db.delete("trophy", null, null);
        db.delete("today_pedo", null, null);
        db.delete("today_sleep", null, null);
        db.delete("sleep_sync_raw", null, null);
        db.delete("recent_trophy", null, null);
        db.delete("sleep_date", null, null);

        if (ATrackerMain.getInstance() != null)
            ATrackerMain.lastSyncTime = 0;

        callbackDispatcher.notifyDataReset();
        PreferenceHelper.putBoolean(ATrackerService.getInstance(), "system_time_changed", false);
    }

    public void setUserProfile(byte[] param) {
        AppLogger.logVerbose(TAG, "<setUserProfile>");
        sendCommand((byte) 17, param);
    }


    /**
     * Newest row first, already on its first row; an empty result is closed and reported as null,
     * and the caller closes a returned cursor.
     */
    public Cursor getSleepCursor(SQLiteDatabase db) {
        Cursor c = db.query("sleep",
                SleepRecord.getColumns(), null, null, null, null,
                "date DESC");
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            return c;
        } else if (c != null) {
            c.close();
            return null;
        } else {
            return null;
        }

    }


    /**
     * Same contract as getSleepCursor, for the pedometer table.
     */
    public Cursor getPedometerCursor(SQLiteDatabase db) {
        Cursor c = db.query("pedometer",
                StepRecord.getColumns(), null, null, null, null,
                "date DESC");
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            return c;
        } else if (c != null) {
            c.close();
            return null;
        } else {
            return null;
        }

    }


    /**
     * Column 1 of the first today_pedo row holds the stored day, compared with the current time.
     */
    public void updateMidnightDb() {
        Calendar calendar = Calendar.getInstance();
        AppLogger.logDebug(TAG, "MidNightDBUpdate Date ::" + DateUtils.formatFullDate(calendar.getTimeInMillis()));
        Cursor cursor = trackerDatabase.queryTodayPedos();
        if (cursor != null) {
            cursor.moveToFirst();
            // A new day has started since the last stored entry: add empty records for today
            if (!DateUtils.isSameDay(calendar.getTimeInMillis(), cursor.getLong(1))) {
                StepRecord2 dailyRecord = new StepRecord2();
                dailyRecord.setDate(DateUtils.toMillis(DateUtils.startOfDay(calendar.getTimeInMillis())));
                StepRecord stepRecord = new StepRecord(DateUtils.toMillis(DateUtils.startOfDay(calendar.getTimeInMillis())),
                        0, 0, 0, 0);
                trackerDatabase.insertTodayPedo(dailyRecord);
                trackerDatabase.insertPedometer(stepRecord);
            }
            cursor.close();
        }
    }


    /**
     * Needs a registered band, location permission on API 23 and later, an enabled adapter and no
     * open link; it then notifies the main activity, records connectMode and starts the scan cycle
     * with retryCounter at 0.
     */
    public void autoConnect(int mode) {
        if (!isRegistered()) {
            AppLogger.logError(TAG, "Start autoConnect : device is not registered");
            return;
        }

        if ((Build.VERSION.SDK_INT < 23) || (appContext.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled() && !isConnected()) {
                AppLogger.logVerbose(TAG, "Start autoConnect");
                setAutoConnectEnabled(true);
                notifyFirmwareMode(mode);

                if (isRegistered()) {
                    connectMode = mode;
                    retryCounter = 0;
                    scanLeDevice(true);
                }
            }
        }
    }


    public void setAutoConnectEnabled(boolean value) {
        autoConnectEnabled = value;
    }


    public void setLocaleZone(byte[] param) {
        AppLogger.logVerbose(TAG, "<setLocaleZone>");
        sendCommand((byte) 22, param);
    }

    /**
     * Reads the backup's table names and latest timestamp, then closes it. The restore is refused
     * with popup 11 when the names differ and with popup 9 when the backup's latest timestamp is
     * after now. Otherwise the local tables are emptied and the backup is copied over atracker.db
     * byte for byte; true means copied, or that no local file existed.
     */
    public boolean restoreDb(String backupDBPath) throws IOException {

        SQLiteDatabase backupDB = SQLiteDatabase.openDatabase(backupDBPath, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteDatabase db = TrackerDatabase.readDb;
        String[] currentTables;
        String[] backupTables;
        Long backupTs;
        try {
            currentTables = getDbTableNames(db);
            backupTables = getDbTableNames(backupDB);
            backupTs = getLatestTimestamp(backupDB);
        } finally {
            backupDB.close();
        }
        Long curTs = Calendar.getInstance().getTimeInMillis();

        if (!sameNames(currentTables, backupTables)) {
            showPopupActivity(11);
            return false;
        } else if (backupTs.compareTo(curTs) > 0) {
            showPopupActivity(9);
            return false;
        }

            // An active challenge under exitConfirm is cancelled and the home counters are zeroed
            // and saved.
            if (ATrackerMain.getInstance() != null) {
                if (ATrackerMain.getInstance().exitConfirm) {
                    ATrackerMain.getInstance().trialRunning = false;
                    ATrackerMain.getInstance().exitConfirm = false;
                    ATrackerMain.getInstance().challengeState = null;
                    ATrackerMain.getInstance().challengeState = new TrialRecord();
                    ATrackerMain.getInstance().eraseNotification();
                    ATrackerMain.getInstance().showChallengeCancelled();

                    ATrackerMain.homeStep = 0;
                    ATrackerMain.jogStep = 0;
                    ATrackerMain.walkStep = 0;
                    PreferenceHelper.putInt(appContext, "home_step", ATrackerMain.homeStep);
                    PreferenceHelper.putInt(appContext, "home_calory", ATrackerMain.jogStep);
                    PreferenceHelper.putInt(appContext, "home_distance", ATrackerMain.walkStep);

                }
            }

            File currDB = appContext.getDatabasePath("atracker.db");

            File backupFile = new File(backupDBPath);

            if (currDB.exists()) {
                // Listeners get a data reset before the file is replaced; DbTransferTask reloads
                // the database afterwards.
                resetDataFromDB(false);
                FileChannel src = new FileInputStream(backupFile).getChannel();
                FileChannel dst = new FileOutputStream(currDB).getChannel();
                try {
                    dst.transferFrom(src, 0, src.size());
                } catch (Exception e) {
                    if (src != null) {
                        src.close();
                    }

                    if (dst != null) {
                        dst.close();
                    }

                    return false;
                }

                src.close();
                dst.close();
                return true;

            } else {
                return true;
            }

    }

    /**
     * Runs the service's time-zone update in the background, then 5 s later closes the restore
     * dialog, refreshes the UI, shows a toast and asks for a sync.
     */
    private class DbImportTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ATrackerService.getInstance().updateDbOnTimeZoneChange();
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    ATrackerService.getInstance().refreshFirmwareUi();
                    Toast.makeText(ATrackerMain.getInstance(), R.string.act_tpop_import_data_done, Toast.LENGTH_LONG).show();
                    requestSyncData();
                }
            }, 5000);
        }
    }


    public void showToast(int string) {
        Toast toast = Toast.makeText(appContext.getApplicationContext(), string, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Keeps the first four characters, which isFirmwareNewer compares; ver needs at least four, or
     * substring throws.
     */
    public void setFirmwareVersion(String ver) {
        this.firmwareVersion = ver.substring(0, 4);
        PreferenceHelper.putString(appContext, "setting_firmware_ver", firmwareVersion);
    }

    public void setFirstConnection(boolean value) {
        PreferenceHelper.putBoolean(ATrackerService.getInstance(), "first_connection", value);
    }

    /**
     * Only the low byte of param is sent.
     */
    public void requestDeviceInfo(int param) {
        AppLogger.logVerbose(TAG, "<getDeviceInfo>");
        byte[] option = new byte[1];
        option[0] = (byte) param;
        sendCommand((byte) 10, option);
    }


    /**
     * Loads the bundled image and sends the update request carrying its size; sendRequestData
     * streams it later.
     */
    public void startFirmwareSession(byte[] buf) {
        AppLogger.logVerbose(TAG, "openSession : " + "CMD[" + buf + "]");

        if (bluetoothGatt == null) {
            AppLogger.logError(TAG + "[Error]", "<openSession> mBluetoothGatt is null!");
            return;
        }

        try {
            fwData = readFirmwareBytes();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fwData != null) {
            // Firmware update request carrying the image size, little endian
            byte[] header = {4, 0, 0, 0, 0, 90, 0};
            // Size goes low byte first into two bytes. Example: fwSize 40000 = 0x9C40 gives
            // header[5] = 0x40 and header[6] = (byte) 0x9C; bits above 16 do not fit.
            header[5] = (byte) (fwSize & 0xff);
            header[6] = (byte) (fwSize >> 8);
            writeCharacteristic(header);
            PacketParser.logPacket(1, header);
        }
    }


    public void setCurrentStep(byte[] param) {
        AppLogger.logVerbose(TAG, "<setCurrentStep>");
        sendCommand((byte) 21, param);
    }

    /**
     * Creates the manager once and reads the adapter on each call; returns false when either is
     * unavailable.
     */
    public boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                AppLogger.logError(TAG + "[Error]", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            AppLogger.logError(TAG + "[Error]", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }


    /**
     * Records the old mode in previousMode and persists the new one for getOperationMode.
     */
    public void setOperationMode(int mode) {
        this.previousMode = this.operationMode;
        this.operationMode = mode;
        PreferenceHelper.putInt(appContext, "operation_mode", mode);
    }


    /**
     * Rewrites the static service UUID; writeCharacteristic and readRecvCharacteristic look the
     * service up by it on each call.
     */
    public void writeUuidPrefix(String prefix) {
        BandConnectionManager.PRV_SERVICE = UUID
                .fromString("fc1c" + prefix
                        + "-71f1-887f-c5fa-a19b3dca3230");
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    /**
     * If the stack still reports the device as not disconnected, the client is closed and the
     * method runs again on the main looper one second later. This repeats until the state reads
     * disconnected. Does nothing when deviceAddress is null.
     */
    public void reconnectGatt() {
        final BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        BluetoothDevice remoteDevice = null;
        if (deviceAddress != null) {
            remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        }
        final BluetoothManager bManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        int connectionState = bManager.getConnectionState(remoteDevice, BluetoothGatt.GATT);

        if (remoteDevice != null) {
            if (connectionState == BluetoothGatt.STATE_DISCONNECTED) {
                bluetoothGatt = remoteDevice.connectGatt(appContext, true, gattCallback);

            } else {
                AppLogger.logVerbose(TAG, "Attempt to connect in state: " + connectionState);
                if(bluetoothGatt!=null)
                bluetoothGatt.close();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reconnectGatt();
                    }
                }, 1000);

            }

        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context.
     */
    public void showPopupActivity(int Dialog) {
        Intent PopupIntent = new Intent(appContext, PopupActivity.class);
        PopupIntent.putExtra("Dialog", Dialog);
        PopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(PopupIntent);
    }


    /**
     * Sets the receive UUID checked in onDescriptorRead, onCharacteristicRead and the
     * CHARACTERISTICWRITE branch.
     */
    public void setRecvUuid(String RecvUuid) {
        BandConnectionManager.RECV_CHARAC = UUID
                .fromString("fc1c" + RecvUuid
                        + "-71f1-887f-c5fa-a19b3dca3230");
    }


    public void setSyncStatus(boolean syncStatus) {
        AppLogger.logInfo(TAG, "setSyncStatus : " + syncStatus);
        this.syncStatus = syncStatus;
    }

    public static void setSyncMode(int mode) {
        syncMode = mode;
    }

    /**
     * Resets the parser and link flags and zeroes retryCount before anything else, so they hold
     * even with no client, in which case only initBluetooth runs. With a client, listeners are
     * told, syncing stops, and the client is disconnected, closed and dropped, so the next connect
     * opens a new one.
     */
    public void disconnect() {
        AppLogger.logVerbose(TAG, "<disconnect>");
        packetParser.resetAppendData();
        gattConnected = false;
        pedoStreamingOn = false;
        connected = false;
        setAutoConnectEnabled(false);
        retryCount = 0;
        if (bluetoothGatt == null) {
            AppLogger.logError(TAG, "BluetoothAdapter not initialized");
            initBluetooth();
            return;
        }

        callbackDispatcher.notifyDisconnect();
        setSyncStatus(false);

        PreferenceHelper.putBoolean(ATrackerService.getInstance(), "proximity_link_loss_status", false);
        ATrackerService.getInstance().refreshFirmwareUi();
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Sets the characteristic that writeCharacteristic writes to.
     */
    public void setWriteUuid(String writeUuid) {
        BandConnectionManager.WRITE_CHARAC = UUID
                .fromString("fc1c" + writeUuid
                        + "-71f1-887f-c5fa-a19b3dca3230");
    }

    /**
     * Starts at maxRetry, so a scan timeout before any autoConnect does not rescan.
     */
    private int retryCounter = maxRetry;

    private void retryScanAgain() {
        AppLogger.logVerbose(TAG, "retryScanAgain mRetryCnt = " + retryCounter);
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                scanLeDevice(true);
            }
        }, 400);

    }

    /**
     * May return null; unlike getInstance it never creates the singleton.
     */
    public static BandConnectionManager peekInstance() {
        return instance;
    }

    /**
     * The first auto connect is posted 1 s ahead, by which time the dispatcher, parser, receiver
     * and players set up below exist. On API 23 and later, a denied SMS or phone-state permission
     * turns off the matching notification option, and with both options off the notification
     * status is turned off.
     */
    private void initialize(Context context) {
        AppLogger.logVerbose(TAG, "<init>");

        if (initBluetooth()) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRegistered())
                        autoConnect(0);
                }
            }, 1000);
        }

        connected = false;
        callbackDispatcher = new CallbackDispatcher();
        packetParser = new PacketParser();

        // Reuses a database already set through setTrackerDatabase; otherwise takes
        // TrackerDatabase's instance.
        if (getTrackerDatabase() == null) {
            trackerDatabase = TrackerDatabase.getInstance(appContext);
            setTrackerDatabase(trackerDatabase);
        } else
            trackerDatabase = getTrackerDatabase();

        appContext.registerReceiver(
                stateReceiver,
                buildIntentFilter());
        alarmPlayer = AlarmPlayer.getOrCreate(appContext);
        soundPlayer = SoundEffectPlayer.getOrCreate(appContext);
        syncStatus = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (appContext.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED) {
                AppLogger.logError(TAG, " RECEIVE_SMS - PERMISSION_DENIED");
                PreferenceHelper.putBoolean(appContext, "noti_event_sms", false);
            }

            if (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                AppLogger.logError(TAG, " READ_PHONE_STATE - PERMISSION_DENIED");
                PreferenceHelper.putBoolean(appContext, "noti_event_call", false);
            }

            boolean callOn = PreferenceHelper.getFlag(appContext, "noti_event_call");
            boolean smsOn = PreferenceHelper.getFlag(appContext, "noti_event_sms");

            if (!smsOn && !callOn) {
                AppLogger.logError(TAG, " NOTI_EVENT_STATUS - false");
                PreferenceHelper.putBoolean(appContext, "noti_event_status", false);
            }
        }
    }


    public static TrackerDatabase getTrackerDatabase() {
        return trackerDatabase;
    }

    /**
     * Command 4 with no parameters.
     */
    public void cmdResetDevice() {
        AppLogger.logVerbose(TAG, "<cmdResetDevice>");
        sendCommand((byte) 4, null);
    }

    /**
     * Mode byte: 3 with neither option, 2 with LED only, 1 with buzzer only, 0 with both.
     */
    public void sendNotiSettings() {
        AppLogger.logVerbose(TAG, "<NotiToATracker>");
        byte[] notiMode = new byte[1];
        notiMode[0] = 3;
        int btnCount = 0;

        if (PreferenceHelper.getBoolean(appContext, "noti_mode_led")) {
            notiMode[0] = 2;
            btnCount++;
        }

        if (PreferenceHelper.getBoolean(appContext, "noti_mode_buzz")) {
            notiMode[0] = 1;
            btnCount++;
        }

        // Both LED and buzzer selected
        if (btnCount > 1)
            notiMode[0] = 0;

        sendCommand((byte) 6, notiMode);

    }

    /**
     * Command 16 carrying ByteTimeUtil's encoding of the current time.
     */
    public void setTime() {
        AppLogger.logVerbose(TAG, "<setTime>");
        byte[] input = ByteTimeUtil.currentTimeBytes();
        sendCommand((byte) 16, input);

    }

    public void reqSyncData() {
        AppLogger.logVerbose(TAG, "<reqSyncData>");
        sendCommand((byte) 3, null);

    }

    public void reqCurrentData() {
        AppLogger.logVerbose(TAG, "<reqCurrentData>");
        sendCommand((byte) 2, null);
    }

    /**
     * Sends 1 or 0 from the link-loss alert preference.
     */
    public void reqLinkLoss() {
        boolean mode = PreferenceHelper.getBoolean(appContext, "proximity_link_loss_on_off");

        byte[] data = new byte[1];
        if (mode)
            data[0] = 0x1;
        else
            data[0] = 0x0;

        AppLogger.logDebug(TAG, "<reqLickLoss>\t status = " + mode);

        sendCommand((byte) 7, data);
    }

    public void reqFindMyDevice() {
        AppLogger.logVerbose(TAG, "<reqFindMyDevice> ");
        sendCommand((byte) 5, null);

    }

    /**
     * Goal sent as three bytes, high byte first; 0 means no goal is set and becomes 10000.
     * Example: 10000 = 0x002710 gives {0x00, 0x27, 0x10}; goals above 0xFFFFFF lose their top
     * byte.
     */
    public void setGoal() {
        AppLogger.logVerbose(TAG, "<setGoal>");
        int step = PreferenceHelper.getInt(appContext, "home_goal_step");
        if (step == 0)
            step = 10000;
        byte[] param = new byte[3];
        param[0] = (byte) ((step >> 16) & 0xFF);
        param[1] = (byte) ((step >> 8) & 0xFF);
        param[2] = (byte) (step & 0xFF);
        sendCommand((byte) 18, param);
    }

    public void setModeOta() {
        AppLogger.logVerbose(TAG, "<set_mode_ota>");
        AppLogger.logVerbose(TAG, "<set_mode_ota>");

        sendCommand((byte) 11, null);
    }

    /**
     * Sends the stored key, or a new one from buildPrivateKey when none is stored; the new key
     * stays in privateKey for saveConnectedDevice. Needs bluetoothGatt set.
     */
    public void setPrivateInfo() {
        AppLogger.logVerbose(TAG, "<setPrivateInfo>");
        BluetoothDevice remoteDevice = bluetoothGatt.getDevice();
        privateKey = getPrivateKey();

        if (privateKey == null || privateKey.equals("null"))
            privateKey = buildPrivateKey(remoteDevice.getAddress());
        AppLogger.logDebug(TAG, "<setPrivateInfo>");
        sendCommand((byte) 20, ByteTimeUtil.hexToBytes(privateKey));
    }

    /**
     * Sends six 0xFF bytes when no key is stored, otherwise the stored key's bytes.
     */
    public void getPrivateInfo() {
        AppLogger.logVerbose(TAG, "<getPrivateInfo>");

        byte[] b = {(byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff};

        String priInfo = getPrivateKey();
        if (priInfo == null || priInfo.equals("null")) {
            AppLogger.logError(TAG, "fail to get private Key");
        } else {
            b = ByteTimeUtil.hexToBytes(priInfo);
        }
        sendCommand((byte) 26, b);
    }

    /**
     * Starts streaming only in operation mode 1 and only when not already streaming.
     */
    public void startPedoStreaming() {
        if (getOperationMode() == 1
                && !pedoStreamingOn) {
            requestJoggingData(1);
        }
    }

    /**
     * Clears pedoStreamingOn right after queuing the stop command.
     */
    public void stopPedoStreaming() {
        AppLogger.logVerbose(TAG, "<stopTrail>");
        if (pedoStreamingOn) {
            requestJoggingData(0);
            pedoStreamingOn = false;
        }
    }

    /**
     * Starts the subscription chain; the descriptor read queued right after the characteristic
     * read is a separate request, and readCccDescriptor issues it again from onCharacteristicRead.
     */
    public void readRecvCharacteristic() {
        if (bluetoothGatt == null) {
            AppLogger.logError(TAG + "[Error]",
                    "mBluetoothGatt is null!");
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(PRV_SERVICE);
        if (service == null) {
            AppLogger.logError(TAG + "[Error]",
                    "PPV service not found!");
            return;
        }
        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(BandConnectionManager.RECV_CHARAC);
        if (characteristic == null) {
            AppLogger.logError(TAG + "[Error]",
                    "mRECVcharac charateristic not found!");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);

        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) {
            AppLogger.logError(TAG + "[Error]",
                    "CCC for RECV_CHARAC charateristic not found!");
        } else {
            bluetoothGatt.readDescriptor(descriptor);
        }
    }

    /**
     * Restarts the stream at index 0 on a new SendThread, showing the progress dialog when the
     * main activity exists; does nothing until startFirmwareSession has loaded fwData.
     */
    public void sendRequestData() {
        AppLogger.logVerbose(TAG, "sendRequestData");
        if (fwData != null) {

            if (ATrackerMain.getInstance() != null) {
                ATrackerMain.getInstance().connected = true;
                setAutoConnectEnabled(false);
                showFwProgress();
            }

            sendFlag = true;
            startIndex = 0;
            (new SendThread(startIndex)).start();
        }

    }

    /**
     * Acts only while the update dialog is shown and the service reports an update in progress; it
     * stops the stream loop and posts the failure case to responseHandler.
     */
    public void cancelFirmwareUpdate() {
        if (fwUpdateDlg != null && ATrackerService.getInstance().isFirmwareUpdating()) {
            AppLogger.logInfo(TAG, "Firmware update cancel by disconnection");
            fwUpdateDlg.dismiss();
            fwUpdateDlg = null;
            sendFlag = false;
            android.os.Message msg = new android.os.Message();
            msg.what = 4;
            responseHandler.sendMessageDelayed(msg, 0);
        }
    }

    /**
     * Looks up the service and characteristic by the current static UUIDs on each write, and
     * returns without writing when the client, service or characteristic is missing.
     */
    private void writeCharacteristic(byte[] buf) {
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(PRV_SERVICE);
        if (service == null) {
            AppLogger.logError(TAG + "[Error]",
                    "PRV service not found!");
            return;
        }
        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(BandConnectionManager.WRITE_CHARAC);
        if (characteristic == null) {
            AppLogger.logError(TAG + "[Error]",
                    "WRT_CHARAC charateristic not found!");
            return;
        }

        characteristic.setValue(buf);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Command 43 with parameter 1.
     */
    public void notifyProgressCompleted() {
        AppLogger.logVerbose(TAG, "<NotiProgressCompleted>");
        AppLogger.logVerbose(TAG, "<NotiProgressCompleted>");

        byte[] b = new byte[1];
        b[0] = 0x01;
        sendCommand((byte) 43, b);
    }

    /** Phone battery percent, kept by AboutTrackerFragment's battery receiver; 2 = update started there. */
    public int deviceBatteryLevel;
    public int updateState;

    /** 1 after a time change in connect mode 1; the service sets it back to 0 before a sync. */
    private int linkState = 0;
    /** Cleared by the service when it asks the band for its time and after a time change. */
    public boolean timeChanged;
    /** Set after a home-data reset for a clock jump; PacketParser clears it. */
    public boolean timeResetPending;
    /** While set, StepGoalTracker adds no walking_13 (missed goal) trophy. */
    public boolean skipMissedGoalTrophy;

    /**
     * True for any nonzero state set through setLinkState.
     */
    public boolean isLinked() {
        return linkState != 0;
    }

    public void setLinkState(int state) {
        linkState = state;
    }
}
