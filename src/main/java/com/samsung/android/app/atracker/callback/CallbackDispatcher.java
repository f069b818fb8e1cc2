/*
 * Fans out tracker events to registered listeners: callers register objects implementing
 * sub-interfaces of the empty TrackerListener marker, and each notify method walks the shared
 * Vector in registration order, calling only those entries whose type matches that event. One
 * object that implements several sub-interfaces receives each of those event kinds from the
 * matching notify methods. Senders and receivers normally meet through the object returned by
 * getInstance, and registerListener keeps one copy of any listener equal to one already present by
 * moving it to the end.
 */
package com.samsung.android.app.atracker.callback;

import com.samsung.android.app.atracker.common.AppLogger;

import java.util.Calendar;
import java.util.Vector;

public class CallbackDispatcher {

    private static final String TAG = "[ActivityTracker][" + CallbackDispatcher.class.getSimpleName() + "]";
    /**
     * Shared object handed out by getInstance; every constructor call overwrites it, so
     * getInstance returns the most recently built dispatcher and listeners held by an earlier one
     * are no longer reached through it.
     */
    private static CallbackDispatcher instance;
    /**
     * Delivery list in registration order; Vector locks each single get, add or remove, but a
     * whole notify pass is not locked as one step.
     */
    private Vector<TrackerListener> listeners = new Vector<>();

    public CallbackDispatcher() {
        instance = this;
    }

    /**
     * Builds a dispatcher only when none has been constructed yet; later calls return that same
     * object until another constructor call replaces it.
     */
    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            instance = new CallbackDispatcher();
        }

        return instance;
    }

    /**
     * Narrows the int to a byte before delivery, so values above 127 wrap: for example 0x81 (129)
     * reaches onOpMode as -127.
     */
    public void notifyOpMode(int OpModeVal) {
        AppLogger.logDebug(TAG, "<ResOpModeCB>OpMope = " + OpModeVal);
        // The count is read once before the loop, so a listener registered from inside a callback
        // lands past nCnt and is not called in this pass.
        int nCnt = listeners.size();
        for (int Index = 0; Index < nCnt; Index++) {
            if (listeners.get(Index) instanceof OpModeListener) {
                OpModeListener opModeListener_ = (OpModeListener) listeners.get(Index);
                opModeListener_.onOpMode((byte) OpModeVal);
            }
        }
    }

    /**
     * Passes command and responseCode unchanged to every CommandResponseListener; nothing here
     * checks their values.
     */
    public void notifyCommandResponse(int command, int responseCode) {
        AppLogger.logVerbose(TAG, "<onCommandResponse>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof CommandResponseListener) {
                CommandResponseListener CommandResponseListener = (CommandResponseListener) listeners.get(nIndex);
                CommandResponseListener.onCommandResponse(command, responseCode);
            }

        }
    }

    /**
     * The same permissions and grantResults arrays are passed to every matching listener, so a
     * change made by one listener is visible to the ones after it.
     */
    public void notifyPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logVerbose(TAG, "<onPermissionResult>");
        int nCnt = listeners.size();
        TrackerListener listener_;
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            listener_ = listeners.get(nIndex);

            if (listener_ instanceof CallbackDispatcher.PermissionResultListener) {
                CallbackDispatcher.PermissionResultListener permissionResultListener_ = (CallbackDispatcher.PermissionResultListener) listener_;
                permissionResultListener_.onPermissionResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Forwards the three values unchanged to each TrialDataListener in step, calorie, distance
     * order.
     */
    public void notifyTrial(long StepVal, long CalorieVal, long DistanceVal) {
        AppLogger.logDebug(TAG, "<TrialCB>step = " + StepVal + "Calorie = " + CalorieVal + "Distance = " + DistanceVal);

        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof TrialDataListener) {
                TrialDataListener trialDataListener_ = (TrialDataListener) listeners.get(nIndex);
                trialDataListener_.onTrialData(StepVal, CalorieVal, DistanceVal);
            }
        }
    }

    /**
     * Adds a listener at the end of the list; if an equal one is already present it is first
     * removed, so registering twice leaves one copy and moves it behind the others, changing the
     * delivery order.
     */
    public void registerListener(TrackerListener listener) {
        AppLogger.logVerbose(TAG, "<registerListener>");
        int nCount = listeners.size();

        for (int nIndex = 0; nIndex < nCount; nIndex++) {
            if (listener.equals(listeners.elementAt(nIndex))) {
                unregisterListener(listener);
                break;
            }
        }

        // Runs whether or not a duplicate was found, so the given listener is always appended.
        listeners.add(listener);
    }

    /**
     * Hands the same payload array to each PedometerListener without copying, so all of them see
     * one buffer.
     */
    public void notifyPedometer(byte[] payload) {
        AppLogger.logVerbose(TAG, "<pedometerCB>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof PedometerListener) {
                PedometerListener pedometerListener_ = (PedometerListener) listeners.get(nIndex);
                pedometerListener_.onPedometer(payload);
            }
        }
    }

    /**
     * Only TimeChangeListener implementers are called; each call is preceded by its own verbose
     * log line.
     */
    public void notifyTimeChange() {
        AppLogger.logVerbose(TAG, "<timeChangeHandler>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof TimeChangeListener) {
                AppLogger.logVerbose(TAG, "<timeChangeHandler> : <OnTimeChangeListener> - calling OnTimeChangeListener");
                TimeChangeListener timeChangeListener_ = (TimeChangeListener) listeners.get(nIndex);
                timeChangeListener_.onTimeChange();
            }
        }
    }

    /**
     * Removes a listener equal to the given one; if none is present the list is unchanged.
     */
    public void unregisterListener(TrackerListener listener) {
        AppLogger.logVerbose(TAG, "<unregisterListener>");
        int nCount = listeners.size();

        for (int nIndex = 0; nIndex < nCount; nIndex++) {
            if (listener.equals(listeners.elementAt(nIndex))) {
                // remove(Object) deletes the first element equal to listener, which is the one the
                // loop just matched.
                listeners.remove(listener);
                break;
            }
        }
    }

    /**
     * Targets FixedTimeChangeListener and calls onFixedTimeChange; not to be confused with
     * notifyFixedTime, which targets the separate FixedTimeListener type.
     */
    public void notifyTimeFixed() {
        AppLogger.logVerbose(TAG, "<OnFixedTimeListener>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof FixedTimeChangeListener) {
                AppLogger.logVerbose(TAG, "<timeChangeHandler> : <OnFixedTimeListener> - calling OnFixedTimeListener");
                FixedTimeChangeListener fixedTimeChangeListener_ = (FixedTimeChangeListener) listeners.get(nIndex);
                fixedTimeChangeListener_.onFixedTimeChange();
            }
        }
    }

    /**
     * Reaches FixedTimeListener implementers only; an object implementing just
     * FixedTimeChangeListener is skipped here.
     */
    public void notifyFixedTime() {
        AppLogger.logVerbose(TAG, "<OnFixedTimeListener>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof FixedTimeListener) {
                AppLogger.logVerbose(TAG, "<timeChangeHandler> : <OnFixedTimeListener> - calling OnFixedTimeListener");
                FixedTimeListener fixedTimeListener_ = (FixedTimeListener) listeners.get(nIndex);
                fixedTimeListener_.onFixedTime();
            }
        }
    }

    public void notifyMidnight() {
        AppLogger.logVerbose(TAG, "<OnMidNightListener>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof MidnightListener) {
                AppLogger.logVerbose(TAG, "<timeChangeHandler> : <OnMidNightListener> - calling OnMidNightListener");
                MidnightListener midnightListener_ = (MidnightListener) listeners.get(nIndex);
                midnightListener_.onMidnight();
            }
        }
    }

    public void notifyConnect() {
        AppLogger.logVerbose(TAG, "<OnConnectListener>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof ConnectListener) {
                ConnectListener connectListener_ = (ConnectListener) listeners.get(nIndex);
                connectListener_.onConnect();
            }
        }
    }

    /**
     * Shares ConnectListener with notifyConnect, so each implementer must supply both onConnect
     * and onDisconnect.
     */
    public void notifyDisconnect() {
        AppLogger.logVerbose(TAG, "<OnDisConnectListener>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof ConnectListener) {
                ConnectListener connectListener_ = (ConnectListener) listeners.get(nIndex);
                connectListener_.onDisconnect();
            }
        }
    }

    public void notifyTimeZoneData() {
        AppLogger.logVerbose(TAG, "<onTimeZoneDataListener>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof TimeZoneDataListener) {
                TimeZoneDataListener onTimeZoneDataListener = (TimeZoneDataListener) listeners.get(nIndex);
                onTimeZoneDataListener.onTimeZoneData();
            }
        }
    }

    public void notifySync() {
        AppLogger.logVerbose(TAG, "<OnSyncListener>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof SyncListener) {
                SyncListener onSyncListener = (SyncListener) listeners.get(nIndex);
                onSyncListener.onSync();
            }
        }
    }

    public void notifyTimeZoneComplete() {
        AppLogger.logVerbose(TAG, "<onTimeZoneComplete>");
        int nCnt = listeners.size();
        for (int nIndex = 0; nIndex < nCnt; nIndex++) {
            if (listeners.get(nIndex) instanceof TimeZoneCompleteListener) {
                TimeZoneCompleteListener onSystemTimeZoneChange = (TimeZoneCompleteListener) listeners.get(nIndex);
                onSystemTimeZoneChange.onTimeZoneComplete();
            }
        }
    }

    public void notifyDataReset() {
        AppLogger.logVerbose(TAG, "<OnDataReset>");
        // Taken once before the loop so every DataResetListener receives the same millisecond
        // value for one reset.
        long timeStamp = Calendar.getInstance().getTimeInMillis();

        int nCount = listeners.size();
        for (int nIndex = 0; nIndex < nCount; nIndex++) {
            if (listeners.get(nIndex) instanceof DataResetListener) {
                DataResetListener dataResetListener = (DataResetListener) listeners.get(nIndex);
                dataResetListener.onDataReset(timeStamp);
            }
        }
    }

    /**
     * Marker type accepted by registerListener; it declares no methods, so which events a listener
     * gets depends only on which sub-interfaces it implements.
     */
    public interface TrackerListener {

    }

    public interface CommandResponseListener extends TrackerListener {
        void onCommandResponse(int command, int responseCode);
    }

    public interface PermissionResultListener extends TrackerListener {
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface ConnectListener extends TrackerListener {
        void onConnect();
        void onDisconnect();
    }

    public interface PedometerListener extends TrackerListener {
        void onPedometer(byte[] payload);
    }

    public interface MidnightListener extends TrackerListener {
        void onMidnight();
    }

    public interface TimeChangeListener extends TrackerListener {
        void onTimeChange();
    }

    public interface TimeZoneCompleteListener extends TrackerListener {
        void onTimeZoneComplete();
    }

    public interface SyncListener extends TrackerListener {
        void onSync();
    }

    public interface TimeZoneDataListener extends TrackerListener {
        void onTimeZoneData();
    }

    public interface FixedTimeListener extends TrackerListener {
        void onFixedTime();
    }

    public interface FixedTimeChangeListener extends TrackerListener {
        void onFixedTimeChange();
    }

    public interface TrialDataListener extends TrackerListener {
        void onTrialData(long stepData, long calorieData, long distanceData);
    }

    public interface DataResetListener extends TrackerListener {
        void onDataReset(long timeStamp);
    }

    /**
     * Receives the op mode already narrowed to a byte by notifyOpMode.
     */
    public interface OpModeListener extends TrackerListener {
        void onOpMode(byte opMode);
    }
}
