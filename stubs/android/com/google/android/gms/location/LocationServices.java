/*
 * Stand-in for Google Play services' fused location (LocationServices and the classes beside it):
 * the real one needs Google Play services. This one hands every call on to Android's
 * LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
