/*
 * Adds one track row through the parent's writable database, using the inherited table and column
 * constants so that GetUsers lists it after every earlier row.
 */
package com.elvivik.musicvk;

import android.content.ContentValues;
import android.content.Context;

/**
 * Records a downloaded track in the table that DbHandler.GetUsers reads.
 */
public class DbHandler2 extends DbHandler {

    public DbHandler2(Context context) {
        super(context);
    }

    public void insertUserDetails(String name, String location, String designation) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_LOC, location);
        values.put(KEY_DESG, designation);
        getWritableDatabase().insert(TABLE_Users, null, values);
    }
}
