/*
 * Retrofit declarations for the job pool endpoints; each returns a Call that does nothing until it
 * is executed or enqueued. The auth string is sent as the whole Authorization header, so any
 * scheme prefix must already be in it. List calls decode into JobPoolBidding lists. Single-booking
 * calls return a raw JsonObject, so callers read keys such as IsAvailable or Price themselves.
 */
package com.caltelin.driverapp.bookings.network;

import com.caltelin.driverapp.bookings.models.ArchivedBookingsReqParams;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.bookings.models.OfferedBookingsReqParams;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Job pool endpoints of the api server (ApplicationClass.getRetrofitInstance).
 */
public interface BiddingsAPI {

    /**
     * Open jobs booked between startDate and endDate, one page of pageSize in booked time order.
     */
    @GET("jobpool/bookings")
    Call<List<JobPoolBidding>> getJobPoolBookings(@Header("Authorization") String auth,
                                                 @Query("pageNo") int pageNo,
                                                 @Query("pageSize") int pageSize,
                                                 @Query("startDate") String startDate,
                                                 @Query("endDate") String endDate);

    /**
     * Unlike the open list, the archived and offered lists send page and date range in a JSON body
     * rather than as query parameters.
     */
    @POST("jobpool/archived")
    Call<List<JobPoolBidding>> getArchivedBookings(@Header("Authorization") String auth,
                                                  @Body ArchivedBookingsReqParams params);

    @POST("jobpool/offered")
    Call<List<JobPoolBidding>> getOfferedBookings(@Header("Authorization") String auth,
                                                 @Body OfferedBookingsReqParams params);

    /**
     * Has no paging or date range.
     */
    @GET("jobpool/recent")
    Call<List<JobPoolBidding>> getRecentJobs(@Header("Authorization") String auth);

    /**
     * Body {"Amount": number}.
     */
    @POST("jobpool/bookings/{id}/bid")
    Call<JsonObject> setBidOffer(@Header("Authorization") String auth,
                                 @Path("id") String bookingId,
                                 @Body JsonObject body);

    /**
     * Carries only the booking id in the path; no body.
     */
    @POST("jobpool/bookings/{id}/archive")
    Call<JsonObject> setBookingAsArchive(@Header("Authorization") String auth,
                                         @Path("id") String bookingId);

    /**
     * Answers {"IsAvailable": boolean, "Message": String}.
     */
    @GET("jobpool/bookings/{id}/available")
    Call<JsonObject> checkBookingAvailableToBid(@Header("Authorization") String auth,
                                                @Path("id") String bookingId);

    /**
     * Answers {"Price": number}.
     */
    @GET("jobpool/bookings/{id}/price")
    Call<JsonObject> getBookingPrice(@Header("Authorization") String auth,
                                     @Path("id") String bookingId);
}
