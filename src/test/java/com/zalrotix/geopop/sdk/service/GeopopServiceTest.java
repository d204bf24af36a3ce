/*
 * Drives GeopopService under Robolectric and checks which rules fire. Each test writes rule JSON
 * through the test support helpers, starts the service, and feeds it geopoint and airstamp enter
 * and exit events. It then reads the provider's notification and action history tables, the
 * scheduled alarms and the tracked event lines. setUp resets preferences with popinfo enabled and
 * creates a fresh service, so tests share only the application object. Rules take effect only once
 * startGeopop or an ACTION_LOAD_ECA start command reads them, so a test writes its rules before
 * either.
 */
package com.zalrotix.geopop.sdk.service;

import static com.zalrotix.geopop.sdk.GeopopTestSupport.LOCAL_PUSH;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.UPDATE_ECA;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.UPDATE_SEGMENT;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.alarmIntent;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.alarms;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.resetPreferences;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.rule;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.tracked;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.utcDate;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.utcTime;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.writeRules;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.zalrotix.geopop.sdk.GeopopApplication;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.util.SegmentStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.iridge.popinfo.sdk.PopinfoUtils;

@RunWith(RobolectricTestRunner.class)
public class GeopopServiceTest {
    /**
     * Trigger JSON whose condition lists geopoint 42, the id most tests enter; entering any other
     * geopoint matches nothing.
     */
    private static final String GEOPOINT_42 = "{\"geopoints\":[42]}";

    /**
     * The application's running flag is what the start, stop and destroy assertions read.
     */
    private final GeopopApplication app = (GeopopApplication) RuntimeEnvironment.getApplication();
    private ServiceController<GeopopService> controller;
    private GeopopService service;

    @Before
    public void setUp() {
        // The true argument enables popinfo; eventsAreIgnoredWhilePopinfoIsDisabled calls this
        // again with false after start to turn it off.
        resetPreferences(app, true);
        controller = Robolectric.buildService(GeopopService.class);
        // Only create() runs here, and startGeopop is left to startedWith, so each test can write
        // its rules before they are read.
        service = controller.create().get();
    }

    /** The titles of the stored notifications, in the order they were stored. */
    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        // Sorting by _id gives insertion order, so the list comparisons also check the order in
        // which the rules fired.
        try (Cursor cursor = app.getContentResolver().query(GeopopProvider.getNotificationHistoryUri(app),
                new String[]{"title"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    /**
     * The action history is queried by rule id, so exactly one row means the rule's action was
     * recorded as sent, even when it stored no notification.
     */
    private boolean ruleSent(int ruleId) {
        try (Cursor cursor = app.getContentResolver().query(GeopopProvider.getActionHistoryUri(app),
                null, "_id = ?", new String[]{String.valueOf(ruleId)}, null)) {
            return cursor.getCount() == 1;
        }
    }

    /**
     * The rules are written before startGeopop reads them, and the elapsed time is reset to 0, the
     * setting under which the tests' entries count as visits.
     */
    private void startedWith(String... rules) throws Exception {
        writeRules(app, rules);
        service.setElapsedTime(0);
        service.startGeopop();
    }

    @Test
    public void checkInFiresTheRuleOnce() throws Exception {
        // The last rule argument is the number of visits the rule needs: 1 fires on the first
        // entry, while visitCountsOnlyOnceTheMinimumIntervalHasPassed uses 2.
        startedWith(rule(1, "CHECK_IN", GEOPOINT_42, 1));
        long before = System.currentTimeMillis();

        service.checkEnterGeoPointId(42);

        assertEquals(List.of("title 1"), storedTitles());
        assertTrue(ruleSent(1));
        long sendTime = alarms(app, LOCAL_PUSH).get(0).getTriggerAtMs();
        // The local push is due one minute after firing, so it is bounded by the clock read before
        // the call and the clock read after it, each plus 60000 ms, to allow for the time the call
        // took.
        assertTrue(sendTime >= before + 60000 && sendTime <= System.currentTimeMillis() + 60000);
        // Each stage of the match, condition then event then action, is tracked exactly once for
        // the single entry.
        assertEquals(1, tracked("geopop.eca.condition.match ruleId=1 conditionId=201 geoPointId=42").size());
        assertEquals(1, tracked("geopop.eca.event.match ruleId=1 eventId=101 geoPointId=42").size());
        assertEquals(1, tracked("geopop.eca.action ruleId=1 actionId=301").size());

        // A second entry stores nothing new, because the rule has already been sent and does not
        // fire again.
        service.checkEnterGeoPointId(42);
        assertEquals(1, storedTitles().size());
    }

    @Test
    public void ruleWhoseActionHasNoNotificationIsSentAndTheNextRuleStillFires() throws Exception {
        // The regex replaces rule 6's notification object with null; [^}]* stops at the first
        // closing brace, so the object must hold no nested object. Rule 6 comes first so the test
        // shows it is still recorded as sent without stopping rule 1.
        startedWith(rule(6, "CHECK_IN", GEOPOINT_42, 1).replaceFirst("\"notification\":\\{[^}]*}", "\"notification\":null"),
                rule(1, "CHECK_IN", GEOPOINT_42, 1));

        service.checkEnterGeoPointId(42);

        assertTrue(ruleSent(6));
        assertEquals(List.of("title 1"), storedTitles());
    }

    @Test
    public void airstampAndCheckOutStartsFireTheirRules() throws Exception {
        startedWith(rule(2, "CHECK_IN", "{\"airstamp_aids\":[\"A1\"]}", 1),
                rule(3, "CHECK_IN", "{\"airstamp_nodes\":[7]}", 1),
                rule(4, "CHECK_OUT", "{\"geopoints\":[43]}", 1),
                rule(5, "CHECK_OUT", "{\"airstamp_nodes\":[8]}", 1));

        service.checkEnterAirstampAId("A1");
        service.checkEnterAirstampNodeId(7);
        assertEquals(List.of("title 2", "title 3"), storedTitles());

        // a check-in counts the visit, but a CHECK_OUT rule waits for the check-out
        service.checkEnterGeoPointId(43);
        service.checkEnterAirstampNodeId(8);
        // Entering geopoint 43 and node 8 matched no CHECK_IN rule, so only titles 2 and 3 are
        // stored.
        assertEquals(2, storedTitles().size());
        // The two exits fire rules 4 and 5, which are appended after 2 and 3 in the order of the
        // exits.
        service.checkExitGeoPointId(43);
        service.checkExitAirstampNodeId(8);
        assertEquals(List.of("title 2", "title 3", "title 4", "title 5"), storedTitles());
    }

    @Test
    public void eventsAreIgnoredWhilePopinfoIsDisabled() throws Exception {
        startedWith(rule(1, "CHECK_IN", GEOPOINT_42, 1));
        // Popinfo is disabled after start, so the rule is loaded, yet the entry leaves neither a
        // notification nor an action history row.
        resetPreferences(app, false);

        service.checkEnterGeoPointId(42);

        assertTrue(storedTitles().isEmpty());
        assertFalse(ruleSent(1));
    }

    @Test
    public void visitCountsOnlyOnceTheMinimumIntervalHasPassed() throws Exception {
        startedWith(rule(1, "CHECK_IN", GEOPOINT_42, 2));
        service.setElapsedTime(3600000);

        // Two entries with the elapsed time set to one hour do not satisfy the 2 visits this rule
        // needs; a third entry after the elapsed time is set back to 0 fires it.
        service.checkEnterGeoPointId(42);
        service.checkEnterGeoPointId(42);
        assertTrue(storedTitles().isEmpty());

        service.setElapsedTime(0);
        service.checkEnterGeoPointId(42);
        assertEquals(List.of("title 1"), storedTitles());
    }

    @Test
    public void triggerThatNoConditionListsFiresNothing() throws Exception {
        startedWith(rule(1, "CHECK_IN", GEOPOINT_42, 1));

        // Geopoint 99 is not listed, and "42" as an airstamp aid does not match geopoint 42, so a
        // trigger must match both its kind and its id.
        service.checkEnterGeoPointId(99);
        service.checkEnterAirstampAId("42");

        assertTrue(storedTitles().isEmpty());
    }

    @Test
    public void eventWindowDatesTimesAndTypeMustHold() throws Exception {
        startedWith(
                // ended yesterday
                rule(1, "CHECK_IN", utcDate(-3), utcDate(-1), utcTime(-1), utcTime(1), "{}", GEOPOINT_42, 1),
                // dates inclusive: starts and ends today
                rule(2, "CHECK_IN", utcDate(0), utcDate(0), "00:00:00", "23:59:59", "{}", GEOPOINT_42, 1),
                // a time range that excludes now, and one that wraps past midnight around now
                rule(3, "CHECK_IN", utcDate(-1), utcDate(1), utcTime(1), utcTime(-1), "{}", GEOPOINT_42, 1),
                rule(4, "CHECK_IN", utcDate(-1), utcDate(1), utcTime(-1), utcTime(-2), "{}", GEOPOINT_42, 1),
                // any event type
                rule(5, "", GEOPOINT_42, 1),
                rule(6, "CHECK_OUT", GEOPOINT_42, 1));

        service.checkEnterGeoPointId(42);

        // Rule 1 has ended, rule 3's window leaves out now, and rule 6 waits for a check-out. Rule
        // 4 starts at utcTime(-1) and ends earlier, at utcTime(-2), so its range wraps and holds
        // now. Rule 5's empty type matches any event.
        assertEquals(List.of("title 2", "title 4", "title 5"), storedTitles());
    }

    @Test
    public void segmentFilterNeedsAStoredSegment() throws Exception {
        startedWith(rule(1, "CHECK_IN", utcDate(-1), utcDate(1), utcTime(-1), utcTime(1),
                "{\"1\":[1001,1003]}", GEOPOINT_42, 1));
        service.checkEnterGeoPointId(42);
        // With no stored segment, the rule's filter on key 1 with values 1001 or 1003 cannot hold,
        // so nothing fires.
        assertTrue(storedTitles().isEmpty());

        // the segment update stores the push SDK's segments and has the rules read again
        PopinfoUtils.setSegments(app, "1", new String[]{"1003"});
        // Building the intent service does not deliver the intent, so onHandleIntent is called
        // with the UPDATE_SEGMENT alarm's intent directly.
        Intent update = alarmIntent(app, UPDATE_SEGMENT);
        Robolectric.buildIntentService(GeopopIntentService.class, update).create().get().onHandleIntent(update);
        // The segment update asks for GeopopService to be started with ACTION_LOAD_ECA; handing
        // that intent to this controller makes the running service read the rules again with
        // segment 1003 stored.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        service.checkEnterGeoPointId(42);
        // The stored value 1003 is one of the values the filter lists, so the rule now fires.
        assertEquals(List.of("title 1"), storedTitles());
    }

    @Test
    public void startAndStopSetTheFlagsAndScheduleTheUpdates() throws Exception {
        // One notification is due in an hour and one was sent an hour ago; both are stored before
        // start so the test can see which one start schedules.
        ContentValues future = new ContentValues();
        future.put("rule_id", 8);
        future.put("action_id", 9);
        future.put("notification_id", 10);
        future.put("title", "later");
        future.put("send_time", System.currentTimeMillis() + 3600000);
        long futureId = android.content.ContentUris.parseId(
                app.getContentResolver().insert(GeopopProvider.getNotificationHistoryUri(app), future));
        ContentValues past = new ContentValues(future);
        past.put("send_time", System.currentTimeMillis() - 3600000);
        app.getContentResolver().insert(GeopopProvider.getNotificationHistoryUri(app), past);
        long before = System.currentTimeMillis();

        startedWith(rule(1, "CHECK_IN", GEOPOINT_42, 1));

        assertTrue(app.isRunning());
        // The defaults differ, false here and true after stop, so each assertion passes only when
        // the key was written with the expected value.
        assertTrue(new SegmentStore(app).preferences.getBoolean("service_active", false));
        // never downloaded, so the download is due now
        long ecaTime = alarms(app, UPDATE_ECA).get(0).getTriggerAtMs();
        assertTrue(ecaTime >= before && ecaTime <= System.currentTimeMillis());
        assertEquals(1, alarms(app, UPDATE_SEGMENT).size());
        Intent push = alarmIntent(app, LOCAL_PUSH);
        // The LOCAL_PUSH alarm carries the id of the future row, and that row's action is tracked.
        assertEquals(futureId, push.getLongExtra(GeopopIntentService.INTENT_EXTRA_USER_NOTIFICATION_ID, -1));
        assertEquals(1, tracked("geopop.eca.action ruleId=8 actionId=9").size());
        service.checkEnterGeoPointId(42);
        // The check-in adds a second local push to the single one from start, which shows start
        // scheduled only the future notification and skipped the past one.
        assertEquals(2, alarms(app, LOCAL_PUSH).size());

        // a service created while active starts itself
        app.setRunning(false);
        Robolectric.buildService(GeopopService.class).create();
        assertTrue(app.isRunning());

        service.stopGeopop();
        assertFalse(app.isRunning());
        assertFalse(new SegmentStore(app).preferences.getBoolean("service_active", true));
        // Once stop has cleared both flags, a newly created service stays stopped, the reverse of
        // the case above.
        Robolectric.buildService(GeopopService.class).create();
        assertFalse(app.isRunning());
    }

    @Test
    public void destroyStopsTheService() throws Exception {
        startedWith(rule(1, "CHECK_IN", GEOPOINT_42, 1));
        // destroy runs the service's onDestroy, and the assertions show it clears both flags just
        // as stopGeopop does.
        controller.destroy();
        assertFalse(app.isRunning());
        assertFalse(new SegmentStore(app).preferences.getBoolean("service_active", true));
    }

    @Test
    public void segmentsAreStoredWhenStartedWithoutThem() throws Exception {
        startedWith(rule(1, "CHECK_IN", GEOPOINT_42, 1));
        // When nothing has been stored yet the result is null, not an empty list.
        assertNull(new SegmentStore(app).getSegments());

        PopinfoUtils.setSegments(app, "2", new String[]{"20", "21"});
        Intent update = alarmIntent(app, UPDATE_SEGMENT);
        Robolectric.buildIntentService(GeopopIntentService.class, update).create().get().onHandleIntent(update);

        ArrayList<HashMap<String, String>> segments = new SegmentStore(app).getSegments();
        assertNotNull(segments);
        // The push SDK reports one map per set value, so key 2 with values 20 and 21 gives two
        // stored entries.
        assertEquals(2, segments.size());
        assertEquals("2", segments.get(0).get("key_id"));
        // The segment update then starts GeopopService with ACTION_LOAD_ECA, so the rules are read
        // again against the new segments.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(GeopopService.ACTION_LOAD_ECA, reload.getAction());
        assertEquals(GeopopService.class.getName(), reload.getComponent().getClassName());
    }

    @Test
    public void loadEcaReadsTheRulesAgain() throws Exception {
        // The service is started with no rules, so a rule written afterwards stays unseen until an
        // ACTION_LOAD_ECA start command reads the rules again.
        startedWith();
        writeRules(app, rule(1, "CHECK_IN", GEOPOINT_42, 1));
        service.checkEnterGeoPointId(42);
        assertTrue(storedTitles().isEmpty());

        controller.withIntent(new Intent(GeopopService.ACTION_LOAD_ECA)).startCommand(0, 1);
        service.checkEnterGeoPointId(42);

        assertEquals(List.of("title 1"), storedTitles());
    }
}
