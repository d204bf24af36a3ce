/*
 * Hosts the rule processor in a started service that cannot be bound. Each location or beacon
 * callback becomes a trigger sent with a CHECK_IN or CHECK_OUT event. Matching rules come back
 * through sendLocalPush, which schedules the push with GeopopIntentService. onCreate must run
 * first, because it builds the processor and sets this service as its push handler and context.
 * startGeopop schedules the rule and segment downloads, marks the service active in SegmentStore
 * preferences, loads the rules and re-registers future pushes; stopGeopop clears the flag, and
 * onCreate uses it to resume after the service is recreated.
 */
package com.zalrotix.geopop.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrotix.geopop.sdk.GeopopApplication;
import com.zalrotix.geopop.sdk.GeopopUtil;
import com.zalrotix.geopop.sdk.eca.EcaRuleProcessor;
import com.zalrotix.geopop.sdk.eca.LocalPushHandler;
import com.zalrotix.geopop.sdk.util.PreferenceHelper;
import com.zalrotix.geopop.sdk.util.SegmentStore;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.db.NotificationHistory;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.model.target.LocationTrigger;
import com.zalrotix.geopop.sdk.model.target.NodeTrigger;
import com.zalrotix.geopop.sdk.model.target.GeoPointTrigger;

import java.util.ArrayList;

import jp.iridge.popinfo.sdk.Popinfo;

/**
 * ECAの処理を行うローカルプッシュのサービス
 */
class GeopopServiceBase extends Service implements LocalPushHandler<UserNotification> {
    /** ECA の読み込み完了を通知するIntent */
    public static final String ACTION_LOAD_ECA =  "com.zalrotix.geopop.sdk.LOAD_ECA";

    /**
     * This field is created in onCreate. The check methods and startGeopop use it without a null
     * check, so they need onCreate to have run.
     */
    private EcaRuleProcessor ruleProcessor;

    @Override
    public IBinder onBind(Intent intent) {
        //boundした場合は、イベントに関してのサービスはしない
        return null;
    }

    /**
     * サービスの起動状態を返す
     * @return true:起動中, flase:停止中
     */
    protected boolean isServiceActive() {
        // Both conditions are needed: the processor exists only after onCreate, and the
        // service_active preference outlives the process.
        return ruleProcessor != null
                && new SegmentStore(ruleProcessor.context).preferences.getBoolean("service_active", false);
    }

    /**
     * いづれかのECA処理に該当した場合は、このメソッド経由でローカルプッシュを送信する
     *
     * @param push ECA処理で作成された 送るべきローカルプッシュ
     */
    @Override
    public void sendLocalPush(UserNotification push) {
        // Delivery happens later, through an alarm set for the notification's send time.
        GeopopIntentService.localPush(this, push);
    }

    /**
     * ログ出力関数
     */
    @Override
    public void log(String log) {
        // This uses the same debug-only gate as GeopopIntentService.broadcastLog.
        if((getApplicationContext() instanceof GeopopApplication)
                && ((GeopopApplication)getApplicationContext()).isDebug()) {
            Intent intent = new Intent(GeopopUtil.ACTION_LOG);
            intent.putExtra(GeopopUtil.EXTRA_LOG, log);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Airstamp の hit イベントから呼び出しを行う
     *
     * @param airstampAId Airstampから取得したAI
     */
    public void checkEnterAirstampAId(String airstampAId) {
        // Every check method does nothing while PreferenceHelper reports Popinfo as disabled.
        // Enter events go out as CHECK_IN and exit events as CHECK_OUT. The trigger type depends
        // on the kind of id passed in.
        if(PreferenceHelper.isPopinfoEnabled(this)) {
            ruleProcessor.processEvent(new LocationTrigger(airstampAId), "CHECK_IN");
        }
    }

    /**
     * ユーザがAirstamp業態A施設のエリア内に入った際に呼び出す
     * (このメソッドではAirstamp業態A施設内でのユーザのエリアからの退出を判定することはできません)
     * ビーコンの hit イベントから呼び出しを行う
     * @param airstampNodeId airstampのビーコンノードID
     */
    public void checkEnterAirstampNodeId(int airstampNodeId) {
        if(PreferenceHelper.isPopinfoEnabled(this)) {
            ruleProcessor.processEvent(new NodeTrigger(airstampNodeId), "CHECK_IN");
        }
    }

    /**
     * ユーザが業態C施設内の店舗に入った際に呼び出す
     * 入店、離店を判定するためのGeoPointを登録して呼び出してください
     *
     * @param geopointId 登録してある入店のGeoPointに設定したid
     */
    public void checkEnterGeoPointId(long geopointId) {
        if(PreferenceHelper.isPopinfoEnabled(this)) {
            ruleProcessor.processEvent(new GeoPointTrigger(geopointId), "CHECK_IN");
        }
    }

    /**
     * このメソッドではAirstamp業態A施設内でのユーザのエリアからの退出を判定することができます
     * ビーコンの hit イベントから呼び出しを行う
     * @param airstampNodeId airstampのビーコンノードID
     */
    public void checkExitAirstampNodeId(int airstampNodeId) {
        if(PreferenceHelper.isPopinfoEnabled(this)) {
            // Enter and exit use the same NodeTrigger; only the event string differs.
            ruleProcessor.processEvent(new NodeTrigger(airstampNodeId), "CHECK_OUT");
        }
    }

    /**
     * ユーザが業態C施設外の店舗から離れたタイミングで呼び出します。
     * 入店、離店を判定するためのGeoPointを登録して呼び出してください
     *
     * @param geopointId 登録してある退店のGeoPointに設定したid
     */
    public void checkExitGeoPointId(long geopointId) {
        if(PreferenceHelper.isPopinfoEnabled(this)) {
            ruleProcessor.processEvent(new GeoPointTrigger(geopointId), "CHECK_OUT");
        }
    }

    @Override
    public void onCreate() {
        // The push handler and context must be set before startGeopop, which uses both.
        ruleProcessor = new EcaRuleProcessor();
        ruleProcessor.localPushHandler = this;
        ruleProcessor.context = this;

        // The service resumes only if an earlier startGeopop left service_active set to true.
        if(isServiceActive()) {
            startGeopop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_LOAD_ECA reloads rules from the file GeopopIntentService saved. Other actions and
        // null intents go straight to the default return, which comes from Service.
        if(ruleProcessor != null) {
            if(intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case ACTION_LOAD_ECA:
                        ruleProcessor.loadRules();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * サービスを起動します。
     */
    protected void startGeopop() {
        if(Popinfo.getPopinfoId(this) != null) {
            // If the due time has passed, the download is forced to run now. Otherwise the due
            // time moves to now plus the interval.
            GeopopIntentService.updateEcaRule(this, GeopopIntentService.isEcaUpate(this));

            SegmentStore store = new SegmentStore(this);
            // Segments are fetched only when none are stored yet.
            if(store.getSegments() == null) {
                GeopopIntentService.updateSegmentRule(this);
            }
        }

        if(ruleProcessor.localPushHandler != null) {
            SegmentStore store = new SegmentStore(ruleProcessor.context);
            ((GeopopApplication) ruleProcessor.context.getApplicationContext()).setRunning(true);
            // The flag is persisted so that onCreate can restart the service later.
            store.setServiceActive(true);

            ruleProcessor.loadRules();

            // 送信時刻が現在以降のローカルプッシュを再登録する
            Context context = ruleProcessor.context;
            ArrayList<UserNotification> notifications = new ArrayList<>();
            if(context != null) {
                // Only notifications whose send_time is now or later are reloaded. Each one keeps
                // its id as the request code, so re-registering replaces an existing alarm instead
                // of adding a duplicate.
                String selection = "send_time >= ? ";
                String[] selectionArgs = {String.valueOf(System.currentTimeMillis())};
                Cursor cursor = context.getContentResolver().query(GeopopProvider.getNotificationHistoryUri(context), null, selection, selectionArgs, null);
                if(cursor != null) {
                    while (cursor.moveToNext()) {
                        notifications.add(NotificationHistory.readNotification(cursor));
                    }
                    cursor.close();
                }
            }
            for (UserNotification notification : notifications) {
                ruleProcessor.localPushHandler.sendLocalPush(notification);
            }
        }
    }

    /**
     * サービスを終了します。
     */
    protected void stopGeopop() {
        // Only the running and active flags are cleared; pushes already scheduled by alarm stay in
        // place.
        if(ruleProcessor != null && ruleProcessor.localPushHandler != null) {
            SegmentStore store = new SegmentStore(ruleProcessor.context);
            ((GeopopApplication) ruleProcessor.context.getApplicationContext()).setRunning(false);
            store.setServiceActive(false);
        }
    }

    @Override
    public void onDestroy() {
        // This clears service_active, so a later onCreate will not resume the service until
        // startGeopop is called again.
        stopGeopop();
        super.onDestroy();
    }

    /**
     * 単位時間の設定
     * @param milliseconds 設定したい時間をミリ秒で渡す
     */
    protected void setElapsedTime(long milliseconds) {
        // Before onCreate the processor is null, and the value is dropped.
        if(ruleProcessor != null) {
            ruleProcessor.minimumIntervalMillis = milliseconds;
        }
    }
}
