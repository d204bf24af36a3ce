/*
 * Reads and writes SDK state in the private "geopop" SharedPreferences file: a service-active
 * flag, and a segment list stored as Base64 text of a Java-serialized ArrayList of string maps.
 */
package com.zalrotix.geopop.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class SegmentStore {
    public SharedPreferences preferences;

    public SegmentStore(Context context) {
        preferences = context.getSharedPreferences("geopop", Context.MODE_PRIVATE);
    }

    public final void setServiceActive(boolean val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("service_active", val);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting failure.
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public final ArrayList<HashMap<String, String>> getSegments() {
        String serialized = preferences.getString("segment", "");
        ArrayList<HashMap<String, String>> segments = null;
        // When nothing is stored under "segment", null is returned without any decoding.
        if (serialized.length() == 0) {
            return null;
        }

        // Any failure while decoding or deserializing, including malformed Base64 or an object of
        // another class, is swallowed and leaves the result null.
        try {
            byte[] serializedBuffer = Base64.decode(serialized, Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(serializedBuffer);
            ObjectInputStream in = new ObjectInputStream(bis);
            segments = (ArrayList<HashMap<String, String>>) in.readObject();
            in.close();
        } catch (Exception e) {
        }
        return segments;
    }

}
