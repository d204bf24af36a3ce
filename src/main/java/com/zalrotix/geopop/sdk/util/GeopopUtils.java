/*
 * Static helpers that parse rule dates and times into epoch milliseconds and merge local
 * notification history with Popinfo messages into one list, newest first, capped by a preference.
 * They also read class names and ints from the GeopopIntentService manifest meta-data, look up
 * string resources by name, and send a locale-based segment to Popinfo. The parsers return 0 on
 * unparseable text instead of throwing, and the meta-data and resource lookups return null or -1.
 * getTriggerTime links the parsers to rule actions: a non-negative delay counts from now,
 * otherwise the notification's ISO 8601 send date is used.
 */
package com.zalrotix.geopop.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zalrotix.geopop.sdk.db.NotificationHistory;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.model.eca.Action;
import com.zalrotix.geopop.sdk.service.GeopopIntentService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.iridge.popinfo.sdk.PopinfoUtils;
import jp.iridge.popinfo.sdk.data.PopinfoMessage;

/**
 * - インスタンス化不要
 * - 日付をLong値に変換
 * - サービスクラスの取得
 * - サービスの Meta-data 設定値の取得
 * - resource ID の取得
 * - 文字列リソースの取得
 * - セグメント情報を更新する(Popinfo用)
 */
public final class GeopopUtils {
    /**
     * Only time fields are parsed, so the date part defaults to the epoch day in the given zone:
     * "09:00:00" with "UTC" yields 32400000. An unknown zone ID falls back to GMT, as
     * TimeZone.getTimeZone does.
     */
    public static long parseTimeOfDay(Context context, String time, String timezone) {
        // A new formatter is built on each call, so SimpleDateFormat, which is not thread-safe, is
        // never shared between callers. The locale comes from the context's resource
        // configuration.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", context.getResources().getConfiguration().locale);
        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        try {
            return sdf.parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Joins date and time with one space so the single pattern "yyyy-MM-dd HH:mm:ss" reads both in
     * the given zone; returns 0 when the joined text does not match.
     */
    public static long parseDateTime(Context context, String date, String time, String timezone) {
        final String datetime = String.format("%s %s", date, time);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", context.getResources().getConfiguration().locale);
        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        try {
            return sdf.parse(datetime).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * No time zone is set because the pattern's ZZ part reads the offset from the text itself;
     * empty or malformed input throws ParseException and yields 0.
     */
    public static long parseIso8601(Context context, String datetime) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", context.getResources().getConfiguration().locale);
        try {
            return sdf.parse(datetime).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static ArrayList<UserNotification> loadNotifications(Context context) {
        ArrayList<UserNotification> result = NotificationHistory.loadNotifications(context);

        List<PopinfoMessage> popinfoMessages = PopinfoUtils.getPopinfoMessages(context);
        for (PopinfoMessage popinfoMessage : popinfoMessages) {
            UserNotification userNotification = new UserNotification();
            userNotification.setId(popinfoMessage.id);
            userNotification.setType(popinfoMessage.type);
            userNotification.setShop(popinfoMessage.shop);
            userNotification.setIcon(popinfoMessage.icon);
            userNotification.setTitle(popinfoMessage.title);
            userNotification.setContentType(popinfoMessage.contentType);
            userNotification.setContent(popinfoMessage.content);
            userNotification.setUrl(popinfoMessage.url);
            userNotification.setCategory(popinfoMessage.category);
            userNotification.setRead(popinfoMessage.read);
            userNotification.setCreated(popinfoMessage.created);
            userNotification.setSendTime(popinfoMessage.sentTime);
            result.add(userNotification);
        }
        // Sorts descending by sendTime: the comparator returns -1 when the left item is newer, so
        // the most recent comes first, and Collections.sort is stable, so equal times keep their
        // order.
        Collections.sort(result, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                UserNotification lhs = (UserNotification) o1;
                UserNotification rhs = (UserNotification) o2;
                return lhs.getSendTime() > rhs.getSendTime() ? -1 : (lhs.getSendTime() < rhs.getSendTime() ? 1 : 0);
            }
        });

        // Trimming after the sort keeps the newest items. With a limit of 1000 and 1200 entries,
        // indexes 0 to 999 stay and the 200 oldest are removed, while a limit of 0 empties the
        // list. Removal goes through the iterator so the list is not changed underneath it.
        int i = 0;
        Iterator<UserNotification> iterator = result.iterator();
        int limit = PreferenceHelper.getPopinfoMessageLimit(context);
        while (iterator.hasNext()) {
            iterator.next();
            if (i >= limit) {
                iterator.remove();
            }
            i++;
        }

        return result;
    }

    /**
     * Reads the class name from the GeopopIntentService meta-data. Returns null if the key is
     * absent or no class by that name exists.
     */
    public static Class<?> getNotificationClass(Context context) {
        try {
            return Class.forName(GeopopUtils.readMetaDataString(context, "GEOPOP_NOTIFICATION_CLASS"));
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Same lookup as getNotificationClass with a different key: a null name from
     * readMetaDataString makes Class.forName throw NullPointerException, which is caught and
     * turned into null.
     */
    public static Class<?> getServiceClass(Context context) {
        try {
            return Class.forName(GeopopUtils.readMetaDataString(context, "GEOPOP_SERVICE_CLASS"));
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns null when the key or the service's meta-data is absent, or the service is not
     * declared in the manifest.
     */
    private static String readMetaDataString(Context context, String key) {
        // Reads meta-data declared on the GeopopIntentService component, not the application-level
        // meta-data that MetaDataCache reads.
        try {
            ComponentName component = new ComponentName(context, GeopopIntentService.class);
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA);
            Bundle metaData = serviceInfo.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }

            return metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns -1 for an absent key or meta-data, a non-int value or an undeclared service, so a
     * stored -1 looks the same.
     */
    public static int readMetaDataInt(Context context, String key) {
        try {
            ComponentName component = new ComponentName(context, GeopopIntentService.class);
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA);
            Bundle metaData = serviceInfo.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return -1;
            }

            return metaData.getInt(key, -1);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Resolves the name within the app's own package; Resources.getIdentifier returns 0 when no
     * such resource exists.
     */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringResource(Context context, String keyName) {
        try {
            // A missing name gives ID 0, which makes getString throw Resources.NotFoundException,
            // mapped here to null.
            return context.getString(getResourceId(context, keyName, "string"));
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static void updateSegments(Context context) {
        // Runs on an AsyncTask background thread and returns at once, so callers get no signal
        // when the segment has been sent.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Locale.toString gives forms like "ja_JP". The tests run in order, some on
                // language only and some on language plus region, so "ko_KR" matches its branch
                // while "ko" alone or "zh_HK" fall through to the default "1002".
                String locale = Locale.getDefault().toString();
                String segment;
                if (locale.startsWith("ja")) {
                    segment = "1001";
                } else if (locale.startsWith("ko_KR")) {
                    segment = "1003";
                } else if (locale.startsWith("zh_CN")) {
                    segment = "1004";
                } else if (locale.startsWith("zh_TW")) {
                    segment = "1005";
                } else if (locale.startsWith("th_TH")) {
                    segment = "1006";
                } else if (locale.startsWith("de")) {
                    segment = "1007";
                } else if (locale.startsWith("es")) {
                    segment = "1008";
                } else if (locale.startsWith("pt")) {
                    segment = "1009";
                } else if (locale.startsWith("it")) {
                    segment = "1010";
                } else if (locale.startsWith("in_ID")) {
                    segment = "1011";
                } else {
                    segment = "1002";
                }
                // Sends the chosen code as a one-element array under segment key "1".
                PopinfoUtils.setSegments(context, "1", new String[]{segment});
                return null;
            }
        }.execute();
    }

    /**
     * Expects action.notification to be set, which RuleParser does only for LOCAL_NOTIFICATION
     * actions that carry a notification object. The delay is in seconds, so a delay of 60 yields
     * now plus 60000 ms. RuleParser stores -1 when delay is absent, which sends the call to the
     * send_date branch.
     */
    public static long getTriggerTime(Context context, Action action) {
        if (action.notification.delay >= 0) {
            long now = System.currentTimeMillis();
            return now + (action.notification.delay *  1000);
        } else {
            // An empty or unparseable send date yields 0 from parseIso8601.
            return GeopopUtils.parseIso8601(context, action.notification.sendDate);
        }
    }

}
