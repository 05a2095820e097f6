/*
 * Runs fused location updates for the offline map. onCreate builds the request and callback once,
 * and a START_LOCATION_SERVICE intent begins updates. Each result's latest fix goes to
 * sendLocation, which broadcasts it locally. A STOP_LOCATION_SERVICE intent calls stopSelf, and
 * onDestroy removes the updates through the same LocationCallbackReference that was registered.
 */
package com.caltelin.driverapp.common.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.utils.LocationCallbackReference;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import timber.log.Timber;

/**
 * Tracks the location while the driver is offline, so that the map still shows the car. Each fix
 * is broadcast locally as "receive_location" with intent "new_offline_location"; nothing is sent
 * to the server.
 */
public class OfflineLocationTrackerService extends Service {
    private static final String TAG = OfflineLocationTrackerService.class.getSimpleName();
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * This wrapper, not locationCallback itself, is the object registered with the fused client.
     * Removal must pass this same instance.
     */
    LocationCallbackReference locationCallbackReference;
    LocationRequest mLocationRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            // The fix interval comes from ClassConstants, and high accuracy asks for GPS-level
            // fixes.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(ClassConstants.OFFLINE_LOCATION_UPDATE_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // The result's last location is the newest fix in the batch. It may be null,
                    // which sendLocation skips.
                    sendLocation(locationResult.getLastLocation());
                }
            };
            locationCallbackReference = new LocationCallbackReference(locationCallback);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Timber.i(TAG, "inside onStartCommand");
            if (intent != null) {
                if (ClassConstants.START_LOCATION_SERVICE.equals(intent.getAction())) {
                    // Updates are requested when either fine or coarse permission is granted. With
                    // neither, the method returns without requesting, so no locations are
                    // broadcast.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return START_STICKY;
                    }
                    // Updates are delivered on the main looper, so sendLocation runs on the main
                    // thread.
                    fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallbackReference, Looper.getMainLooper());
                } else if (ClassConstants.STOP_LOCATION_SERVICE.equals(intent.getAction())) {
                    stopSelf();
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        // START_STICKY lets the system recreate the service after a kill, but it restarts with a
        // null intent. The null check then skips it, and updates resume only with a new START
        // intent.
        return START_STICKY;
    }

    /**
     * hands the fix to the UI (HomeFragment's location receiver)
     */
    void sendLocation(Location location) {
        try {
            if (location != null) {
                Timber.i(TAG, "offline location Lat: " + location.getLatitude() + ", Lon: " + location.getLongitude());
                Intent locationIntent = new Intent(ClassConstants.RECEIVE_LOCATION);
                locationIntent.putExtra("intent", "new_offline_location");
                // Location is Parcelable, so it travels as an extra. Receivers of RECEIVE_LOCATION
                // tell this source apart by the "intent" extra.
                locationIntent.putExtra("location", location);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(locationIntent);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Timber.i(TAG, "onDestroy");
            // The null check covers an onCreate that failed before the client was created.
            if (fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallbackReference);
            }
            fusedLocationClient = null;
            locationCallback = null;
        } catch (Exception e) {
            Timber.i(e);
        }
    }
}
