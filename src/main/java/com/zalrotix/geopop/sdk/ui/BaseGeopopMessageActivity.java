/*
 * Base detail screen for one UserNotification passed in the INTENT_USER_NOTIFICATION extra. On
 * creation it records an open event when launched from a notification, marks the stored history
 * row as read, and passes the notification to the initialize hook for subclasses. Around onResume
 * and onPause it records appear and disappear events, and it uses the saved configChanges value to
 * skip them across configuration restarts. Helpers let subclasses open the notification URL,
 * record link taps and set up a WebView for the HTML body; its client reports link taps and
 * resizes the view on zoom.
 */
package com.zalrotix.geopop.sdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.util.ClientIdProvider;
import com.zalrotix.geopop.sdk.util.GeopopUtils;

import java.util.ArrayList;
import java.util.Arrays;

import jp.iridge.popinfo.sdk.Popinfo;
import jp.iridge.popinfo.sdk.baseui.PopinfoActivity;
import jp.iridge.popinfo.sdk.data.PopinfoEventItem;

/**
 * Extended by concrete screens; startActivity and createInent take the subclass to launch as a
 * Class argument.
 */
@SuppressLint("Registered")
public class BaseGeopopMessageActivity extends PopinfoActivity {

    /**
     * Set once in onCreate from the intent. The event and URL helpers dereference it, so it must
     * be non-null by the time they run.
     */
    private UserNotification notification;
    /**
     * Holds the result of getChangingConfigurations from the last onPause and is kept across
     * recreation. A non-zero value means the pause came from a configuration change such as
     * rotation, and it suppresses the appear and disappear events.
     */
    private int configChanges = 0;

    /**
     * Records geopop.open with src popup only when the caller's context is a
     * BaseGeopopPopupActivity; other callers launch the screen without tracking here.
     */
    public static void startActivity(Context context, Class<?> activity, UserNotification notification) {
        if (context instanceof BaseGeopopPopupActivity) {
            Popinfo.trackEvent(context, "geopop.open", new ArrayList<>(
                    Arrays.asList(
                            new PopinfoEventItem("ruleId", String.valueOf(notification.getRuleId())),
                            new PopinfoEventItem("nId", String.valueOf(notification.getNotificationId())),
                            new PopinfoEventItem("src", "popup"),
                            new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId())
                    )
            ));
        }
        Intent intent = new Intent(context, activity);
        intent.putExtra("INTENT_USER_NOTIFICATION", notification);
        context.startActivity(intent);
    }

    /**
     * Builds the intent used for notification taps. The INTENT_EXTRA_NOTIFICATION flag makes
     * onCreate record geopop.open with src notification, so the open is counted when the screen
     * starts, not when the intent is built.
     */
    public static Intent createInent(Context context, Class<?> activity, UserNotification notification) {
        Intent intent = new Intent(context, activity);
        intent.putExtra("INTENT_USER_NOTIFICATION", notification);
        intent.putExtra("INTENT_EXTRA_NOTIFICATION", true);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring configChanges before onResume runs is what stops a recreated screen from
        // sending a second appear event after rotation.
        if (savedInstanceState != null) {
            configChanges = savedInstanceState.getInt("configChanges");
        }

        final UserNotification n = (UserNotification) getIntent().getSerializableExtra("INTENT_USER_NOTIFICATION");
        if (getIntent().getBooleanExtra("INTENT_EXTRA_NOTIFICATION", false)) {
            Popinfo.trackEvent(this, "geopop.open", new ArrayList<>(
                    Arrays.asList(
                            new PopinfoEventItem("ruleId", String.valueOf(n.getRuleId())),
                            new PopinfoEventItem("nId", String.valueOf(n.getNotificationId())),
                            new PopinfoEventItem("src", "notification"),
                            new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId())
                    )
            ));
        }

        notification = n;

        // Updates the history row whose _id equals the notification id and sets read to true; the
        // id is passed as a bound argument, not concatenated into the where clause.
        if (notification != null) {
            // mark the notification as read
            long id = n.getId();
            String where = "_id = ? ";
            String[] args = new String[]{String.valueOf(id)};
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("read", true);
            getContentResolver().update(GeopopProvider.getNotificationHistoryUri(this), values, where, args);
        }

        // Called even when no notification was passed, so overrides receive null in that case.
        initialize(n);
    }

    protected void initialize(UserNotification n) {
        //do hook action. ex set actionbar,button listener, webview parameters
    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, not only the one being shown.
        manager.cancelAll();

        // Trace on rotation: onPause stores a non-zero value and skips the disappear event,
        // onSaveInstanceState keeps it, and the new instance restores it in onCreate, so this
        // check skips the appear event. The next ordinary pause resets the value to zero.
        if (configChanges == 0) {
            Popinfo.trackEvent(this, "geopop.detail.appear", new ArrayList<>(
                    Arrays.asList(
                            new PopinfoEventItem("ruleId", String.valueOf(notification.getRuleId())),
                            new PopinfoEventItem("nId", String.valueOf(notification.getNotificationId())),
                            new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId())
                    )
            ));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getChangingConfigurations is non-zero only while the activity is being torn down for a
        // configuration change, so it has to be read here, before the check below.
        configChanges = getChangingConfigurations();
        if (configChanges == 0) {
            Popinfo.trackEvent(this, "geopop.detail.disappear", new ArrayList<>(
                    Arrays.asList(
                            new PopinfoEventItem("ruleId", String.valueOf(notification.getRuleId())),
                            new PopinfoEventItem("nId", String.valueOf(notification.getNotificationId())),
                            new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId())
                    )
            ));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("configChanges", configChanges);
    }

    /**
     * Records the event before trying to open the URL, so the event is counted even when no app
     * can handle the URL. ActivityNotFoundException is swallowed and the screen stays as it is.
     */
    protected void openUrl() {
        Popinfo.trackEvent(this, "geopop.detail.openUrl", new ArrayList<>(
                Arrays.asList(
                        new PopinfoEventItem("ruleId", String.valueOf(notification.getRuleId())),
                        new PopinfoEventItem("nId", String.valueOf(notification.getNotificationId())),
                        new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()),
                        new PopinfoEventItem("src", "button"),
                        new PopinfoEventItem("url", notification.getUrl())
                )
        ));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getUrl()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //do nothing
        }
    }

    /**
     * Only records the event and does not navigate. The WebView client that calls it returns
     * false, so the WebView loads the link itself.
     */
    protected void openUrlLink(String url) {
        Popinfo.trackEvent(this, "geopop.detail.openUrl", new ArrayList<>(
                Arrays.asList(
                        new PopinfoEventItem("ruleId", String.valueOf(notification.getRuleId())),
                        new PopinfoEventItem("nId", String.valueOf(notification.getNotificationId())),
                        new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()),
                        new PopinfoEventItem("src", "link"),
                        new PopinfoEventItem("url", url)
                )
        ));
    }

    /**
     * Loads the HTML with a null base URL. It enables JavaScript, and turns on overview mode and
     * wide viewport so the page is scaled to fit the view. It also enables geolocation behind a
     * confirmation dialog, then returns the same WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected WebView setPopinfoMessageWebViewSettings(WebView webView, String html) {
        webView.setVisibility(View.VISIBLE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // Passing false means the answer is not retained, so the page is asked again on
                // every later geolocation request.
                final boolean remember = false;
                // ask the user, then call the callback with the requestingOrigin and the answer
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener; the positive button grants access and
                        // the negative button denies it.
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, remember);
                    }
                };
                new AlertDialog.Builder(BaseGeopopMessageActivity.this)
                        .setMessage(String.format(GeopopUtils.getStringResource(BaseGeopopMessageActivity.this,
                                "geopop_geolocation_prompt"), origin))
                        .setPositiveButton(android.R.string.ok, answer)
                        .setNegativeButton(android.R.string.cancel, answer)
                        .show();
            }
        });

        // setAllowFileAccessFromFileURLs exists only from API 16 onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        return webView;
    }

    /**
     * WebViewClient to support clicking links on WebView.
     */
    protected class PopinfoMessageWebViewClient extends WebViewClient {

        /**
         * Logical content height captured at the default scale; -1 means it has not been recorded
         * yet.
         */
        private int lastContentHeight = -1;

        /**
         * The height is sampled once, the first time a scale change starts from the display
         * density, which is the default scale. After that, each change sets the view height to
         * that height times the new scale, for example 800 × 2.5 = 2000 px. The new params are
         * FrameLayout ones, so the WebView is expected to sit inside a FrameLayout.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // count the logical contentHeight (=actual Height / +displayDensity)
            if ((lastContentHeight < 0)
                    && (getResources().getDisplayMetrics().density == oldScale)) {
                lastContentHeight = view.getContentHeight();
            }

            // set a new current logical scaled contentHeight (+ newScale)
            if (lastContentHeight >= 0) {
                int newHeight = (int) (lastContentHeight * newScale);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, newHeight);
                view.setLayoutParams(params);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the link itself after the tap is recorded.
            openUrlLink(url);
            return false;
        }
    }
}
