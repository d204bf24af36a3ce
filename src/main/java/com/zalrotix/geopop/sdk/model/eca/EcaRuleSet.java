/*
 * Wraps the list of ECA rules, which stays null until assigned.
 */
package com.zalrotix.geopop.sdk.model.eca;

import java.util.ArrayList;

/**
 * ECAルール保持クラス
 */
public final class EcaRuleSet {
    public ArrayList<EcaRule> rules;
}
