/*
 * Opens the single shared SQLite database "yUser.db" at schema version 1, creating the Users table
 * on first use. An upgrade drops the table and recreates it, so every cached profile is lost and
 * refetched later.
 */
package com.zenratra.auth.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {

    private static UserDbHelper instance;

    private UserDbHelper(Context context) {
        super(context, "yUser.db", null, 1);
    }

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static UserDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (UserDbHelper.class) {
                if (instance == null) {
                    instance = new UserDbHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table Users(" +
                "id text primary key, " +
                "name text, " +
                "icon text, " +
                "country text, " +
                "updatetime interger)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Users");
        onCreate(db);
    }
}
