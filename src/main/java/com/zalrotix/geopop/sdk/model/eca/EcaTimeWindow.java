/*
 * Holds a rule's time window: event id, type, id filters, and start and end dates and times, all
 * as strings.
 */
package com.zalrotix.geopop.sdk.model.eca;

/**
 * タイムウィンドウ情報
 * 通知条件のうちのセグメントと時間の条件を保持する
 */
public final class EcaTimeWindow {
    public int eventId = 0;
    public String type = "";
    public EcaFilterIds filters;
    public String startDate = "";
    public String endDate = "";
    public String startTime = "";
    public String endTime = "";
}
