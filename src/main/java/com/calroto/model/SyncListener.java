package com.calroto.model;

/**
 * Callbacks for a sync run. onEvent passes a name, a value and the Event they concern.
 */
public interface SyncListener {
    void onComplete();
    void onError(Exception e);
    boolean handleError(Throwable throwable);
    void onEvent(String name, String value, Event event);
}
