/*
 * Stand-in for the push SDK's segment settings screen (jp.iridge.popinfo.sdk), which can't be had here.
 */
package jp.iridge.popinfo.sdk.baseui;

import android.app.Activity;

public class PopinfoBaseSegment extends Activity {
}
