/*
 * Final class with one public, mutable Android Context field and nothing else.
 */
package com.zalrotix.geopop.sdk.eca;

import android.content.Context;

/**
 * <p/>コンテキストを保持するクラス。
 */
public final class ContextHolder {
    public Context context;
}
