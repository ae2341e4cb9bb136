/*
 * Adapts a namespace and key pair to the Actor type, giving the namespace as the id and the key as
 * the name.
 */
package com.calroto.sdk.messaging.sync;

import com.calroto.sdk.model.Actor;

public class NamespacedKeyImpl extends Actor {
    private String namespace;
    private String key;

    public NamespacedKeyImpl(final String namespace, final String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String getId() {
        return namespace;
    }

    @Override
    public String getName() {
        return key;
    }

}
