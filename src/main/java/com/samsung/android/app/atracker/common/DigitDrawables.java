/*
 * Turns a time into six digit images. setTime stores the time as a six-character digit string, and
 * getDigitDrawables maps each character to its drawable resource id. setTime must run first,
 * because digits stays null until then.
 */
package com.samsung.android.app.atracker.common;

import android.content.Context;

import com.samsung.android.app.atracker.R;

public class DigitDrawables
{
    public static final String TAG =
            "[ActivityTracker][" + DigitDrawables.class.getSimpleName() + "]";
    private final int digit0Drawable = R.drawable.number_00_amoled;
    private final int digit1Drawable = R.drawable.number_01_amoled;
    private final int digit2Drawable = R.drawable.number_02_amoled;
    private final int digit3Drawable = R.drawable.number_03_amoled;
    private final int digit4Drawable = R.drawable.number_04_amoled;
    private final int digit5Drawable = R.drawable.number_05_amoled;
    private final int digit6Drawable = R.drawable.number_06_amoled;
    private final int digit7Drawable = R.drawable.number_07_amoled;
    private final int digit8Drawable = R.drawable.number_08_amoled;
    private final int digit9Drawable = R.drawable.number_09_amoled;
    private String digits;
    private int[] digitDrawableIds;

    public DigitDrawables(Context context)
    {
    }

    /**
     * Returns the resource id for a single digit from 0 to 9; any other value leaves the result at
     * 0.
     */
    public int getDigitDrawable(int digit)
    {
        int drawable = 0;

        switch (digit) {
            case 0:
                drawable = digit0Drawable;
                break;
            case 1:
                drawable = digit1Drawable;
                break;
            case 2:
                drawable = digit2Drawable;
                break;
            case 3:
                drawable = digit3Drawable;
                break;
            case 4:
                drawable = digit4Drawable;
                break;
            case 5:
                drawable = digit5Drawable;
                break;
            case 6:
                drawable = digit6Drawable;
                break;
            case 7:
                drawable = digit7Drawable;
                break;
            case 8:
                drawable = digit8Drawable;
                break;
            case 9:
                drawable = digit9Drawable;
                break;
        }

        return drawable;
    }

    public void setTime(int hours, int minutes, int seconds)
    {
        // Each part is zero-padded to two places, so (9, 5, 30) gives "090530". A part of 100 or
        // more makes the string longer, and only its first six characters are read. A negative
        // part adds a '-' that Integer.valueOf rejects with NumberFormatException.
        digits = String.format("%02d%02d%02d", hours, minutes, seconds);
    }

    public int[] getDigitDrawables()
    {
        // A new array is built on each call and also kept in digitDrawableIds; for "090530" it
        // holds the ids for 0, 9, 0, 5, 3, 0.
        digitDrawableIds = new int[6];

        for (int index = 0; index < digitDrawableIds.length; index++) {
            digitDrawableIds[index] =
                    getDigitDrawable(Integer.valueOf(String.valueOf(digits.charAt(index))));
        }
        return digitDrawableIds;
    }
}
