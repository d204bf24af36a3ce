/*
 * Stand-in for the push SDK's received message (jp.iridge.popinfo.sdk), which can't be had here.
 */
package jp.iridge.popinfo.sdk.data;

public final class PopinfoMessage {
    public long id;
    public String type;
    public String shop;
    public String icon;
    public String title;
    public String contentType;
    public String content;
    public String url;
    public String category;
    public boolean read;
    public long created;
    public long sentTime;
}
