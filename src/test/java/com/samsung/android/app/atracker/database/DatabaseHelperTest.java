package com.samsung.android.app.atracker.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void pedometerRowIsStoredAndReadBack() {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", 1000L);
        values.put("step", 120);
        db.insert("pedometer", null, values);
        Cursor c = db.rawQuery("SELECT step, distance FROM pedometer WHERE date = ?", new String[] {"1000"});
        c.moveToFirst();
        assertEquals(120, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();
    }
}
