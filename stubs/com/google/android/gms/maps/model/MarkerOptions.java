// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model): where a marker goes.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
