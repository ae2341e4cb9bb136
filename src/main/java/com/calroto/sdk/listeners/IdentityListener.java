package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.identity.Identity;

import java.util.List;

/**
 * Identity events listener
 */
public interface IdentityListener {

    /**
     * Identities have changed.
     *
     * @param client LayerClient
     * @param added List<Identity> all added
     * @param removed List<Identity> all removed
     */
    void onIdentitiesChanged(LayerClient client, List<Identity> added, List<Identity> removed);
}
