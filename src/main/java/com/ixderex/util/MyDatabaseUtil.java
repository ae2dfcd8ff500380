/*
 * Opens the film database through SQLiteOpenHelper and checks whether a named table exists.
 * onCreate and onUpgrade are empty, so this helper never builds or migrates a schema.
 */
package com.ixderex.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local film database. Its tables come with the data, so there is nothing to create. */
public class MyDatabaseUtil extends SQLiteOpenHelper {

    public MyDatabaseUtil(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean tabIsExist(SQLiteDatabase db, String table) {
        if (db == null || table == null) {
            return false;
        }
        // The name is passed as a bound argument, so it is matched literally; the cursor closes on
        // exit, and a null database or table gives false before any query.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        }
    }
}
