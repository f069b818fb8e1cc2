/*
 * Sends every log call through one gate that writes to Android's Log only while
 * AppConstants.loggingEnabled is true. Each public method fixes the level and passes the tag and
 * message through unchanged.
 */
package com.samsung.android.app.atracker.common;

import android.util.Log;

public class AppLogger
{
    public static final String TAG = "[ActivityTracker][" + AppLogger.class.getSimpleName() + "]";

    public static void logError(String tag, String msg)
    {
        logAtLevel(tag, msg, Log.ERROR);
    }

    /**
     * Only ERROR, DEBUG, INFO and VERBOSE have a case, so any other level matches nothing and is
     * dropped; the whole switch is skipped while logging is disabled.
     */
    private static void logAtLevel(String tag, String msg, int level)
    {
        if (AppConstants.loggingEnabled) {
            switch (level) {
                case Log.ERROR:
                    Log.e(tag, msg);
                    break;
                case Log.DEBUG:
                    Log.d(tag, msg);
                    break;
                case Log.INFO:
                    Log.i(tag, msg);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, msg);
                    break;
            }
        }
    }

    public static void logDebug(String tag, String msg)
    {
        logAtLevel(tag, msg, Log.DEBUG);
    }

    public static void logInfo(String tag, String msg)
    {
        logAtLevel(tag, msg, Log.INFO);
    }

    public static void logVerbose(String tag, String msg)
    {
        logAtLevel(tag, msg, Log.VERBOSE);
    }

    /**
     * WARN is one of the levels logAtLevel drops, so this writes nothing.
     */
    public static void warn(String tag, String msg)
    {
        logAtLevel(tag, msg, Log.WARN);
    }
}
