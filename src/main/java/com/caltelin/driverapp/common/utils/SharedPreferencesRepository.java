/*
 * Wraps one private SharedPreferences file for the app. It offers string and boolean reads and
 * writes by any key, plus typed accessors for the overlay-permission flag and two booking counts.
 * getInstance builds the instance on the application context and builds a new one when a different
 * application context arrives. Every write uses apply, so it returns at once and the disk write
 * happens in the background. A read straight after a write still sees the new value, because apply
 * updates the in-memory copy first.
 */
package com.caltelin.driverapp.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store. A missing string reads as "" and a missing flag or count as false / 0.
 */
public class SharedPreferencesRepository {

    /**
     * Name of the file on disk. Changing it starts from an empty store, since earlier values stay
     * in the old file.
     */
    private static final String PREFERENCES_NAME = "driver_app_preferences";
    private static final String OVERLAY_PERMISSION_DENIED = "overlay_permission_denied";
    private static final String JOB_POOL_BOOKING_COUNT = "job_pool_booking_count";
    private static final String UPCOMING_BOOKING_COUNT = "upcoming_booking_count";

    /**
     * Shared by all callers and replaced only inside the synchronized getInstance.
     */
    private static SharedPreferencesRepository instance;
    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private SharedPreferencesRepository(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application; a new application (as in a new test) gets a new one.
     */
    public static synchronized SharedPreferencesRepository getInstance(Context context) {
        // Only the application context is kept, so an activity passed in is never held by the
        // static instance.
        Context appContext = context.getApplicationContext();
        // The contexts are compared by identity: the same application object reuses the instance,
        // and any other object gets a fresh one.
        if (instance == null || instance.mContext != appContext) {
            instance = new SharedPreferencesRepository(appContext);
        }
        return instance;
    }

    public String getStringValue(String key) {
        // A missing key reads as "", so callers cannot tell an unset key from a stored empty
        // string.
        return mSharedPreferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key) {
        // Reads false both when the flag was never written and when false was stored.
        return mSharedPreferences.getBoolean(key, false);
    }

    public void setBooleanValue(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean isOverlayPermissionDenied() {
        return mSharedPreferences.getBoolean(OVERLAY_PERMISSION_DENIED, false);
    }

    public void setOverlayPermissionDenied(boolean denied) {
        mSharedPreferences.edit().putBoolean(OVERLAY_PERMISSION_DENIED, denied).apply();
    }

    public int getJobPoolBookingCount() {
        // Reads 0 both when the count was never stored and when 0 was stored.
        return mSharedPreferences.getInt(JOB_POOL_BOOKING_COUNT, 0);
    }

    public void setJobPoolBookingCount(int count) {
        mSharedPreferences.edit().putInt(JOB_POOL_BOOKING_COUNT, count).apply();
    }

    public int getUpcomingBookingCount() {
        return mSharedPreferences.getInt(UPCOMING_BOOKING_COUNT, 0);
    }

    public void setUpcomingBookingCount(int count) {
        mSharedPreferences.edit().putInt(UPCOMING_BOOKING_COUNT, count).apply();
    }
}
