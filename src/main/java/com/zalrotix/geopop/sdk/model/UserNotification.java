/*
 * Holds one notification offered to the user, with no logic of its own.
 * GeopopUtil.getUserNotifications builds lists of it from rows of the notification history
 * provider and from received push messages. The local-push alarm passes one to the app's
 * NotificationCallback. Numbers start at 0, strings at null and read at false until a setter runs.
 */
package com.zalrotix.geopop.sdk.model;

import java.io.Serializable;

/**
 * 通知情報
 * ECAルールで発行したローカルプッシュ、またはPopinfoのメッセージ。Intentで受け渡すためSerializable
 */
public final class UserNotification implements Serializable {
    /**
     * Declared explicitly so the serialized form carried in Intent extras keeps one fixed version
     * number instead of one computed from the members.
     */
    private static final long serialVersionUID = 1L;

    /**
     * For a stored local push this is the history row id, which getGeopopMessage looks the row up
     * by.
     */
    private long id;
    /**
     * ruleId and notificationId come from the rule_id and notification_id columns and appear as
     * ruleId and nId in the tracked geopop.receive event.
     */
    private long ruleId;
    private long actionId;
    private long notificationId;
    private String message;
    /**
     * The tests use localpush for stored local pushes and popinfo for push messages.
     */
    private String type;
    private String shop;
    private String icon;
    private String title;
    private String contentType;
    private String content;
    private String url;
    private String category;
    private boolean read;
    /**
     * Epoch milliseconds; the merged list leaves out stored local pushes whose time has not come
     * and puts the newest first.
     */
    private long sendTime;
    private long created;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShop() {
        return shop;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
