package com.calroto.sdk.json;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners that may be added while others are being called.
 */
public class ListenerList<T> extends CopyOnWriteArrayList<T> {
}
