/*
 * Base popup screen. When GeopopUtil reports the lockscreen setting as enabled, it sets window
 * flags so the screen shows over the lock screen, dismisses the keyguard and turns the display on
 * as soon as the window is attached. The mask equals the value, so other window flags stay
 * untouched.
 */
package com.zalrotix.geopop.sdk.ui;

import android.annotation.SuppressLint;
import android.view.WindowManager;

import com.zalrotix.geopop.sdk.GeopopUtil;

import jp.iridge.popinfo.sdk.baseui.PopinfoActivity;

@SuppressLint("Registered")
public class BaseGeopopPopupActivity extends PopinfoActivity {
    @Override
    public void onAttachedToWindow() {
        if (GeopopUtil.getPopinfoShowLockscreenEnabled(this)) {
            getWindow().setFlags(
                    (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON),
                    (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));
        }
    }
}
