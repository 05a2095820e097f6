package com.caltelin.driverapp.bookings.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the running wait time of the current booking: where and when the driver started waiting.
 * Stored in its own preferences file so that a wait survives a restart of the app.
 */
public class BookingWaitTimeManager {

    private static final String PREFS_NAME = "booking_wait_time";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private static BookingWaitTimeManager instance;
    private final SharedPreferences mPreferences;

    private BookingWaitTimeManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized BookingWaitTimeManager getInstance(Context context) {
        if (instance == null) {
            instance = new BookingWaitTimeManager(context);
        }
        return instance;
    }

    /**
     * Starts waiting now, at the given place (null when no location fix is known yet).
     */
    public void startWait(LatLng latLng) {
        SharedPreferences.Editor editor = mPreferences.edit().putLong(KEY_START_TIME, System.currentTimeMillis());
        if (latLng != null) {
            editor.putString(KEY_LATITUDE, String.valueOf(latLng.latitude));
            editor.putString(KEY_LONGITUDE, String.valueOf(latLng.longitude));
        } else {
            editor.remove(KEY_LATITUDE).remove(KEY_LONGITUDE);
        }
        editor.apply();
    }

    /**
     * Ends the wait and returns its length in whole minutes, rounded up when more than 30 seconds
     * are left over (2 min 35 s gives 3, 2 min 30 s gives 2). Returns 0 when no wait was running.
     */
    public int stopWait() {
        long startTime = getLastUpdateTime();
        reset();
        if (startTime <= 0) {
            return 0;
        }
        long waited = System.currentTimeMillis() - startTime;
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(waited);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(waited) % 60);
        if (seconds > 30) {
            minutes = minutes + 1;
        }
        return minutes;
    }

    public boolean isWaiting() {
        return getLastUpdateTime() > 0;
    }

    public LatLng getLastLatLng() {
        String latitude = mPreferences.getString(KEY_LATITUDE, null);
        String longitude = mPreferences.getString(KEY_LONGITUDE, null);
        if (latitude == null || longitude == null) {
            return null;
        }
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /**
     * Time the wait started, in epoch milliseconds; 0 when no wait is running.
     */
    public long getLastUpdateTime() {
        return mPreferences.getLong(KEY_START_TIME, 0);
    }

    public void reset() {
        mPreferences.edit().clear().apply();
    }
}
