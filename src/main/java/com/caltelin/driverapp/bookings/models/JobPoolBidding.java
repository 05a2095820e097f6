package com.caltelin.driverapp.bookings.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One job pool booking as the job pool endpoints return it. Price is not sent with the lists; the
 * list adapter fills it in from the price endpoint.
 */
public class JobPoolBidding implements Serializable {

    @SerializedName("Id")
    @Expose
    private String id;
    @SerializedName("IsAuctionBooking")
    @Expose
    private boolean isAuctionBooking;
    @SerializedName("Amount")
    @Expose
    private Double amount;
    @SerializedName("BidAmount")
    @Expose
    private Double bidAmount;
    @SerializedName("Price")
    @Expose
    private Double price;
    @SerializedName("PickupAddress")
    @Expose
    private String pickupAddress;
    @SerializedName("DropoffAddress")
    @Expose
    private String dropoffAddress;
    /**
     * "yyyy-MM-dd'T'HH:mm:ss'Z'" where the Z is plain text: the time is local, as the app sends its
     * own date ranges.
     */
    @SerializedName("BookedDateTime")
    @Expose
    private String bookedDateTime;
    @SerializedName("BidExpiry")
    @Expose
    private String bidExpiry;
    @SerializedName("Distance")
    @Expose
    private Double distance;
    @SerializedName("Passengers")
    @Expose
    private Integer passengers;

    public String getId() {
        return id;
    }

    public boolean getIsAuctionBooking() {
        return isAuctionBooking;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getBidAmount() {
        return bidAmount;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public String getBookedDateTime() {
        return bookedDateTime;
    }

    public String getBidExpiry() {
        return bidExpiry;
    }

    public Double getDistance() {
        return distance;
    }

    public Integer getPassengers() {
        return passengers;
    }
}
