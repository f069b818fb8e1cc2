/*
 * Base class holding a Bundle that subclasses may parcel, plus a helper that prints an
 * epoch-millisecond time in brackets using one shared SimpleDateFormat.
 */
package com.samsung.android.sdk.health.sensor;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Health {
    public Bundle bundle;

    public Health() {
        bundle = null;
    }

    public static class TimeChange {
        private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss a");

        public static String formatTimestamp(long epochTime) {
            return "[" + sdf.format(new Date(epochTime)) + "]";
        }
    }
}
