package com.zalrotix.geopop.sdk.model.eca;

import java.util.ArrayList;

/**
 * ECAルール
 */
public final class EcaRule {
    /**
     * Lists, timeWindow and filter all start null until they are assigned.
     */
    public int ruleId = 0;
    public ArrayList<Condition> conditions;
    public ArrayList<Action> actions;
    public EcaTimeWindow timeWindow;
    public KeyValueFilter filter;
}
