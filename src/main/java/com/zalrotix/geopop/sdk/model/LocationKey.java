package com.zalrotix.geopop.sdk.model;

/**
 * 位置情報のカウンター制限条件
 */
public final class LocationKey {
    /**
     * データ取得時間
     */
    public long endTime;
    /**
     * カウント
     */
    public int count;
    /**
     * 集計開始時間
     */
    public long startTime;
}
