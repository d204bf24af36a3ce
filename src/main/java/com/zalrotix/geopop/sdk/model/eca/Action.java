/*
 * Holds one rule action: its id, its type string and its notification.
 */
package com.zalrotix.geopop.sdk.model.eca;

/**
 * アクション情報
 * 通知に関する情報を保持する
 */
public final class Action {
    public int id = 0;
    public String type = "";
    public Notification notification;
}
