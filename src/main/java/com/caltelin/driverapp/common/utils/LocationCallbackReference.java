package com.caltelin.driverapp.common.utils;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;

/**
 * Passed to the fused location client in place of the real callback. It holds that callback
 * weakly, so the location client does not keep the service alive, and forwards every result.
 */
public class LocationCallbackReference extends LocationCallback {
    private final WeakReference<LocationCallback> locationCallbackRef;

    public LocationCallbackReference(LocationCallback locationCallback) {
        locationCallbackRef = new WeakReference<>(locationCallback);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        LocationCallback locationCallback = locationCallbackRef.get();
        if (locationCallback != null) {
            locationCallback.onLocationResult(locationResult);
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        LocationCallback locationCallback = locationCallbackRef.get();
        if (locationCallback != null) {
            locationCallback.onLocationAvailability(locationAvailability);
        }
    }
}
