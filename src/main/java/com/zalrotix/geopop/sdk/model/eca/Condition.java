package com.zalrotix.geopop.sdk.model.eca;

/**
 * 条件情報
 */
public final class Condition {
    /**
     * count has no default here, so it starts at 0; filter starts null.
     */
    public int id = 0;
    public String type = "";
    public int count;
    public EcaFilterIds filter;
}
