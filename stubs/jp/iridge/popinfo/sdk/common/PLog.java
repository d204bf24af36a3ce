/*
 * Stand-in for the push SDK's logger (jp.iridge.popinfo.sdk), which can't be had here.
 */
package jp.iridge.popinfo.sdk.common;

import android.util.Log;

public final class PLog {
    public static void e(Throwable throwable) {
        Log.e("Popinfo", throwable.toString(), throwable);
    }
}
