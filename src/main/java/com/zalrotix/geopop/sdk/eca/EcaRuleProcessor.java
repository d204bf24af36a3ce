/*
 * Matches location triggers against scenario rules read from eca.json and issues local push
 * notifications for the rules that fire. loadRules must run first: it sets ruleSet, without which
 * processEvent returns at once, and it builds enabledValues from the stored segments. For each
 * rule with no action-history row, a CHECK_IN whose trigger matches a condition advances that
 * condition's visit count. Once all counts are reached, the segment filter, the time window and
 * the event type decide whether the rule fires. Firing inserts the action-history row, stores a
 * notification-history row and passes the notification to localPushHandler, while each stage
 * reports to Popinfo.trackEvent and the handler's log.
 */
package com.zalrotix.geopop.sdk.eca;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.db.VisitHistoryStore;
import com.zalrotix.geopop.sdk.model.LocationKey;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.model.eca.Condition;
import com.zalrotix.geopop.sdk.model.eca.EcaFilterIds;
import com.zalrotix.geopop.sdk.model.eca.EcaRule;
import com.zalrotix.geopop.sdk.model.eca.EcaRuleSet;
import com.zalrotix.geopop.sdk.model.eca.EcaTimeWindow;
import com.zalrotix.geopop.sdk.model.eca.KeyValueFilter;
import com.zalrotix.geopop.sdk.model.eca.Action;
import com.zalrotix.geopop.sdk.model.target.GeoPointTrigger;
import com.zalrotix.geopop.sdk.model.target.LocationTrigger;
import com.zalrotix.geopop.sdk.model.target.NodeTrigger;
import com.zalrotix.geopop.sdk.model.target.Trigger;
import com.zalrotix.geopop.sdk.util.ClientIdProvider;
import com.zalrotix.geopop.sdk.util.GeopopUtils;
import com.zalrotix.geopop.sdk.util.RuleParser;
import com.zalrotix.geopop.sdk.util.SegmentStore;
import com.zalrotix.geopop.sdk.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.iridge.popinfo.sdk.Popinfo;
import jp.iridge.popinfo.sdk.data.PopinfoEventItem;

/**
 * <p/>シナリオの条件マッチング処理を作成するクラス
 */
public final class EcaRuleProcessor {
    /**
     * Used to read eca.json, to query and insert through the content resolver, and to call
     * Popinfo; processEvent returns at once while it is null.
     */
    public Context context;
    /**
     * Must be set before loadRules, which otherwise loads nothing. It receives each stored
     * notification through sendLocalPush and every log line through log.
     */
    public LocalPushHandler<UserNotification> localPushHandler;
    //簡易発火チェック用
    public long minimumIntervalMillis = 1000 * 60 * 60 * 4;

    // ロード状態
    private EcaRuleSet ruleSet = null;
    //各属性の値設定状態
    private HashMap<Integer, HashSet<Integer>> enabledValues = null;

    /**
     * Replaces ruleSet with the parsed eca.json, then builds a map from each segment's key_id to
     * the value_ids whose is_set is set. Every key seen gets an entry even if none of its values
     * is set: segments (1, 5, true), (1, 6, false) and (2, 9, false) give {1: {5}, 2: {}}. The map
     * is built locally and assigned only after the loop, so enabledValues never holds a
     * half-filled map. Integer.valueOf throws NumberFormatException on a missing or non-numeric
     * id.
     */
    public final void loadRules() {
        // With no handler, ruleSet keeps its old value (null before the first load), so
        // processEvent keeps returning at its first check.
        if (localPushHandler == null) {
            return;
        }

        this.ruleSet = RuleParser.parseRules(RuleParser.readFile(context, "eca.json"));

        int keyID;
        HashSet<Integer> valueIDs;
        HashMap<Integer, HashSet<Integer>> enabledValues = new HashMap<>();
        ArrayList<HashMap<String, String>> segments = new SegmentStore(context).getSegments();
        // With no stored segments the map stays empty but non-null, so any rule filter that names
        // a key fails matchesKeyValues.
        if (segments != null) {
            for (Map<String, String> segment : segments) {
                keyID = Integer.valueOf(segment.get("key_id"));
                valueIDs = enabledValues.get(keyID);
                if (valueIDs == null) {
                    valueIDs = new HashSet<>();
                    enabledValues.put(keyID, valueIDs);
                }
                // Compared as a string, so only exactly "true" counts as set; the key still gets
                // its entry either way.
                if ("true".equals(segment.get("is_set"))) {
                    valueIDs.add(Integer.valueOf(segment.get("value_id")));
                }
            }
        }
        this.enabledValues = enabledValues;
    }

    /**
     * Forwards text to the handler and drops it when none is set, so callers can log without
     * checking for a handler.
     */
    private void log(String log) {
        if (localPushHandler != null) {
            localPushHandler.log(log);
        }
    }

    /**
     * Runs every loaded rule against one trigger and event type. mEventType must be non-null
     * because equals is called on it. "CHECK_IN" updates visit counts, and "CHECK_IN" or
     * "CHECK_OUT" is matched against the window type. Synchronized so that calls on the same
     * instance cannot interleave the history check, the count updates and the inserts.
     */
    public final synchronized void processEvent(final Trigger mTrigger, final String mEventType) {
        // ruleSet comes only from loadRules, and every history lookup goes through the context.
        if (ruleSet == null || context == null) {
            return;
        }

        long now;
        boolean eventMatched;

        // Rules are evaluated in ruleSet order, each on its own; one rule firing does not stop the
        // rest.
        for (final EcaRule rule : ruleSet.rules) {
            boolean hasSentRule = false;
            if (context == null) {
                hasSentRule = false;
            } else {
                // Counts action-history rows whose _id is this rule id. The row is inserted when
                // the rule fires, so a positive count means the rule already fired and is skipped
                // for good.
                Cursor cursor = context.getContentResolver().query(
                        GeopopProvider.getActionHistoryUri(context),
                        new String[]{"COUNT(_id)"},
                        "_id = ? ",
                        new String[]{String.valueOf(rule.ruleId)},
                        null);

                if (cursor != null) {
                    // COUNT yields one row, so this loop reads it once.
                    while (cursor.moveToNext()) {
                        hasSentRule = cursor.getInt(0) > 0;
                    }
                    cursor.close();
                }
            }
            // Already-fired rules also skip the count updates below, so their conditions stop
            // advancing.
            if (hasSentRule) {
                log(String.format(Locale.US, "%s [geopop] eca sent rule: ruleId = %d", TimeFormatter.now(), rule.ruleId));
                continue;
            }

            //トリガーごとの回数を保存確認
            if (mEventType.equals("CHECK_IN")) {
                // トリガーIDごとの回数チェック。チェックイン状態で更新する
                for (Condition cond : rule.conditions) {
                    // Every condition of the rule whose filter lists this trigger is advanced, so
                    // one check-in can move several conditions.
                    if ((matchesFilter(cond.filter, mTrigger))) {
                        LocationKey visitHistory = VisitHistoryStore.getVisitHistory(this.context, cond.id);
                        if (visitHistory == null) {    //レコードがない場合DB作成
                            VisitHistoryStore.saveVisitHistory(this.context, cond.id, 1);
                        } else {    //レコードがある場合チェック
                            // A repeat visit counts only when minimumIntervalMillis (4 hours by
                            // default: 1000*60*60*4 = 14,400,000 ms) has passed since the record's
                            // endTime. A check-in 3 hours after endTime leaves the count as it is.
                            if (System.currentTimeMillis() - visitHistory.endTime >= minimumIntervalMillis) {
                                VisitHistoryStore.saveVisitHistory(this.context, cond.id, visitHistory.count + 1);
                            }
                        }
                    }
                }

                // マッチログ
                for (Condition cond : rule.conditions) {
                    // A second pass re-reads each matched record so that it sees the count just
                    // saved.
                    if ((matchesFilter(cond.filter, mTrigger))) {
                        LocationKey key = VisitHistoryStore.getVisitHistory(this.context, cond.id);
                        if (key != null) {
                            // Exact equality: the condition match is reported while the stored
                            // count equals cond.count, including check-ins inside the interval
                            // that left it unchanged. Once the count passes the target, for
                            // example 4 against 3, no more are reported.
                            if (key.count == cond.count) {
                                {
                                    /* Report Statistics */
                                    if (this.context != null) {
                                        // Items depend on the trigger subtype; a trigger of none
                                        // of the three types still sends the event, with an empty
                                        // list.
                                        List<PopinfoEventItem> items = new ArrayList<>();
                                        if (mTrigger instanceof GeoPointTrigger) {
                                            GeoPointTrigger trigger = (GeoPointTrigger) mTrigger;
                                            items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                                            items.add(new PopinfoEventItem("conditionId", String.valueOf(cond.id)));
                                            items.add(new PopinfoEventItem("geoPointId", String.valueOf(trigger.id)));

                                            items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                                        }
                                        if (mTrigger instanceof LocationTrigger) {
                                            LocationTrigger trigger = (LocationTrigger) mTrigger;
                                            items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                                            items.add(new PopinfoEventItem("conditionId", String.valueOf(cond.id)));
                                            items.add(new PopinfoEventItem("locationAid", String.valueOf(trigger.id)));

                                            items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                                        }
                                        if (mTrigger instanceof NodeTrigger) {
                                            NodeTrigger trigger = (NodeTrigger) mTrigger;
                                            items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                                            items.add(new PopinfoEventItem("conditionId", String.valueOf(cond.id)));
                                            items.add(new PopinfoEventItem("nodeId", String.valueOf(trigger.id)));

                                            items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                                        }
                                        // Sent once for each matched condition at its target
                                        // count, so one check-in can produce several of these
                                        // events.
                                        Popinfo.trackEvent(context, "geopop.eca.condition.match", items);
                                    }
                                }

                                String format = null;
                                if (mTrigger instanceof GeoPointTrigger) {
                                    GeoPointTrigger trigger = (GeoPointTrigger) mTrigger;
                                    format = String.format(Locale.US, "%s [geopop] eca conditon match: ruleId = %d conditionId = %d geoPointId = %d",
                                            TimeFormatter.now(),
                                            rule.ruleId,
                                            cond.id,
                                            trigger.id
                                    );
                                }
                                if (mTrigger instanceof LocationTrigger) {
                                    LocationTrigger trigger = (LocationTrigger) mTrigger;
                                    // The location id uses %s, while the geo point and node
                                    // branches use %d, which needs an integral id.
                                    format = String.format(Locale.US, "%s [geopop] eca conditon match: ruleId = %d conditionId = %d aid = %s",
                                            TimeFormatter.now(),
                                            rule.ruleId,
                                            cond.id,
                                            trigger.id
                                    );
                                }
                                if (mTrigger instanceof NodeTrigger) {
                                    NodeTrigger trigger = (NodeTrigger) mTrigger;
                                    format = String.format(Locale.US, "%s [geopop] eca conditon match: ruleId = %d conditionId = %d nodeId = %d",
                                            TimeFormatter.now(),
                                            rule.ruleId,
                                            cond.id,
                                            trigger.id
                                    );
                                }
                                log(format);
                            }
                        }
                    }
                }
            }

            // Checked on every event type, not only CHECK_IN, so a later CHECK_OUT can fire a rule
            // whose counts were reached earlier. A rule with no conditions passes at once.
            if (allCountsReached(rule.conditions)) {
                /* Report Statistics */
                if (this.context != null) {
                    List<PopinfoEventItem> items = new ArrayList<>();
                    if (mTrigger instanceof GeoPointTrigger) {
                        GeoPointTrigger trigger = (GeoPointTrigger) mTrigger;
                        items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                        items.add(new PopinfoEventItem("geoPointId", String.valueOf(trigger.id)));

                        items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                    }
                    if (mTrigger instanceof LocationTrigger) {
                        LocationTrigger trigger = (LocationTrigger) mTrigger;
                        items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                        items.add(new PopinfoEventItem("locationAid", String.valueOf(trigger.id)));

                        items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                    }
                    if (mTrigger instanceof NodeTrigger) {
                        NodeTrigger trigger = (NodeTrigger) mTrigger;
                        items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                        items.add(new PopinfoEventItem("nodeId", String.valueOf(trigger.id)));

                        items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                    }
                    // Sent on every call while all counts stay reached, before and regardless of
                    // the filter and window checks below.
                    Popinfo.trackEvent(context, "geopop.eca.conditions.match", items);
                }
                String format = null;
                if (mTrigger instanceof GeoPointTrigger) {
                    GeoPointTrigger trigger = (GeoPointTrigger) mTrigger;
                    format = String.format(Locale.US, "%s [geopop] eca conditons match: ruleId = %d geoPointId = %d",
                            TimeFormatter.now(),
                            rule.ruleId,
                            trigger.id);
                }
                if (mTrigger instanceof LocationTrigger) {
                    LocationTrigger trigger = (LocationTrigger) mTrigger;
                    format = String.format(Locale.US, "%s [geopop] eca conditons match: ruleId = %d aid = %s",
                            TimeFormatter.now(),
                            rule.ruleId,
                            trigger.id);
                }
                if (mTrigger instanceof NodeTrigger) {
                    NodeTrigger trigger = (NodeTrigger) mTrigger;
                    format = String.format(Locale.US, "%s [geopop] eca conditons match: ruleId = %d nodeId = %d",
                            TimeFormatter.now(),
                            rule.ruleId,
                            trigger.id);
                }
                log(format);

                // Epoch milliseconds, which are the same in any zone; the UTC calendar does not
                // change the value.
                now = Calendar.getInstance(TimeZone.getTimeZone("Etc/UTC")).getTimeInMillis();
                // A rule whose segment filter fails never reaches the window checks and does not
                // fire.
                if (matchesKeyValues(this.enabledValues, rule.filter)) {
                    EcaTimeWindow timeWindow = rule.timeWindow;
                    // Milliseconds since UTC midnight, from 0 to 86,399,999; 09:30 UTC gives
                    // 34,200,000.
                    long nowTime = now % 86400000L;

                    // Absolute window bounds, combining each date with its time and read in UTC;
                    // they are compared with now inclusively.
                    long startDate = GeopopUtils.parseDateTime(this.context, timeWindow.startDate, timeWindow.startTime, "Etc/UTC");
                    long endDate = GeopopUtils.parseDateTime(this.context, timeWindow.endDate, timeWindow.endTime, "Etc/UTC");

                    // Daily bounds, compared with nowTime, so they are treated as milliseconds
                    // since UTC midnight.
                    long startTime = GeopopUtils.parseTimeOfDay(this.context, timeWindow.startTime, "Etc/UTC");
                    long endTime = GeopopUtils.parseTimeOfDay(this.context, timeWindow.endTime, "Etc/UTC");

                    // The trigger must appear in the window's filters, or all three id lists must
                    // be empty, which lets any trigger through.
                    eventMatched = matchesFilter(timeWindow.filters, mTrigger) || timeWindow.filters.geoPointIds.size() + timeWindow.filters.locationIds.size() + timeWindow.filters.nodeIds.size() == 0;
                    // The daily range is plain when startTime < endTime: 09:00-17:00 accepts
                    // 12:00. When startTime > endTime it wraps midnight: 22:00-02:00 accepts 23:00
                    // and 01:00 but rejects 12:00. Equal start and end times satisfy neither
                    // branch, so such a window never matches. The window type must equal the event
                    // for CHECK_IN or CHECK_OUT; an empty type accepts any event type.
                    eventMatched = eventMatched
                            && startDate <= now && endDate >= now
                            && ((startTime < endTime && startTime <= nowTime && endTime >= nowTime)
                            || (startTime > endTime && ((startTime <= nowTime && nowTime <= 86400000L) || (0 <= nowTime && nowTime <= endTime))))
                            && ((mEventType.equals("CHECK_IN") && timeWindow.type.equals(mEventType))
                            || (mEventType.equals("CHECK_OUT") && timeWindow.type.equals(mEventType))
                            || timeWindow.type.length() == 0);
                } else {
                    // Covers a failed segment filter; the rule is left unfired and is evaluated
                    // again on the next call.
                    eventMatched = false;
                }

                // Reached only when all counts, the segment filter, the window and the event type
                // agree.
                if (eventMatched) {
                    /* Report Statistics */
                    if (this.context != null) {
                        List<PopinfoEventItem> items = new ArrayList<>();
                        if (mTrigger instanceof GeoPointTrigger) {
                            GeoPointTrigger trigger = (GeoPointTrigger) mTrigger;
                            items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                            items.add(new PopinfoEventItem("eventId", String.valueOf(rule.timeWindow.eventId)));
                            items.add(new PopinfoEventItem("geoPointId", String.valueOf(trigger.id)));

                            items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                        }
                        if (mTrigger instanceof LocationTrigger) {
                            LocationTrigger trigger = (LocationTrigger) mTrigger;
                            items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                            items.add(new PopinfoEventItem("eventId", String.valueOf(rule.timeWindow.eventId)));
                            items.add(new PopinfoEventItem("locationAid", String.valueOf(trigger.id)));

                            items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                        }
                        if (mTrigger instanceof NodeTrigger) {
                            NodeTrigger trigger = (NodeTrigger) mTrigger;
                            items.add(new PopinfoEventItem("ruleId", String.valueOf(rule.ruleId)));
                            items.add(new PopinfoEventItem("eventId", String.valueOf(rule.timeWindow.eventId)));
                            items.add(new PopinfoEventItem("nodeId", String.valueOf(trigger.id)));

                            items.add(new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId()));
                        }
                        Popinfo.trackEvent(context, "geopop.eca.event.match", items);
                    }
                    String eventMatchLog = null;
                    if (mTrigger instanceof GeoPointTrigger) {
                        GeoPointTrigger trigger = (GeoPointTrigger) mTrigger;
                        eventMatchLog = String.format(Locale.US, "%s [geopop] eca event match: ruleId = %d eventId = %d geoPointId = %d",
                                TimeFormatter.now(),
                                rule.ruleId,
                                rule.timeWindow.eventId,
                                trigger.id
                        );
                    }
                    if (mTrigger instanceof LocationTrigger) {
                        LocationTrigger trigger = (LocationTrigger) mTrigger;
                        eventMatchLog = String.format(Locale.US, "%s [geopop] eca event match: ruleId = %d eventId = %d aid = %s",
                                TimeFormatter.now(),
                                rule.ruleId,
                                rule.timeWindow.eventId,
                                trigger.id
                        );
                    }
                    if (mTrigger instanceof NodeTrigger) {
                        NodeTrigger trigger = (NodeTrigger) mTrigger;
                        eventMatchLog = String.format(Locale.US, "%s [geopop] eca event match: ruleId = %d eventId = %d nodeId = %d",
                                TimeFormatter.now(),
                                rule.ruleId,
                                rule.timeWindow.eventId,
                                trigger.id
                        );
                    }
                    log(eventMatchLog);

                    //  DBに送られる状態にする
                    if (context != null) {
                        // Inserted before the notification is built, so the rule counts as sent,
                        // and later calls skip it, even when no notification follows.
                        ContentValues cv = new ContentValues();
                        cv.put("_id", rule.ruleId);
                        // createdat here is wall-clock time, unlike the notification's created
                        // value, which comes from the action's trigger time.
                        cv.put("createdat", System.currentTimeMillis());
                        context.getContentResolver().insert(
                                GeopopProvider.getActionHistoryUri(context), cv);
                    }

                    //Action処理し、通知を発行する
                    UserNotification localPushNotification = null;
                    Action action;
                    long ruleId;
                    if (context != null) {
                        ruleId = rule.ruleId;
                        // Only the first action is used, so actions needs at least one element.
                        action = rule.actions.get(0);
                        // An action without a notification stores and sends nothing, but the
                        // history row above is already written.
                        if (action != null && action.notification != null) {
                            UserNotification notification = new UserNotification();
                            notification.setRuleId(ruleId);
                            notification.setActionId(action.id);
                            notification.setNotificationId(action.notification.id);
                            notification.setMessage(action.notification.message);
                            notification.setType(action.notification.type);
                            notification.setShop(action.notification.shop);
                            notification.setIcon(action.notification.icon);
                            notification.setTitle(action.notification.title);
                            notification.setContentType(action.notification.contentType);
                            notification.setContent(action.notification.content);
                            notification.setUrl(action.notification.url);
                            notification.setCategory(action.notification.category);
                            notification.setRead(false);
                            // The trigger time from the action is used for both send_time and
                            // createdat.
                            now = GeopopUtils.getTriggerTime(context, action);
                            notification.setSendTime(GeopopUtils.getTriggerTime(context, action));
                            notification.setCreated(now);
                            // Copies the notification into the notification-history table column
                            // by column.
                            ContentValues cv = new ContentValues();
                            cv.put("rule_id", notification.getRuleId());
                            cv.put("action_id", notification.getActionId());
                            cv.put("notification_id", notification.getNotificationId());
                            cv.put("type", notification.getType());
                            cv.put("shop", notification.getShop());
                            cv.put("icon", notification.getIcon());
                            cv.put("message", notification.getMessage());
                            cv.put("title", notification.getTitle());
                            cv.put("content_type", notification.getContentType());
                            cv.put("content", notification.getContent());
                            cv.put("url", notification.getUrl());
                            cv.put("category", notification.getCategory());
                            cv.put("read", notification.isRead());
                            cv.put("send_time", notification.getSendTime());
                            cv.put("createdat", notification.getCreated());
                            Uri uri = context.getContentResolver().insert(
                                    GeopopProvider.getNotificationHistoryUri(context), cv);
                            // The returned URI carries the new row id, which becomes the
                            // notification's id before it is sent.
                            notification.setId(ContentUris.parseId(uri));
                            localPushNotification = notification;
                        }
                    }
                    // Skipped, and so is the log below, when the first action carries no
                    // notification.
                    if (localPushNotification != null) {
                        localPushHandler.sendLocalPush(localPushNotification);
                    } else {
                        continue;
                    }

                    //ログ出し
                    long pushDate;
                    // A non-negative delay is seconds from now. A negative delay means the send
                    // time comes from sendDate instead.
                    if (rule.actions.get(0).notification.delay >= 0) {
                        // A delay of 60 gives a push date 60,000 ms after the current time. This
                        // value feeds only the log line below.
                        pushDate = System.currentTimeMillis() + rule.actions.get(0).notification.delay * 1000L;
                    } else {
                        pushDate = GeopopUtils.parseIso8601(this.context, rule.actions.get(0).notification.sendDate);
                    }

                    // Reassigned because the earlier assignment sits inside a branch, so the
                    // compiler cannot treat ruleId as definitely assigned here.
                    ruleId = rule.ruleId;
                    long actionId = rule.actions.get(0).id;
                    // Date.toString renders in the device's default time zone, not UTC.
                    Date date = new Date(pushDate);
                    log(String.format(Locale.US, "%s [geopop] eca localpush action: ruleId = %d actionId = %d pushDate = %s", TimeFormatter.now(), ruleId, actionId, date.toString()));
                }
            }
        }
    }

    /**
     * Tests the trigger's id against the list for its subtype: geo point, location or node ids.
     * Any other trigger type, or null, never matches.
     */
    private static boolean matchesFilter(@NonNull final EcaFilterIds filter, @NonNull final Trigger trigger) {
        if (trigger instanceof GeoPointTrigger) {
            return filter.geoPointIds.contains(((GeoPointTrigger) trigger).id);
        } else if (trigger instanceof LocationTrigger) {
            return filter.locationIds.contains(((LocationTrigger) trigger).id);
        } else if (trigger instanceof NodeTrigger) {
            return filter.nodeIds.contains(((NodeTrigger) trigger).id);
        }
        return false;
    }

    /**
     * True when every condition has a history record whose count is at least its target, or when
     * the list is empty; a missing record fails. Unlike the equality test in processEvent, counts
     * above the target still pass. The loop reads every record even after a failure.
     */
    private boolean allCountsReached(ArrayList<Condition> conditions) {
        boolean allCountReached = true;
        if (conditions.size() == 0) {
            return true;
        }
        for (Condition condition : conditions) {
            final LocationKey visitHistory = VisitHistoryStore.getVisitHistory(this.context, condition.id);
            if (visitHistory == null || visitHistory.count < condition.count) {
                allCountReached = false;
            }
        }

        return allCountReached;
    }

    /**
     * Passes when the rule has no key-value filter. Otherwise every filter key must exist in
     * enabled and share at least one value with it: values are ORed within a key, and keys are
     * ANDed. For example, filter {1: {5, 7}, 2: {9}} against enabled {1: {5}, 2: {}} passes key 1
     * but fails key 2. An empty filter map passes, since existInEnabled keeps its initial true; a
     * null enabled map fails any non-null filter map.
     */
    private static boolean matchesKeyValues(HashMap<Integer, HashSet<Integer>> enabled, KeyValueFilter keyValues) {
        boolean isAllKeyMatch;

        if (keyValues == null || keyValues.keyValues == null) {
            isAllKeyMatch = true;
        } else if (enabled == null) {
            isAllKeyMatch = false;
        } else {
            HashSet<Integer> enabledValues;
            boolean existInEnabled = true;
            // Each key resets the flag, and the first key with no shared value ends the loop with
            // false.
            for (Map.Entry<Integer, Set<Integer>> entry : keyValues.keyValues.entrySet()) {
                existInEnabled = false;
                if (enabled.containsKey(entry.getKey())) {
                    enabledValues = enabled.get(entry.getKey());
                    for (Integer value : entry.getValue()) {
                        if (enabledValues.contains(value)) {
                            existInEnabled = true;
                            break;
                        }
                    }
                }
                if (!existInEnabled) {
                    break;
                }
            }
            isAllKeyMatch = existInEnabled;
        }

        return isAllKeyMatch;
    }
}
