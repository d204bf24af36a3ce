/*
 * Trigger for a node event, carrying the node's id as an int.
 */
package com.zalrotix.geopop.sdk.model.target;

/**
 * Node トリガー
 */
public final class NodeTrigger extends Trigger {
    public int id;

    public NodeTrigger(int airstampNodeId) {
        this.id = airstampNodeId;
    }
}
