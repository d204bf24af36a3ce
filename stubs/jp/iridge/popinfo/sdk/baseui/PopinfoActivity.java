/*
 * Stand-in for the push SDK's base activity (jp.iridge.popinfo.sdk), which can't be had here.
 */
package jp.iridge.popinfo.sdk.baseui;

import android.app.Activity;

public class PopinfoActivity extends Activity {
}
