/*
 * Stand-in for Google Maps' UiSettings (play-services-maps is not served): whether the map view
 * shows its zoom buttons.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView mapView;
    private boolean zoomControlsEnabled = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        mapView.invalidate();
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
