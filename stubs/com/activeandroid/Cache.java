// Stands in for ActiveAndroid's com.activeandroid.Cache (library not served): keeps the Context given
// to ActiveAndroid.initialize and the SQLite database file (databases/ActiveAndroid.db) of the app.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class Cache {

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        sContext = context;
        sHelper = new SQLiteOpenHelper(context, "ActiveAndroid.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use, from the model classes.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static Context getContext() {
        return sContext;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        return sHelper.getWritableDatabase();
    }
}
