/*
 * Defines the hook that receives a Context and a UserNotification to deliver.
 */
package com.zalrotix.geopop.sdk.callback;

import android.content.Context;

import com.zalrotix.geopop.sdk.model.UserNotification;

public interface NotificationCallback {
    public abstract void send(Context context, UserNotification notification);
}
