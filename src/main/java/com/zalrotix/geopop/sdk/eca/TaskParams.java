/*
 * Holds a URL string, empty by default, and an Android Context.
 */
package com.zalrotix.geopop.sdk.eca;

import android.content.Context;

public final class TaskParams implements Callback<Context> {
    public String url = "";
    public Context context;
}
