/*
 * Turns a JSON rule document, read from an app-private file by readFile, into an EcaRuleSet of
 * event-condition-action rules. parseRules walks each rule and hands its target, places,
 * conditions and actions to private helpers, which build the filters and model objects.
 * getStringOr and getIntOr supply defaults for absent or null optional keys. A missing or mistyped
 * required key throws JSONException, which ends parsing but keeps the rules already added. Absent
 * place lists become empty sets rather than null.
 */
package com.zalrotix.geopop.sdk.util;

import android.content.Context;

import com.zalrotix.geopop.sdk.model.eca.Action;
import com.zalrotix.geopop.sdk.model.eca.Condition;
import com.zalrotix.geopop.sdk.model.eca.EcaFilterIds;
import com.zalrotix.geopop.sdk.model.eca.EcaRule;
import com.zalrotix.geopop.sdk.model.eca.EcaRuleSet;
import com.zalrotix.geopop.sdk.model.eca.EcaTimeWindow;
import com.zalrotix.geopop.sdk.model.eca.KeyValueFilter;
import com.zalrotix.geopop.sdk.model.eca.Notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RuleParser {
    public static boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        return file.exists();
    }

    /**
     * Returns "" when the file does not exist or reading fails with an IOException. Every line
     * gets a trailing newline, so content always ends in "\n", which JSON parsing ignores as
     * whitespace.
     */
    public static String readFile(Context context, String fileName) {
        String result = "";

        try {
            if (fileExists(context, fileName)) {
                FileInputStream fin = context.openFileInput(fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String str;
                while ((str = reader.readLine()) != null) {
                    builder.append(str).append("\n");
                }

                result = builder.toString();
                reader.close();
            }
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * A null or empty string yields a rule set with an empty list, never null.
     */
    public static EcaRuleSet parseRules(String result) {
        EcaRuleSet ecaRuleSet = new EcaRuleSet();
        ecaRuleSet.rules = new ArrayList<EcaRule>();
        try {
            if (result != null && result.length() > 0) {
                JSONObject response = new JSONObject(result);
                // rules, rule_id, target, event, conditions, actions and event_id use the throwing
                // getters, so they are required. A missing one raises JSONException and stops the
                // loop, leaving the earlier rules in the result.
                JSONArray rules = response.getJSONArray("rules");
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject jsonRule = rules.getJSONObject(i);
                    int ruleId = jsonRule.getInt("rule_id");
                    JSONObject jsonTarget = jsonRule.getJSONObject("target");
                    JSONObject jsonEvent = jsonRule.getJSONObject("event");
                    JSONArray jsonConditions = jsonRule.getJSONArray("conditions");
                    JSONArray jsonActions = jsonRule.getJSONArray("actions");

                    EcaRule rule = new EcaRule();

                    rule.ruleId = ruleId;
                    rule.filter = parseSegments(jsonTarget);

                    int eventId = jsonEvent.getInt("event_id");
                    String eventType = getStringOr(jsonEvent, "event_type", "");
                    String startDate = getStringOr(jsonEvent, "start_date", "");
                    String endDate = getStringOr(jsonEvent, "end_date", "");
                    String startTime = getStringOr(jsonEvent, "start_time", "");
                    String endTime = getStringOr(jsonEvent, "end_time", "");

                    JSONObject jsonPlaces = null;

                    // isNull is true for both an absent key and an explicit JSON null, so either
                    // case passes null to parsePlaces, which then returns empty sets.
                    if (!jsonEvent.isNull("places")) {
                        jsonPlaces = jsonEvent.getJSONObject("places");
                    }

                    EcaTimeWindow timeWindow = new EcaTimeWindow();

                    timeWindow.eventId = eventId;
                    timeWindow.type = eventType;
                    timeWindow.startDate = startDate;
                    timeWindow.endDate = endDate;
                    timeWindow.startTime = startTime;
                    timeWindow.endTime = endTime;
                    timeWindow.filters = parsePlaces(jsonPlaces);

                    rule.timeWindow = timeWindow;
                    rule.conditions = parseConditions(jsonConditions);
                    rule.actions = parseActions(jsonActions);

                    ecaRuleSet.rules.add(rule);
                }
            }
        } catch (JSONException e) {
            // invalid format
        }
        return ecaRuleSet;
    }

    /**
     * Builds a map from numeric segment key to its set of allowed values:
     * {"segments":{"3":[7,8,8]}} becomes {3 -> {7, 8}}, with duplicates collapsing in the set. A
     * missing or null segments entry gives an empty map. A non-numeric key makes Integer.valueOf
     * throw NumberFormatException, which parseRules does not catch.
     */
    private static KeyValueFilter parseSegments(JSONObject jsonTarget) throws JSONException {
        Map<Integer, Set<Integer>> map = new HashMap<Integer, Set<Integer>>();

        if (!jsonTarget.isNull("segments")) {
            JSONObject jsonSegments = jsonTarget.getJSONObject("segments");
            Iterator<String> iterator = jsonSegments.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray values = jsonSegments.getJSONArray(key);
                Set<Integer> valuesSet = new HashSet<Integer>();
                for (int i = 0; i < values.length(); i++) {
                    valuesSet.add(values.getInt(i));
                }
                map.put(Integer.valueOf(key), valuesSet);
            }
        }

        KeyValueFilter filter = new KeyValueFilter();
        filter.keyValues = map;

        return filter;
    }

    private static ArrayList<Condition> parseConditions(JSONArray jsonConditions) throws JSONException {
        ArrayList<Condition> conditions = new ArrayList<Condition>();
        for (int j = 0; j < jsonConditions.length(); j++) {
            JSONObject jsonCondition = jsonConditions.getJSONObject(j);
            // Only the condition object itself is required; condition_id and visit default to 0
            // and condition_type to "" when absent or null.
            int conditionId = getIntOr(jsonCondition, "condition_id", 0);
            String conditionType = getStringOr(jsonCondition, "condition_type", "");
            int visit = getIntOr(jsonCondition, "visit", 0);

            JSONObject jsonPlaces = null;

            if (!jsonCondition.isNull("places")) {
                jsonPlaces = jsonCondition.getJSONObject("places");
            }

            Condition condition = new Condition();
            condition.id = conditionId;
            condition.type = conditionType;
            condition.count = visit;
            condition.filter = parsePlaces(jsonPlaces);

            conditions.add(condition);
        }
        return conditions;
    }

    /**
     * Each JSON list maps to one set: geopoints to geoPointIds, airstamp_aids to locationIds and
     * airstamp_nodes to nodeIds. Repeated IDs collapse, and a null argument or a missing list
     * leaves its set empty.
     */
    private static EcaFilterIds parsePlaces(JSONObject jsonPlaces) throws JSONException {
        Set<Long> geopoints = new HashSet<Long>();
        Set<String> airstampAids = new HashSet<String>();
        Set<Integer> airstampNodes = new HashSet<Integer>();

        if (jsonPlaces != null) {
            if (!jsonPlaces.isNull("geopoints")) {
                JSONArray jsonGeopoints = jsonPlaces.getJSONArray("geopoints");
                for (int k = 0; k < jsonGeopoints.length(); k++) {
                    geopoints.add(jsonGeopoints.getLong(k));
                }
            }
            if (!jsonPlaces.isNull("airstamp_aids")) {
                JSONArray jsonAids = jsonPlaces.getJSONArray("airstamp_aids");
                for (int k = 0; k < jsonAids.length(); k++) {
                    airstampAids.add(jsonAids.getString(k));
                }
            }
            if (!jsonPlaces.isNull("airstamp_nodes")) {
                JSONArray jsonNodes = jsonPlaces.getJSONArray("airstamp_nodes");
                for (int k = 0; k < jsonNodes.length(); k++) {
                    airstampNodes.add(jsonNodes.getInt(k));
                }
            }
        }

        EcaFilterIds places = new EcaFilterIds();
        places.geoPointIds = geopoints;
        places.locationIds = airstampAids;
        places.nodeIds = airstampNodes;

        return places;
    }

    private static ArrayList<Action> parseActions(JSONArray jsonActions) throws JSONException {
        ArrayList<Action> actions = new ArrayList<Action>();
        for (int m = 0; m < jsonActions.length(); m++) {
            JSONObject jsonAction = jsonActions.getJSONObject(m);
            int actionId = getIntOr(jsonAction, "action_id", 0);
            String actionType = getStringOr(jsonAction, "action_type", "");

            Action action = new Action();
            action.id = actionId;
            action.type = actionType;

            // actionType is never null here because getStringOr substitutes "", so the string
            // switch cannot throw. Any type other than LOCAL_NOTIFICATION keeps only its id and
            // type.
            switch (actionType) {
                case "LOCAL_NOTIFICATION":

                    // A LOCAL_NOTIFICATION whose notification entry is absent or null is still
                    // added to the list, but no Notification is assigned to it here.
                    if (jsonAction.has("notification") && !jsonAction.isNull("notification")) {
                        JSONObject jsonNotification = jsonAction.getJSONObject("notification");
                        int id = getIntOr(jsonNotification, "id", 0);
                        String message = getStringOr(jsonNotification, "message", "");
                        String title = getStringOr(jsonNotification, "title", "");
                        String contentType = getStringOr(jsonNotification, "content_type", "");
                        String content = getStringOr(jsonNotification, "content", "");
                        String url = getStringOr(jsonNotification, "url", "");
                        String icon = getStringOr(jsonNotification, "icon", "");
                        // -1 marks an absent delay; GeopopUtils.getTriggerTime treats any negative
                        // delay as a signal to use send_date instead.
                        int delay = getIntOr(jsonNotification, "delay", -1);
                        String sendDate = getStringOr(jsonNotification, "send_date", "");
                        String type = getStringOr(jsonNotification, "type", "");
                        String shop = getStringOr(jsonNotification, "shop", "");
                        String category = getStringOr(jsonNotification, "category", "");

                        Notification notification = new Notification();
                        notification.id = id;
                        notification.message = message;
                        notification.title = title;
                        notification.contentType = contentType;
                        notification.content = content;
                        notification.url = url;
                        notification.icon = icon;
                        notification.delay = delay;
                        notification.sendDate = sendDate;
                        notification.type = type;
                        notification.shop = shop;
                        notification.category = category;
                        action.notification = notification;
                    }
                    break;
                default:
                    break;
            }
            actions.add(action);
        }

        return actions;
    }

    /**
     * Absent and null keys both give the default; present values go through JSONObject.getString,
     * which coerces non-string values such as numbers to their string form.
     */
    private static String getStringOr(JSONObject json, String key, String defaultValue) throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return defaultValue;
        } else {
            return json.getString(key);
        }
    }
    /**
     * getInt accepts numbers and numeric strings; a value like "abc" throws JSONException, which
     * ends the rest of parseRules.
     */
    private static int getIntOr(JSONObject json, String key, int defaultValue) throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return defaultValue;
        } else {
            return json.getInt(key);
        }
    }

}
