/*
 * Runs GeopopIntentService's alarm work against a local RuleFileServer that serves files from a
 * temporary folder. It covers rule downloads with Last-Modified handling, failures, an unwritable
 * rule file, and local pushes handed to the app's callback. Each test schedules an alarm through
 * the public API; runAlarm then takes the single scheduled intent and handles it directly on the
 * test thread. Results are read from the rule file, stored preferences, started services,
 * rescheduled alarms, tracked events and the debug lines broadcast while debug is on.
 */
package com.zalrotix.geopop.sdk.service;

import static com.zalrotix.geopop.sdk.GeopopTestSupport.LOCAL_PUSH;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.UPDATE_ECA;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.alarmIntent;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.alarms;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.collectLogs;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.intentServiceInfo;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.putServiceMetaData;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.tracked;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrotix.geopop.sdk.GeopopApplication;
import com.zalrotix.geopop.sdk.GeopopUtil;
import com.zalrotix.geopop.sdk.callback.NotificationCallback;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.util.GeopopUtils;
import com.zalrotix.geopop.sdk.util.MetaDataCache;
import com.zalrotix.geopop.sdk.util.RuleParser;
import com.zalrotix.geopop.sdk.util.SegmentStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ruleserver.RuleFileServer;

@RunWith(RobolectricTestRunner.class)
public class GeopopIntentServiceTest {
    /**
     * Static because the SDK creates the public static RecordingCallback itself from its class
     * name, so the test sees what it records only through shared state; setUp clears it.
     */
    private static final List<UserNotification> SENT = new ArrayList<>();

    /** The app's notification class, named by GEOPOP_NOTIFICATION_CLASS. */
    public static class RecordingCallback implements NotificationCallback {
        @Override
        public void send(Context context, UserNotification notification) {
            SENT.add(notification);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final GeopopApplication app = (GeopopApplication) RuntimeEnvironment.getApplication();
    private List<String> logs;
    private RuleFileServer server;

    @Before
    public void setUp() throws Exception {
        SENT.clear();
        // Port 0; the address actually used is read back through getUrl.
        server = new RuleFileServer(folder.getRoot(), 0);
        // The app id names the served file: with app1 the server answers from app1.json in the
        // folder.
        MetaDataCache.getMetaData(app).putString("POPINFO_APP_ID", "app1");
        MetaDataCache.getMetaData(app).putString("GEOPOP_ECA_URL", server.getUrl() + "/1.0");
        GeopopUtil.setDebag(app, true);
        logs = collectLogs(app);
    }

    @After
    public void tearDown() {
        server.stop();
        GeopopUtil.setDebag(app, false);
    }

    /**
     * alarmIntent requires exactly one alarm of this action, so each run follows one scheduling.
     * onHandleIntent is called directly on the test thread, and the main looper is then idled for
     * whatever it posted.
     */
    private void runAlarm(String action) {
        Intent intent = alarmIntent(app, action);
        Robolectric.buildIntentService(GeopopIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNextDownloadInAnHour(long before) {
        long next = alarms(app, UPDATE_ECA).get(0).getTriggerAtMs();
        // The next download must fall at least one hour after a time taken before the run, and no
        // later than one hour after the checks begin.
        assertTrue(next >= before + 3600000 && next <= System.currentTimeMillis() + 3600000);
    }

    @Test
    public void downloadSavesTheRulesThenGetsNotModified() throws Exception {
        File served = new File(folder.getRoot(), "app1.json");
        Files.write(served.toPath(), "{\"rules\":[]}\n".getBytes(StandardCharsets.UTF_8));
        // The file's modification time becomes the Last-Modified value that the SDK stores as
        // eca_last_modified.
        served.setLastModified(1600000000000L);
        GeopopUtil.updateEca(app);
        long before = System.currentTimeMillis();

        runAlarm(UPDATE_ECA);

        assertEquals("{\"rules\":[]}\n", RuleParser.readFile(app, "eca.json"));
        assertEquals(1600000000000L, new SegmentStore(app).preferences.getLong("eca_last_modified", 0));
        // A fresh rule file makes the SDK start GeopopService with ACTION_LOAD_ECA to reload it.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(GeopopService.ACTION_LOAD_ECA, reload.getAction());
        assertEquals(GeopopService.class.getName(), reload.getComponent().getClassName());
        assertNextDownloadInAnHour(before);

        // the server answers 304 to the stored Last-Modified: nothing is rewritten or reloaded
        writeFile(app, "eca.json", "kept");
        GeopopUtil.updateEca(app);
        runAlarm(UPDATE_ECA);
        // readFile returns each line followed by a newline, which is why kept comes back as
        // kept\n.
        assertEquals("kept\n", RuleParser.readFile(app, "eca.json"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(logs.stream().anyMatch(log -> log.endsWith("eca update not modified")));
    }

    @Test
    public void downloadErrorIsLoggedAndTheNextDownloadScheduled() throws Exception {
        // With the server stopped, the request cannot connect.
        server.stop();
        GeopopUtil.updateEca(app);
        long before = System.currentTimeMillis();

        runAlarm(UPDATE_ECA);

        assertTrue(logs.stream().anyMatch(log -> log.contains("eca update error")));
        // Nothing is written on failure, yet the hourly schedule continues.
        assertTrue(!RuleParser.fileExists(app, "eca.json"));
        assertNextDownloadInAnHour(before);
    }

    @Test
    public void ruleFileThatCannotBeWrittenIsFetchedAgain() throws Exception {
        File served = new File(folder.getRoot(), "app1.json");
        Files.write(served.toPath(), "{\"rules\":[]}".getBytes(StandardCharsets.UTF_8));
        served.setLastModified(1600000000000L);
        // A directory named eca.json makes writing the file fail after a successful response.
        File blocked = new File(app.getFilesDir(), "eca.json");
        assertTrue(blocked.mkdirs());
        GeopopUtil.updateEca(app);

        runAlarm(UPDATE_ECA);

        assertTrue(logs.stream().anyMatch(log -> log.contains("eca update error")));
        // Last-Modified is stored only along with a written file, so the next request is not
        // conditional and gets the rules again.
        assertEquals(0, new SegmentStore(app).preferences.getLong("eca_last_modified", 0));
        assertNull(shadowOf(app).getNextStartedService());

        // Once the directory is gone, the rescheduled alarm downloads and writes the file.
        assertTrue(blocked.delete());
        runAlarm(UPDATE_ECA);
        assertEquals("{\"rules\":[]}\n", RuleParser.readFile(app, "eca.json"));
    }

    private UserNotification storedNotification() {
        ContentValues values = new ContentValues();
        values.put("rule_id", 5);
        values.put("notification_id", 9);
        values.put("title", "Sale");
        values.put("read", false);
        values.put("send_time", System.currentTimeMillis() + 60000);
        long id = ContentUris.parseId(app.getContentResolver().insert(GeopopProvider.getNotificationHistoryUri(app), values));
        // The object carries only id, rule id and send time, so the Sale title the callback
        // receives shows the service reading the stored row.
        UserNotification notification = new UserNotification();
        notification.setId(id);
        notification.setRuleId(5);
        notification.setSendTime(values.getAsLong("send_time"));
        return notification;
    }

    @Test
    public void localPushHandsTheStoredNotificationToTheAppsCallback() {
        // GEOPOP_NOTIFICATION_CLASS in the service's metadata names the callback class the SDK
        // creates.
        putServiceMetaData(app, "GEOPOP_NOTIFICATION_CLASS", RecordingCallback.class.getName());
        UserNotification notification = storedNotification();
        GeopopIntentService.localPush(app, notification);

        runAlarm(LOCAL_PUSH);

        assertEquals(1, SENT.size());
        assertEquals(notification.getId(), SENT.get(0).getId());
        assertEquals("Sale", SENT.get(0).getTitle());
        // The receive event carries the row's rule_id and notification_id, 5 and 9.
        assertEquals(1, tracked("geopop.receive ruleId=5 nId=9").size());
    }

    @Test
    public void localPushWithoutANotificationClassSendsNothing() {
        GeopopIntentService.localPush(app, storedNotification());

        runAlarm(LOCAL_PUSH);

        assertTrue(SENT.isEmpty());
        // Without a callback class, neither delivery nor the receive event happens.
        assertTrue(tracked("geopop.receive").isEmpty());
        assertNull(GeopopUtils.getNotificationClass(app));
    }

    @Test
    public void serviceDeclaredWithoutMetaDataDownloadsHourlyAndHasNoNotificationClass() {
        // A service declared with no meta-data entries has null metaData.
        intentServiceInfo(app).metaData = null;
        long before = System.currentTimeMillis();

        // With false the download is not forced and waits the hourly interval.
        GeopopIntentService.updateEcaRule(app, false);

        assertNextDownloadInAnHour(before);
        assertNull(GeopopUtils.getNotificationClass(app));
    }
}
