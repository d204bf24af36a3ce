/*
 * Helpers shared by the Robolectric tests: they reset preferences, write rule files into the app's
 * private files, and read back what the SDK did through Robolectric shadows. Rule JSON is built as
 * a string, with windows computed from the current UTC clock, and writeRules stores it as
 * eca.json. alarms and alarmIntent pick scheduled AlarmManager alarms by the action of their saved
 * intent, and tracked filters the log lines under the Popinfo tag. collectLogs listens for the
 * SDK's local broadcasts. intentServiceInfo reaches the shadow package manager's record of the
 * service, so metadata edits there are what the code under test reads.
 */
package com.zalrotix.geopop.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrotix.geopop.sdk.service.GeopopIntentService;
import com.zalrotix.geopop.sdk.util.PreferenceHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: rule files, the alarms the SDK schedules, the events it tracks. */
public final class GeopopTestSupport {
    /**
     * Actions of the intents the SDK's alarms carry; tests pass them to alarms and alarmIntent to
     * pick one kind of alarm.
     */
    public static final String UPDATE_ECA = "com.zalrotix.geopop.sdk.UPDATE_ECA";
    public static final String UPDATE_SEGMENT = "com.zalrotix.geopop.sdk.UPDATE_SEGMENT";
    public static final String LOCAL_PUSH = "com.zalrotix.geopop.sdk.LOCAL_PUSH";

    private GeopopTestSupport() {
    }

    /** The default preferences start empty; popinfo_enabled is set as given. */
    public static void resetPreferences(Context context, boolean popinfoEnabled) {
        // commit writes synchronously, so the values are in place before the test body runs.
        PreferenceHelper.getPrefs(context).edit().clear().putBoolean("popinfo_enabled", popinfoEnabled).commit();
    }

    public static void writeFile(Context context, String name, String text) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** HH:mm:ss in UTC, the given hours from now. */
    public static String utcTime(double hoursFromNow) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        // The product is cast to long after multiplying, so fractions of an hour survive: 0.5
        // becomes 1800000 ms and -1 becomes -3600000 ms.
        return format.format(new Date(System.currentTimeMillis() + (long) (hoursFromNow * 3600000)));
    }

    /** yyyy-MM-dd in UTC, the given days from now. */
    public static String utcDate(int daysFromNow) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        // The long literal keeps the product from overflowing int: 30 days is 2592000000 ms, above
        // Integer.MAX_VALUE.
        return format.format(new Date(System.currentTimeMillis() + daysFromNow * 86400000L));
    }

    /**
     * One rule as RuleParser reads it: its event window is open now (dates a day either side, times
     * an hour either side), one condition over the given places, one LOCAL_NOTIFICATION action.
     */
    public static String rule(int ruleId, String eventType, String places, int visit) {
        return rule(ruleId, eventType, utcDate(-1), utcDate(1), utcTime(-1), utcTime(1), "{}", places, visit);
    }

    public static String rule(int ruleId, String eventType, String startDate, String endDate,
                              String startTime, String endTime, String segments, String places, int visit) {
        // Ids are derived from ruleId: rule 5 gets event 105, condition 205, action 305 and
        // notification 405, with a 60 second delay.
        return "{\"rule_id\":" + ruleId + ",\"target\":{\"segments\":" + segments + "},"
                + "\"event\":{\"event_id\":" + (ruleId + 100) + ",\"event_type\":\"" + eventType + "\","
                + "\"start_date\":\"" + startDate + "\",\"end_date\":\"" + endDate + "\","
                + "\"start_time\":\"" + startTime + "\",\"end_time\":\"" + endTime + "\"},"
                + "\"conditions\":[{\"condition_id\":" + (ruleId + 200) + ",\"visit\":" + visit + ",\"places\":" + places + "}],"
                + "\"actions\":[{\"action_id\":" + (ruleId + 300) + ",\"action_type\":\"LOCAL_NOTIFICATION\","
                + "\"notification\":{\"id\":" + (ruleId + 400) + ",\"title\":\"title " + ruleId + "\","
                + "\"message\":\"message " + ruleId + "\",\"type\":\"localpush\",\"delay\":60}}]}";
    }

    public static void writeRules(Context context, String... rules) throws IOException {
        // The rules are joined with commas into one rules array; with no arguments the array is
        // empty.
        writeFile(context, "eca.json", "{\"rules\":[" + String.join(",", rules) + "]}");
    }

    /** The alarms scheduled for a GeopopIntentService action, soonest first. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Keeps only the alarms whose PendingIntent wraps an intent with this action.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                result.add(alarm);
            }
        }
        return result;
    }

    /** The intent that the one alarm of this action hands to GeopopIntentService. */
    public static Intent alarmIntent(Context context, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(context, action);
        // Zero alarms or several alarms fail the test here rather than returning an arbitrary one.
        if (alarms.size() != 1) {
            throw new AssertionError(alarms.size() + " alarms for " + action);
        }
        return shadowOf(alarms.get(0).operation).getSavedIntent();
    }

    /** The events tracked through the push SDK under this name, each as its log line. */
    public static List<String> tracked(String eventName) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Popinfo")) {
            // A line counts when it is the name alone or the name followed by a space and its
            // parameters, so a longer event name that merely starts with this one is not included.
            if (item.msg.equals(eventName) || item.msg.startsWith(eventName + " ")) {
                result.add(item.msg);
            }
        }
        return result;
    }

    /** The log lines that arrive from now on as ACTION_LOG local broadcasts. */
    public static List<String> collectLogs(Context context) {
        List<String> logs = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries one line in EXTRA_LOG; lines are appended in arrival
                // order, so index 0 is the first.
                logs.add(intent.getStringExtra(GeopopUtil.EXTRA_LOG));
            }
        }, new IntentFilter(GeopopUtil.ACTION_LOG));
        return logs;
    }

    /** GeopopIntentService as the app's manifest declares it. */
    public static ServiceInfo intentServiceInfo(Context context) {
        // This is the shadow package manager's own record of the package, so edits to the returned
        // ServiceInfo are what the SDK reads afterwards.
        for (ServiceInfo service : shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).services) {
            if (service.name.equals(GeopopIntentService.class.getName())) {
                return service;
            }
        }
        // A manifest without the service fails the test instead of returning null.
        throw new AssertionError("GeopopIntentService is not declared");
    }

    /** Meta-data of GeopopIntentService, as an app's manifest would give it. */
    public static void putServiceMetaData(Context context, String key, String value) {
        intentServiceInfo(context).metaData.putString(key, value);
    }
}
