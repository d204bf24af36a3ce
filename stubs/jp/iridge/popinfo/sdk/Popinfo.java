/*
 * Stand-in for the push SDK's entry point (jp.iridge.popinfo.sdk), which can't be had here.
 * Only the members that the geopop SDK calls: events are written to the log under the tag
 * "Popinfo", and the push id is made once per install and kept in the SDK's own preferences.
 */
package jp.iridge.popinfo.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import jp.iridge.popinfo.sdk.data.PopinfoEventItem;

public final class Popinfo {
    public static final String TAG = "Popinfo";

    public static void trackEvent(Context context, String eventName, List<PopinfoEventItem> items) {
        StringBuilder line = new StringBuilder(eventName);
        for (PopinfoEventItem item : items) {
            line.append(' ').append(item.name).append('=').append(item.value);
        }
        Log.i(TAG, line.toString());
    }

    public static String getPopinfoId(Context context) {
        SharedPreferences prefs = PopinfoUtils.getSdkPreferences(context);
        String id = prefs.getString("popinfo_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("popinfo_id", id).apply();
        }
        return id;
    }
}
