/*
 * Static helpers. showBooking writes eight text views of the given activity from a
 * RideFlowDetails, each through its own format string. A missing value shows as "-", except the
 * waiting time, which shows 0. Views are looked up by id on every call, so the activity's current
 * layout must contain all eight ids.
 */
package com.caltelin.driverapp.bookings.utils;

import android.app.Activity;
import android.widget.TextView;

import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.excel.cab9.driversapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Fills the views of layout booking_summary (included by the booking screens) from a booking.
 */
public class BookingSummaryUtils {

    /**
     * Private so the class cannot be instantiated. It holds only static methods.
     */
    private BookingSummaryUtils() {
    }

    public static void showBooking(Activity activity, RideFlowDetails details) {
        setText(activity, R.id.txt_booking_status, activity.getString(R.string.bookings_status_format, valueOrDash(details.getBookingStatus())));
        // formatDateTime itself maps a null date to "-", so no valueOrDash here.
        setText(activity, R.id.txt_booking_date_time, activity.getString(R.string.bookings_date_time_format, formatDateTime(details.getBookingDateTime())));
        setText(activity, R.id.txt_pickup_address, activity.getString(R.string.bookings_pickup_format, valueOrDash(details.getPickupAddress())));
        setText(activity, R.id.txt_destination_address, activity.getString(R.string.bookings_destination_format, valueOrDash(details.getDestinationAddress())));
        setText(activity, R.id.txt_passenger_name, activity.getString(R.string.bookings_passenger_format, valueOrDash(details.getPassengerName())));
        setText(activity, R.id.txt_payment_type, activity.getString(R.string.bookings_payment_format, valueOrDash(details.getPaymentType())));
        // The actual cost is known once the ride is complete; until then the estimate is shown.
        Double cost = details.getActualCost() != null ? details.getActualCost() : details.getEstimatedCost();
        // With neither cost present, the text is "-". Otherwise it is the pound symbol followed by
        // convertToTwoDecimalDigits of the cost.
        String costText = cost != null ? activity.getString(R.string.pound_symbol) + FunctionUtils.getInstance().convertToTwoDecimalDigits(cost) : "-";
        setText(activity, R.id.txt_booking_cost, activity.getString(R.string.bookings_cost_format, costText));
        // A null waiting time is shown as 0 rather than "-". The format receives an int.
        int waitingTime = details.getWaitingTime() != null ? details.getWaitingTime() : 0;
        setText(activity, R.id.txt_waiting_time, activity.getString(R.string.bookings_waiting_time_format, waitingTime));
    }

    /**
     * A missing id makes findViewById return null, and setText then throws NullPointerException.
     */
    private static void setText(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    private static String valueOrDash(String value) {
        // An empty string is treated like null and shown as "-".
        return value == null || value.isEmpty() ? "-" : value;
    }

    /**
     * "2026-12-17T10:30:00Z" (UTC) becomes local time such as "Thu 17 Dec 2026, 10:30".
     */
    private static String formatDateTime(String dateTime) {
        if (dateTime == null) {
            return "-";
        }
        try {
            // The input is parsed as UTC with the ClassConstants.SHORT_DATE_FORMAT pattern. The
            // output formatter sets no zone, so it uses the device's default time zone. Locale.UK
            // fixes English day and month names.
            SimpleDateFormat parser = new SimpleDateFormat(ClassConstants.SHORT_DATE_FORMAT, Locale.UK);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(dateTime);
            return new SimpleDateFormat("EEE dd MMM yyyy, HH:mm", Locale.UK).format(date);
        } catch (Exception e) {
            Timber.i(e);
            return dateTime;
        }
    }
}
