/*
 * Robolectric tests of GeopopUtil and GeopopBaseCallback as the app sees them: registering a
 * popinfo id, forcing rule updates, the started check, debug log broadcasts, the merged message
 * list, notification settings and airstamp tracking. Each test starts from cleared preferences
 * with popinfo enabled and runs AsyncTask work inline. Results are therefore checked right after
 * the call or after idling the main looper. Outcomes are read through GeopopTestSupport: scheduled
 * alarms, Popinfo log lines and local broadcasts.
 */
package com.zalrotix.geopop.sdk;

import static com.zalrotix.geopop.sdk.GeopopTestSupport.UPDATE_ECA;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.UPDATE_SEGMENT;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.alarms;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.collectLogs;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.resetPreferences;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.tracked;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrotix.geopop.sdk.callback.GeopopBaseCallback;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.service.GeopopService;
import com.zalrotix.geopop.sdk.util.PreferenceHelper;
import com.zalrotix.geopop.sdk.util.SegmentStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.iridge.popinfo.sdk.PopinfoUtils;

@RunWith(RobolectricTestRunner.class)
public class GeopopUtilTest {
    /**
     * Cast to GeopopApplication because the started check needs setRunning.
     */
    private final GeopopApplication app = (GeopopApplication) RuntimeEnvironment.getApplication();
    /**
     * Saved so restoreLocale can undo the default locale that the segment tests set.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Before
    public void setUp() {
        resetPreferences(app, true);
        // Background AsyncTask work runs synchronously on the calling thread, so its effects exist
        // when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private long ecaAlarmDelay(long before) {
        // Delay of the first UPDATE_ECA alarm, measured from a timestamp taken before the call.
        return alarms(app, UPDATE_ECA).get(0).getTriggerAtMs() - before;
    }

    @Test
    public void gotPopinfoIdSetsTheLocaleSegmentAndSchedulesUpdates() {
        // The default locale picks the segment value: Germany gives value_id 1007 here, and the US
        // gives 1002 in the next test.
        Locale.setDefault(Locale.GERMANY);
        long before = System.currentTimeMillis();

        new GeopopBaseCallback().onGotPopinfoId(app, "token");
        // Runs whatever the callback posted to the paused main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", PopinfoUtils.getSegments(app).get(0).get("key_id"));
        assertEquals("1007", PopinfoUtils.getSegments(app).get(0).get("value_id"));
        assertEquals(1, tracked("zalrotix.popinfoId.register").size());
        // no eca.json yet: the download is forced now
        assertTrue(ecaAlarmDelay(before) < 60000);
        assertEquals(1, alarms(app, UPDATE_SEGMENT).size());
    }

    @Test
    public void gotPopinfoIdWithRulesWaitsForTheInterval() throws Exception {
        // With a rule file present, the next download keeps the hourly interval instead of being
        // forced, as the one-hour lower bound shows.
        writeFile(app, "eca.json", "{\"rules\":[]}");
        Locale.setDefault(Locale.US);
        long before = System.currentTimeMillis();

        new GeopopBaseCallback().onGotPopinfoId(app, "token");

        assertTrue(ecaAlarmDelay(before) >= 3600000);
        assertEquals("1002", PopinfoUtils.getSegments(app).get(0).get("value_id"));
    }

    @Test
    public void updateEcaForcesTheDownloadAndTheSegmentUpdate() {
        long before = System.currentTimeMillis();
        GeopopUtil.updateEca(app);
        assertTrue(ecaAlarmDelay(before) < 60000);
        assertEquals(1, alarms(app, UPDATE_SEGMENT).size());
    }

    @Test
    public void startedOnlyWhileTheServiceRunsAndTheAppIsRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GeopopService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        // startGeopop alone is not enough: the check also needs the ActivityManager to list
        // GeopopService as running and the application to be flagged running.
        Robolectric.buildService(GeopopService.class).create().get().startGeopop();
        assertFalse(GeopopUtil.isGeopopStarted(app));
        shadowOf(manager).setServices(Collections.singletonList(running));
        assertTrue(GeopopUtil.isGeopopStarted(app));
        // Clearing the running flag turns the check off even while the service is still listed.
        app.setRunning(false);
        assertFalse(GeopopUtil.isGeopopStarted(app));
    }

    @Test
    public void debugLogLinesArriveAsLocalBroadcasts() {
        List<String> logs = collectLogs(app);

        // With debug off, the update produces no broadcast lines at all.
        GeopopUtil.setDebag(app, false);
        GeopopUtil.updateEca(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs.isEmpty());

        GeopopUtil.setDebag(app, true);
        GeopopUtil.updateEca(app);
        Robolectric.buildService(GeopopService.class).create().get().log("service line");
        shadowOf(Looper.getMainLooper()).idle();
        GeopopUtil.setDebag(app, false);
        // The first broadcast line is the update's report of the next alarm action; the service's
        // own log call arrives as a separate line.
        assertTrue(logs.get(0).contains("eca update next:action = " + UPDATE_ECA));
        assertTrue(logs.contains("service line"));
    }

    /**
     * Inserts a stored local push with read state, send time and creation time, and returns its
     * row id from the inserted uri.
     */
    private long storeMessage(String title, long sendTime, boolean read) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("type", "localpush");
        values.put("read", read);
        values.put("send_time", sendTime);
        values.put("createdat", sendTime);
        return android.content.ContentUris.parseId(
                app.getContentResolver().insert(GeopopProvider.getNotificationHistoryUri(app), values));
    }

    @Test
    public void messagesMergeTheDueGeopopOnesWithPushMessagesNewestFirst() {
        long now = System.currentTimeMillis();
        // Times relative to now: old is two hours ago and read, due is a minute ago, future is an
        // hour ahead, and the push is ten minutes ago.
        long old = storeMessage("old", now - 7200000, true);
        storeMessage("due", now - 60000, false);
        storeMessage("future", now + 3600000, false);
        Intent push = new Intent();
        push.putExtra("id", 500L);
        push.putExtra("title", "pushed");
        push.putExtra("type", "popinfo");
        push.putExtra("sent_time", now - 600000);
        // The push message enters the list only through this callback and its intent extras.
        new GeopopBaseCallback().onReceivedPushMessage(app, push);

        List<String> titles = new ArrayList<>();
        for (UserNotification notification : GeopopUtil.getUserNotifications(app)) {
            titles.add(notification.getTitle());
        }
        // future is left out because its send time has not come; the rest are ordered by time, so
        // the push from ten minutes ago sits between due and old.
        assertEquals(List.of("due", "pushed", "old"), titles);
        assertEquals(2, GeopopUtil.getUnreadGeopopCount(app));
        assertEquals("old", GeopopUtil.getGeopopMessage(app, (int) old).getTitle());
        // No row has id 999, so null comes back instead of an exception.
        assertNull(GeopopUtil.getGeopopMessage(app, 999));
        assertTrue(GeopopUtil.isLocalPushMessage(GeopopUtil.getUserNotifications(app).get(0)));
        // Index 0 is the stored localpush row and index 1 is the popinfo push.
        assertFalse(GeopopUtil.isLocalPushMessage(GeopopUtil.getUserNotifications(app).get(1)));

        // The limit is stored as a string; with 2 the three-item list is cut to the two newest.
        PreferenceHelper.getPrefs(app).edit().putString("popinfo_messages_num", "2").commit();
        assertEquals(2, GeopopUtil.getUserNotifications(app).size());
    }

    @Test
    public void manyMessagesAreSortedNewestFirstBeforeTheLimitTrimsThem() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 40; i++) {
            // i*37 % 40 is taken before adding 1. Because 37 and 40 share no factor, it hits each
            // of 0 to 39 once, so minutesAgo covers 1 to 40 in scrambled order (1, 38, 35, ...).
            // Only sorting before the cut can yield 1, 2, 3.
            int minutesAgo = 1 + i * 37 % 40;
            Intent push = new Intent();
            push.putExtra("id", (long) minutesAgo);
            push.putExtra("title", String.valueOf(minutesAgo));
            push.putExtra("sent_time", now - minutesAgo * 60000L);
            new GeopopBaseCallback().onReceivedPushMessage(app, push);
        }
        PreferenceHelper.getPrefs(app).edit().putString("popinfo_messages_num", "3").commit();

        List<String> titles = new ArrayList<>();
        for (UserNotification notification : GeopopUtil.getUserNotifications(app)) {
            titles.add(notification.getTitle());
        }
        assertEquals(List.of("1", "2", "3"), titles);
    }

    @Test
    public void notificationSettingsComeFromPreferencesAndResources() {
        // Cleared preferences give false for sound.
        assertFalse(GeopopUtil.getPopinfoSoundEnabled(app));
        PreferenceHelper.getPrefs(app).edit()
                .putBoolean("popinfo_sound_enabled", true)
                .putBoolean("popinfo_vibration_enabled", true)
                .putBoolean("popinfo_popup_enabled", true)
                .putBoolean("popinfo_show_on_lockscreen_enabled", true).commit();
        assertTrue(GeopopUtil.getPopinfoSoundEnabled(app));
        assertTrue(GeopopUtil.getPopinfoVibrationEnabled(app));
        assertTrue(GeopopUtil.getPopinfoPopupEnabled(app));
        assertTrue(GeopopUtil.getPopinfoShowLockscreenEnabled(app));

        // getIdentifier returns 0 when no such raw resource exists, so the check proves
        // popinfo_alarm is packaged.
        int raw = app.getResources().getIdentifier("popinfo_alarm", "raw", app.getPackageName());
        assertTrue(raw != 0);
        // The sound is an android.resource uri built from the package name and the raw resource
        // id.
        assertEquals("android.resource://com.zalrotix.geopop.sdk/" + raw, GeopopUtil.getPopinfoSound(app).toString());
        assertArrayEquals(new long[]{0, 500, 250, 500}, GeopopUtil.getPopinfoVibration(app));
    }

    @Test
    public void airstampUidIsTrackedAndStoredOnlyWhenItChanges() {
        // Counted first so that only the lines these three calls add are compared.
        int before = tracked("airstamp.register").size();
        GeopopUtil.trackEventAirstampUid(app, "uid-1");
        // Repeating the same uid adds no line; only a change is tracked and stored.
        GeopopUtil.trackEventAirstampUid(app, "uid-1");
        GeopopUtil.trackEventAirstampUid(app, "uid-2");

        assertEquals(List.of("airstamp.register airStampUid=uid-1", "airstamp.register airStampUid=uid-2"),
                tracked("airstamp.register").subList(before, before + 2));
        assertEquals(before + 2, tracked("airstamp.register").size());
        assertEquals("uid-2", new SegmentStore(app).preferences.getString("air_stamp_uid", null));
    }
}
