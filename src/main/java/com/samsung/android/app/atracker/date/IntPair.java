/*
 * Mutable holder for two int values, both zero until changed through their setters.
 */
package com.samsung.android.app.atracker.date;

public class IntPair {
    private int first = 0;
    private int second = 0;

    public IntPair() {

    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }


}
