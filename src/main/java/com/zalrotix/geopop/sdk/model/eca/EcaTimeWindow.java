package com.zalrotix.geopop.sdk.model.eca;

/**
 * タイムウィンドウ情報
 * 通知条件のうちのセグメントと時間の条件を保持する
 */
public final class EcaTimeWindow {
    /**
     * Date and time bounds are plain strings, empty unless set.
     */
    public int id = 0;
    public String name = "";
    public EcaFilterIds filterIds;
    public String dateFrom = "";
    public String dateTo = "";
    public String timeFrom = "";
    public String timeTo = "";
}
