/*
 * Groups the location, geo point and node id sets used by rule filters.
 */
package com.zalrotix.geopop.sdk.model.eca;

import java.util.Set;

/**
 * 条件に使用する各Idの集合
 */
public final class EcaFilterIds {
    public Set<String> locationIds;
    public Set<Long> geoPointIds;
    public Set<Integer> nodeIds;
}
