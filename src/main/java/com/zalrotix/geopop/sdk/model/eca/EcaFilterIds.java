package com.zalrotix.geopop.sdk.model.eca;

import java.util.HashSet;

/**
 * 条件に使用する各Idの集合
 */
public final class EcaFilterIds {
    /**
     * Each set starts null; only the types a condition uses are filled.
     */
    public HashSet<String> stringIds;
    public HashSet<Long> longIds;
    public HashSet<Integer> intIds;
}
