/*
 * Keeps two lists of file paths, a blacklist and a whitelist, in separate SQLite tables of one
 * database file. Callers add a path with an insert method and read a list back as a cursor in
 * insertion order.
 */
package com.lorbevel.smartclean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String BLACKLIST = "blacklist";
    private static final String WHITELIST = "whitelist";

    public DatabaseHelper(Context context) {
        // onUpgrade does nothing, so raising this version alone leaves existing tables as they
        // are.
        super(context, "smartclean.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique constraint on path, so the same path inserted twice gives two rows.
        // Column 0 is id and column 1 is path, which callers read with getString(1).
        db.execSQL("CREATE TABLE " + BLACKLIST + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT)");
        db.execSQL("CREATE TABLE " + WHITELIST + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getBlacklistItems() {
        // Rows are ordered by the autoincrement id, so they come back in insertion order. The
        // caller must close the cursor.
        return getWritableDatabase().query(BLACKLIST, null, null, null, null, null, "id");
    }

    public Cursor getWhitelistItems() {
        return getWritableDatabase().query(WHITELIST, null, null, null, null, null, "id");
    }

    public boolean insertBlacklistItem(String path) {
        return insert(BLACKLIST, path);
    }

    public boolean insertWhitelistItem(String path) {
        return insert(WHITELIST, path);
    }

    private boolean insert(String table, String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, which becomes false.
        return getWritableDatabase().insert(table, null, values) != -1;
    }
}
