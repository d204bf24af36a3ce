/*
 * Stand-in for the push SDK's Application class (jp.iridge.popinfo.sdk), which can't be had here.
 */
package jp.iridge.popinfo.sdk;

import android.app.Application;

public class PopinfoApplication extends Application {
}
