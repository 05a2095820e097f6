package com.caltelin.driverapp.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.caltelin.driverapp.common.activities.NoNetworkActivity;
import com.excel.cab9.driversapp.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;
import timber.log.Timber;

/**
 * Checks of the device state (network, location, services, notifications) and small conversions.
 */
public class FunctionUtils {

    private static FunctionUtils instance;

    public static synchronized FunctionUtils getInstance() {
        if (instance == null) {
            instance = new FunctionUtils();
        }
        return instance;
    }

    /**
     * The back end answers errors with {"Message": "..."}: that message, or the fallback when the
     * error body has none.
     */
    public static String getErrorMessage(Response<?> response, String fallback) {
        try {
            JsonElement error = JsonParser.parseString(response.errorBody().string());
            if (error.isJsonObject() && error.getAsJsonObject().has("Message") && !error.getAsJsonObject().get("Message").isJsonNull()) {
                return error.getAsJsonObject().get("Message").getAsString();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        return fallback;
    }

    public static boolean isInternetConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Timber.i(e);
            return false;
        }
    }

    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return locationManager.isLocationEnabled();
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Timber.i(e);
            return false;
        }
    }

    public boolean isDarkModeOn(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A network error opens the no-network screen; any other error is told in a banner.
     */
    public void showErrorScreen(Activity activity, boolean isNetworkError) {
        try {
            if (isNetworkError) {
                activity.startActivity(new Intent(activity, NoNetworkActivity.class));
            } else {
                UIStyleUtils.showBannerToast(activity, activity.getString(R.string.common_error_message));
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * False when the app's notifications are off, or when the push channel exists and has been
     * switched off. The channel is made on the first push, so a missing one counts as on.
     */
    public boolean isNotificationChannelEnabled(Context context) {
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = notificationManager.getNotificationChannel(context.getString(R.string.default_notification_channel_id));
                return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        return true;
    }

    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        return false;
    }

    /**
     * An amount with two decimals, e.g. 12.5 -> "12.50"; no amount gives "0.00".
     */
    public String convertToTwoDecimalDigits(Double value) {
        return String.format(Locale.US, "%.2f", value == null ? 0.0 : value);
    }

    /**
     * Minutes from now until dateTime, read with pattern in the device's time zone; negative when
     * it has passed.
     */
    public long calculateLocalTimeDifferenceInMinutes(String dateTime, String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            Date date = format.parse(dateTime);
            return (date.getTime() - System.currentTimeMillis()) / 60000;
        } catch (Exception e) {
            Timber.i(e);
            return 0;
        }
    }

    /**
     * True while the token's expiry (ISO-8601 with offset, as the login response gives it) is in
     * the future. A missing or unreadable expiry counts as expired.
     */
    public boolean isValidToken(String expires) {
        try {
            return OffsetDateTime.parse(expires).toInstant().isAfter(Instant.now());
        } catch (Exception e) {
            Timber.i(e);
            return false;
        }
    }
}
