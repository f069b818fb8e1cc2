/*
 * Plain holder pairing a public text label with a public integer code.
 */
package com.samsung.android.app.atracker.database;

public class LabeledValue {

    public String label;
    public int code;
}
