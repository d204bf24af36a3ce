package com.zalrotix.geopop.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * geopop内のデータの読み書き処理を担う {@link ContentProvider} 実装です。
 * 
 */
public final class GeopopProvider extends ContentProvider {
    /**
     * The authority is built from the host package name, so it must equal the authority under
     * which the host app registers this provider.
     */
    private static String getAuthority(Context context) {
        return context.getPackageName() + ".geopop.db.provider";
    }

    public static Uri getVisitHistoryUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/" + Contract.TABLE_VISIT_HISTORY.tableNameVisitHistory);
    }
    
    public static Uri getActionHistoryUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/" + Contract.TABLE_ACTION_HISTORY.tableNameActionHistory);
    }
    
    public static Uri getNotificationHistoryUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/" + Contract.TABLE_NOTIFICATION_HISTORY.tableNameNotificationHistory);
    }
    
    /**
     * No Contract code is negative, so an unmatched URI (NO_MATCH, -1) always fails
     * checkUri.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private GeopopDbHelper dbHelper;

    /**
     * テーブル定義とURIマッチング設定です。
     * 
     */
    public enum Contract {
        /**
         * The constants' column lists are what VisitHistoryStore uses by index to name columns, so
         * reordering them changes which column it reads and writes.
         */
        TABLE_VISIT_HISTORY("_id","visit","lastdate"),
        TABLE_ACTION_HISTORY("_id","createdat"),
        TABLE_NOTIFICATION_HISTORY("_id", "notification_id", "type", "shop", "icon", "message", "title", "content_type", "content", "url", "category", "read", "send_time", "createdat");

        /**
         * Every constant carries all three table names; each URI helper and each matcher line
         * reads only the name that belongs to its own constant.
         */
        private final String tableNameVisitHistory = "visithistory";
        private final String tableNameActionHistory = "actionhistory";
        private final String tableNameNotificationHistory = "notificationhistory";

        /**
         * Codes are 10 times the ordinal for the whole table and that plus 1 for a single row:
         * visithistory 0 and 1, actionhistory 10 and 11, notificationhistory 20 and 21. getType
         * relies on the last digit being 1 only for row URIs.
         */
        private final int allCode = 10 * ordinal();
        private final int byIdCode = 10 * ordinal() + 1;

        /**
         * カラム名一覧です。
         */
        public final List<String> columns;

        /**
         * The list is wrapped as unmodifiable, so callers cannot change the column names.
         */
        Contract(String... columns) {
            this.columns = Collections.unmodifiableList(Arrays.asList(columns));
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        // The matcher must be filled before any query or write, because checkUri rejects every URI
        // that it does not recognise.
        String authority = getAuthority(getContext());
        URI_MATCHER.addURI(authority, Contract.TABLE_VISIT_HISTORY.tableNameVisitHistory, Contract.TABLE_VISIT_HISTORY.allCode);
        URI_MATCHER.addURI(authority, Contract.TABLE_VISIT_HISTORY.tableNameVisitHistory + "/#", Contract.TABLE_VISIT_HISTORY.byIdCode);
        URI_MATCHER.addURI(authority, Contract.TABLE_ACTION_HISTORY.tableNameActionHistory, Contract.TABLE_ACTION_HISTORY.allCode);
        URI_MATCHER.addURI(authority, Contract.TABLE_ACTION_HISTORY.tableNameActionHistory + "/#", Contract.TABLE_ACTION_HISTORY.byIdCode);
        URI_MATCHER.addURI(authority, Contract.TABLE_NOTIFICATION_HISTORY.tableNameNotificationHistory, Contract.TABLE_NOTIFICATION_HISTORY.allCode);
        URI_MATCHER.addURI(authority, Contract.TABLE_NOTIFICATION_HISTORY.tableNameNotificationHistory + "/#", Contract.TABLE_NOTIFICATION_HISTORY.byIdCode);
        dbHelper = new GeopopDbHelper(getContext());
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        // The first path segment is the table name, and it is valid only because checkUri has
        // already matched the URI against the registered table paths.
        Cursor result = dbHelper.getReadableDatabase().query(uri.getPathSegments().get(0), projection,
                buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registering the URI lets observers of this cursor learn of changes reported by the
        // notifyChange calls in insert, update and delete.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // CONFLICT_REPLACE deletes any existing row that conflicts on a unique key before
        // inserting. The returned row id, which is -1 if the insert fails, is appended to the
        // request URI.
        Uri result = ContentUris.withAppendedId(uri,
                dbHelper.getWritableDatabase().insertWithOnConflict(uri.getPathSegments().get(0), null, values, SQLiteDatabase.CONFLICT_REPLACE));
        // The notification is sent for the new row's URI, not for the table URI that was passed
        // in.
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        // For a row URI, the id from the path is combined with the caller's selection, so only
        // that row can be changed.
        int result = dbHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
                buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // The selection is built in the same way as for update; a whole-table URI with a null
        // selection deletes all rows.
        int result = dbHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        // A code ending in 1 is a single row (see Contract); the first path segment is the table.
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        // For example, .../notificationhistory/5 matches code 21, and 21 % 10 == 1, so the type is
        // "vnd.android.cursor.item/vnd.<authority>.notificationhistory"; .../notificationhistory
        // matches 20 and gives the dir type.
        return (match % 10 == 1 ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + uri.getAuthority() + "." + uri.getPathSegments().get(0);
    }

    /**
     * Accepts only codes registered in onCreate and throws IllegalArgumentException for anything
     * else, before any database work is done.
     */
    private static void checkUri(Uri uri) {
        int match = URI_MATCHER.match(uri);
        for (Contract contract : Contract.values()) {
            if (match == contract.allCode) {
                return;
            }
            if (match == contract.byIdCode) {
                return;
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    private static String buildSelection(Uri uri, String selection) {
        // A single segment is a whole-table URI, so the caller's selection is used unchanged.
        if (uri.getPathSegments().size() == 1) {
            return selection;
        }
        // For example, .../visithistory/7 with selection "visit > ?" becomes "_id = ? AND (visit >
        // ?)". The parentheses keep an OR in the caller's clause from escaping the id condition.
        return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] buildSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() == 1) {
            return selectionArgs;
        }
        // With no caller arguments, the only argument is the id taken from the path.
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{pathSegments.get(1)};
        }

        // The id comes first so that it lines up with the leading "_id = ?" from buildSelection.
        // For example, path id "7" with args {"3"} gives {"7", "3"}.
        String[] argsWithId = new String[selectionArgs.length + 1];
        argsWithId[0] = pathSegments.get(1);
        System.arraycopy(selectionArgs, 0, argsWithId, 1, selectionArgs.length);
        return argsWithId;
    }
}
