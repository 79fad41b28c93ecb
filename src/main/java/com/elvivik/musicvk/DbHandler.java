/*
 * Keeps downloaded tracks in one SQLite table with an autoincrement id and three text columns:
 * name, location and designation. DbHandler2 inserts rows using the shared constants, and GetUsers
 * reads every row back in id order as JSON text. Raising DB_VERSION makes onUpgrade drop the table
 * and create it empty, so saved rows do not survive an upgrade.
 */
package com.elvivik.musicvk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The downloaded tracks: name, location (the track's link) and designation (its picture).
 */
public class DbHandler extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "usersdb";
    /**
     * These are package-visible so DbHandler2 writes the same table and columns that GetUsers
     * reads.
     */
    static final String TABLE_Users = "userdetails";
    static final String KEY_NAME = "name";
    static final String KEY_LOC = "location";
    static final String KEY_DESG = "designation";

    public DbHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id records insertion order, and GetUsers sorts by it so the oldest
        // download comes first.
        db.execSQL("CREATE TABLE " + TABLE_Users + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_LOC + " TEXT, " + KEY_DESG + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Users);
        onCreate(db);
    }

    /**
     * The saved tracks, oldest first, as the text of a JSON array of {"name", "location",
     * "designation"}.
     */
    public String GetUsers() {
        JSONArray users = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query(TABLE_Users,
                new String[]{KEY_NAME, KEY_LOC, KEY_DESG}, null, null, null, null, "id")) {
            // On an empty table the loop never runs and the result is "[]", which the
            // failed-download case checks for.
            while (cursor.moveToNext()) {
                Map<String, String> user = new HashMap<>();
                // Columns are read by position, so indexes 0 to 2 must stay in the same order as
                // the projection array above.
                user.put(KEY_NAME, cursor.getString(0));
                user.put(KEY_LOC, cursor.getString(1));
                user.put(KEY_DESG, cursor.getString(2));
                users.put(new JSONObject(user));
            }
        }
        return users.toString();
    }
}
