/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps is not served): the map of one MapView.
 * It keeps its markers, camera and settings, and its view draws them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final MapView mapView;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<>();
    LatLng cameraTarget = new LatLng(0, 0);
    float cameraZoom = 2;
    int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView);
    }

    public void setMapType(int type) {
        mapType = type;
        mapView.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        mapView.showMarker(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        mapView.requestLayout();
        mapView.invalidate();
    }

    /**
     * Only keeps the flag in this stub; the real GoogleMap throws SecurityException unless a
     * location permission is granted, and draws the user's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** Answers whether indoor maps could be switched as asked (always, here). */
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }
}
