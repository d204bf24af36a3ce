package com.zalrotix.geopop.sdk.service;

import android.annotation.SuppressLint;

/**
 * Public entry point. The base class is package-private, and every override here only forwards to
 * it.
 */
@SuppressLint("Registered")
public class GeopopService extends GeopopServiceBase {
    /**
     * Airstamp の hit イベントから呼び出しを行う
     *
     * @param airstampAId Airstampから取得したAI
     */
    @Override
    public void checkEnterAirstampAId(String airstampAId) {
        // Forwards to the base class, which ignores the call while Popinfo is disabled.
        super.checkEnterAirstampAId(airstampAId);
    }

    /**
     * ユーザがAirstamp業態A施設のエリア内に入った際に呼び出す
     * (このメソッドではAirstamp業態A施設内でのユーザのエリアからの退出を判定することはできません)
     * ビーコンの hit イベントから呼び出しを行う
     * @param airstampNodeId airstampのビーコンノードID
     */
    @Override
    public void checkEnterAirstampNodeId(int airstampNodeId) {
        super.checkEnterAirstampNodeId(airstampNodeId);
    }

    /**
     * ユーザが業態C施設内の店舗に入った際に呼び出す
     * 入店、離店を判定するためのGeoPointを登録して呼び出してください
     *
     * @param geopointId 登録してある入店のGeoPointに設定したid
     */
    @Override
    public void checkEnterGeoPointId(long geopointId) {
        super.checkEnterGeoPointId(geopointId);
    }

    /**
     * このメソッドではAirstamp業態A施設内でのユーザのエリアからの退出を判定することができます
     * ビーコンの hit イベントから呼び出しを行う
     * @param airstampNodeId airstampのビーコンノードID
     */
    @Override
    public void checkExitAirstampNodeId(int airstampNodeId) {
        super.checkExitAirstampNodeId(airstampNodeId);
    }

    /**
     * ユーザが業態C施設外の店舗から離れたタイミングで呼び出します。
     * 入店、離店を判定するためのGeoPointを登録して呼び出してください
     *
     * @param geopointId 登録してある退店のGeoPointに設定したid
     */
    @Override
    public void checkExitGeoPointId(long geopointId) {
        super.checkExitGeoPointId(geopointId);
    }

    /**
     * サービスを起動します。
     */
    @Override
    public void startGeopop() {
        // Forwards to the base class. Call this only after onCreate, because the base class needs
        // the rule processor created there.
        super.startGeopop();
    }

    /**
     * サービスを終了します。
     */
    @Override
    public void stopGeopop() {
        super.stopGeopop();
    }

    /**
     * サービスの起動状態の確認
     * @return サービスが起動していたらtrue
     */
    @Override
    protected boolean isServiceActive() {
        // True only after onCreate and while the persisted active flag is set.
        return super.isServiceActive();
    }
}
