/*
 * SQLiteOpenHelper calls onCreate when the database file is first made, and onUpgrade when the
 * version passed to the constructor is higher than the stored one.
 */
package com.calbetro.wellet.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's local database, which holds the read marks of ReadHistory.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE read_history (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " update_at TEXT, user_seq TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with all its read marks and then builds it again empty.
        db.execSQL("DROP TABLE IF EXISTS read_history");
        onCreate(db);
    }
}
