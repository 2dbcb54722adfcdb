/*
 * Stores per-user read marks in the SQLite table read_history, keyed by an update_at string. Each
 * instance is bound to one database handle and one user value at construction, and every delete
 * and query filters by that user. addReadHistory replaces any mark with the same value,
 * getAllEventByDay counts matching marks, and clearAllDataByUser removes all of that user's rows.
 */
package com.calbetro.wellet.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ReadHistory {

    private String userSeq;

    private static final String TB_READ_HISTORY = "read_history";
    private static final String COLUMN_CREATE_ID = "id";
    private static final String COLUMN_UPDATE_AT = "update_at";
    private static final String COLUMN_USER_SEQ = "user_seq";

    /**
     * Projection for the count query; only the row count is read, so this list changes nothing
     * that is returned.
     */
    private static final String COLUMNS[] = new String[]{
            COLUMN_CREATE_ID,
            COLUMN_UPDATE_AT,
            COLUMN_USER_SEQ};

    SQLiteDatabase mDb;

    public ReadHistory(SQLiteDatabase db, String userSeq) {
        this.mDb = db;
        this.userSeq = userSeq;
    }

    public long addReadHistory(String updateAt) {
        // This user's rows with the same update_at are removed first, so repeated calls leave one
        // row per value instead of duplicates, and other users' marks stay.
        mDb.delete(TB_READ_HISTORY, COLUMN_UPDATE_AT + " = ? AND " + COLUMN_USER_SEQ + " = ?",
                new String[]{String.valueOf(updateAt), String.valueOf(userSeq)});

        ContentValues data = new ContentValues();
        data.put(COLUMN_UPDATE_AT, updateAt);
        data.put(COLUMN_USER_SEQ, userSeq);
        // insert returns the new row ID, or -1 if the row could not be written.
        return mDb.insert(TB_READ_HISTORY, null, data);
    }

    /**
     * Counts this user's rows whose update_at equals the argument exactly; because addReadHistory
     * deletes before inserting, marks written through it give 0 or 1.
     */
    public int getAllEventByDay(String updateAt) {
        Cursor cursor = mDb.query(TB_READ_HISTORY, COLUMNS,
                COLUMN_UPDATE_AT + " = ?" + " AND "
                + COLUMN_USER_SEQ + " = ?",
                new String[]{String.valueOf(updateAt), String.valueOf(userSeq)},
                null, null,
                COLUMN_CREATE_ID);
        int count = cursor.getCount();
        // The cursor is closed before returning the count, so no cursor outlives the call.
        cursor.close();
        return count;
    }

    /**
     * Only rows whose user_seq matches this instance's value are deleted.
     */
    public void clearAllDataByUser() {
        mDb.delete(TB_READ_HISTORY, COLUMN_USER_SEQ + " = ?", new String[]{String.valueOf(userSeq)});
    }

}
