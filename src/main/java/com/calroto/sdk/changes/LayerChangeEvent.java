package com.calroto.sdk.changes;

/**
 * Tells the client's change listeners that its conversations or messages changed; they read the
 * new state from the client.
 */
public class LayerChangeEvent {
}
