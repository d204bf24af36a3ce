/*
 * Runs the background work for three actions that alarms deliver to this service: downloading the
 * ECA rule file, storing the user's segment list, and sending a scheduled local push. The static
 * methods write shared preferences and register alarms that later start this service with the
 * matching action, and onHandleIntent then does the work. Rule downloads reschedule themselves, so
 * each run ends by registering the next one. After a new rule file or a new segment list is saved,
 * runEcaUpdate asks the configured rule service to reload its rules. State is kept in the
 * SegmentStore preferences eca_last_update_time, eca_last_modified and segment.
 */
package com.zalrotix.geopop.sdk.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.zalrotix.geopop.sdk.GeopopApplication;
import com.zalrotix.geopop.sdk.GeopopUtil;
import com.zalrotix.geopop.sdk.eca.Callback;
import com.zalrotix.geopop.sdk.eca.ContextHolder;
import com.zalrotix.geopop.sdk.eca.TaskParams;
import com.zalrotix.geopop.sdk.util.ClientIdProvider;
import com.zalrotix.geopop.sdk.util.TimeFormatter;
import com.zalrotix.geopop.sdk.util.MetaDataCache;
import com.zalrotix.geopop.sdk.util.SegmentStore;
import com.zalrotix.geopop.sdk.util.GeopopUtils;
import com.zalrotix.geopop.sdk.callback.NotificationCallback;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.db.NotificationHistory;
import com.zalrotix.geopop.sdk.model.UserNotification;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.iridge.popinfo.sdk.Popinfo;
import jp.iridge.popinfo.sdk.PopinfoUtils;
import jp.iridge.popinfo.sdk.common.PLog;
import jp.iridge.popinfo.sdk.data.PopinfoEventItem;

public final class GeopopIntentService extends IntentService {
    private static final String CLASS_NAME = GeopopIntentService.class.getName();

    /**
     * The action also sets alarm identity. scheduleAlarm always uses request code 0, so each
     * action keeps at most one pending alarm.
     */
    private static final String ACTION_UPDATE_ECA = "com.zalrotix.geopop.sdk.UPDATE_ECA";
    private static final String ACTION_UPDATE_SEGMENT = "com.zalrotix.geopop.sdk.UPDATE_SEGMENT";
    private static final String ACTION_LOCAL_PUSH = "com.zalrotix.geopop.sdk.LOCAL_PUSH";

    /**
     * The value is in seconds: 3600 seconds is one hour. It is used when GEOPOP_ECA_INTERVAL is
     * negative.
     */
    private static final int DEFAULT_ECA_INTERVAL = 60 * 60;
    /**
     * This extra carries the notification's row id from localPush to the ACTION_LOCAL_PUSH
     * handler.
     */
    static final String INTENT_EXTRA_USER_NOTIFICATION_ID = "INTENT_EXTRA_USER_NOTIFICATION_ID";

    /**
     * Android needs a public no-argument constructor to create the service, and the name labels
     * the worker thread.
     */
    public GeopopIntentService() {
        super(CLASS_NAME);
    }

    public GeopopIntentService(String name) {
        super(name);
    }

    /**
     * Reports whether the next rule download is due. It returns true once the current time has
     * passed the stored eca_last_update_time, and also when no time was ever stored, because the
     * default is 0. startGeopop passes the result as the force flag of updateEcaRule.
     */
    public static boolean isEcaUpate(Context context) {
        if(context == null) {
            return false;
        }

        SegmentStore store = new SegmentStore(context);

        return System.currentTimeMillis() > store.preferences.getLong("eca_last_update_time", 0L);
    }

    /**
     * Records when the next rule download may run and sets an alarm for that time. With force the
     * time is now. Otherwise it is now plus GEOPOP_ECA_INTERVAL seconds: for example, 300 becomes
     * 300000 ms, five minutes ahead. Each call overwrites the stored time and replaces the earlier
     * ECA alarm.
     */
    public static void updateEcaRule(Context context, boolean force) {
        if(context == null) {
            return;
        }

        long interval = 0;
        if(!force) {
            int config_interval = GeopopUtils.readMetaDataInt(context, "GEOPOP_ECA_INTERVAL");
            // 設定したIntervalが0未満の場合はデフォルトの値を使用する
            config_interval = config_interval < 0 ? DEFAULT_ECA_INTERVAL : config_interval;
            interval = config_interval * 1000;
        }

        long availableTime = System.currentTimeMillis() + interval;

        SegmentStore store = new SegmentStore(context);
        SharedPreferences.Editor editor = store.preferences.edit();
        // The time is stored before the alarm is set, so isEcaUpate sees the new due time at once.
        editor.putLong("eca_last_update_time", availableTime);
        editor.apply();

        scheduleAlarm(context, ACTION_UPDATE_ECA, availableTime);
    }

    /**
     * Requests a segment refresh through an alarm set for the current time. Unlike the rule
     * download, it is not rescheduled after it runs.
     */
    public static void updateSegmentRule(Context context) {
        if(context == null) {
            return;
        }

        scheduleAlarm(context, ACTION_UPDATE_SEGMENT, System.currentTimeMillis());
    }

    /**
     * Both the ECA and the segment actions use this method. Cancelling first and using
     * FLAG_CANCEL_CURRENT together mean a new call replaces any alarm already pending for the same
     * action.
     */
    private static void scheduleAlarm(Context context, String action, long time) {
        if(context == null) {
            return;
        }

        Intent intent = new Intent(context, GeopopIntentService.class);
        intent.setAction(action);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);

        // RTC_WAKEUP uses wall-clock time and wakes the device. From M, the idle-allowed exact
        // call still fires in Doze. From KitKat, plain set became inexact, so setExact keeps the
        // exact time. Older versions are exact with set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        broadcastLog(context, String.format(Locale.US,
                "%s [geopop] eca update next:action = %s delay = %s",
                TimeFormatter.now(),
                action,
                new Date(time).toString()));
    }

    /**
     * Schedules one notification for delivery at its send time, and tracks a geopop.eca.action
     * event with its rule and action ids right away. The event is tracked at scheduling, so every
     * call tracks it again, including the re-registration done by startGeopop.
     */
    public static void localPush(Context context, UserNotification notification) {
        if(context == null) {
            return;
        }

        final long ruleId = notification.getRuleId();
        final long actionId = notification.getActionId();
        // Popinfo イベント送信
        ArrayList<PopinfoEventItem> data = new ArrayList<>();
        data.add(new PopinfoEventItem("ruleId", String.valueOf(ruleId)));
        data.add(new PopinfoEventItem("actionId", String.valueOf(actionId)));
        data.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
        Popinfo.trackEvent(context, "geopop.eca.action", data);

        Intent intent = new Intent(context, GeopopIntentService.class);
        intent.setAction(ACTION_LOCAL_PUSH);
        // Only the id travels in the intent; the handler reloads the full notification from the
        // history table.
        intent.putExtra(INTENT_EXTRA_USER_NOTIFICATION_ID, notification.getId());

        // 通知ごとに別のアラームとして登録する
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) notification.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code is the id, so scheduling the same id again cancels and replaces its
        // earlier alarm instead of adding a second one.
        alarmMgr.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getSendTime(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, notification.getSendTime(), pendingIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, notification.getSendTime(), pendingIntent);
        }

        broadcastLog(context, String.format(Locale.US,
                "%s [geopop] eca localpush intent: pushDate = %s",
                TimeFormatter.now(),
                new Date(notification.getSendTime()).toString()));
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the network and file work
     * below stays off the main thread.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        switch (intent.getAction()) {
            case ACTION_UPDATE_ECA:{
                // Without a Popinfo id the download is skipped, but the next attempt is still
                // scheduled after this block.
                if(Popinfo.getPopinfoId(this) != null) {
                    broadcastLog(this,
                            String.format(Locale.US, "%s [geopop] eca update start", TimeFormatter.now()));

                    TaskParams params = new TaskParams();
                    params.context = this;
                    Bundle metaData = MetaDataCache.getMetaData(params.context);
                    // The base address is GEOPOP_ECA_URL when set, and the file name comes from
                    // POPINFO_APP_ID. If that key is absent, String.format writes "null" into the
                    // path.
                    params.url = String.format("%s/%s.json", metaData.getString("GEOPOP_ECA_URL", "https://static-eca.sdk.example/1.0"),
                            !metaData.containsKey("POPINFO_APP_ID") ? null : metaData.getString("POPINFO_APP_ID"));
                    // The code below calls these methods directly, on this worker thread.
                    // onNotModified and onError only log.
                    Callback.Listener listener = new Callback.Listener() {
                        @Override
                        public void onNotModified() {
                            broadcastLog(getApplicationContext(),
                                    String.format(Locale.US, "%s [geopop] eca update not modified", TimeFormatter.now()));
                        }

                        @Override
                        public void onUpdated() {
                            // Taken after a new file has been saved. It asks the service to
                            // reload rules from eca.json.
                            runEcaUpdate();
                            broadcastLog(getApplicationContext(),
                                    String.format(Locale.US, "%s [geopop] eca update success", TimeFormatter.now()));
                        }

                        @Override
                        public void onError(Exception e) {
                            broadcastLog(getApplicationContext(),
                                    String.format(Locale.US, "%s [geopop] eca update error", TimeFormatter.now()) + e.getMessage());
                        }
                    };
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(params.url);
                        conn = (HttpURLConnection)url.openConnection();
                        conn.setReadTimeout(20000 /* milliseconds */);
                        conn.setConnectTimeout(20000 /* milliseconds */);

                        SegmentStore store = new SegmentStore(params.context);
                        // eca_last_modified starts at 0 and is later set from the response's
                        // Last-Modified header, so an unchanged file can be answered with 304 and
                        // not downloaded again.
                        long lastModified = store.preferences.getLong("eca_last_modified", 0L);

                        if(lastModified >= 0L) { conn.setIfModifiedSince(lastModified); }

                        // A status of 400 or more makes getInputStream throw an IOException, which
                        // reaches onError. A 304 returns normally and is checked on the next line.
                        InputStream stream = conn.getInputStream();
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            listener.onNotModified();
                        } else {
                            // readLine strips line breaks and they are not added back, so eca.json
                            // holds the body on one line. InputStreamReader decodes with the
                            // platform default charset.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            reader.close();

                            // MODE_PRIVATE replaces any earlier eca.json in app-private storage.
                            FileOutputStream fileStream = params.context.openFileOutput("eca.json", Context.MODE_PRIVATE);
                            try {
                                // getBytes uses the platform default charset. A write failure goes
                                // to onError, and the new Last-Modified time is not stored.
                                fileStream.write(sb.toString().getBytes());
                            } finally {
                                fileStream.close();
                            }

                            // getLastModified returns 0 when the header is missing; that 0 is
                            // stored and sent with the next request.
                            lastModified = conn.getLastModified();
                            SharedPreferences.Editor editor = store.preferences.edit();
                            editor.putLong("eca_last_modified", lastModified);
                            editor.apply();
                            listener.onUpdated();
                        }
                    } catch(IOException e) {
                        listener.onError(e);
                    } finally {
                        if (conn != null) {
                            // Runs on every path, including errors.
                            conn.disconnect();
                        }
                    }
                }

                // Runs whether the download happened, succeeded or failed, so downloads repeat
                // every interval. The call is not forced, so the next alarm is set for now plus
                // the configured interval.
                updateEcaRule(getApplicationContext(), false);
            } break;
            // A one-shot step that stores the current segment list and reloads rules; it schedules
            // no further run.
            case ACTION_UPDATE_SEGMENT: {
                if(Popinfo.getPopinfoId(this) != null) {
                    ContextHolder contextHolder = new ContextHolder();
                    contextHolder.context = getApplicationContext();

                    ArrayList<HashMap<String, String>> segments = PopinfoUtils.getSegments(contextHolder.context);
                    SegmentStore store = new SegmentStore(contextHolder.context);

                    // セグメント一覧をシリアライズしてBase64で保存する
                    String serialized = "";
                    // If serialization fails, the exception is ignored and an empty string is
                    // stored, which replaces any earlier segment value.
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        ObjectOutputStream out = new ObjectOutputStream(bytes);
                        out.writeObject(segments);
                        serialized = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
                        out.close();
                    } catch (Exception e) {
                    }
                    SharedPreferences.Editor editor = store.preferences.edit();
                    editor.putString("segment", serialized);
                    editor.apply();
                    // Rules are reloaded only after the new segments are saved.
                    runEcaUpdate();
                }
            } break;
            // If no row matches the id, including the default 0 when the extra is absent, the
            // callback still gets a freshly constructed UserNotification.
            case ACTION_LOCAL_PUSH: {
                long notificationId = intent.getLongExtra(INTENT_EXTRA_USER_NOTIFICATION_ID, 0);

                UserNotification notification = new UserNotification();
                String selection = "_id = ? ";
                String[] selectionArgs = {String.valueOf(notificationId)};
                Cursor cursor = getContentResolver().query(GeopopProvider.getNotificationHistoryUri(this), null, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    notification = NotificationHistory.readNotification(cursor);
                }
                if (cursor != null) {
                    // The cursor is closed on both paths before the callback runs.
                    cursor.close();
                }
                try {
                    // The configured class needs a public no-arg constructor. A null class ends in
                    // the caught NullPointerException, and in that case no push is sent, no event
                    // is tracked and the failure is logged.
                    NotificationCallback callback = (NotificationCallback) GeopopUtils.getNotificationClass(this).newInstance();
                    if (callback != null) {
                        // The geopop.receive event is tracked after send returns. It reports the
                        // notification id, not the row id.
                        callback.send(this, notification);
                        final long ruleId = notification.getRuleId();
                        final long nId = notification.getNotificationId();
                        // Popinfo イベント送信
                        ArrayList<PopinfoEventItem> data = new ArrayList<>();
                        data.add(new PopinfoEventItem("ruleId", String.valueOf(ruleId)));
                        data.add(new PopinfoEventItem("nId", String.valueOf(nId)));
                        data.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                        Popinfo.trackEvent(this, "geopop.receive", data);
                    }
                } catch (NullPointerException | InstantiationException | IllegalAccessException e) {
                    PLog.e(e);
                }
            } break;
        }
    }

    /**
     * Sends a log line only when the application is a GeopopApplication in debug mode.
     * LocalBroadcastManager keeps the broadcast inside the app process.
     */
    private static void broadcastLog(Context context, String log) {
        if((context.getApplicationContext() instanceof GeopopApplication)
                && ((GeopopApplication)context.getApplicationContext()).isDebug()) {
            Intent intent = new Intent(GeopopUtil.ACTION_LOG);
            intent.putExtra(GeopopUtil.EXTRA_LOG, log);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Hands rule loading to the configured service class by starting it with ACTION_LOAD_ECA,
     * which GeopopServiceBase.onStartCommand answers with loadRules. Nothing happens when no class
     * is configured.
     */
    private void runEcaUpdate() {
        Class<?> clazz = GeopopUtils.getServiceClass(this);
        if(clazz != null) {
            Intent intent = new Intent();
            intent.setAction(GeopopService.ACTION_LOAD_ECA);
            intent.setClass(this, clazz);
            startService(intent);
        }
    }
}
