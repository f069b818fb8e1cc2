/*
 * Static wrappers around the default SharedPreferences of the given Context. Every setter alias
 * funnels into one of six put overloads, and each overload opens an editor, writes or removes one
 * key and applies it. Every getter reads with a fixed default. The putValue, putX, setX, getFlag,
 * getOptionBoolean and getStringList names only forward, so a change to put or get changes every
 * alias as well. The class holds no state, and each call looks the preferences up again.
 */
package com.samsung.android.app.atracker.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's settings and state, kept in the default SharedPreferences (ATrackerMain reads
 * "last_sync_time" straight from there). A missing key reads false, 0, 0L or 0f, and null for a
 * String or a list. Lists are kept in order as JSON text; putList with null clears the key.
 */
public class PreferenceHelper {

    /**
     * Looked up on each call; no SharedPreferences instance is kept in the class.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void put(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once, so a get right after this sees the new
        // value; the disk write happens later and any failure is not reported back.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void put(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static void put(Context context, String key, String value) {
        // SharedPreferences treats a null value as remove(key), so getString then returns null
        // again.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, ArrayList<String> list) {
        // Null removes the key so getList returns null, as for a key never set; an empty list is
        // instead stored as "[]" and reads back as an empty list.
        if (list == null) {
            remove(context, key);
            return;
        }
        // The list is stored as JSON text in order, e.g. ["a","b"] becomes the string ["a","b"].
        prefs(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public static void putValue(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void putValue(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void putValue(Context context, String key, long value) {
        put(context, key, value);
    }

    public static void putValue(Context context, String key, float value) {
        put(context, key, value);
    }

    public static void putValue(Context context, String key, ArrayList<String> list) {
        put(context, key, list);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void putInt(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void putLong(Context context, String key, long value) {
        put(context, key, value);
    }

    public static void setLong(Context context, String key, long value) {
        put(context, key, value);
    }

    public static void putFloat(Context context, String key, float value) {
        put(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void setString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putList(Context context, String key, ArrayList<String> list) {
        put(context, key, list);
    }

    public static void putStringList(Context context, String key, ArrayList<String> list) {
        put(context, key, list);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default; the same holds for getInt, getLong, getFloat and
        // getString.
        return prefs(context).getBoolean(key, false);
    }

    public static boolean getFlag(Context context, String key) {
        return getBoolean(context, key);
    }

    public static boolean getOptionBoolean(Context context, String key) {
        return getBoolean(context, key);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static float getFloat(Context context, String key) {
        return prefs(context).getFloat(key, 0f);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static ArrayList<String> getList(Context context, String key) {
        String text = getString(context, key);
        if (text == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        try {
            // Any JSONException, from the parse or from reading an element, drops the partial list
            // and returns null, so text that is not a JSON array looks the same to callers as a
            // missing key.
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            return null;
        }
        return list;
    }

    public static ArrayList<String> getStringList(Context context, String key) {
        return getList(context, key);
    }
}
