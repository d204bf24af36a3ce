package com.zalrotix.geopop.sdk.model.eca;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Key-Value 条件
 * キーごとに値の集合を保持する
 * KeyValueFilter.values = {
 *     key_1 = {values_1, values_2},
 * }
 */
public final class KeyValueFilter {
    /**
     * Maps each integer key to its set of allowed integer values.
     */
    public HashMap<Integer, HashSet<Integer>> values;
}
