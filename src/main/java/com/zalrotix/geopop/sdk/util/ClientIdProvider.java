/*
 * Returns the GeofencingSdk client ID, or an empty string when fetching it throws any exception.
 */
package com.zalrotix.geopop.sdk.util;

import com.zalrotix.api.GeofencingSdk;

/**
 * - インスタンス化不要
 * - クライアントIDを取得
 */
public final class ClientIdProvider {
    public static String getClientId() {
        String clientId;
        try {
            clientId = GeofencingSdk.getInstance().getClientId();
        } catch (Exception e) {
            clientId = "";
        }
        return clientId;
    }
}
