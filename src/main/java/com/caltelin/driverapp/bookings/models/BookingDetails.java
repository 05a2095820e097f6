/*
 * A read-only model that Gson fills by reflection from the single-booking endpoint, using the JSON
 * keys given in @SerializedName. There are no setters. RideFlowDetails copies every field to get a
 * copy that can change.
 */
package com.caltelin.driverapp.bookings.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A booking as the driver API returns it for one id.
 */
public class BookingDetails {
    @SerializedName("Id")
    @Expose
    private String id;
    @SerializedName("BookingStatus")
    @Expose
    private String bookingStatus;
    /**
     * Kept as the raw text the server sends; nothing here parses it.
     */
    @SerializedName("BookingDateTime")
    @Expose
    private String bookingDateTime;
    @SerializedName("PickupAddress")
    @Expose
    private String pickupAddress;
    @SerializedName("DestinationAddress")
    @Expose
    private String destinationAddress;
    @SerializedName("PassengerName")
    @Expose
    private String passengerName;
    @SerializedName("PaymentType")
    @Expose
    private String paymentType;
    /**
     * Boxed so a missing key stays null; callers must check before arithmetic, or unboxing throws
     * NullPointerException.
     */
    @SerializedName("EstimatedCost")
    @Expose
    private Double estimatedCost;
    @SerializedName("ActualCost")
    @Expose
    private Double actualCost;
    /**
     * Null when the key is absent, as with the costs.
     */
    @SerializedName("WaitingTime")
    @Expose
    private Integer waitingTime;

    public String getId() {
        return id;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public String getBookingDateTime() {
        return bookingDateTime;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public Double getEstimatedCost() {
        return estimatedCost;
    }

    public Double getActualCost() {
        return actualCost;
    }

    public Integer getWaitingTime() {
        return waitingTime;
    }
}
