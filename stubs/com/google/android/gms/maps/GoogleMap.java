// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): the state of one map (camera,
// markers, controls) that its MapView draws; the camera's target and the markers can be read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    private final UiSettings uiSettings;
    public LatLng target = new LatLng(0, 0);
    float zoom = 2;
    public final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap(MapView view) {
        this.view = view;
        uiSettings = new UiSettings(view);
    }

    // MapView draws every type as the same plain map.
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.invalidate();
    }

    /**
     * Returns nothing, while Google Maps returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }
}
