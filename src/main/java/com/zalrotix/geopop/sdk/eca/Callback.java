/*
 * Generic type holding a nested listener for not-modified, error and updated outcomes.
 */
package com.zalrotix.geopop.sdk.eca;

public interface Callback<S> {
    interface Listener {
        void onNotModified();
        void onError(Exception e);
        void onUpdated();
    }
}
