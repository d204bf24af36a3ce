/*
 * Base segment screen that, on each pause, pushes segment updates through GeopopUtils and asks
 * GeopopIntentService to refresh segment rules before the normal pause handling runs.
 */
package com.zalrotix.geopop.sdk.ui;

import android.annotation.SuppressLint;

import com.zalrotix.geopop.sdk.service.GeopopIntentService;
import com.zalrotix.geopop.sdk.util.GeopopUtils;

import jp.iridge.popinfo.sdk.baseui.PopinfoBaseSegment;

@SuppressLint("Registered")
public class BaseGeopopSegment extends PopinfoBaseSegment {

    @Override
    protected void onPause() {
        GeopopUtils.updateSegments(this);
        GeopopIntentService.updateSegmentRule(this);
        super.onPause();
    }
}
