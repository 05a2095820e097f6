package com.caltelin.driverapp.common.utils;

import android.util.Log;

import timber.log.Timber;

/**
 * The Timber tree planted by ApplicationClass. Warnings, errors and every logged exception go to
 * Logcat; plain debug and info lines are dropped.
 */
public class ReleaseTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority < Log.WARN && t == null) {
            return;
        }
        Log.println(priority, tag == null ? "DriverApp" : tag, message);
    }
}
