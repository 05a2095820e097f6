package com.caltelin.driverapp.common.models;

import android.os.Bundle;

import timber.log.Timber;

/**
 * Hands a booking offer from the push worker to the screen that shows it. MainActivity registers
 * itself as the listener while it exists; the worker calls openBookingOfferBottomSheet on its own
 * thread, so the listener must move to the UI thread itself.
 */
public class BookingOfferInterfaceModel {

    private static BookingOfferInterfaceModel instance;
    private volatile OnBookingOfferListener listener;

    public interface OnBookingOfferListener {
        void onBookingOffer(Bundle data);
    }

    private BookingOfferInterfaceModel() {
    }

    public static synchronized BookingOfferInterfaceModel getInstance() {
        if (instance == null) {
            instance = new BookingOfferInterfaceModel();
        }
        return instance;
    }

    public void setListener(OnBookingOfferListener listener) {
        this.listener = listener;
    }

    public OnBookingOfferListener getListener() {
        return listener;
    }

    public void openBookingOfferBottomSheet(Bundle data) {
        OnBookingOfferListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onBookingOffer(data);
        } else {
            Timber.i("no booking offer listener registered");
        }
    }
}
