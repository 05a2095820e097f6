/*
 * Retrofit declarations for a driver's booking endpoints. A flag-down booking is created with no
 * body, has its cost set by PUT and is completed into a typed FlagDownBookingComplete. Bookings
 * are fetched one at a time as BookingDetails or all at once as a BookingsResponse list. Request
 * bodies are string maps, so numbers such as cost or minutes travel as JSON strings.
 */
package com.caltelin.driverapp.bookings.network;

import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Booking endpoints of the driver API (relative to driver_api_base_url).
 */
public interface BookingsAPI {

    @POST("flagdown")
    Call<JsonObject> createFlagDownBooking(@Header("Authorization") String auth);

    @POST("flagdown/{id}/complete")
    Call<FlagDownBookingComplete> completeFlagDownBooking(@Header("Authorization") String auth, @Path("id") String bookingId);

    /**
     * The caller chooses the body's keys; each value is sent as a JSON string.
     */
    @PUT("flagdown/{id}/cost")
    Call<JsonObject> updateFlagDownBookingCost(@Header("Authorization") String auth, @Path("id") String bookingId, @Body Map<String, String> body);

    @GET("bookings/{id}")
    Call<BookingDetails> getBookingDetails(@Header("Authorization") String auth, @Path("id") String bookingId);

    @GET("bookings")
    Call<List<BookingsResponse>> getUpcomingBookings(@Header("Authorization") String auth);

    /**
     * The answer is the booking after the change, decoded as BookingDetails.
     */
    @PUT("bookings/{id}/waitingtime")
    Call<BookingDetails> updateWaitingTime(@Header("Authorization") String auth, @Path("id") String bookingId, @Body Map<String, String> body);

    /**
     * The path holds an offer id, not a booking id; the action travels in the body map.
     */
    @POST("bookingoffers/{id}")
    Call<JsonObject> bookingOfferAction(@Header("Authorization") String auth, @Path("id") String offerId, @Body Map<String, String> body);
}
