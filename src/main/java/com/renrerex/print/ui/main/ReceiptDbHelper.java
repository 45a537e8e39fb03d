/*
 * Process-wide single SQLiteOpenHelper for receipt.db at version 1. It creates the Receipt table
 * on first open and does nothing on upgrade.
 */
package com.renrerex.print.ui.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//数据库帮助类
public class ReceiptDbHelper extends SQLiteOpenHelper {

    private static ReceiptDbHelper instance;

    private ReceiptDbHelper(Context context) {
        super(context, "receipt.db", null, 1);
    }

    /**
     * Synchronized so that two threads cannot both see null and build two helpers. The context
     * from the first call is the one kept, and later contexts are ignored.
     */
    static synchronized ReceiptDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiptDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ReceiptAdapter and ReceiptFragment read these columns by position, so reordering them
        // shifts every index those readers use.
        String sql = "create table Receipt ("
                + "_id integer primary key autoincrement,"
                + "year smallint,"
                + "month tinyint,"
                + "day tinyint,"
                + "upHour tinyint, "
                + "upMinute tinyint,"
                + "total float,"
                + "downHour tinyint,"
                + "downMinute tinyint)";
        db.execSQL(sql);

    }

    /**
     * Runs only when the version passed to the constructor is raised, and even then it leaves the
     * schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
