package com.calroto.sdk.listeners;

import com.calroto.sdk.changes.LayerChangeEvent;

/**
 * Listener for change events
 *
 * See {@code MainThreadChangeListener} and {@code AsyncChangeListener} for threading details.
 */
public interface ChangeListener {
    /**
     * Listener that must be invoked on the main thread
     */
    public interface MainThreadChangeListener extends ChangeListener {
        /**
         * Called on the main thread; pick this sub-interface when the handler touches UI.
         */
        void onEventMainThread(LayerChangeEvent layerChange);
    }

    /**
     * Listener that may be invoked from a background thread
     */
    public interface AsyncChangeListener extends ChangeListener {
        /**
         * May be called from a background thread, so handlers must not assume the main thread.
         */
        void onEventAsync(LayerChangeEvent layerChange);
    }
}
