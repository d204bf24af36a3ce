/*
 * Stand-in for the geofencing SDK (com.zalrotix.api), which can't be had here.
 * Only the member that the geopop SDK calls: this install's client id, made once.
 */
package com.zalrotix.api;

import java.util.UUID;

public final class GeofencingSdk {
    private static GeofencingSdk instance;
    private final String clientId = UUID.randomUUID().toString();

    public static synchronized GeofencingSdk getInstance() {
        if (instance == null) {
            instance = new GeofencingSdk();
        }
        return instance;
    }

    public String getClientId() {
        return clientId;
    }
}
