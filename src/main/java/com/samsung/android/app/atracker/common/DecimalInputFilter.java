/*
 * Lets an edit through only if the resulting text is a decimal with limited digits on each side of
 * the point.
 */
package com.samsung.android.app.atracker.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter
{
    Pattern pattern;

    public DecimalInputFilter(int digitsBeforeDecimal, int digitsAfterDecimal)
    {
        pattern = Pattern.compile("[0-9]{0," + digitsBeforeDecimal + "}+((\\.[0-9]{0," + digitsAfterDecimal + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Checks the text as it would read after the edit; returning null keeps the edit and ""
        // drops it. With (3, 1), "12.5" passes and "12.55" does not.
        String newText = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length()).toString();
        return pattern.matcher(newText).matches() ? null : "";
    }
}
