/*
 * Booking actions for a driver's ride: a flag-down booking's creation, cost update and completion;
 * fetching one booking or all upcoming ones; updating waiting time; and acting on an offer.
 */
package com.caltelin.driverapp.bookings.contract;

/**
 * Booking calls of the driver API; each answers through BookingsAPIPresenter.ViewInteract.
 */
public interface BookingsAPIContract {

    void createFlagDownBooking(String token);

    void completeFlagDownBooking(String token, String bookingId);

    /**
     * Amount and minutes are strings, matching the string-map bodies the endpoints send.
     */
    void updateFlagDownBookingCost(String token, String bookingId, String amount);

    void fetchBookingDetails(String token, String bookingId);

    void fetchUpcomingBookings(String token);

    void updateWaitingTime(String token, String bookingId, String minutes);

    void bookingOfferAction(String token, String offerId, String action);
}
