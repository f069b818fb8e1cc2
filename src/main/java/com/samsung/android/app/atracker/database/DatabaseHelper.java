/*
 * Opens the SQLite file atracker.db at schema version 12 through one shared helper that
 * getInstance creates on first use. On a fresh install, onCreate builds ten tables for sleep,
 * pedometer, trial, goal, trophy and raw sync data. Opening a file of a lower version runs
 * onUpgrade, which adds only recent_trophy.
 */
package com.samsung.android.app.atracker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Starts null and is filled by the first getInstance call; it is public, so other code can
     * also read or replace it directly.
     */
    public static DatabaseHelper instance = null;

    public DatabaseHelper(Context context) {
        // The null cursor factory makes queries return the default cursor. Raising 12 makes the
        // next open of an existing file call onUpgrade with the stored version.
        super(context, "atracker.db", null, 12);
    }

    /**
     * Builds the helper lazily: only the first call's context is used, and later calls return the
     * same object whatever context they pass.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet, and it runs
     * inside a transaction, so if any statement below throws, none of the tables are kept.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Date and time columns are declared NUMERIC, while sleep.date and goal.sleep hold TEXT;
        // count columns default to 0 when an insert leaves them out.
        String todaySleepTable = "CREATE TABLE today_sleep (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, awake UNSIGNED INTEGER DEFAULT 0, sleep UNSIGNED INTEGER DEFAULT 0, start NUMERIC, end NUMERIC, minute NUMERIC)";

        String todayPedoTable = "CREATE TABLE today_pedo (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, step UNSIGNED INTEGER DEFAULT 0, distance UNSIGNED INTEGER DEFAULT 0, calorie UNSIGNED INTEGER DEFAULT 0, active UNSIGNED INTEGER DEFAULT 0)";

        String pedoTable = "CREATE TABLE pedometer (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, step UNSIGNED INTEGER DEFAULT 0, distance UNSIGNED INTEGER DEFAULT 0, calorie UNSIGNED INTEGER DEFAULT 0, active UNSIGNED INTEGER DEFAULT 0)";

        String TrialTable = "CREATE TABLE trial (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, target  UNSIGNED INTEGER DEFAULT 0, target_start  NUMERIC, time NUMERIC, step UNSIGNED INTEGER DEFAULT 0, distance UNSIGNED INTEGER DEFAULT 0, calorie UNSIGNED INTEGER DEFAULT 0)";

        String sleepTable = "CREATE TABLE sleep (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, awakecount UNSIGNED INTEGER DEFAULT 0, sleepcount UNSIGNED INTEGER DEFAULT 0)";

        String goalTable = "CREATE TABLE goal (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, step UNSIGNED INTEGER DEFAULT 0, sleep TEXT, step_success UNSIGNED INTEGER DEFAULT 0, sleep_success UNSIGNED INTEGER DEFAULT 0)";

        String sleepTodateTable = "CREATE TABLE sleep_date (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, start NUMERIC, end NUMERIC, flag UNSIGNED INTERGER DEFAULT 0)";

        String trophyTable = "CREATE TABLE trophy (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, type TEXT)";

        String sleepSyncRawTable = "CREATE TABLE sleep_sync_raw (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, data TEXT)";

        String recentTrophyTable = "CREATE TABLE recent_trophy (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, type TEXT)";

        sqLiteDatabase.execSQL(todaySleepTable);
        sqLiteDatabase.execSQL(todayPedoTable);
        sqLiteDatabase.execSQL(pedoTable);
        sqLiteDatabase.execSQL(TrialTable);
        sqLiteDatabase.execSQL(sleepTable);
        sqLiteDatabase.execSQL(goalTable);
        sqLiteDatabase.execSQL(sleepTodateTable);
        sqLiteDatabase.execSQL(trophyTable);
        sqLiteDatabase.execSQL(sleepSyncRawTable);
        sqLiteDatabase.execSQL(recentTrophyTable);
    }

    /**
     * Called when the stored version is lower than 12. It leaves every existing table and row as
     * it is and executes only the recent_trophy CREATE, the same statement onCreate uses.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion != 12) {
            sqLiteDatabase.execSQL("CREATE TABLE recent_trophy (_id INTEGER PRIMARY KEY AUTOINCREMENT, date NUMERIC, type TEXT)");
        }
    }
}
