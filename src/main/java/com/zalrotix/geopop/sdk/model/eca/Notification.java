/*
 * Public fields filled from a LOCAL_NOTIFICATION action's notification object, such as the one
 * GeopopTestSupport.rule writes with delay 60; each string starts empty rather than null.
 */
package com.zalrotix.geopop.sdk.model.eca;

/**
 * 通知情報
 * LOCAL_NOTIFICATION アクションのローカルプッシュの内容と送信時刻を保持する
 */
public final class Notification {
    /**
     * delay is in seconds; -1 means the send time is sendDate (ISO 8601) instead.
     */
    public int id = 0;
    public String message = "";
    public String title = "";
    public String contentType = "";
    public String content = "";
    public String url = "";
    public String icon = "";
    public int delay = -1;
    public String sendDate = "";
    public String type = "";
    public String shop = "";
    public String category = "";
}
