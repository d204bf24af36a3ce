package com.zalrotix.geopop.sdk.db;

import android.content.Context;
import android.database.Cursor;

import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.util.PreferenceHelper;

import java.util.ArrayList;

/**
 * Reads notification history rows from GeopopProvider into UserNotification objects.
 * loadNotifications selects the rows to show and hands each cursor row to readNotification, which
 * copies every stored column into the model.
 */
public final class NotificationHistory {
    /**
     * Returns only rows whose send_time is earlier than the current time, newest createdat first,
     * with at most as many rows as the message limit from PreferenceHelper.
     */
    public static ArrayList<UserNotification> loadNotifications(Context context) {
        ArrayList<UserNotification> result = new ArrayList<UserNotification>();

        // Without a context there is no content resolver, so an empty list is returned instead of
        // throwing.
        if (context == null) {
            return result;
        }

        String selectionString = "send_time < ? ";
        String[] selectionArgs = { String.valueOf(System.currentTimeMillis()) };
        int limit = PreferenceHelper.getPopinfoMessageLimit(context);
        // SQLite places the sort string after ORDER BY, so the LIMIT clause appended here caps the
        // result count. With a limit of 20 the string is "createdat DESC LIMIT 20".
        String sortOrder = "createdat DESC " + "LIMIT " + String.valueOf(limit);

        Cursor cursor = context.getContentResolver().query(GeopopProvider.getNotificationHistoryUri(context), null, selectionString, selectionArgs, sortOrder);

        // A null cursor also yields an empty list. The cursor is closed after all rows have been
        // read.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                UserNotification notification = readNotification(cursor);
                result.add(notification);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row. A null cursor gives a UserNotification with no fields set.
     */
    public static UserNotification readNotification(Cursor cursor) {
        UserNotification notification = new UserNotification();

        if (cursor != null) {
            notification.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            notification.setRuleId(cursor.getLong(cursor.getColumnIndex("rule_id")));
            notification.setActionId(cursor.getLong(cursor.getColumnIndex("action_id")));
            notification.setNotificationId(cursor.getLong(cursor.getColumnIndex("notification_id")));
            notification.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            notification.setType(cursor.getString(cursor.getColumnIndex("type")));
            notification.setShop(cursor.getString(cursor.getColumnIndex("shop")));
            notification.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            notification.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));
            notification.setContent(cursor.getString(cursor.getColumnIndex("content")));
            notification.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            notification.setCategory(cursor.getString(cursor.getColumnIndex("category")));
            // Any stored value other than 1 is read as unread.
            notification.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1);
            notification.setSendTime(cursor.getLong(cursor.getColumnIndex("send_time")));
            notification.setCreated(cursor.getLong(cursor.getColumnIndex("createdat")));
        }

        return notification;
    }
}
