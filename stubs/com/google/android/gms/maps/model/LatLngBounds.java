// Stand-in for Google Maps' LatLngBounds (com.google.android.gms.maps.model): an area that place
// predictions may be biased to. The callers pass none.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
}
