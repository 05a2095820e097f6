package com.caltelin.driverapp.bookings.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the driver's upcoming bookings.
 */
public class BookingsResponse {
    @SerializedName("Id")
    @Expose
    private String id;
    @SerializedName("BookingStatus")
    @Expose
    private String bookingStatus;
    @SerializedName("BookingDateTime")
    @Expose
    private String bookingDateTime;
    @SerializedName("PickupAddress")
    @Expose
    private String pickupAddress;
    @SerializedName("DestinationAddress")
    @Expose
    private String destinationAddress;

    public String getId() {
        return id;
    }
}
