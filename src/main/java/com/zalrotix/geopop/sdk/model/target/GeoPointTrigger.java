/*
 * Trigger for a geo point event, carrying the point's id as a long.
 */
package com.zalrotix.geopop.sdk.model.target;

/**
 * GeoPoint トリガー
 */
public final class GeoPointTrigger extends Trigger {
    public long id;

    public GeoPointTrigger(long geoPointId) {
        this.id = geoPointId;
    }
}
