/*
 * Every method only starts a request and returns nothing. The data needed to handle the answer,
 * such as the booking id, the page, or a row position and category, must be passed in with the
 * call. The answers arrive later and out of call order.
 */
package com.caltelin.driverapp.bookings.contract;

import com.caltelin.driverapp.bookings.models.ArchivedBookingsReqParams;
import com.caltelin.driverapp.bookings.models.OfferedBookingsReqParams;
import com.caltelin.driverapp.bookings.utils.JobPoolCategory;

/**
 * Job pool calls. Each answers through BiddingsAPIPresenter.ViewInteract.
 */
public interface BiddingsAPIContract {

    /**
     * Page arguments come before the dates here but after them in getFilteredJobPoolBookings, so
     * check the order when calling either one.
     */
    void getAllJobPoolBookings(String token, int pageNo, int pageSize, String startDate, String endDate);

    void getFilteredJobPoolBookings(String token, String startDate, String endDate, int pageNo, int pageSize);

    void getArchivedBookings(String token, ArchivedBookingsReqParams archivedBookingsReqParams, int pageNo, int pageSize, String startDate, String endDate);

    void getOfferedBookings(String token, OfferedBookingsReqParams offeredBookingsReqParams, int pageNo, int pageSize, String startDate, String endDate);

    void getRecentJobs(String token);

    void setBidOfferOnBooking(String token, Double amount, String bookingId);

    void setBookingAsArchive(String token, String bookingId);

    void checkBookingAvailableToBid(String token, String bookingId);

    /**
     * The ViewInteract price callbacks take the same position and category, which lets the answer
     * reach one row of one adapter.
     */
    void getBiddingBookingPrice(String token, String bookingId, int position, JobPoolCategory jobPoolCategory);
}
