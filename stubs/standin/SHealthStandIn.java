package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the S Health app (package com.sec.android.app.shealth), which can't be had here.
 * It is "installed" in Robolectric's package manager (the app's service looks for it when it is
 * created), sends S Health's broadcasts to the app (the sync request with EXTRA_START_TIME, the
 * service status, the sync error and the coaching response) and reads what the app broadcasts to
 * it (ACTION_SBAND_DATA_SEND, SBAND_SYNC_ERROR, ACTION_SBAND_SYNC, SBAND.START_SERVICE), as
 * Robolectric records them.
 */
public class SHealthStandIn {

    public static final String PACKAGE = "com.sec.android.app.shealth";
    public static final String PREFIX = "com.samsung.android.shealth.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs S Health; do this before the app's service is created. */
    public SHealthStandIn() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** S Health asks for the band's data from startTime on (0 asks for everything). */
    public void requestSync(long startTime) {
        Intent intent = new Intent(PREFIX + "ACTION_SBAND_REQUEST_SYNC");
        intent.putExtra("EXTRA_START_TIME", startTime);
        app.sendBroadcast(intent);
    }

    /** S Health reports whether its service is ready. */
    public void serviceStatus(boolean ready) {
        app.sendBroadcast(new Intent(PREFIX + "SBAND.SERVICE_STATUS").putExtra("EXTRA_RESULT", ready));
    }

    /** S Health reports a failed sync (0 timeout, 1 wrong data). */
    public void syncError(int code) {
        app.sendBroadcast(new Intent(PREFIX + "HEALTH_SYNC_ERROR").putExtra("EXTRA_ERROR_CODE", code));
    }

    /** S Health confirms the data it was sent. */
    public void coachingResponse() {
        app.sendBroadcast(new Intent(PREFIX + "ACTION_SBAND_COACHING_RESPONSE"));
    }

    /** Everything the app has broadcast to S Health, oldest first. */
    public List<Intent> received() {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (PACKAGE.equals(i.getPackage())) {
                list.add(i);
            }
        }
        return list;
    }

    /** The newest broadcast to S Health with this action (without the prefix), or null. */
    public Intent last(String action) {
        Intent found = null;
        for (Intent i : received()) {
            if ((PREFIX + action).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }
}
