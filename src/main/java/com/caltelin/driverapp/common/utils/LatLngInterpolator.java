package com.caltelin.driverapp.common.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Gives the position at a fraction of the way from a to b, used to slide the car marker.
 */
public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Moves along the great circle between the two points.
     */
    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            return SphericalUtil.interpolate(a, b, fraction);
        }
    }
}
