package com.caltelin.driverapp.bookings.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The answer to completing a flag-down booking: its id, final status and the cost to collect.
 */
public class FlagDownBookingComplete implements Serializable {
    @SerializedName("Id")
    @Expose
    private String id;
    @SerializedName("BookingStatus")
    @Expose
    private String bookingStatus;
    @SerializedName("ActualCost")
    @Expose
    private Double actualCost;

    public String getId() {
        return id;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public Double getActualCost() {
        return actualCost;
    }
}
