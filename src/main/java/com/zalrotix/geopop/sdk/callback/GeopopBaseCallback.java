package com.zalrotix.geopop.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.zalrotix.geopop.sdk.service.GeopopIntentService;
import com.zalrotix.geopop.sdk.util.ClientIdProvider;
import com.zalrotix.geopop.sdk.util.GeopopUtils;
import com.zalrotix.geopop.sdk.util.RuleParser;

import java.util.ArrayList;
import java.util.List;

import jp.iridge.popinfo.sdk.Popinfo;
import jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback;
import jp.iridge.popinfo.sdk.data.PopinfoEventItem;

/**
 * Default callback for the popinfo SDK. Every override except onGotPopinfoId only delegates to
 * super, so a subclass can hook any event and still keep the base behaviour by calling super.
 */
public class GeopopBaseCallback extends PopinfoBaseCallback {
    
    /**
     * @param context context
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#onOptInStarted(android.content.Context)
     */
    @Override
    public void onOptInStarted(Context context) {

        super.onOptInStarted(context);
    }

    /**
     * 
     * @param context context
     * @param isOptedIn isOptedIn
     * @param isFirstTime isFirstTime
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#onOptInEnded(android.content.Context, boolean, boolean)
     */
    @Override
    public void onOptInEnded(Context context, boolean isOptedIn,
            boolean isFirstTime) {
        super.onOptInEnded(context, isOptedIn, isFirstTime);
    }
    
    /**
     * 
     * @param context context
     * @param token token
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#onTokenRegistered(android.content.Context, java.lang.String)
     */
    @Override
    public void onTokenRegistered(Context context, String token) {
        super.onTokenRegistered(context, token);
    }
    
    /**
     * 
     * @param context context
     * @param token token
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#onGotPopinfoId(android.content.Context, java.lang.String)
     */
    @Override
    public void onGotPopinfoId(Context context, String token) {
        // Segments are updated even when context is null. Only the event tracking below checks for
        // null; the rule updates and super also receive the context unchecked.
        GeopopUtils.updateSegments(context);
        
        // Send the GeopopUid
        if(context != null){
            List<PopinfoEventItem> options = new ArrayList<PopinfoEventItem>();
            // Links this device's zalrotix uid to the popinfo id. It is sent as the single option of
            // the "zalrotix.popinfoId.register" event.
            PopinfoEventItem item = new PopinfoEventItem("zalrotixUid", ClientIdProvider.getClientId());
            options.add(item);
            // send
            Popinfo.trackEvent(context, "zalrotix.popinfoId.register", options);
        }
        
        // The second argument to updateEcaRule is true only when RuleParser reports eca.json
        // missing.
        String configFileName = "eca.json";
        if (!RuleParser.fileExists(context, configFileName)) {
            // very first start or eca.json file was removed.
            GeopopIntentService.updateEcaRule(context, true);
        } else {
            GeopopIntentService.updateEcaRule(context, false);
        }
        
        // Segment rules are refreshed on every popinfo id callback, whether or not eca.json
        // existed.
        GeopopIntentService.updateSegmentRule(context);
        
        // super is called last, after all the geopop calls above.
        super.onGotPopinfoId(context, token);
    }
    
    
    /**
     * @param context context
     * @return Class
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#updateMessageActivity(android.content.Context)
     */
    @Override
    public Class<?> updateMessageActivity(Context context) {
        return super.updateMessageActivity(context);
    }

    /**
     * 
     * @param context context
     * @return Class
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#updatePopupActivity(android.content.Context)
     */
    @Override
    public Class<?> updatePopupActivity(Context context) {
        return super.updatePopupActivity(context);
    }
    
    /**
     * @param context context
     * @param intent intent
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#onReceivedPushMessage(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceivedPushMessage(Context context, Intent intent) {
        super.onReceivedPushMessage(context, intent);
    }
    
    @Override
    public boolean onPopupViewAppeared(Context context, String eventName) {
        return super.onPopupViewAppeared(context, eventName);
    }
    
    /**
     * 
     * Receives location updates.
     * 
     * @param context A Context
     * @param location location
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#onUpdateLocation(android.content.Context, android.location.Location)
     */
    @Override
    public void onUpdateLocation(Context context, Location location) {
        super.onUpdateLocation(context, location);
    }
    
    /**
     * 
     * Receives found iBeacon devices.
     * 
     * @param context
     *            context
     * @param uuid
     *            uuid of iBeacon device
     * @param major
     *            major of iBeacon device
     * @param minor
     *            minor of iBeacon device
     * @param range
     *            range of iBeacon device
     * @see jp.iridge.popinfo.sdk.callback.PopinfoBaseCallback#onFindIBeaconDeviceIn(android.content.Context,
     *      java.lang.String, int, int, int)
     */
    @Override
    public void onFindIBeaconDeviceIn(Context context, String uuid, int major, int minor, int range) {
        super.onFindIBeaconDeviceIn(context, uuid, major, minor, range);
    }
}
