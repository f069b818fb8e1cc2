/*
 * Reassembles length-prefixed packets from the band, dispatches each complete one by its first
 * payload byte, and reports to the service whether the pending request was answered. parseCmdData
 * is the entry point: it refreshes the manager, gathers fragments in rawBuffer until the two-byte
 * length header is satisfied, strips the header and switches on the opcode. Pedometer, sync,
 * sleep, mode, firmware and time replies go to the handlers and to the StepData,
 * PedometerSyncParser and SleepSyncParser it owns. After dispatch, needsAck compares the reply
 * with the service's connect sequence id and, on a match, passes the handler's outcome to
 * stopThread.
 */
package com.samsung.android.app.atracker.callback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.AlarmPlayer;
import com.samsung.android.app.atracker.common.PreferenceDefaults;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

public class PacketParser {
    private static final String logTag = "[ActivityTracker][" + PacketParser.class.getSimpleName() + "]";

    /**
     * Sleep-sync parser fed by RSP_SLEEP_SYNC payloads and exposed through getMainState.
     */
    private SleepSyncParser mainState = new SleepSyncParser();

    /**
     * Bytes received so far for a packet whose declared length is not yet reached; null when no
     * packet is in progress, which is what hasAppendedData reports.
     */
    private byte[] rawBuffer;

    /**
     * Trial totals, updated only while ATrackerMain reports exitConfirm and a running trial, and
     * zeroed whenever exitConfirm is false.
     */
    private StepData stepData = new StepData();
    private PedometerSyncParser syncData = new PedometerSyncParser();

    /**
     * Captured at construction and reassigned on every needsAck call; handleFindMyPhone and the
     * private-info case read it.
     */
    private ATrackerService service = ATrackerService.getInstance();

    private CallbackDispatcher dataHandler = CallbackDispatcher.getInstance();
    /**
     * Reassigned from BandConnectionManager.peekInstance() at the start of each parseCmdData call;
     * the handlers and handleGetTimeResponse dereference it, so parseCmdData must have run first.
     */
    private BandConnectionManager manager;

    /**
     * Builds a new array holding the earlier fragment followed by value; for the first fragment of
     * a packet rawBuffer is null, so only value is written.
     */
    private void appendData(byte[] value) {
        ByteArrayOutputStream appendedData = new ByteArrayOutputStream();

        try {
            if (rawBuffer != null)
                appendedData.write(rawBuffer);

            appendedData.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        rawBuffer = appendedData.toByteArray();
    }

    /**
     * Acts only when the user enabled the feature, and skips the popup while the alarm is already
     * playing.
     */
    private void handleFindMyPhone() {
        if (PreferenceHelper.getBoolean(ATrackerService.getInstance(), "proximity_find_my_device_on_off")) {
            if (service != null && !AlarmPlayer.getInstance().isPlaying()) {
                manager.showPopupActivity(6);
            }
            AppLogger.logVerbose(logTag, "<StartParseData> - REQ_FIND_MYPHONE");
        }
    }

    private void handlePedoResponse(byte[] valueSaved) {
        // Drops the opcode byte; parseCmdData has already checked that this byte exists, so the
        // copy length is never negative.
        byte[] idtval = new byte[valueSaved.length - 1];
        System.arraycopy(valueSaved, 1, idtval, 0, valueSaved.length - 1);
        AppLogger.logInfo(logTag, "StartParseData - RSP_PEDO_STM --");
        ATrackerService.getInstance().updateStreamingData2(idtval);
        dataHandler.notifyPedometer(idtval);

        // home time is the start of the current hour
        if (ATrackerMain.getInstance() != null) {
            // Rounds the current time down to the hour, e.g. 14:37:12.450 becomes 14:00:00.000,
            // before it is stored as ATrackerMain.homeTime through DateUtils.toMillis.
            Calendar calendar = Calendar.getInstance();
            @SuppressWarnings("unused")
            long time = calendar.getTimeInMillis();
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            ATrackerMain.homeTime = DateUtils.toMillis(calendar.getTimeInMillis());
        }

        if (ATrackerMain.getInstance() != null) {
            ATrackerMain.getInstance().stepGoalTracker.parseStepPacket(idtval);
        }
        ATrackerMain main2 = ATrackerMain.getInstance();
        if (main2 != null) {
            // Outside a confirmed trial the totals are zeroed, so a later trial starts from an
            // empty StepData.
            if (main2.exitConfirm == false) {
                stepData.reset();
            }
        }
        if (main2 != null) {
            // Only during a running, confirmed trial does the payload update the totals, which are
            // then pushed to listeners.
            if (main2.exitConfirm == true && main2.trialRunning) {
                stepData.parseData(idtval);

                // (Trial) Measuring
                dataHandler.notifyTrial(stepData.getSteps(), stepData.getCalories(), stepData.getDistance());
            }
        }
    }

    private void handleSyncPedoResponse(byte[] valueSaved) {
        if (valueSaved != null) {
            // Same opcode stripping as handlePedoResponse before the payload reaches
            // PedometerSyncParser.parse.
            byte[] rspSyncPedo = new byte[valueSaved.length - 1];
            System.arraycopy(valueSaved, 1, rspSyncPedo, 0, valueSaved.length - 1);
            AppLogger.logInfo(logTag, "<rspSyncPedo> : - RSP_PEDO_SYNC  : " + rspSyncPedo);
            syncData.parse(rspSyncPedo);
        }
    }

    private void handleSleepSyncResponse(byte[] valueSaved) {
        if (valueSaved != null) {
            // Strips the opcode byte and gives the rest to SleepSyncParser, whose state
            // getMainState exposes.
            byte[] sleepData = new byte[valueSaved.length - 1];
            System.arraycopy(valueSaved, 1, sleepData, 0, valueSaved.length - 1);
            AppLogger.logInfo(logTag, "<StartParseData> : - RSP_SLEEP_SYNC  : " + sleepData);

            mainState.parseSleepData(sleepData);
        }
    }

    private void handleOpModeResponse(byte[] valueSaved) {
        // A reply holding only the opcode carries no mode, so it is logged and ignored;
        // parseCmdData still sets its result to true.
        if (valueSaved.length < 2) {
            AppLogger.logError(logTag, "RSP_OP_MODE length < 2");
            return;
        }
        byte opMode = valueSaved[1];

        manager.setOperationMode(opMode);
        AppLogger.logVerbose(logTag, "<StartParseData> : RSP_OP_MODE : " + opMode);

        dataHandler.notifyOpMode(opMode);
    }

    /**
     * Returns true exactly when byte 2 is 1; parseCmdData uses this as the acknowledgement result.
     * Byte 1 picks a follow-up that runs only when byte 2 is 1: 4 disconnects, 1 stops pedometer
     * streaming and 42 stops the command timer; other byte 1 values only affect the return value.
     */
    private boolean handleGeneralFwResponse(byte[] valueSaved) {
        boolean result = false;
        AppLogger.logVerbose(logTag, "rspGeneralFW ");

        // Fewer than three bytes cannot hold both fields, so false is returned with no side
        // effects.
        if (valueSaved.length < 3) {
            AppLogger.logError(logTag, "rspGeneralFW length < 3");
            return false;
        }

        if (valueSaved[1] == 4 && valueSaved[2] == 1) {
            manager.disconnect();
        }

        if (valueSaved[1] == 1 && valueSaved[2] == 1) {
            manager.setPedoStreaming(false);
        }

        if (valueSaved[1] == 42 && valueSaved[2] == 1) {
            manager.stopCmdTimer();
        }
        if (valueSaved[2] == 1)
            result = true;
        else
            result = false;
        return result;
    }

    public SleepSyncParser getMainState() {
        return mainState;
    }

    /**
     * Type 0 logs a packet from the band and type 1 one sent to it; any other type logs nothing.
     * The command name is looked up only when the packet is longer than three bytes and its first
     * length byte is zero.
     */
    public static void logPacket(int type, byte[] value) {
        if (type == 0 || type == 1) {
            if (value.length > 3
                    && ByteTimeUtil.unsignedByte(value[0]) == 0) {
                if (type == 0) {
                    if (findCommandName(value) != null) {
                        AppLogger.logDebug(logTag, "[ACC->APP][" + findCommandName(value) + "]");
                    }
                } else if (type == 1) {
                    if (findCommandName(value) != null) {
                        AppLogger.logDebug(logTag, "[APP->ACC][" + findCommandName(value) + "]");
                    }
                }
            }

            // Hex dump in rows of 16: a 20-byte packet gives q = 1 full row and m = 4 bytes in a
            // final short row.
            int bytesPerLine = 16;
            int q = value.length / bytesPerLine;
            int m = value.length % bytesPerLine;

            if (q > 0) {
                for (int i = 0; i < q; i++) {
                    StringBuffer lineBuf = new StringBuffer();
                    int start = i * bytesPerLine;
                    for (int j = start; j < start + bytesPerLine; j++) {
                        lineBuf.append(ByteTimeUtil.byteToHex(value[j]));
                        lineBuf.append(' ');
                    }
                    AppLogger.logDebug(logTag, lineBuf.toString());
                }
            }

            if (m > 0) {
                StringBuffer lineBuf = new StringBuffer();
                int start = q * bytesPerLine;
                for (int i = start; i < start + (value.length % bytesPerLine); i++) {
                    lineBuf.append(ByteTimeUtil.byteToHex(value[i]) + " ");
                }
                AppLogger.logDebug(logTag, lineBuf.toString());
            }

            AppLogger.logVerbose(logTag, "=====================");
        }
    }

    /**
     * Linear search of opCodes, with commandNames as the parallel array at the same index. Byte 2
     * is read as the opcode, matching the raw framing where bytes 0 and 1 hold the length, so at
     * least three bytes are needed; an unknown opcode gives null.
     */
    public static String findCommandName(byte[] value) {
        for (int i = 0; i < ProtocolConstants.opCodes.length; i++) {
            if (ProtocolConstants.opCodes[i] == ByteTimeUtil.unsignedByte(value[2])) {
                return ProtocolConstants.commandNames[i];
            }
        }

        return null;
    }

    /**
     * Entry point for every chunk received from the band; a chunk may be a whole packet, part of
     * one, or a session reply.
     */
    public void parseCmdData(byte[] value) {
        boolean sendResult = false;
        AppLogger.logVerbose(logTag, "ParseCmdData");
        manager = BandConnectionManager.peekInstance();

        // open session response
        if (Arrays.equals(value, ProtocolConstants.versionTagB)
                || Arrays.equals(value, ProtocolConstants.resetPayload)) {
            // Session replies are matched against the whole chunk, bypass the length framing and
            // logPacket, and discard any partial packet so the next chunk starts a fresh one.
            AppLogger.logInfo(logTag, "<ParseCmdData> return RES OPENSESSION");
            ATrackerService.getInstance().stopThread(true);
            rawBuffer = null;
        }

        else {
            byte[] appendedData;

            // Every other chunk is appended first and logged as received, even when it only
            // continues an earlier fragment.
            appendData(value);
            logPacket(0, value);

            // length check
            if (rawBuffer.length < 2) {
                // A lone byte cannot hold the two-byte length header, so it is dropped rather than
                // kept for the next chunk.
                AppLogger.logError(logTag, "appendByteData.length < 2");
                rawBuffer = null;
                return;
            } else {
                // Big-endian length from the first two bytes. The packet is complete once the
                // buffer exceeds length + 1 bytes: header 00 05 needs at least 7 bytes, the header
                // plus five body bytes; with 6 or fewer the method returns and waits for the next
                // chunk.
                int packetlength = ((rawBuffer[0] & 0xFF) << 8) + ((rawBuffer[1] & 0xFF));
                if (rawBuffer.length <= packetlength + 1) {
                    AppLogger.logVerbose(logTag, "append received data");
                    return;
                } else {
                    // Everything after the header becomes the payload, including any bytes beyond
                    // the declared length, and the buffer is cleared for the next packet.
                    appendedData = new byte[rawBuffer.length - 2];
                    System.arraycopy(rawBuffer, 2, appendedData, 0, rawBuffer.length - 2);
                    rawBuffer = null;
                }
            }

            // A header with no body leaves nothing to switch on; returning here also skips
            // needsAck.
            if (appendedData.length < 1) {
                AppLogger.logError(logTag, "appendedData is empty");
                return;
            }

            AppLogger.logDebug(logTag, "ParseCmdData  ((int) value[0] & 0xFF)) = "
                    + (appendedData[0] & 0xFF));
            // The first payload byte, read unsigned, selects the handler; each case sets
            // sendResult, the value later passed to stopThread.
            switch (appendedData[0] & 0xFF) {
            case 129:
            case 130: // RSP_PEDO / RSP_PEDO_STM
                // While system_time_changed is set, pedometer values are dropped but still
                // reported as handled; handleGetTimeResponse sets and clears that flag.
                if (PreferenceHelper.getBoolean(ATrackerService.getInstance(), "system_time_changed")) {
                    AppLogger.logDebug(logTag, "RSP_PEDO value will be discarded.");
                    sendResult = true;
                    break;
                }
                // With streaming requested (jogging mode 1), the first pedometer response marks it on.
                if (manager.joggingMode == 1) {
                    if (!manager.isPedoStreaming())
                        manager.setPedoStreaming(true);
                }

                handlePedoResponse(appendedData);
                sendResult = true;
                break;
            case 131: // RSP_PEDO_SYNC
                handleSyncPedoResponse(appendedData);
                sendResult = true;
                break;
            case 139: // RSP_BAT_INFO
                // Short replies break out with sendResult still false, which is what stopThread
                // receives if needsAck matches.
                if (appendedData.length < 2) {
                    AppLogger.logError(logTag, "RSP_BAT_INFO length < 2");
                    break;
                }
                // Byte 1 read unsigned as 0 to 255 is saved to preferences and forwarded with the
                // unsigned opcode.
                int opvalbat = appendedData[1] & 0xFF;
                PreferenceHelper.putInt(ATrackerService.getInstance(), "parser_battery_info",
                        opvalbat);
                AppLogger.logDebug(logTag, "<StartParseData> :  RSP_BAT_INFO : " + opvalbat);
                dataHandler.notifyCommandResponse(appendedData[0] & 0xFF, opvalbat);
                sendResult = true;
                break;
            case 140: // RSP_VER_INFO
                if (appendedData.length < 3) {
                    AppLogger.logError(logTag, "RSP_VER_INFO length < 3");
                    break;
                }
                String fwVerStr = null;
                try {
                    // Bytes 1 and 2 are skipped and the version is ASCII from byte 3 on, so a
                    // 3-byte reply gives an empty string; if the charset is unavailable, null is
                    // passed on as the version.
                    fwVerStr = new String(appendedData, 3, appendedData.length - 3, "ASCII");
                    AppLogger.logInfo(logTag, "BTCOMMAND.RSP_VER_INFO Activity Tracker Version"
                            + fwVerStr);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                manager.setFirmwareVersion(fwVerStr);
                sendResult = true;
                break;
            case 142: // get time response
                // handleGetTimeResponse returns whether the device clock landed in an accepted
                // branch, and that becomes the acknowledgement result.
                sendResult = handleGetTimeResponse(appendedData);
                break;
            case 133: // RSP_PRIVATE_INFO
                if (appendedData.length < 2) {
                    AppLogger.logError(logTag, "RSP_PRIVATE_INFO length < 2");
                    break;
                }
                AppLogger.logInfo(logTag, "<StartParseData> : RSP_PRIVATE_INFO  value[1] = "
                        + appendedData[1]);

                // Byte 1 equal to 1 gives true; 0 resets the stored device data, unregisters and
                // shows a popup, leaving sendResult false; any other value also leaves it false.
                if (appendedData[1] == 1)
                    sendResult = true;
                else if (appendedData[1] == 0) {
                    service.resetDeviceData();
                    manager.unregisterInit();
                    manager.showPopupActivity(14);
                }
                break;

            case 132: // RSP_SLEEP_SYNC
                handleSleepSyncResponse(appendedData);
                sendResult = true;
                break;
            case 138: // RSP_OP_MODE
                handleOpModeResponse(appendedData);
                sendResult = true;
                break;

            case 128: // general firmware response
                sendResult = handleGeneralFwResponse(appendedData);
                break;

            case 145: // REQ_FIND_MYPHONE
                // During a connection attempt the request is ignored and, by returning here, never
                // reaches needsAck.
                if (ATrackerService.getInstance() != null && ATrackerService.getInstance().isConnecting())
                    return;

                handleFindMyPhone();
                sendResult = true;
                break;

            case 144: // REQ_DISCONN_DEV
                AppLogger.logInfo(logTag, "<StartParseData> : REQ_DISCONN_DEV");
                if (appendedData.length < 2) {
                    AppLogger.logError(logTag, "REQ_DISCONN_DEV length < 2");
                    break;
                }
                // Byte 1 of 0 shows the battery toast and 3 unregisters and notifies a disconnect;
                // for every byte 1 value both link-loss preferences are written afterwards and the
                // result is true.
                if (appendedData[1] == 0)
                {
                    manager.showToast(R.string.act_tpop_battery_10);
                } else if (appendedData[1] == 3) {
                    manager.unregisterInit();
                    dataHandler.notifyDisconnect();
                    manager.showToast(R.string.act_tpop_tracker_deregister_reset);
                }

                PreferenceHelper.putBoolean(ATrackerService.getInstance(), "connect_link_loss_state", true);
                PreferenceHelper.putBoolean(ATrackerService.getInstance(),
                        "proximity_link_loss_status", false);
                sendResult = true;
                break;

            case 154: // NOTI_BATTERY_INFO
                if (appendedData.length < 2) {
                    AppLogger.logError(logTag, "NOTI_BATTERY_INFO length < 2");
                    break;
                }
                int batteryPortion = appendedData[1] & 0xFF;
                AppLogger.logVerbose(logTag, "<StartParseData> : NOTI_BATTERY_INFO");
                // Thresholds on the unsigned level: 10 or below opens a popup, 11 to 15 shows the
                // custom toast, higher values do nothing more. A level of 12, for example, gives
                // the toast.
                if (batteryPortion <= 10) {
                    manager.showPopupActivity(1);
                } else if (batteryPortion <= 15) {
                    showBatteryToast();
                }
                sendResult = true;
                break;
            default:
                // Unknown opcodes still report true if needsAck matches them.
                sendResult = true;
                break;
            }
            // Only replies matching the service's pending request are reported; the handler's
            // effects above happen either way.
            if (needsAck(appendedData)) {
                service.stopThread(sendResult);
            }
        }
    }

    /**
     * Builds a long toast from the battery_toast layout, using the service as the context for the
     * inflater and the toast.
     */
    public void showBatteryToast() {
        LayoutInflater inflater = (LayoutInflater) ATrackerService.getInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        AppLogger.logVerbose(logTag, "showBattToast ");
        layout = inflater.inflate(R.layout.battery_toast, null);
        TextView textView = (TextView) layout.findViewById(R.id.toasttext);
        textView.setText(R.string.act_tpop_battery_15);
        Toast toast = new Toast(ATrackerService.getInstance());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Compares the device clock in a get-time reply with the phone clock. Returns true for a
     * firmware-flagged reply or an accepted difference, false when the difference leads to a data
     * reset or to no reset. Needs at least 8 bytes and the manager field set by parseCmdData.
     */
    public boolean handleGetTimeResponse(byte[] valueSaved) {
        boolean hasFirmwareInfo = false;
        boolean packetInTimeMargin = false;

        if (valueSaved.length < 8) {
            AppLogger.logError(logTag, "rspGetTime length < 8");
            return false;
        }

        // rspGetTime is the payload without the opcode, so rspGetTime[6] is valueSaved[7], stored
        // as the device locale.
        byte[] rspGetTime = new byte[valueSaved.length - 1];
        System.arraycopy(valueSaved, 1, rspGetTime, 0, valueSaved.length - 1);

        // Bytes 1, 2 and 3 all equal to 1 select the firmware branch, whatever the time
        // difference.
        if (valueSaved[1] == 1 && valueSaved[2] == 1 && valueSaved[3] == 1) {
            AppLogger.logInfo(logTag, "SET firmwareUpdate flag -> True");
            hasFirmwareInfo = true;
        } else {
            AppLogger.logInfo(logTag, "SET firmwareUpdate flag -> false");
            hasFirmwareInfo = false;
        }
        byte[] currTimeBytes = ByteTimeUtil.currentTimeBytes();
        int currTimeTemp = ByteTimeUtil.bytesToEpochSeconds(currTimeBytes);

        int deviceTimeTemp = ByteTimeUtil.bytesToEpochSeconds(rspGetTime);
        int compare = ByteTimeUtil.compareDateBytes(currTimeBytes, rspGetTime);

        PreferenceHelper.putInt(ATrackerService.getInstance(), "parser_device_time",
                deviceTimeTemp);

        // Set Locale from Device
        PreferenceHelper.putInt(ATrackerService.getInstance(), "parser_device_locale",
                rspGetTime[6]);

        boolean isSysTimeChanged = PreferenceHelper.getBoolean(ATrackerService.getInstance(),
                "system_time_changed");
        // Absolute difference in seconds; the branches below test it against 60 and 900.
        int diffTemp = Math.abs(currTimeTemp - deviceTimeTemp);

        AppLogger.logDebug(logTag, "currentTime : " + currTimeTemp + " / getTime : "
                + deviceTimeTemp + "  comapre = " + compare + "   isSysTimeChanged : "
                + isSysTimeChanged);

        if (hasFirmwareInfo) {
            AppLogger.logVerbose(logTag, " <rspGetTime> firmwareUpdate enter ");

            // Firmware branch: clears the pending reset, wipes data from the DB, restarts the
            // connect sequence and notifies listeners before returning true.
            manager.timeResetPending = false;
            BandConnectionManager.peekInstance().resetDataFromDB(true);
            ATrackerService.getInstance().startConnectSequence();
            dataHandler.notifyTimeZoneData();
            ATrackerService.getInstance().startConnect(3);
            packetInTimeMargin = true;
        }

        else if (diffTemp < 60) {
            // Example: phone at 1000 s and device at 1030 s give diffTemp 30, under 60, so the
            // clock is accepted and system_time_changed is cleared.
            AppLogger.logVerbose(logTag, " <rspGetTime> under 1 min! ");
            manager.timeResetPending = false;
            PreferenceHelper.putBoolean(ATrackerService.getInstance(),
                    "system_time_changed", false);
            packetInTimeMargin = true;
        }

        else if (diffTemp < 900
                && isSysTimeChanged == false) {
            // Reached with diffTemp from 60 to 899 and the flag clear. The phone's hour offset for
            // the current time is compared with the device's locale byte and, when they differ,
            // handed to setPendingStep.
            byte deviceLocale = rspGetTime[6];
            byte setLocale = ByteTimeUtil.getTimeZoneOffsetHours(currTimeTemp);

            AppLogger.logDebug(logTag, " <rspGetTime> currentLocale = " + setLocale
                    + " deviceLocale = " + deviceLocale);
            PreferenceHelper.putBoolean(ATrackerService.getInstance(),
                    "system_time_changed", false);
            if (setLocale != deviceLocale)
                ATrackerService.getInstance().setPendingStep(setLocale);
            manager.timeResetPending = false;
            packetInTimeMargin = true;
        }

        else if (compare == 1 || diffTemp < 900) {
            // Reached when compare is 1, or when diffTemp is under 900 but system_time_changed was
            // already set. Setting the flag makes parseCmdData discard pedometer values until a
            // later reply clears it, and a sync mode of 1 is lowered to 0.
            AppLogger.logDebug(logTag, " <rspGetTime> under 15mins -- ");
            if (BandConnectionManager.getSyncMode() == 1)
                BandConnectionManager.setSyncMode(0);
            PreferenceHelper.putBoolean(ATrackerService.getInstance(),
                    "system_time_changed", true);
            packetInTimeMargin = true;
        } else {
            // Here compare is not 1 and diffTemp is at least 900. With the flag set and a manager
            // instance present, stored and static home totals are zeroed and defaults restored,
            // returning false; with no instance the flag is cleared and true returned.
            if (isSysTimeChanged) { // over 15mins condition
                manager.timeResetPending = false;
                if (diffTemp >= 900
                        && BandConnectionManager.peekInstance() != null) {
                    // RESET HOME INFO.
                    BandConnectionManager.peekInstance().resetDataFromDB(true);
                    BandConnectionManager.peekInstance().timeResetPending = true;

                    PreferenceHelper.putInt(ATrackerService.getInstance(), "home_step", 0);
                    PreferenceHelper.putInt(ATrackerService.getInstance(), "home_calory", 0);
                    PreferenceHelper.putInt(ATrackerService.getInstance(),
                            "home_distance", 0);
                    PreferenceHelper.putLong(ATrackerService.getInstance(), "home_time", 0L);

                    ATrackerMain.homeStep = 0;
                    ATrackerMain.jogStep = 0;
                    ATrackerMain.walkStep = 0;
                    ATrackerMain.homeTime = 0;

                    PreferenceDefaults.setDefaultPreferences(ATrackerService.getInstance());
                    packetInTimeMargin = false;
                } else {
                    PreferenceHelper.putBoolean(ATrackerService.getInstance(),
                            "system_time_changed", false);
                    return true;
                }
            } else if (manager.timeResetPending && diffTemp >= 900
                    && BandConnectionManager.peekInstance() != null) {
                BandConnectionManager.peekInstance().resetDataFromDB(true);
                BandConnectionManager.peekInstance().timeResetPending = true;

                PreferenceHelper.putInt(ATrackerService.getInstance(), "home_step", 0);
                PreferenceHelper.putInt(ATrackerService.getInstance(), "home_calory", 0);
                PreferenceHelper.putInt(ATrackerService.getInstance(), "home_distance", 0);
                PreferenceHelper.putLong(ATrackerService.getInstance(), "home_time", 0L);

                ATrackerMain.homeStep = 0;
                ATrackerMain.homeTime = 0;

                PreferenceHelper.putBoolean(ATrackerService.getInstance(),
                        "system_time_changed", false);
                PreferenceDefaults.setDefaultPreferences(ATrackerService.getInstance());
                packetInTimeMargin = false;
                ATrackerService.getInstance().startConnectSequence();
            }
            // Every path through this final branch except the early return ends with
            // timeResetPending and system_time_changed cleared.
            manager.timeResetPending = false;
            PreferenceHelper.putBoolean(ATrackerService.getInstance(),
                    "system_time_changed", false);
        }

        return packetInTimeMargin;
    }

    /**
     * True while a packet is partly received and parseCmdData is waiting for more bytes.
     */
    public boolean hasAppendedData() {
        return rawBuffer != null;
    }

    /**
     * Tells whether a payload answers the service's current connect sequence step, using the low
     * byte of getConnectSequenceId. When that byte is 0x85 the answer is whether byte 1 is 1 or 2,
     * returned at once, and a one-byte reply gives false. Otherwise matches only set result: byte
     * 0 equal to the step, a 0x80 reply whose byte 1 is the step and byte 2 is 1, or any 0x80
     * reply with byte 1 of 0x14.
     */
    public boolean needsAck(byte[] receivedValue) {
        boolean result = false;
        service = ATrackerService.getInstance();
        byte reqStatus = (byte) service.getConnectSequenceId();

        if (reqStatus == (byte) 0x85) {
            if (receivedValue.length > 1) {
                return receivedValue[1] == 1 || receivedValue[1] == 2;
            }
        } else if (receivedValue.length > 2 && receivedValue[0] == (byte) 0x80
                && receivedValue[1] == (byte) 0x14 && receivedValue[2] == (byte) 0x0) {
            result = true;
        } else if (receivedValue.length > 0 && reqStatus == receivedValue[0]) {
            result = true;
        }

        if (receivedValue.length > 2 && receivedValue[0] == (byte) 0x80
                && reqStatus == receivedValue[1] && receivedValue[2] == 1) {
            result = true;
        } else if (receivedValue.length > 1 && receivedValue[0] == (byte) 0x80
                && receivedValue[1] == (byte) 0x14) {
            result = true;
        }
        return result;
    }

    /**
     * Drops any partial packet, so the next chunk is read as the start of a new one.
     */
    public void resetAppendData() {
        AppLogger.logVerbose(logTag, "<initAppendData>");
        rawBuffer = null;
    }

    /**
     * Zeroes the trial totals without touching the challenge baseline held by ATrackerMain.
     */
    public void resetStepData() {
        stepData.reset();
    }
}
