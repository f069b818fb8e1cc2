/*
 * Wraps android.util.Log, adding a fixed "PermissionLib:" prefix to every tag, with one switch
 * that gates all four levels. The only constructor sets the switch false and nothing changes it,
 * so these calls write nothing.
 */
package com.samsung.android.lib.permissionlib.log;

import android.util.Log;

public class Logger {

    private final String prefix;
    private final boolean enabled;

    public Logger() {
        enabled = false;
        prefix = "PermissionLib:";
    }

    public void verbose(String tag, String message) {
        if (enabled) {
            Log.v(prefix + tag, message);
        }
    }

    public void debug(String tag, String message) {
        if (enabled) {
            Log.d(prefix + tag, message);
        }
    }

    public void info(String tag, String message) {
        if (enabled) {
            Log.i(prefix + tag, message);
        }
    }

    public void error(String tag, String message) {
        if (enabled) {
            Log.e(prefix + tag, message);
        }
    }
}
