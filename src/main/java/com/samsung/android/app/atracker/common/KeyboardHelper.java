/*
 * Shows the soft keyboard after a short delay and hides it for a given text field, using the input
 * method service from the ATrackerMain instance.
 */
package com.samsung.android.app.atracker.common;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.samsung.android.app.atracker.ATrackerMain;

public class KeyboardHelper {
    public static final String TAG = "[ActivityTracker][" + KeyboardHelper.class.getSimpleName() + "]";
    private static InputMethodManager inputMethodManager;

    /**
     * Show SoftInput Keyboard after a short delay.
     */
    public static void showKeyboard() {
        // new Handler() binds to the calling thread's looper, so the caller needs a thread with a
        // looper, such as the UI thread; the toggle runs 200 ms later.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) ATrackerMain.getInstance()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }, 200);
    }

    /**
     * Hide SoftInput Keyboard
     */
    public static void hideKeyboard(EditText editText) {
        try {
            inputMethodManager = (InputMethodManager) ATrackerMain.getInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure, such as a null field or a null ATrackerMain instance, is caught and
            // logged instead of thrown.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            AppLogger.logError(TAG, ">hiddenKeyboard error : " + e.toString());
        }

    }
}
