/*
 * Stand-in for Google Maps' MapsInitializer (play-services-maps is not served): the stand-in maps
 * need no set-up, so it answers success (ConnectionResult.SUCCESS, 0).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
