/*
 * Stand-in for the push SDK's utilities (jp.iridge.popinfo.sdk), which can't be had here.
 * Segments and received messages are kept as JSON in the SDK's own preferences file.
 */
package jp.iridge.popinfo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.iridge.popinfo.sdk.data.PopinfoMessage;

public final class PopinfoUtils {
    static SharedPreferences getSdkPreferences(Context context) {
        return context.getSharedPreferences("popinfo_sdk", Context.MODE_PRIVATE);
    }

    private static JSONObject readObject(Context context, String key) {
        try {
            return new JSONObject(getSdkPreferences(context).getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Sets the values of one segment key; the key's earlier values are no longer set. */
    public static void setSegments(Context context, String keyId, String[] valueIds) {
        JSONObject segments = readObject(context, "segments");
        try {
            segments.put(keyId, new JSONArray(valueIds));
        } catch (JSONException e) {
            return;
        }
        getSdkPreferences(context).edit().putString("segments", segments.toString()).apply();
    }

    /** One map a set value: key_id, value_id and is_set. */
    public static ArrayList<HashMap<String, String>> getSegments(Context context) {
        JSONObject segments = readObject(context, "segments");
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        Iterator<String> keys = segments.keys();
        while (keys.hasNext()) {
            String keyId = keys.next();
            JSONArray values = segments.optJSONArray(keyId);
            for (int i = 0; values != null && i < values.length(); i++) {
                HashMap<String, String> segment = new HashMap<>();
                segment.put("key_id", keyId);
                segment.put("value_id", values.optString(i));
                segment.put("is_set", "true");
                result.add(segment);
            }
        }
        return result;
    }

    public static void addPopinfoMessage(Context context, PopinfoMessage message) {
        JSONObject messages = readObject(context, "messages");
        try {
            messages.put(String.valueOf(message.id), new JSONObject()
                    .put("type", message.type).put("shop", message.shop).put("icon", message.icon)
                    .put("title", message.title).put("contentType", message.contentType)
                    .put("content", message.content).put("url", message.url)
                    .put("category", message.category).put("read", message.read)
                    .put("created", message.created).put("sentTime", message.sentTime));
        } catch (JSONException e) {
            return;
        }
        getSdkPreferences(context).edit().putString("messages", messages.toString()).apply();
    }

    /** The push messages received so far. */
    public static List<PopinfoMessage> getPopinfoMessages(Context context) {
        JSONObject messages = readObject(context, "messages");
        List<PopinfoMessage> result = new ArrayList<>();
        Iterator<String> ids = messages.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject json = messages.optJSONObject(id);
            PopinfoMessage message = new PopinfoMessage();
            message.id = Long.parseLong(id);
            message.type = json.optString("type");
            message.shop = json.optString("shop");
            message.icon = json.optString("icon");
            message.title = json.optString("title");
            message.contentType = json.optString("contentType");
            message.content = json.optString("content");
            message.url = json.optString("url");
            message.category = json.optString("category");
            message.read = json.optBoolean("read");
            message.created = json.optLong("created");
            message.sentTime = json.optLong("sentTime");
            result.add(message);
        }
        return result;
    }
}
