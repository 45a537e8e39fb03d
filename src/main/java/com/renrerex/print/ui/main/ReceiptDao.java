/*
 * Inserts, deletes and lists rows of the Receipt table through one database handle obtained from
 * the shared ReceiptDbHelper.
 */
package com.renrerex.print.ui.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

//数据库操作类
class ReceiptDao {
    //数据库连接
    private final SQLiteDatabase db;

    ReceiptDao(Context context) {
        ReceiptDbHelper dbHelper = ReceiptDbHelper.getInstance(context);
        // Writes also go through this handle. SQLiteOpenHelper returns a writable database here
        // unless it cannot open one.
        db = dbHelper.getReadableDatabase();
    }

    //添加一条记录
    void insertReceipt(int year, int month, int day, int upHour, int upMinute, float total, int downHour, int downMinute) {
        ContentValues values = new ContentValues();
        values.put("year", year);
        values.put("month", month);
        values.put("day", day);
        values.put("upHour", upHour);
        values.put("upMinute", upMinute);
        values.put("total", total);
        values.put("downHour", downHour);
        values.put("downMinute", downMinute);
        db.insert("Receipt", null, values);
    }

    //全部删除
    void deleteAll() {
        db.delete("Receipt", null, null);
    }

    //删除指定ID记录
    void deleteById(int id) {
        // The id is bound as a string argument. Deleting an id that is not present removes
        // nothing.
        db.delete("Receipt", "_id=?", new String[]{String.valueOf(id)});
    }

    //按ID排序查询
    Cursor queryReceipts(boolean sequence) {
        String order = (sequence ? "_id asc" : "_id desc");
        // With no column list, every column comes back in table order, and callers read them by
        // index. Passing true sorts by ascending _id, so with autoincrement ids the oldest rows
        // come first. The caller must close the returned cursor.
        return db.query("Receipt", null, null, null, null, null, order);
    }
}
