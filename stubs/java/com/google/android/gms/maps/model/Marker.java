/*
 * Stand-in for Google Maps' Marker (play-services-maps is not served): a marker the map holds.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }
}
