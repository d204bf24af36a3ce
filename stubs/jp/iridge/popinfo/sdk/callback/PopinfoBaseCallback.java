/*
 * Stand-in for the push SDK's callback (jp.iridge.popinfo.sdk), which can't be had here.
 * The push SDK calls these; only onReceivedPushMessage does work: it keeps the pushed message
 * (the intent's extras) for PopinfoUtils.getPopinfoMessages.
 */
package jp.iridge.popinfo.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import jp.iridge.popinfo.sdk.PopinfoUtils;
import jp.iridge.popinfo.sdk.data.PopinfoMessage;

public class PopinfoBaseCallback {
    public void onOptInStarted(Context context) {
    }

    public void onOptInEnded(Context context, boolean isOptedIn, boolean isFirstTime) {
    }

    public void onTokenRegistered(Context context, String token) {
    }

    public void onGotPopinfoId(Context context, String token) {
    }

    public Class<?> updateMessageActivity(Context context) {
        return null;
    }

    public Class<?> updatePopupActivity(Context context) {
        return null;
    }

    public void onReceivedPushMessage(Context context, Intent intent) {
        PopinfoMessage message = new PopinfoMessage();
        message.id = intent.getLongExtra("id", 0L);
        message.type = intent.getStringExtra("type");
        message.shop = intent.getStringExtra("shop");
        message.icon = intent.getStringExtra("icon");
        message.title = intent.getStringExtra("title");
        message.contentType = intent.getStringExtra("content_type");
        message.content = intent.getStringExtra("content");
        message.url = intent.getStringExtra("url");
        message.category = intent.getStringExtra("category");
        message.created = System.currentTimeMillis();
        message.sentTime = intent.getLongExtra("sent_time", message.created);
        PopinfoUtils.addPopinfoMessage(context, message);
    }

    public boolean onPopupViewAppeared(Context context, String eventName) {
        return false;
    }

    public void onUpdateLocation(Context context, Location location) {
    }

    public void onFindIBeaconDeviceIn(Context context, String uuid, int major, int minor, int range) {
    }
}
