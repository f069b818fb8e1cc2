/*
 * Holds app-wide flags and numeric settings as static fields. The week and month totals are
 * computed from the daily base values when the class is first loaded.
 */
package com.samsung.android.app.atracker.common;

public class AppConstants
{
    public static final Boolean loggingEnabled = true;
    public static final Boolean testMode = false;
    public static final Boolean debugDisplay = false;

    public static int baseSteps = 1000;
    public static int baseLimit = 50000;
    public static int baseHours = 12;
    public static int baseCount = 3;

    /**
     * These are computed once at class load, so reassigning baseSteps or the other base fields
     * later leaves these totals unchanged; for example monthBaseLimit is 50000 * 30 = 1500000.
     */
    public static int monthBaseSteps = baseSteps * 30;
    public static int monthBaseLimit = baseLimit * 30;
    public static int monthBaseCount = baseCount * 30;
    public static int monthBaseHours = baseHours * 30;

    public static int weekBaseSteps = baseSteps * 7;
    public static int weekBaseLimit = baseLimit * 7;
    public static int weekBaseCount = baseCount * 7;
    public static int weekBaseHours = baseHours * 7;

    /**
     * Math.round makes the float a whole number before the division, so scaleA is 110 / 10.0 =
     * 11.0 and scaleB below is 11023 / 10.0 = 1102.3.
     */
    public static final float scaleA = (float) (Math.round(110.231155F) / 10.0);

    public static final float scaleB = (float) (Math.round(11023.115F) / 10.0);

    /**
     * Math.floor followed by the int cast gives largeScale 16 and smallScale 0.
     */
    public static final int largeScale =
                            (int) Math.floor(16.40399932861328);

    public static final int smallScale =
                            (int) Math.floor(0.3280799984931946);

    public static float scaleFiftyTwo = 50.0f;

    public static float scaleNinetySix = 0.96f;

    public static float scaleFifty = 50.0f;
    public static float scaleOne = 1.0f;

    public static int minutesPerDay = 24 * 60;

    public static int retryLimit = 10;

    public static int maxRows = 20;

    public static int timeoutMillis = 3000;

    public static int startIndex = 1;
    public static int yearMonths = 12;
}
