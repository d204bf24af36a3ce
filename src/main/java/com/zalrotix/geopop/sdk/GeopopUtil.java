/*
 * Static helper for host apps that bundles several tasks. It asks GeopopIntentService to refresh
 * rules, and decides whether the GeoPop service is up by combining ActivityManager's
 * running-service list with the GeopopApplication running flag. It reads sound, vibration, popup
 * and lock-screen settings from the shared preferences, each defaulting to false, and loads stored
 * notifications to find one by id or count unread ones. The AirStamp user id is cached in the
 * SegmentStore preferences, so a Popinfo event is sent only when that id changes. The class keeps
 * no state of its own.
 */
package com.zalrotix.geopop.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrotix.geopop.sdk.util.GeopopUtils;
import com.zalrotix.geopop.sdk.util.PreferenceHelper;
import com.zalrotix.geopop.sdk.util.SegmentStore;
import com.zalrotix.geopop.sdk.db.NotificationHistory;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.service.GeopopIntentService;

import java.util.ArrayList;

import jp.iridge.popinfo.sdk.Popinfo;
import jp.iridge.popinfo.sdk.data.PopinfoEventItem;

/**
 * アプリ側が利用できるGeopopUtil<br>
 * 状態の取得、通知設定の取得、集客メッセージの取得を行えます
 *
 */
public class GeopopUtil {

	/**
	 * GeoPopのログ出力を受け取るActionです
	 */
	public static final String ACTION_LOG = "com.zalrotix.geopop.sdk.LOG";
	/**
	 * GeoPopのログ出力を受け取るためのIntentExtraです
	 */
	public static final String EXTRA_LOG = "EXTRA_LOG";

	/**
	 * 外部から利用させないようコンストラクタをpackage.privateとする
	 */
	GeopopUtil() {
	}

	/**
	 * ECAルールとセグメントルールを強制的に更新する
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void updateEca(Context context) {
		GeopopIntentService.updateEcaRule(context, true);
		GeopopIntentService.updateSegmentRule(context);
	}

	/**
	 * GeoPopServiceが動いているかを返す
	 * 
	 * @param context
	 *            コンテキスト
	 * @return GeoPopServiceの動作状況、動いているならtrue
	 */
	public static boolean isGeopopStarted(Context context) {
		boolean isStarted = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole running-service list. The loop stops at the first
		// entry whose class name equals the GeoPop service class. If getServiceClass returns null,
		// every entry is skipped and the result stays false.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			Class<?> geopopServiceClass = GeopopUtils.getServiceClass(context);
			if (geopopServiceClass == null) {
				continue;
			}
			if (service.service.getClassName().equals(
					geopopServiceClass.getName())) {
				isStarted = true;
				break;
			}
		}
		// GeopopApplicationが動作中の場合のみ起動済みとする
		if (isStarted
				&& !(context.getApplicationContext() instanceof GeopopApplication
						&& ((GeopopApplication) context.getApplicationContext())
								.isRunning())) {
			// A matching service still yields false when the Application is not a
			// GeopopApplication, or when its running flag was never set, since that flag starts
			// false.
			isStarted = false;
		}
		return isStarted;
	}

	/**
	 * GeopopApplicationのデバッグフラグを設定します
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void setDebag(Context context, boolean debug) {
		// Any other Application class is ignored, so the debug flag is stored only when the app's
		// Application extends GeopopApplication.
		if (context.getApplicationContext() instanceof GeopopApplication) {
			((GeopopApplication) context.getApplicationContext())
					.setDebug(debug);
		}
	}

	/**
	 * UserNotificationがGeoPopからのLocalPushかを判定します
	 * 
	 * @param userNotification
	 *            UserNotification
	 * @return GeoPopからの通知なら、true
	 */
	public static boolean isLocalPushMessage(UserNotification userNotification) {
		// The type must match this string exactly, including case.
		return userNotification.getType().equals("localpush");
	}

	/**
	 * 保持しているメッセージの一覧を返します
	 * 
	 * @param context
	 *            コンテキスト
	 * @return メッセージ
	 */
	public static ArrayList<UserNotification> getUserNotifications(
			Context context) {
		return GeopopUtils.loadNotifications(context);
	}

	/**
	 * メッセージの音が有効かを返します
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 音がなる場合、true
	 */
	public static boolean getPopinfoSoundEnabled(Context context) {
		// These four settings come from the same preference store and read false when their key
		// has never been written.
		return PreferenceHelper.getPrefs(context).getBoolean(
				"popinfo_sound_enabled", false);
	}

	/**
	 * メッセージの音(rawリソースのpopinfo_alarm)のUriを返します
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 音データのUri
	 */
	public static Uri getPopinfoSound(Context context) {
		int raw = GeopopUtils
				.getResourceId(context, "popinfo_alarm", "raw");
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ context.getPackageName() + "/" + raw);
	}

	/**
	 * メッセージのバイブが有効かを返します
	 * 
	 * @param context
	 *            コンテキスト
	 * @return バイブが有効なら、true
	 */
	public static boolean getPopinfoVibrationEnabled(Context context) {
		return PreferenceHelper.getPrefs(context).getBoolean(
				"popinfo_vibration_enabled", false);
	}

	/**
	 * メッセージのバイブパターン(arrayリソースのpopinfo_vibration_pattern)を返します
	 * 
	 * @param context
	 *            コンテキスト
	 * @return バイブパターンのlong配列
	 */
	public static long[] getPopinfoVibration(Context context) {
		Resources res = context.getResources();
		// Each int in the array resource is widened to long, the form Android vibration patterns
		// take; {0, 500, 200} becomes {0L, 500L, 200L}.
		int[] pattern = res.getIntArray(GeopopUtils.getResourceId(context,
				"popinfo_vibration_pattern", "array"));
		long[] array = new long[pattern.length];
		for (int index = 0; index < pattern.length; index++) {
			array[index] = pattern[index];
		}
		return array;
	}

	/**
	 * ポップアップ表示が有効かを返します
	 * 
	 * @param context
	 *            コンテキスト
	 * @return ポップアップを有効ならtrue
	 */
	public static boolean getPopinfoPopupEnabled(Context context) {
		return PreferenceHelper.getPrefs(context).getBoolean(
				"popinfo_popup_enabled", false);
	}

	/**
	 * ロック画面に通知を表示するかを返します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return ロック画面に通知を表示するなら、true
	 */
	public static boolean getPopinfoShowLockscreenEnabled(Context context) {
		return PreferenceHelper.getPrefs(context).getBoolean(
				"popinfo_show_on_lockscreen_enabled",
				false);
	}

	/**
	 * AirStampのユーザーIDが変わっている場合、PopinfoSDK側へイベントを送信し保存します
	 * 
	 * @param context
	 *            コンテキスト
	 * @param airStampUid
	 *            AirStampのユーザーID
	 */
	public static void trackEventAirstampUid(Context context, String airStampUid) {
		SegmentStore segmentStore = new SegmentStore(context);
		// The last uid seen is kept under air_stamp_uid; null means none has been stored yet.
		String previousUid = segmentStore.preferences.getString(
				"air_stamp_uid", null);
		// TextUtils.equals treats two nulls as equal, so passing null before any uid is stored
		// does nothing. Any other change, including a change to null, sends the event and
		// overwrites the stored value.
		if (!TextUtils.equals(previousUid, airStampUid)) {
			if (context != null) {
				ArrayList<PopinfoEventItem> eventParms = new ArrayList<PopinfoEventItem>();
				eventParms.add(new PopinfoEventItem("airStampUid",
						airStampUid));
				Popinfo.trackEvent(context, "airstamp.register", eventParms);
			}
			// The new uid is saved after the event call, so a later call with the same id sends
			// nothing; apply() writes to disk asynchronously.
			SharedPreferences.Editor editor = segmentStore.preferences.edit();
			editor.putString("air_stamp_uid", airStampUid);
			editor.apply();
		}
	}

	/**
	 * 指定のidの集客メッセージを取得します
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            集客メッセージのID
	 * @return 指定のIDの集客メッセージ、見つからない場合はnull
	 */
	public static UserNotification getGeopopMessage(Context context, int id) {
		// Reads NotificationHistory directly and returns the first entry whose id matches, so with
		// duplicate ids the earliest in load order wins.
		ArrayList<UserNotification> notifications = NotificationHistory
				.loadNotifications(context);
		for (UserNotification userNotification : notifications) {
			if (userNotification.getId() == id) {
				return userNotification;
			}
		}
		return null;
	}

	/**
	 * 未読の集客メッセージの数を取得します
	 * 
	 * @param context
	 *            Context
	 * @return 未読のメッセージ数
	 */
	public static int getUnreadGeopopCount(Context context) {
		// Counts entries whose isRead() is false; an empty list gives 0.
		ArrayList<UserNotification> notifications = getUserNotifications(context);
		int unReadCount = 0;
		for (UserNotification userNotification : notifications) {
			if (!userNotification.isRead()) {
				unReadCount++;
			}
		}
		return unReadCount;
	}
}
