// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): the map's controls; MapView
// draws the zoom controls when they are on.
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView view;
    private boolean zoomControlsEnabled;

    UiSettings(MapView view) {
        this.view = view;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        view.invalidate();
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
