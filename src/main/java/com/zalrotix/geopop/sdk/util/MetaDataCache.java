/*
 * Loads the application-level manifest meta-data once and keeps it in a static field for later
 * calls. When the app has no meta-data or its package lookup fails, an empty Bundle is cached
 * instead, so callers never get null and the lookup is not retried.
 */
package com.zalrotix.geopop.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MetaDataCache {
    private static Bundle metaData = null;

    public static Bundle getMetaData(Context context) {
        try {
            if (metaData == null) {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (info.metaData == null) {
                    metaData = new Bundle();
                } else {
                    metaData = info.metaData;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            metaData = new Bundle();
        }
        return metaData;
    }
}
