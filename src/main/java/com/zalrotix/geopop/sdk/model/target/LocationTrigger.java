/*
 * Trigger for a location event, carrying the location id string from its constructor.
 */
package com.zalrotix.geopop.sdk.model.target;

/**
 * Airstamp トリガー
 */
public final class LocationTrigger extends Trigger {
    public String id;

    public LocationTrigger(String airstampAId) {
        this.id = airstampAId;
    }
}
