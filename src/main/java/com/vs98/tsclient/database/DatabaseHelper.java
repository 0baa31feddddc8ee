package com.vs98.tsclient.database;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * The app's one object store: devices, pictures, videos and Wi-Fi accounts in the database file
 * tsclient.db.
 */
public class DatabaseHelper {
    private static final String DB_NAME = "tsclient.db";

    private static DbUtils database;
    private static Context owner;

    public static synchronized DbUtils getDatabase(Context context) {
        Context app = context.getApplicationContext();
        // One store per application; a new application (a new process) opens its own.
        if (database == null || owner != app) {
            database = DbUtils.create(app, DB_NAME);
            owner = app;
        }
        return database;
    }
}
