package com.zalrotix.geopop.sdk.model.eca;

import java.util.Map;
import java.util.Set;

/**
 * Key-Value 条件
 * キーごとに値の集合を保持する
 * KeyValueFilter.keyValues = {
 *     key_1 = {values_1, values_2},
 * }
 */
public final class KeyValueFilter {
    /**
     * Maps each integer key to its set of allowed integer values.
     */
    public Map<Integer, Set<Integer>> keyValues;
}
