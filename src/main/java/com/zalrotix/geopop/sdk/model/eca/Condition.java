package com.zalrotix.geopop.sdk.model.eca;

/**
 * 条件情報
 */
public final class Condition {
    /**
     * limit has no default here, so it starts at 0; filterIds starts null.
     */
    public int id = 0;
    public String type = "";
    public int limit;
    public EcaFilterIds filterIds;
}
