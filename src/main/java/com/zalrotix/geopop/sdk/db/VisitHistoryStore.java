package com.zalrotix.geopop.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrotix.geopop.sdk.model.LocationKey;

/**
 * Stores one visit record per location key through GeopopProvider's visithistory table. A record
 * holds the key in _id, a count in visit, and the save time in lastdate.
 */
public final class VisitHistoryStore {
    /**
     * Returns null when the context is null or no row has the key. If several rows match, the
     * values of the last row read are returned.
     */
    public static LocationKey getVisitHistory(Context context, long key) {
        LocationKey history = null;
        if (context == null) {
            return null;
        }

        String selectionString = GeopopProvider.Contract.TABLE_VISIT_HISTORY.columns.get(0) + " = ? ";
        String[] selectionArgs = { String.valueOf(key) };

        Cursor cursor = context.getContentResolver().query(GeopopProvider.getVisitHistoryUri(context), null, selectionString, selectionArgs, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                history = new LocationKey();
                // Columns are taken by index from Contract: 0 is _id, 1 is visit and 2 is
                // lastdate, so startTime receives the stored key.
                history.startTime = cursor.getLong(cursor.getColumnIndex(GeopopProvider.Contract.TABLE_VISIT_HISTORY.columns.get(0)));
                history.count = cursor.getInt(cursor.getColumnIndex(GeopopProvider.Contract.TABLE_VISIT_HISTORY.columns.get(1)));
                history.endTime = cursor.getLong(cursor.getColumnIndex(GeopopProvider.Contract.TABLE_VISIT_HISTORY.columns.get(2)));
            }

            cursor.close();
        }

        return history;
    }
    
    /**
     * The insert goes through the provider with CONFLICT_REPLACE. lastdate is always set to the
     * current time, not passed in by the caller.
     */
    public static void saveVisitHistory(Context context, long id, int count) {
        // Save the history
        ContentValues values = new ContentValues();
        values.put(GeopopProvider.Contract.TABLE_VISIT_HISTORY.columns.get(0), id);
        values.put(GeopopProvider.Contract.TABLE_VISIT_HISTORY.columns.get(1), count);
        values.put(GeopopProvider.Contract.TABLE_VISIT_HISTORY.columns.get(2), System.currentTimeMillis());

        // With a null context the record is dropped silently, with no exception.
        if (context != null) {
            context.getContentResolver().insert(GeopopProvider.getVisitHistoryUri(context), values);
        }
    }
}
