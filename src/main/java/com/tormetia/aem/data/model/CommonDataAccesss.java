/*
 * Gives subclasses a writable database through an SQLHelper. Call open before using database, and
 * call close to release it through the helper.
 */
package com.tormetia.aem.data.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tormetia.aem.data.SQLHelper;

/**
 * Opens and closes logging.db for the data access classes.
 */
public class CommonDataAccesss {

    /**
     * Null until open has run.
     */
    protected SQLiteDatabase database;
    private SQLHelper dbHelper;

    public CommonDataAccesss(Context context) {
        dbHelper = new SQLHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
}
