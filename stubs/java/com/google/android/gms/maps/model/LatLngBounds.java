/*
 * Stand-in for Google Maps' LatLngBounds (play-services-maps is not served): only its Builder,
 * which collects the points to include.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {

        private final List<LatLng> points = new ArrayList<>();

        public Builder() {
        }

        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }
    }
}
