/*
 * Exercises GeopopProvider through the app's ContentResolver. Table uris reach all rows, a uri
 * with an appended row id narrows every operation to that row, and uris the provider does not
 * match are refused with IllegalArgumentException. It also shows the action history table
 * replacing a row that is inserted again with the same _id.
 */
package com.zalrotix.geopop.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeopopProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static ContentValues notification(String title, boolean read) {
        // Minimal notification row; rule_id and send_time get fixed values because only title and
        // read matter to the checks.
        ContentValues values = new ContentValues();
        values.put("rule_id", 1);
        values.put("title", title);
        values.put("read", read);
        values.put("send_time", 0L);
        return values;
    }

    @Test
    public void rowsAreWrittenAndReadByTableAndById() {
        Uri table = GeopopProvider.getNotificationHistoryUri(context);
        long first = ContentUris.parseId(resolver.insert(table, notification("first", false)));
        long second = ContentUris.parseId(resolver.insert(table, notification("second", false)));

        // Sorted by _id so that the row order follows insertion.
        try (Cursor all = resolver.query(table, null, null, null, "_id")) {
            assertEquals(2, all.getCount());
        }
        Uri secondUri = ContentUris.withAppendedId(table, second);
        // The projection holds only title, so title is column 0.
        try (Cursor one = resolver.query(secondUri, new String[]{"title"}, null, null, null)) {
            assertTrue(one.moveToFirst());
            assertEquals("second", one.getString(0));
            assertEquals(1, one.getCount());
        }

        ContentValues read = new ContentValues();
        read.put("read", true);
        // the id in the uri and the caller's selection must both hold
        assertEquals(0, resolver.update(secondUri, read, "title = ?", new String[]{"first"}));
        assertEquals(1, resolver.update(secondUri, read, "title = ?", new String[]{"second"}));
        // The boolean read is stored as an integer, so read = 0 matches false; only first is still
        // unread.
        try (Cursor unread = resolver.query(table, null, "read = 0", null, null)) {
            assertTrue(unread.moveToFirst());
            assertEquals(first, unread.getLong(unread.getColumnIndexOrThrow("_id")));
            assertEquals(1, unread.getCount());
        }

        // Deleting through the row uri removes exactly that row and reports 1.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(table, first), null, null));
        try (Cursor rest = resolver.query(table, null, null, null, null)) {
            assertEquals(1, rest.getCount());
        }
    }

    @Test
    public void sentRuleRowIsReplacedOnTheSameId() {
        Uri table = GeopopProvider.getActionHistoryUri(context);
        ContentValues values = new ContentValues();
        // An explicit _id: inserting it again replaces the row instead of failing, and the
        // returned uri still ends in 7.
        values.put("_id", 7);
        values.put("createdat", 1L);
        resolver.insert(table, values);
        values.put("createdat", 2L);
        assertEquals(7, ContentUris.parseId(resolver.insert(table, values)));
        try (Cursor cursor = resolver.query(table, new String[]{"createdat"}, null, null, null)) {
            // A single row holding the second createdat proves replacement, not a second row.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(2L, cursor.getLong(0));
        }
    }

    @Test
    public void unknownUriIsRefused() {
        // The provider's authority with a path it does not match.
        Uri unknown = Uri.parse("content://com.zalrotix.geopop.sdk.geopop.db.provider/other");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("an unknown table was queried");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("unknown uri"));
        }
        try {
            // A row uri must end in a numeric id, so x fails matching.
            resolver.delete(Uri.withAppendedPath(GeopopProvider.getVisitHistoryUri(context), "x"), null, null);
            fail("a row uri without a numeric id was accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
