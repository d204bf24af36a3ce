/*
 * Formats the current time as "yyyy/MM/dd HH:mm:ss" using the device's default time zone and
 * locale.
 */
package com.zalrotix.geopop.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * - インスタンス化不要
 * - 時刻フォーマットを提供
 */
public final class TimeFormatter {
    public static String now() {
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(now);
    }
}
