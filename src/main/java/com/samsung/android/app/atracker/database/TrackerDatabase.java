/*
 * Wraps the app's SQLite store of pedometer, goal, sleep, trophy, trial and raw sleep-sync rows
 * behind one shared object, offering upserts, id lookups and date-range queries. getInstance must
 * run before any other call, because it creates the single instance and refreshes the static
 * helper and the read and write handles that all the other methods use. Most insert methods first
 * look up an existing row by a key (an exact date, a day range or a trophy type) through a find
 * method, then either insert or update that row and return its _id. Each method that returns a
 * Cursor returns null instead of an empty cursor, and the caller owns a non-null cursor and must
 * close it. Saving today's steps or sleep can also rebuild the step-goal tracker or sleep trophy
 * object held by the main app object.
 */
package com.samsung.android.app.atracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.callback.StepGoalTracker;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.app.atracker.trophy.DaySleepInfo;
import com.samsung.android.app.atracker.trophy.EventRecord;
import com.samsung.android.app.atracker.trophy.GoalRecord;
import com.samsung.android.app.atracker.trophy.SleepEvent;
import com.samsung.android.app.atracker.trophy.SleepRecord;
import com.samsung.android.app.atracker.trophy.SleepTrophy;
import com.samsung.android.app.atracker.trophy.StepRecord;
import com.samsung.android.app.atracker.trophy.StepRecord2;
import com.samsung.android.app.atracker.trophy.TrialRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public final class TrackerDatabase {
    /**
     * Log tag shared by every message from this class, built from the class's simple name so it
     * matches the class if the class is renamed.
     */
    public static final String TAG = "[ActivityTracker]" + '['
            + TrackerDatabase.class.getSimpleName() + ']';

    /**
     * Helper obtained from DatabaseHelper on every getInstance call; it is the source of both
     * database handles below.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Single shared instance; only the first getInstance call creates it, so its context is the
     * one from that first call.
     */
    public static TrackerDatabase instance = null;
    /**
     * Static read handle used by every query here; it stays null until getInstance has run, so
     * calling a method on an instance made directly through the constructor before that fails.
     */
    public static SQLiteDatabase readDb;
    /**
     * Static write handle used by every insert and update; it is reassigned on each getInstance
     * call together with the read handle.
     */
    public static SQLiteDatabase writeDb;
    /**
     * Context passed to the StepGoalTracker and SleepTrophy objects that insertTodayPedo and
     * insertTodaySleep rebuild.
     */
    private Context context;

    /**
     * Returns the shared instance, creating it on the first call only, and on every call
     * re-fetches the helper and both database handles. Later calls do not replace the stored
     * context, because the instance is created only once.
     */
    public static TrackerDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TrackerDatabase(context);
        }
        dbHelper = DatabaseHelper.getInstance(context);
        writeDb = dbHelper.getWritableDatabase();
        readDb = dbHelper.getReadableDatabase();
        return instance;
    }

    public TrackerDatabase(Context context) {
        this.context = context;
    }

    /**
     * Counts the trophy rows whose type column equals the given type, passed as a bound argument.
     * It returns 0 when there is no such row or the query yields no cursor.
     */
    public int countTrophies(String type) {
        Cursor find = readDb.query("trophy", SleepEvent.getColumns(),
                "type=?", new String[] {
                    type
                }, null, null, null);
        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return 0;
        }
        int count = find.getCount();
        find.close();
        return count;
    }

    /**
     * Inserts a trial row with no duplicate check and logs its fields. It returns the new row id
     * straight from SQLiteDatabase.insert, which reports a failure as -1 instead of throwing.
     */
    public long insertTrial(TrialRecord event) {
        AppLogger.logVerbose(TAG, "Enter AddTrial");
        long id = writeDb.insert("trial", null, event.toContentValues());
        AppLogger.logDebug(TAG, "Insert Trial :: id :: " + id);
        AppLogger.logDebug(TAG,
                "Insert Trial :: DATE :: " + DateUtils.formatFullDate(event.getDate()));
        AppLogger.logDebug(TAG, "Insert Trial :: TIME :: " + event.getTime());
        AppLogger.logDebug(TAG, "Insert Trial :: Distance :: " + event.getDistance());
        AppLogger.logDebug(TAG, "Insert Trial :: Step :: " + event.getStep());
        AppLogger.logDebug(TAG, "Insert Trial :: Calorie :: " + event.getCalorie());
        AppLogger.logDebug(TAG, "Insert Trial :: State :: " + event.getTarget());
        AppLogger.logDebug(TAG, "Insert Trial :: Value :: " + event.getTargetStart());

        return id;
    }

    /**
     * Upserts the goal for one calendar day: findGoalId matches any goal row whose date lies
     * between the start and the end of the day of event's date. If none matches, the row is
     * inserted and a failed insert throws; otherwise that row is overwritten and its id is looked
     * up again. Example: a goal stamped at 09:00 replaces one already saved at 00:00 on the same
     * day instead of adding a second row.
     */
    public long insertGoal(GoalRecord event) {
        long id;
        if (findGoalId(event) == -1) {
            id = writeDb.insert("goal", null, event.toContentValues());
            if (id < 0) {
                throw new IllegalStateException("Unable to insert into database");
            }
            AppLogger.logDebug(TAG, "Insert Goal :: id :: " + id);
            AppLogger.logDebug(TAG,
                    "Insert Goal :: DATE :: " + DateUtils.formatFullDate(event.getDate()));
            AppLogger.logDebug(TAG, "Insert Goal :: Step :: " + event.getStep());
            AppLogger.logDebug(TAG, "Insert Goal :: Sleep :: " + event.getSleep());
        } else {
            updateGoal(findGoalId(event), event);
            id = findGoalId(event);
        }
        return id;
    }

    /**
     * Upserts a pedometer row keyed on the exact timestamp, so two records one millisecond apart
     * become separate rows. The insert branch logs before it checks the result, and it throws
     * IllegalStateException when the insert fails.
     */
    public long insertPedometer(StepRecord pedometer) {
        long id;
        AppLogger.logVerbose(TAG, "Enter AddPedometer");

        if (findPedometerId(pedometer) == -1) {
            id = writeDb.insert("pedometer", null, pedometer.toContentValues());
            AppLogger.logDebug(TAG,
                    "Insert Pedometer :: DATE :: " + DateUtils.formatFullDate(pedometer.getTimestamp()));
            AppLogger.logDebug(TAG, "Insert Pedometer :: Step :: " + pedometer.getStep());
            AppLogger.logDebug(TAG, "Insert Pedometer :: Distance :: " + pedometer.getDistance());
            AppLogger.logDebug(TAG, "Insert Pedometer :: Calorie :: " + pedometer.getCalorie());
            AppLogger.logDebug(TAG, "Insert Pedometer :: Active :: " + pedometer.getActive());
            if (id < 0) {
                throw new IllegalStateException("Unable to insert into database");
            }
        } else {
            updatePedometer(findPedometerId(pedometer), pedometer);
            id = findPedometerId(pedometer);
        }
        return id;
    }

    /**
     * Same exact-timestamp upsert as insertPedometer, except that an existing row is accumulated
     * into unless fromHalfDayBoundary is true. The passed record is changed in place before the
     * update, so the caller's object ends up holding the summed totals.
     */
    public long savePedometer(StepRecord pedometer, boolean fromHalfDayBoundary) {
        long id;
        AppLogger.logVerbose(TAG, "Enter AddPedometer");

        if (findPedometerId(pedometer) == -1) {
            id = writeDb.insert("pedometer", null, pedometer.toContentValues());
            AppLogger.logDebug(TAG,
                    "Insert Pedometer :: DATE :: " + DateUtils.formatFullDate(pedometer.getTimestamp()));
            AppLogger.logDebug(TAG, "Insert Pedometer :: Step :: " + pedometer.getStep());
            AppLogger.logDebug(TAG, "Insert Pedometer :: Distance :: " + pedometer.getDistance());
            AppLogger.logDebug(TAG, "Insert Pedometer :: Calorie :: " + pedometer.getCalorie());
            AppLogger.logDebug(TAG, "Insert Pedometer :: Active :: " + pedometer.getActive());
            if (id < 0) {
                throw new IllegalStateException("Unable to insert into database");
            }
        } else {
            // Adds the stored step, calorie and distance totals to the incoming ones. Example:
            // stored 1200 steps and incoming 300 steps are written back as 1500 steps, and active
            // becomes 1 because the sum is above zero. getPedometerByDate uses the same exact-date
            // match as findPedometerId, so it reads the row that is about to be overwritten. With
            // fromHalfDayBoundary set, the incoming values simply replace the stored ones.
            if (!fromHalfDayBoundary) {
                // Accumulate onto the values already stored for this date
                StepRecord pedometerDB = getPedometerByDate(pedometer.getTimestamp());
                pedometer.setStep(pedometerDB.getStep() + pedometer.getStep());
                pedometer.setCalorie(pedometerDB.getCalorie() + pedometer.getCalorie());
                pedometer.setDistance(pedometerDB.getDistance() + pedometer.getDistance());
                if (pedometer.getStep() > 0) {
                    pedometer.setActive(1);
                }
            }
            updatePedometer(findPedometerId(pedometer), pedometer);
            id = findPedometerId(pedometer);
        }
        return id;
    }

    /**
     * Upserts a recent trophy keyed only on its type, so the table holds at most one row per type
     * through this method and a newer event of that type overwrites the older row. A failed insert
     * throws.
     */
    public long insertRecentTrophy(EventRecord event) {
        long id;
        if (findRecentTrophyId(event) == -1) {
            id = writeDb.insert("recent_trophy", null, event.toContentValues());
            if (id < 0) {
                throw new IllegalStateException("Unable to insert into database");
            }
            AppLogger.logDebug(TAG, "Insert RecentTrophy :: id :: " + id);
            AppLogger.logDebug(TAG, "Insert RecentTrophy :: DATE :: "
                    + DateUtils.formatFullDate(event.getTimestamp()));
            AppLogger.logDebug(TAG, "Insert RecentTrophy :: Type :: " + event.getType());
        } else {
            updateRecentTrophy(findRecentTrophyId(event), event);
            id = findRecentTrophyId(event);
        }
        return id;
    }

    /**
     * Appends a sleep summary row with no duplicate check and returns its id; a failed insert
     * throws.
     */
    public long insertSleep(SleepRecord sleep) {
        long key;
        AppLogger.logVerbose(TAG, "Enter AddSleep");
        // Generate ContentValues to insert sleep data into sleep table
        key = writeDb.insert("sleep", null, sleep.toSummaryValues());
        if (key < 0) {
            throw new IllegalStateException("Unable to insert into database");
        }
        return key;
    }

    /**
     * Writes the end values of a sleep session onto the sleep_date row with the given _id, usually
     * one found by findSleepId. It returns the number of rows updated, so 0 means no row had that
     * id.
     */
    public long updateSleepEndTime(SleepRecord sleep, boolean isNoSleep, int columnId) {
        long key;
        AppLogger.logVerbose(TAG, "Enter UpdateSleepEndTime");
        key = writeDb.update("sleep_date", sleep.toEndValues(isNoSleep), "_id = " + columnId, null);
        if (key < 0) {
            throw new IllegalStateException("Unable to insert into database");
        }
        return key;
    }

    /**
     * Saves today's step totals keyed on the exact date. Before the write, if the service exists,
     * has not received a device-changed event, and the main app object already holds a step-goal
     * tracker, that tracker is replaced with a fresh one loaded from this record. A tracker that
     * is still null is left null.
     */
    public long insertTodayPedo(StepRecord2 pedometer) {
        long id = -1;
        AppLogger.logVerbose(TAG, "Enter AddTodayPedo");

        if (ATrackerService.getInstance() != null) {
            if (!ATrackerService.getInstance().receivedDeviceChangedEvent) {
                if (ATrackerMain.getInstance() != null
                        && ATrackerMain.getInstance().stepGoalTracker != null) {
                    ATrackerMain.getInstance().stepGoalTracker = new StepGoalTracker(context);
                    ATrackerMain.getInstance().stepGoalTracker.loadDay(pedometer);
                } // atrackerMain null check
            } // receivedDeviceChangedEvent check
        } // atrackerService null check

        // A record with a date of zero or less is neither inserted nor updated when no row
        // matches, and the method then returns -1.
        if (findTodayPedoId(pedometer) == -1) {
            if (pedometer.getDate() > 0) {
                id = writeDb.insert("today_pedo", null, pedometer.toValues());

                AppLogger.logDebug(TAG, "Insert Today Pedo :: DATE :: "
                        + DateUtils.formatFullDate(pedometer.getDate()));
                AppLogger.logDebug(TAG, "Insert Today Pedo :: Step :: " + pedometer.getStep());
                AppLogger.logDebug(TAG, "Insert Today Pedo :: Distance :: "
                        + pedometer.getDistance());
                AppLogger.logDebug(TAG, "Insert Today Pedo :: Calorie :: "
                        + pedometer.getCalorie());
                AppLogger.logDebug(TAG, "Insert Today Pedo :: Active :: " + pedometer.getActive());
                if (id < 0) {
                    throw new IllegalStateException("Unable to insert into database");
                }
            }
        } else {
            updateTodayPedo(findTodayPedoId(pedometer), pedometer);
            id = findTodayPedoId(pedometer);
        }
        return id;
    }

    /**
     * Upserts today's sleep summary keyed on the exact date, then rebuilds the sleep trophy object
     * on the main app object when the service exists, has not received a device-changed event, and
     * a trophy object is already present. A failed insert throws before any rebuild.
     */
    public long insertTodaySleep(DaySleepInfo sleep) {
        long id;
        AppLogger.logVerbose(TAG, "Enter AddTodaySleep");

        if (findTodaySleepId(sleep) == -1) {
            id = writeDb.insert("today_sleep", null, sleep.toValues());

            AppLogger.logDebug(TAG,
                    "Insert Today Sleep :: DATE :: " + DateUtils.formatFullDate(sleep.getDate()));
            AppLogger.logDebug(TAG, "Insert Today Sleep :: Sleep :: " + sleep.getSleep());
            AppLogger.logDebug(TAG, "Insert Today Sleep :: Awake :: " + sleep.getAwake());
            AppLogger.logDebug(TAG,
                    "Insert Today Sleep :: Start Time :: "
                            + DateUtils.formatFullDate(sleep.getStart()));
            AppLogger.logDebug(TAG,
                    "Insert Today Sleep :: End Time :: " + DateUtils.formatFullDate(sleep.getEnd()));
            AppLogger.logDebug(TAG, "Insert Today Sleep :: Minute :: " + sleep.getMinute());
            if (id < 0) {
                throw new IllegalStateException("Unable to insert into database");
            }

            // The rebuild happens after the row is written: a new SleepTrophy is started for this
            // day and processRecords runs on it. After an insert, checkTrophies is skipped when
            // the sleep start equals noon of the current time.
            if (ATrackerService.getInstance() != null) {
                if (!ATrackerService.getInstance().receivedDeviceChangedEvent) {
                    AppLogger.logInfo(TAG, "AddTodaySleep: localeChanged");
                    if (ATrackerMain.getInstance() != null
                            && ATrackerMain.getInstance().deviceSettings != null) {
                        ATrackerMain.getInstance().deviceSettings = null;
                        ATrackerMain.getInstance().deviceSettings = new SleepTrophy(context);
                        ATrackerMain.getInstance().deviceSettings.startDay(sleep);
                        ATrackerMain.getInstance().deviceSettings.processRecords();
                        if (DateUtils.noonOf(Calendar.getInstance().getTimeInMillis()) != sleep.getStart()) {
                            ATrackerMain.getInstance().deviceSettings.checkTrophies();
                        }
                    } // atrackerMain null check
                } // receivedDeviceChangedEvent check
            } // atrackerService null check

        } else {
            // On the update path the same rebuild runs, but checkTrophies is always called. The id
            // is looked up again after the update because updateTodaySleep returns only a success
            // flag.
            updateTodaySleep(findTodaySleepId(sleep), sleep);
            if (ATrackerService.getInstance() != null) {
                if (!ATrackerService.getInstance().receivedDeviceChangedEvent) {
                    if (ATrackerMain.getInstance() != null
                            && ATrackerMain.getInstance().deviceSettings != null) {
                        ATrackerMain.getInstance().deviceSettings = null;
                        ATrackerMain.getInstance().deviceSettings = new SleepTrophy(context);
                        ATrackerMain.getInstance().deviceSettings.startDay(sleep);
                        ATrackerMain.getInstance().deviceSettings.processRecords();
                        ATrackerMain.getInstance().deviceSettings.checkTrophies();
                    } // atrackerMain null check
                } // receivedDeviceChangedEvent check
            } // atrackerService null check
            id = findTodaySleepId(sleep);
        }
        return id;
    }

    /**
     * Appends a trophy row with no duplicate check, throws when the insert fails, and returns the
     * new id.
     */
    public long insertTrophy(SleepEvent event) {
        long key = writeDb.insert("trophy", null, event.toValues());
        if (key < 0) {
            throw new IllegalStateException("Unable to insert into database");
        }
        AppLogger.logDebug(TAG, "Trophy :: id :: " + key);
        AppLogger.logDebug(TAG, "Trophy :: DATE :: " + DateUtils.formatFullDate(event.getDate()));
        AppLogger.logDebug(TAG, "Trophy :: Type :: " + event.getType());
        return key;
    }

    /**
     * Returns every recent trophy row, newest date first, or null when there are none.
     */
    public Cursor queryRecentTrophies() {
        Cursor cursor = readDb.query("recent_trophy", EventRecord.getColumns(), null, null, null,
                null, "date DESC");
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns the goal rows dated within the day of the given time, oldest first, or null when
     * there are none; the bounds match the ones findGoalId uses.
     */
    public Cursor queryGoalByDate(long time) {
        String searchClause = "date >= " + DateUtils.startOfDay(time) + " AND date <= "
                + DateUtils.endOfDay(time);
        Cursor cursor = readDb.query("goal", GoalRecord.getColumns(), searchClause, null, null,
                null,
                "date ASC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    /**
     * Loads the pedometer rows in the half-open range [curTime, nextTime) as StepRecords built
     * from columns 1 to 5. The query sorts newest first and the loop walks from the last row back
     * to the first, so the list comes out oldest first. Example: rows dated 10:00 and 11:00 give a
     * list holding 10:00 then 11:00. It returns null, never an empty list, when nothing matches.
     */
    public ArrayList<StepRecord> getPedometerList(long curTime, long nextTime) {
        ArrayList<StepRecord> pedometerList = new ArrayList<StepRecord>();
        String searchClause = "date >= " + curTime + " AND date < " + nextTime;
        Cursor pedometers = readDb.query("pedometer", StepRecord.getColumns(), searchClause, null,
                null,
                null,
                "date DESC");

        if ((pedometers == null) || (pedometers.getCount() == 0)) {
            if (pedometers != null) {
                pedometers.close();
            }
            return null;
        }

        pedometers.moveToLast();

        do {
            StepRecord newPedometer = new StepRecord(pedometers.getLong(1), pedometers.getInt(2),
                    pedometers
                    .getInt(3),
                    pedometers.getInt(4), pedometers.getInt(5));
            pedometerList.add(newPedometer);
        } while (pedometers.moveToPrevious());
        pedometers.close();

        if (pedometerList.size() == 0) {
            return null;
        }
        return pedometerList;
    }

    /**
     * Reports whether any trophy of the given type falls on the same day as time. Every row of
     * that type is fetched and compared in Java with DateUtils.isSameDay on column 1, walking from
     * the last row back, and the scan stops at the first match.
     */
    public boolean hasTrophyOnDate(long time, String type) {
        Cursor find = readDb.query("trophy", SleepEvent.getColumns(),
                "type=?", new String[] {
                    type
                }, null, null, null);
        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return false;
        }
        find.moveToLast();
        do {
            if (DateUtils.isSameDay(time, find.getLong(1))) {
                find.close();
                return true;
            }
        } while (find.moveToPrevious());
        find.close();
        return false;
    }

    /**
     * Replaces the data text of the sleep_sync_raw row with the given _id and returns true only
     * when exactly one row changed.
     */
    public boolean updateSleepSyncData(long date, int id, String data) {
        AppLogger.logVerbose(TAG, "Enter UpdateSleepSyncTable");
        ContentValues value = new ContentValues();
        value.put("data", data);
        return writeDb.update("sleep_sync_raw", value, "_id = " + id, null) == 1;
    }

    /**
     * Reports whether any sleep_date row has a date in the inclusive range [startTime, endTime].
     * The query already limits the dates, so the first row returned ends the scan with true; an
     * empty result or a null cursor gives false.
     */
    public boolean hasSleepInRange(long time, long startTime, long endTime) {
        boolean bResult = false;
        String searchClause = "date >= " + startTime + " and date <= " + endTime;
        Cursor query = readDb.query("sleep_date", SleepRecord.getDetailColumns(), searchClause,
                null, null, null,
                null);

        if (query == null) {
            bResult = false;
        } else {
            // moveToFirst runs before the count check, which is harmless on an empty cursor, and
            // the do-while body runs only when there is at least one row.
            query.moveToFirst();
            if (query.getCount() > 0) {
                do {
                    long DBtime = query.getLong(1);
                    AppLogger.logVerbose(TAG, "DBTime = " + DateUtils.formatFullDate(DBtime));
                    if ((DBtime >= startTime) && (DBtime <= endTime)) {
                        AppLogger.logVerbose(TAG, "DB 있다 쓸데없는 짓 하지마라");
                        bResult = true;
                        query.close();
                        return bResult;
                    }
                } while (query.moveToNext());
            }

            AppLogger.logVerbose(TAG, "DB 없쪄여~ 하고 싶은거 하세요");
            bResult = false;
            query.close();
        }

        return bResult;
    }

    /**
     * Overwrites the goal row with the given _id and returns true only when exactly one row
     * changed; an unknown id returns false.
     */
    public boolean updateGoal(long id, GoalRecord event) {
        AppLogger.logVerbose(TAG, "Enter UpdateGoal");
        AppLogger.logDebug(TAG, "Update Goal :: ID :: " + id);
        AppLogger.logDebug(TAG, "Update Goal :: Step :: " + event.getStep());
        AppLogger.logDebug(TAG,
                "Update Goal :: Date :: " + DateUtils.formatFullDate(event.getDate()));
        AppLogger.logDebug(TAG, "Update Goal :: Sleep :: " + event.getSleep());
        int rowCount = writeDb.update("goal", event.toContentValues(), "_id = " + id, null);
        return rowCount == 1;
    }

    /**
     * Overwrites the pedometer row with the given _id with the record's values and returns true
     * only when exactly one row changed.
     */
    public boolean updatePedometer(long id, StepRecord event) {
        AppLogger.logVerbose(TAG, "Enter UpdatePedometer");
        AppLogger.logDebug(TAG, "Update Pedometer :: ID :: " + id);
        AppLogger.logDebug(TAG,
                "Update Pedometer :: DATE :: " + DateUtils.formatFullDate(event.getTimestamp()));
        AppLogger.logDebug(TAG, "Update Pedometer :: Step :: " + event.getStep());
        AppLogger.logDebug(TAG, "Update Pedometer :: Distance :: " + event.getDistance());
        AppLogger.logDebug(TAG, "Update Pedometer :: Calorie :: " + event.getCalorie());

        int rowCount = writeDb.update("pedometer", event.toContentValues(), "_id = " + id, null);
        return rowCount == 1;
    }

    /**
     * Overwrites the recent trophy row with the given _id and returns true only when exactly one
     * row changed.
     */
    public boolean updateRecentTrophy(long id, EventRecord event) {
        AppLogger.logVerbose(TAG, "Enter UpdateRecentTrophy");
        AppLogger.logDebug(TAG, "Update RecentTrophy :: ID :: " + id);
        AppLogger.logDebug(TAG,
                "Update RecentTrophy :: Date :: " + DateUtils.formatFullDate(event.getTimestamp()));
        AppLogger.logDebug(TAG, "Update RecentTrophy :: Type :: " + event.getType());
        int rowCount = writeDb.update("recent_trophy", event.toContentValues(), "_id = " + id, null);
        return rowCount == 1;
    }

    /**
     * Overwrites the sleep summary row with the given _id and returns true only when exactly one
     * row changed.
     */
    public boolean updateSleep(long id, SleepRecord event) {
        AppLogger.logVerbose(TAG, "Enter UpdateSleep");
        // Generate ContentValues to update match sleep data
        int rowCount = writeDb.update("sleep", event.toSummaryValues(), "_id = " + id, null);
        return rowCount == 1;
    }

    /**
     * Overwrites the today_pedo row with the given _id and returns true only when exactly one row
     * changed.
     */
    public boolean updateTodayPedo(long id, StepRecord2 event) {
        AppLogger.logVerbose(TAG, "Enter UpdateTodayPedo");
        AppLogger.logDebug(TAG, "Update Today Pedo :: ID :: " + id);
        AppLogger.logDebug(TAG,
                "Update Today Pedo :: DATE :: " + DateUtils.formatFullDate(event.getDate()));
        AppLogger.logDebug(TAG, "Update Today Pedo :: Step :: " + event.getStep());
        AppLogger.logDebug(TAG, "Update Today Pedo :: Distance :: " + event.getDistance());
        AppLogger.logDebug(TAG, "Update Today Pedo :: Calorie :: " + event.getCalorie());
        AppLogger.logDebug(TAG, "Update Today Pedo :: Active :: " + event.getActive());
        int rowCount = writeDb.update("today_pedo", event.toValues(), "_id = " + id, null);
        return rowCount == 1;
    }

    /**
     * Overwrites the today_sleep row with the given _id and returns true only when exactly one row
     * changed.
     */
    public boolean updateTodaySleep(long id, DaySleepInfo event) {
        AppLogger.logVerbose(TAG, "Enter UpdateTodaySleep");
        AppLogger.logDebug(TAG, "Update Today Sleep :: ID :: " + id);
        AppLogger.logDebug(TAG,
                "Update Today Sleep :: DATE :: " + DateUtils.formatFullDate(event.getDate()));
        AppLogger.logDebug(TAG, "Update Today Sleep :: Sleep :: " + event.getSleep());
        AppLogger.logDebug(TAG, "Update Today Sleep :: Awake :: " + event.getAwake());
        AppLogger.logDebug(TAG,
                "Update Today Sleep :: Start Time :: "
                        + DateUtils.formatFullDate(event.getStart()));
        AppLogger.logDebug(TAG,
                "Update Today Sleep :: End Time :: " + DateUtils.formatFullDate(event.getEnd()));
        AppLogger.logDebug(TAG, "Update Today Sleep :: Minute :: " + event.getMinute());
        // Generate ContentValues to update match sleep data
        int rowCount = writeDb.update("today_sleep", event.toValues(), "_id = " + id, null);
        return rowCount == 1;
    }

    // Returns 1 if the matching entry already has an end time, 0 if it does not,
    // 2 if no entry matches and -1 if the query failed
    public int getSleepStatus(long endTime, long startTime, long endTime2) {
        // Starts from "no match", so a range with no rows, or with only rows whose status column
        // is neither 0 nor 1, falls through to 2.
        int bResult = 2;
        // Rows are limited to the inclusive range [startTime, endTime2].
        String searchClause = "date >= " + startTime + " and date <= " + endTime2;
        Cursor query = readDb.query("sleep_date", SleepRecord.getDetailColumns(), searchClause,
                null, null, null,
                null);

        if (query == null) {
            bResult = -1;
        } else {
            query.moveToFirst();
            if (query.getCount() > 0) {
                do {
                    long DBtime = query.getLong(1);
                    AppLogger.logDebug(TAG, "DBTime = " + DBtime);
                    if ((DBtime >= startTime) && (DBtime <= endTime2)) {
                        // Column 4 holds the end-time status. A value other than 0 or 1 is skipped
                        // and the scan goes on to the next row.
                        long DBstatus = query.getLong(4);
                        if (DBstatus == 1) {
                            AppLogger.logInfo(TAG, "DB에 해당 정보의 Start time 을 찾았고 End 시간이 있어 업데이트");
                            bResult = 1;
                            query.close();
                            return bResult;
                        } else if (DBstatus == 0) {
                            AppLogger.logInfo(TAG, "DB에 해당 정보의 Start time 을 찾았고 End 시간을 신규로 적어 넣습니다");
                            bResult = 0;
                            query.close();
                            return bResult;
                        }
                    }
                } while (query.moveToNext());
            }

            AppLogger.logVerbose(TAG, "DB에 아무 정보도 없는데 End 시간이 날아 왔다. 비정상 루틴");
            bResult = 2;
            query.close();
        }

        return bResult;
    }

    /**
     * Finds the goal row for the calendar day of event's date and returns the _id of the last row
     * the query yields, or -1 when there is none. It is the lookup insertGoal uses to decide
     * between insert and update.
     */
    public long findGoalId(GoalRecord event) {
        String searchClause = "date >= " + DateUtils.startOfDay(event.getDate()) + " AND date <= "
                + DateUtils.endOfDay(event.getDate());
        Cursor find = readDb.query("goal", GoalRecord.getColumns(), searchClause, null, null, null,
                null);

        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return -1;
        }

        find.moveToLast();
        long id = find.getLong(0);
        find.close();
        return id;
    }

    /**
     * Returns the _id of the first pedometer row whose date exactly equals the record's timestamp,
     * or -1 when there is none.
     */
    public long findPedometerId(StepRecord event) {
        Cursor find = readDb.query("pedometer", StepRecord.getColumns(),
                "date = " + event.getTimestamp(), null, null, null, null);
        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return -1;
        }
        find.moveToFirst();
        long id = find.getLong(0);
        find.close();

        return id;
    }

    /**
     * Returns the _id of the first recent trophy row with the record's type, bound as an argument,
     * or -1 when there is none.
     */
    public long findRecentTrophyId(EventRecord event) {
        String type = event.getType();
        Cursor find = readDb.query("recent_trophy", EventRecord.getColumns(), "type=?",
                new String[] {
                        type
                }, null, null, null, null);
        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return -1;
        }
        find.moveToFirst();
        long id = find.getLong(0);
        find.close();
        return id;
    }

    /**
     * Opens a sleep session by inserting its start values into sleep_date. That row is later
     * located by findSleepId or getSleepStatus and completed through updateSleepEndTime. A failed
     * insert throws.
     */
    public long insertSleepStartTime(SleepRecord sleep) {
        long key;
        AppLogger.logVerbose(TAG, "Enter AddSleepStartTime");

        // Generate ContentValues to insert sleep start data into sleep_date table
        key = writeDb.insert("sleep_date", null, sleep.toStartValues());
        if (key < 0) {
            throw new IllegalStateException("Unable to insert into database");
        }
        return key;
    }

    /**
     * Returns the _id of the first today_pedo row whose date exactly equals the record's date, or
     * -1 when there is none.
     */
    public long findTodayPedoId(StepRecord2 event) {
        Cursor find = readDb.query("today_pedo", StepRecord2.getColumns(),
                "date = " + event.getDate(), null, null, null, null);
        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return -1;
        }
        find.moveToFirst();
        long id = find.getLong(0);
        find.close();

        return id;
    }

    /**
     * Returns the _id of the first today_sleep row whose date exactly equals the record's date, or
     * -1 when there is none.
     */
    public long findTodaySleepId(DaySleepInfo event) {
        Cursor find = readDb.query("today_sleep", DaySleepInfo.getColumns(),
                "date = " + event.getDate(), null, null, null, null);
        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return -1;
        }
        find.moveToFirst();
        long id = find.getLong(0);
        find.close();

        return id;
    }

    /**
     * Returns the date in column 1 of the newest trophy of the given type, or 0 when that type has
     * no trophy.
     */
    public long getLastTrophyTime(String type) {
        Cursor find = readDb.query("trophy", SleepEvent.getColumns(),
                "type=?", new String[] {
                    type
                }, null, null, "date DESC");
        if ((find == null) || (find.getCount() == 0)) {
            if (find != null) {
                find.close();
            }
            return 0;
        }
        find.moveToFirst();
        long time = find.getLong(1);
        find.close();
        return time;
    }

    /**
     * Returns every trophy row newest first, using _id descending to order trophies that share a
     * date, or null when the table is empty.
     */
    public Cursor queryTrophies() {
        Cursor cursor = readDb.query("trophy", SleepEvent.getColumns(), null, null, null, null,
                "date DESC ,_id DESC");
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the pedometer rows whose date lies in the inclusive range between the two times,
     * after both are converted with DateUtils.toMillis, newest first; null when nothing matches.
     */
    public Cursor queryPedometerPeriod(long startTime, long endTime) {
        AppLogger.logVerbose(TAG, "Enter getGoalPeriodStep");
        Cursor cursor = null;

        String searchClause = "date >= " + DateUtils.toMillis(startTime) + " AND date <= "
                + DateUtils.toMillis(endTime);
        cursor = readDb.query("pedometer", StepRecord.getColumns(), searchClause, null, null,
                null, "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Appends a raw sleep-sync row, storing the time as a decimal string in the date column. It
     * throws when the insert fails.
     */
    public void insertSleepSyncData(long time, String data) {
        AppLogger.logVerbose(TAG, "Enter AddSleepSyncTable");

        ContentValues values = new ContentValues();
        values.put("date", String.valueOf(time));
        values.put("data", data);
        long key = writeDb.insert("sleep_sync_raw", null, values);
        if (key < 0) {
            throw new IllegalStateException("Unable to insert into Sleep Sync Table");
        }
    }

    /**
     * Returns every goal dated at or after startTime as an array ordered newest first, or null
     * when there is none. The query sorts oldest first and the loop walks from the last row back,
     * which reverses it. Example: goals on the 1st, 2nd and 3rd come out as 3rd, 2nd, 1st. Each
     * record is built from column 1 as date, column 2 as step and column 3 as sleep.
     */
    public GoalRecord[] getGoalsFrom(long startTime) {
        String tableName = "goal";
        String whereClause = "date >= " + startTime;
        GoalRecord[] goalHistory = null;
        ArrayList<GoalRecord> goalList = new ArrayList<GoalRecord>();
        Cursor cursor = readDb.query(tableName, GoalRecord.getColumns(), whereClause, null, null,
                null, "date ASC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            goalHistory = null;
        } else {
            cursor.moveToLast();
            do {
                GoalRecord goalRecord = new GoalRecord(cursor.getLong(1), cursor.getInt(2),
                        cursor.getString(3));
                AppLogger.logDebug(TAG, "GOAL :: TIME : " + goalRecord.getDate() + " GOAL STEP : "
                        + goalRecord.getStep() + " GOAL SLEEP : " + goalRecord.getSleep());
                goalList.add(goalRecord);
            } while (cursor.moveToPrevious());

            goalHistory = goalList.toArray(new GoalRecord[goalList.size()]);
            cursor.close();
        }
        return goalHistory;
    }

    /**
     * Returns the _id of the first sleep_date row with a date in the inclusive range [startTime,
     * endTime], narrowed to int by the cast, or -1 when there is none or the cursor is null.
     */
    public int findSleepId(long time, long startTime, long endTime) {
        int Id = -1;
        String searchClause = "date >= " + startTime + " and date <= " + endTime;
        Cursor query = readDb.query("sleep_date", SleepRecord.getDetailColumns(), searchClause,
                null, null, null,
                null);

        if (query == null) {
            Id = -1;
        } else {
            query.moveToFirst();
            if (query.getCount() > 0) {
                do {
                    long DBtime = query.getLong(1);
                    AppLogger.logDebug(TAG, "DBTime = " + DBtime);
                    if ((DBtime >= startTime) && (DBtime <= endTime)) {
                        AppLogger.logDebug(TAG,
                                "DB에 해당 정보의 Start time 을 찾았고 End 시간이 있어 업데이트, ID 반환합니다 : "
                                        + query.getLong(0));
                        Id = (int)query.getLong(0);
                        query.close();
                        return Id;
                    }
                } while (query.moveToNext());
            }
            query.close();
            Id = -1;
        }
        return Id;
    }

    /**
     * Returns column 2 of the goal row whose date exactly equals DateUtils.toMillis(time), or -1
     * when there is none. Any time other than the stored one therefore misses the row, unlike
     * findGoalId's day range. The finally block closes the cursor even if the read throws.
     */
    public long getGoalStep(long time) {
        Cursor cursor = readDb.query("goal", GoalRecord.getColumns(),
                "date = " + DateUtils.toMillis(time), null, null, null, null);
        long step = -1;
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            step = -1;
        } else {
            try {
                cursor.moveToFirst();
                step = cursor.getLong(2);
            } finally {
                cursor.close();
            }
        }

        return step;
    }

    /**
     * Looks up a sleep summary row by the record's date string, placed unquoted in the clause. It
     * returns that row's _id read through the column name, 0 when no row matches, and -1 only when
     * the query gives no cursor.
     */
    public long findSleepIdByDate(SleepRecord event) {
        long id = 0;
        Cursor find = readDb.query("sleep", SleepRecord.getColumns(),
                "date = " + event.getDateString(), null, null, null, null);
        if (find == null) {
            id = -1;
        } else {
            find.moveToFirst();
            AppLogger.logVerbose(TAG, "sleep id cursor " + find.getCount());
            if (find.getCount() > 0) {
                id = find.getLong(find.getColumnIndex("_id"));
                find.close();
            } else {
                find.close();
            }
        }

        return id;
    }

    /**
     * Returns every goal row oldest first, or null when the table is empty.
     */
    public Cursor queryGoals() {
        Cursor cursor = null;
        cursor = readDb.query("goal", GoalRecord.getColumns(),
                null, null, null, null, "date ASC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Loads the raw sync rows in the half-open range [toMillis(startTime), toMillis(endTime))
     * oldest first, walking the newest-first cursor backwards, and converts each stored date back
     * with DateUtils.fromMillis. An empty range gives an empty list rather than null.
     */
    public ArrayList<SyncRawRecord> getSyncRecords(long startTime, long endTime) {
        Cursor cursor = readDb.query("sleep_sync_raw", SyncRawRecord.getColumns(),
                "date >= " + DateUtils.toMillis(startTime) + " and date < "
                        + DateUtils.toMillis(endTime), null, null, null,
                "date DESC");

        ArrayList<SyncRawRecord> records = new ArrayList<SyncRawRecord>();
        if ((cursor == null) || (cursor.getCount() <= 0)) {
            if (cursor != null) {
                cursor.close();
            }
            return records;
        }

        cursor.moveToLast();
        do {
            // Each character of the stored data is one digit
            String dataStr = cursor.getString(2);
            // Each character of the data becomes one array element. Example: "0123" becomes {0, 1,
            // 2, 3}. The first character that is not a digit closes the cursor and makes the whole
            // method return null, dropping the rows already parsed.
            int[] data = new int[dataStr.length()];

            for (int i = 0; i < dataStr.length(); i++) {
                try {
                    data[i] = Integer.parseInt("" + dataStr.charAt(i));
                } catch (NumberFormatException e) {
                    cursor.close();
                    AppLogger.logError(TAG, "There is not number in character");
                    return null;
                }
            }
            records.add(new SyncRawRecord(DateUtils.fromMillis(cursor.getLong(1)), data));
        } while (cursor.moveToPrevious());

        cursor.close();
        return records;
    }

    /**
     * Returns every trial row in the order the query yields, or null when the table is empty.
     */
    public Cursor queryTrials() {
        Cursor cursor = readDb.query("trial", TrialRecord.getColumns(), null, null, null, null,
                null);

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the sleep summary rows whose date equals the record's date string, in the order the
     * query yields, each built from columns 1 to 3. The list is empty when nothing matches, and it
     * is null only when the query gives no cursor.
     */
    public LinkedList<SleepRecord> getSleepsByDate(SleepRecord event) {
        LinkedList<SleepRecord> sleepList = null;
        Cursor cursor = readDb.query("sleep", SleepRecord.getColumns(),
                "date = " + event.getDateString(), null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            AppLogger.logVerbose(TAG, "sleep list cursor " + cursor.getCount());
            sleepList = new LinkedList<SleepRecord>();
            if (cursor.getCount() != 0) {
                do {
                    SleepRecord sleepRecord = new SleepRecord(cursor.getLong(1), cursor.getInt(2),
                            cursor.getInt(3));
                    sleepList.add(sleepRecord);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return sleepList;
    }

    /**
     * Returns column 3, the sleep value, of the goal row whose date exactly equals
     * DateUtils.toMillis(day), or null when there is none.
     */
    public String getGoalString(long day) {
        Cursor cursor = readDb.query("goal", GoalRecord.getColumns(),
                "date = " + DateUtils.toMillis(day), null, null, null, null);
        String sleepTime = null;
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            sleepTime = null;
        } else {
            cursor.moveToFirst();
            sleepTime = cursor.getString(3);
            cursor.close();
        }

        return sleepTime;
    }

    /**
     * Returns every today_pedo row newest first, or null when the table is empty.
     */
    public Cursor queryTodayPedos() {
        Cursor cursor = null;
        cursor = readDb.query("today_pedo", StepRecord2.getColumns(), null, null, null, null,
                "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the pedometer rows dated at or after time, used as given without conversion, newest
     * first; null when nothing matches.
     */
    public Cursor queryPedometersFrom(long time) {
        String searchClause = "date >= " + time;
        Cursor cursor = null;
        cursor = readDb.query("pedometer", StepRecord.getColumns(), searchClause, null, null,
                null,
                "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns every today_sleep row newest first, or null when the table is empty.
     */
    public Cursor queryTodaySleeps() {
        Cursor cursor = null;
        cursor = readDb.query("today_sleep", DaySleepInfo.getColumns(), null, null, null, null,
                "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Open-ended form of getPedometerList: the rows dated at or after startTime are returned as a
     * list ordered oldest first, or null when there is none.
     */
    public ArrayList<StepRecord> getPedometersFrom(long startTime) {
        ArrayList<StepRecord> pedometerList = new ArrayList<StepRecord>();
        String searchClause = "date >= " + startTime;
        Cursor cursor = readDb.query("pedometer", StepRecord.getColumns(), searchClause, null,
                null, null, "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        cursor.moveToLast();
        do {
            pedometerList.add(new StepRecord(cursor.getLong(1), cursor.getInt(2), cursor.getInt(3),
                    cursor.getInt(4), cursor.getInt(5)));
        } while (cursor.moveToPrevious());

        cursor.close();
        return (pedometerList.size() == 0) ? null : pedometerList;
    }

    /**
     * Logs the id, date and columns 2 and 3 of every pedometer row and returns the open cursor,
     * which is then positioned after the last row; the caller must reposition it before reading
     * and must close it. It returns null when the table is empty.
     */
    public Cursor logAllPedometers() {
        Cursor pedometers = readDb.query("pedometer", StepRecord.getColumns(),
                null, null, null, null, "date DESC");

        if ((pedometers == null) || (pedometers.getCount() == 0)) {
            if (pedometers != null) {
                pedometers.close();
            }
            pedometers = null;
        } else {
            pedometers.moveToFirst();
            do {
                AppLogger.logDebug(TAG,
                        "aaaa cursor.getLong(0) = " + pedometers.getLong(0) + " getLong(1) = "
                                + DateUtils.formatFullDate(pedometers.getLong(1)) + " getLong(2) = "
                                + pedometers.getLong(2) + " getLong(3) = " + pedometers.getLong(3));
            } while (pedometers.moveToNext());
        }
        return pedometers;
    }

    /**
     * Returns the pedometer record whose date exactly equals time, built from the last matching
     * row, or null when there is none. savePedometer uses it to read the totals it adds to.
     */
    public StepRecord getPedometerByDate(long time) {
        String searchClause = "date = " + time;
        Cursor pedometers = readDb.query("pedometer", StepRecord.getColumns(), searchClause, null,
                null, null, "date DESC");
        StepRecord pedometer = null;

        if ((pedometers == null) || (pedometers.getCount() == 0)) {
            if (pedometers != null) {
                pedometers.close();
            }
            pedometer = null;
        } else {
            pedometers.moveToLast();
            pedometer = new StepRecord(pedometers.getLong(1), pedometers.getInt(2),
                    pedometers.getInt(3), pedometers.getInt(4), pedometers.getInt(5));
            pedometers.close();
        }

        return pedometer;
    }

    /**
     * Returns the date of the newest pedometer row, or -1 when the table is empty.
     */
    public long getLastPedometerTime() {
        Cursor cursor = readDb.query("pedometer", StepRecord.getColumns(),
                null, null, null, null, "date DESC");
        long lastTime = -1;
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            lastTime = -1;
        } else {
            cursor.moveToFirst();
            lastTime = cursor.getLong(1);
            cursor.close();
            AppLogger.logDebug(TAG, "[getLastPedometerDataTime]: lastTime : "
                    + DateUtils.formatFullDate(lastTime));
        }
        return lastTime;
    }

    /**
     * Returns the today_pedo rows dated strictly before time, newest first; null when nothing
     * matches.
     */
    public Cursor queryTodayPedosBefore(long time) {
        String searchClause = "date < " + time;
        Cursor cursor = null;
        cursor = readDb.query("today_pedo", StepRecord2.getColumns(), searchClause, null, null,
                null,
                "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns every raw sync row newest first, or null when the table is empty.
     */
    public Cursor querySyncRecords() {
        Cursor cursor = null;
        cursor = readDb.query("sleep_sync_raw", SyncRawRecord.getColumns(), null, null, null, null,
                "date DESC");

        if ((cursor == null) || (cursor.getCount() <= 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the today_sleep rows dated at or before the next half-day boundary after time,
     * converted with DateUtils.toMillis, newest first; null when nothing matches.
     */
    public Cursor queryTodaySleepsUntil(long time) {
        String searchClause = "date <= " + DateUtils.toMillis(DateUtils.nextHalfDayBoundary(time));
        Cursor cursor = null;
        cursor = readDb.query("today_sleep", DaySleepInfo.getColumns(), searchClause, null, null,
                null,
                "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the pedometer rows within that day's 00:00 to 23:59 window, both bounds inclusive
     * after DateUtils.toMillis, newest first; null when nothing matches.
     */
    public Cursor query24HourPedometers(long time) {
        AppLogger.logVerbose(TAG, "Enter cursorGet24Hour");
        Cursor cursor = null;
        String searchClause = null;
        // Both bounds are cut from the local day of time with the deprecated Date setters, which
        // leave the seconds and milliseconds of time in place. Example: for 14:37:25.500 the range
        // runs from 00:00:25.500 to 23:59:25.500 of that day.
        Date endDate = new Date(time);
        Date startDate = new Date(time);
        endDate.setHours(23);
        endDate.setMinutes(59);
        startDate.setHours(0);
        startDate.setMinutes(0);

        searchClause = "date <= " + DateUtils.toMillis(endDate.getTime()) + " AND date >= "
                + DateUtils.toMillis(startDate.getTime());

        cursor = readDb.query("pedometer", StepRecord.getColumns(), searchClause, null, null,
                null, "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns all pedometer rows dated up to 23:59 on the local day of time, newest first, with
     * the same seconds carry-over as query24HourPedometers; null when nothing matches.
     */
    public Cursor queryPedometersUntil(long time) {
        Cursor cursor = null;
        String searchClause = null;
        Date tempDate = new Date(time);
        tempDate.setHours(23);
        tempDate.setMinutes(59);
        searchClause = "date <= " + DateUtils.toMillis(tempDate.getTime());

        cursor = readDb.query("pedometer", StepRecord.getColumns(), searchClause, null, null,
                null, "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns all goal rows dated up to 23:59 on the local day of time, newest first; null when
     * nothing matches.
     */
    public Cursor queryGoalsUntil(long time) {
        Cursor cursor = null;
        String searchClause = null;
        Date tempDate = new Date(time);
        tempDate.setHours(23);
        tempDate.setMinutes(59);
        searchClause = "date <= " + DateUtils.toMillis(tempDate.getTime());

        cursor = readDb.query("goal", GoalRecord.getColumns(), searchClause, null, null,
                null, "date DESC");

        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * Reads the today_pedo row whose date exactly equals day into a Bundle under the keys STEP,
     * DIS and CAL, taken from columns 2, 3 and 4. It returns null, not an empty bundle, when there
     * is no such row.
     */
    public Bundle getTodayPedoBundle(long day) {
        Bundle bundle = null;
        int step = 0;
        int distance = 0;
        int calories = 0;
        String searchClause = "date = " + day;

        AppLogger.logDebug(TAG, "[getTodayPedo] get time is " + day);
        Cursor cursor = readDb.query("today_pedo", StepRecord2.getColumns(), searchClause, null,
                null,
                null,
                "date DESC");
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            cursor.moveToFirst();
            bundle = new Bundle();
            step = cursor.getInt(2);
            distance = cursor.getInt(3);
            calories = cursor.getInt(4);
            bundle.putInt("STEP", step);
            bundle.putInt("DIS", distance);
            bundle.putInt("CAL", calories);
            AppLogger.logDebug(TAG, "[getTodayPedo] STEP : " + step + " DISTANCE : " + distance
                    + " CALORIES : " + calories);
            cursor.close();
        }

        return bundle;
    }

    /**
     * Logs every sleep summary row and returns the open cursor positioned after the last row, or
     * null when the table is empty. The time argument does not narrow the query, because the
     * clause is null.
     */
    public Cursor logAllSleeps(long time) {
        Cursor cursor = null;
        String searchClause = null;

        cursor = readDb.query("sleep", SleepRecord.getColumns(), searchClause, null, null, null,
                "date DESC");
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        } else {
            cursor.moveToFirst();
            do {
                AppLogger.logDebug(TAG,
                        "aaaa cursor.getLong(0) = " + cursor.getLong(0) + " getLong(1) = "
                                + DateUtils.formatFullDate(cursor.getLong(1)) + " getLong(2) = "
                                + cursor.getLong(2) + " getLong(3) = " + cursor.getLong(3));
            } while (cursor.moveToNext());
        }
        return cursor;
    }

    /**
     * Reads the raw sync rows dated from the start of the hour of time up to, but not including,
     * the end of that hour. Because the loop runs from the last row back to the first of a
     * newest-first cursor, the values it keeps come from the newest row: code is that row's _id
     * and label is its data text. It returns null only when the query gives no cursor; an hour
     * with no rows leaves result as newly constructed.
     */
    public LabeledValue getSyncData(long time) {
        Cursor cursor = readDb.query("sleep_sync_raw", SyncRawRecord.getColumns(),
                "date >= " + DateUtils.startOfHour(time) + " and date < "
                        + DateUtils.endOfHour(time), null, null, null,
                "date DESC");

        LabeledValue result = new LabeledValue();

        if (cursor == null) {
            AppLogger.logError("Sync DB", "Sync Table is null TT");
            return null;
        } else {
            AppLogger.logInfo("Sync DB", "Sync Table is great !!");
            cursor.moveToLast();

            if (cursor.getCount() > 0) {
                do {
                    result.code = cursor.getInt(0);
                    result.label = cursor.getString(2);
                } while (cursor.moveToPrevious());
            }

            cursor.close();
        }
        return result;
    }

    /**
     * Returns the raw sync rows dated at or after startTime, used without toMillis conversion,
     * ordered oldest first, and logs each one. Unlike getSyncRecords it keeps the data as text, so
     * nothing is parsed and no row can cause a null result; no match gives an empty list.
     */
    public ArrayList<SyncRawRecord> getSyncRecordsFrom(long startTime) {
        AppLogger.logDebug(TAG,
                "[GetSyncTableCursorString] : startTime = " + startTime);
        Cursor cursor = readDb.query("sleep_sync_raw", SyncRawRecord.getColumns(),
                "date >= " + startTime, null, null, null,
                "date DESC");

        ArrayList<SyncRawRecord> result = new ArrayList<SyncRawRecord>();

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToLast();

            do {
                result.add(new SyncRawRecord(cursor.getLong(1), cursor.getString(2)));
            } while (cursor.moveToPrevious());
            cursor.close();

            int nSize = result.size();
            for (int i = 0; i < nSize; i++) {
                AppLogger.logDebug(TAG,
                        "[GetSyncTableCursorString] : Sync Table Set = "
                                + DateUtils.formatFullDate(result.get(i).getDate())
                                + " Real Data = " + result.get(i).getData());
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the raw sync rows dated at or after DateUtils.toMillis(date), newest first; null
     * when nothing matches.
     */
    public Cursor querySyncRecordsFrom(long date) {
        Cursor cursor = readDb.query("sleep_sync_raw", SyncRawRecord.getColumns(),
                "date >= " + DateUtils.toMillis(date), null, null, null, "date DESC");

        if ((cursor == null) || (cursor.getCount() <= 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

}
