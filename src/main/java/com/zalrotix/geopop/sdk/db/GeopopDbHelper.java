/*
 * Creates the SQLite file "geopop.db" at schema version 1, holding three tables: visit history,
 * action history and notification history. GeopopProvider opens it lazily through
 * getReadableDatabase and getWritableDatabase, so onCreate runs on the first access to a device
 * with no database file.
 */
package com.zalrotix.geopop.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * geopop内で利用されるテーブル定義とupdate処理を担います。
 * 
 */
final class GeopopDbHelper extends SQLiteOpenHelper {
    public GeopopDbHelper(Context context) {
        super(context, "geopop.db", null, 1);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three CREATE TABLE statements share one transaction, so a failure in any of them
        // leaves none of the tables behind.
        db.beginTransaction();
        try {
            // Unlike the other two tables, _id here carries no PRIMARY KEY constraint; _id, visit
            // and lastdate are read back by position through Contract.TABLE_VISIT_HISTORY.columns.
            db.execSQL("CREATE TABLE visithistory (" +
                    "_id INTEGER " +
                    ", visit INTEGER" +
                    ",lastdate INTEGER )");

            db.execSQL("CREATE TABLE actionhistory (" +
                    "_id INTEGER PRIMARY KEY " +
                    ",createdat INTEGER )");
            
            // The read column accepts only 0 or 1, and NotificationHistory.readNotification turns
            // it into a boolean by comparing with 1.
            db.execSQL("CREATE TABLE notificationhistory (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                    ", rule_id INTEGER " +
                    ",action_id INTEGER" +
                    ",notification_id INTEGER" +
                    ",type TEXT " +
                    ",shop TEXT " +
                    ",icon TEXT " +
                    ",message TEXT " +
                    ",title TEXT " +
                    ",content_type TEXT " +
                    ",content TEXT " +
                    ",url TEXT " +
                    ",category TEXT " +
                    ",read INTEGER CHECK(read IN (0, 1)) " +
                    ",send_time INTEGER " +
                    ",createdat INTEGER )");
            
            // Without this mark, endTime rolls the transaction back and no table is kept.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
