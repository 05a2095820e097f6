package com.caltelin.driverapp.common.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.caltelin.driverapp.common.constants.ClassConstants;

import timber.log.Timber;

/**
 * Target of the alarm set by ApplicationService. When it fires, the location service is started
 * again so that tracking goes on if the system had stopped it. HomeFragment cancels the alarm
 * when the driver goes offline.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && ClassConstants.ALARM_INTENT_ACTION.equals(intent.getAction())) {
                Timber.i(TAG, "alarm received, starting location service");
                Intent startIntent = new Intent(context, ApplicationService.class);
                startIntent.setAction(ClassConstants.START_LOCATION_SERVICE);
                ContextCompat.startForegroundService(context, startIntent);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }
}
