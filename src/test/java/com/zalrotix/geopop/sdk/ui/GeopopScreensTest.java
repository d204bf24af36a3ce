/*
 * Exercises the SDK's screens under Robolectric: the message activity, the popup, the list adapter
 * and the segment screen. Tests insert a row into the notification history through GeopopProvider
 * and load it back with GeopopUtil.getGeopopMessage. They open a screen with it and check the read
 * flag, the started intents and the tracked event lines. Work posted to the main looper, or run by
 * AsyncTask, is flushed by idling the looper before the assertions.
 */
package com.zalrotix.geopop.sdk.ui;

import static com.zalrotix.geopop.sdk.GeopopTestSupport.UPDATE_SEGMENT;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.alarms;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.resetPreferences;
import static com.zalrotix.geopop.sdk.GeopopTestSupport.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrotix.geopop.sdk.GeopopApplication;
import com.zalrotix.geopop.sdk.GeopopUtil;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.iridge.popinfo.sdk.PopinfoUtils;

@RunWith(RobolectricTestRunner.class)
public class GeopopScreensTest {
    private final GeopopApplication app = (GeopopApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        resetPreferences(app, true);
    }

    /**
     * The row is unread and was sent a second ago, so the message screen's marking it read can be
     * seen. Its rule_id 3 and notification_id 8 come back as ruleId=3 nId=8 in the tracked lines.
     */
    private UserNotification storedMessage() {
        ContentValues values = new ContentValues();
        values.put("rule_id", 3);
        values.put("notification_id", 8);
        values.put("title", "Sale");
        values.put("url", "https://shop.example/sale");
        values.put("read", false);
        values.put("send_time", System.currentTimeMillis() - 1000);
        long id = ContentUris.parseId(app.getContentResolver().insert(GeopopProvider.getNotificationHistoryUri(app), values));
        return GeopopUtil.getGeopopMessage(app, (int) id);
    }

    @Test
    public void messageScreenMarksReadAndTracksItsEvents() {
        UserNotification message = storedMessage();
        // setup() runs the activity from create through resume, so the open and appear events are
        // already tracked when the assertions run.
        Intent intent = BaseGeopopMessageActivity.createInent(app, BaseGeopopMessageActivity.class, message);
        ActivityController<BaseGeopopMessageActivity> controller =
                Robolectric.buildActivity(BaseGeopopMessageActivity.class, intent).setup();
        BaseGeopopMessageActivity activity = controller.get();

        assertTrue(GeopopUtil.getGeopopMessage(app, (int) message.getId()).isRead());
        // A screen launched by its own intent tracks src=notification; the popup test below gets
        // src=popup.
        assertEquals(1, tracked("geopop.open ruleId=3 nId=8 src=notification").size());
        assertEquals(1, tracked("geopop.detail.appear ruleId=3 nId=8").size());

        // openUrl starts an ACTION_VIEW intent for the message's url and tracks it with the
        // message's rule and notification ids.
        activity.openUrl();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://shop.example/sale"), view.getData());
        assertEquals(1, tracked("geopop.detail.openUrl ruleId=3 nId=8").size());

        // The returned web view is visible and has JavaScript enabled.
        WebView webView = activity.setPopinfoMessageWebViewSettings(new WebView(activity), "<p>Sale</p>");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // a page gets the location only once the user allows it
        List<Boolean> allowed = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://shop.example",
                (origin, allow, retain) -> allowed.add(allow));
        // The callback has received no answer while the permission dialog is still open.
        assertTrue(allowed.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so anything the click posted has run before the callback's answer is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), allowed);
        // A link followed inside the page is tracked as openUrl with src=link, and its line ends
        // with the target url.
        activity.new PopinfoMessageWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/item");
        assertEquals(1, tracked("geopop.detail.openUrl").stream().filter(line -> line.contains("src=link")
                && line.endsWith("url=https://shop.example/item")).count());

        // Pausing the screen tracks the disappear event once.
        controller.pause();
        assertEquals(1, tracked("geopop.detail.disappear ruleId=3 nId=8").size());
    }

    @Test
    public void messageScreenOpenedFromThePopupTracksThePopup() {
        UserNotification message = storedMessage();
        BaseGeopopPopupActivity popup = Robolectric.buildActivity(BaseGeopopPopupActivity.class).setup().get();

        // Starting the message screen from a popup activity is what makes the open event carry
        // src=popup.
        BaseGeopopMessageActivity.startActivity(popup, BaseGeopopMessageActivity.class, message);

        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(BaseGeopopMessageActivity.class.getName(), started.getComponent().getClassName());
        // The message travels as the serializable INTENT_USER_NOTIFICATION extra, and its id
        // survives the trip.
        assertEquals(message.getId(), ((UserNotification) started.getSerializableExtra("INTENT_USER_NOTIFICATION")).getId());
        assertEquals(1, tracked("geopop.open ruleId=3 nId=8 src=popup").size());
    }

    private int popupWindowFlags(boolean showOnLockscreen) {
        // The preference is committed before the activity is built so that setup sees it, and
        // visible() attaches the window whose flags are read.
        PreferenceHelper.getPrefs(app).edit().putBoolean("popinfo_show_on_lockscreen_enabled", showOnLockscreen).commit();
        return Robolectric.buildActivity(BaseGeopopPopupActivity.class).setup().visible().get()
                .getWindow().getAttributes().flags;
    }

    @Test
    public void popupShowsOnTheLockScreenOnlyWhenSetTo() {
        int lockscreen = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masking with the three lock-screen flags checks that all of them are set when enabled
        // and none when disabled, whatever other window flags are set.
        assertEquals(lockscreen, popupWindowFlags(true) & lockscreen);
        assertEquals(0, popupWindowFlags(false) & lockscreen);
    }

    @Test
    public void listRowsTellReadFromUnread() {
        BaseGeopopListAdapter adapter = new BaseGeopopListAdapter(app, android.R.layout.simple_list_item_1, new ArrayList<>());
        View row = new View(app);
        TextView title = new TextView(app);

        // A true argument gives the read style and false the unread style; the read row colour and
        // the unread title colour are compared with their named colour resources, and each call
        // must change both colours.
        adapter.setPopinfoListStyle(app, row, title, true);
        int readRow = ((ColorDrawable) row.getBackground()).getColor();
        int readTitle = title.getCurrentTextColor();
        adapter.setPopinfoListStyle(app, row, title, false);

        assertEquals(app.getColor(app.getResources().getIdentifier("popinfo_list_row_read", "color", app.getPackageName())), readRow);
        assertEquals(app.getColor(app.getResources().getIdentifier("popinfo_list_text_unread_title", "color", app.getPackageName())),
                title.getCurrentTextColor());
        assertTrue(readRow != ((ColorDrawable) row.getBackground()).getColor());
        assertTrue(readTitle != title.getCurrentTextColor());
    }

    @Test
    public void friendlyTimeGivesMinutesHoursDaysOrTheDate() {
        BaseGeopopListAdapter adapter = new BaseGeopopListAdapter(app, android.R.layout.simple_list_item_1, new ArrayList<>());
        long now = System.currentTimeMillis();
        // The extra second puts the times just past 5 minutes and 3 hours, and they still read as
        // 5 mins and 3 hrs.
        assertEquals("5 mins ago", adapter.getFriendlyTime(app, now - 5 * 60000 - 1000));
        assertEquals("3 hrs ago", adapter.getFriendlyTime(app, now - 3 * 3600000 - 1000));

        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 1);
        // 43200000 ms is twelve hours; until then the Today assertion is skipped, so the test
        // passes at any hour.
        if (now - day.getTimeInMillis() >= 43200000) {
            assertEquals("Today", adapter.getFriendlyTime(app, day.getTimeInMillis()));
        }
        // today's first second is "Today" only once twelve hours have passed since
        day.add(Calendar.DATE, -1);
        // Yesterday at 00:00:01 reads as Yesterday.
        assertEquals("Yesterday", adapter.getFriendlyTime(app, day.getTimeInMillis()));
        day.add(Calendar.DATE, -5);
        // Six days back, the time reads as the date itself in yyyy/MM/dd in the default locale.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(day.getTime()),
                adapter.getFriendlyTime(app, day.getTimeInMillis()));
    }

    @Test
    public void pausingTheSegmentScreenSetsTheLocaleSegmentAndUpdates() {
        // AsyncTask work runs inline, so the task started when the screen pauses has finished by
        // the time the looper is idled and the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(BaseGeopopSegment.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing stored segment key 1 in the push SDK and scheduled exactly one segment update
        // alarm.
        assertEquals("1", PopinfoUtils.getSegments(app).get(0).get("key_id"));
        assertEquals(1, alarms(app, UPDATE_SEGMENT).size());
    }
}
