/*
 * A Serializable copy of a fetched BookingDetails, so it can be stored and handed on between
 * screens. Every field is copied once in the constructor. Afterwards, only booking status and
 * actual cost can change through setters; the rest keep the values from that fetch.
 */
package com.caltelin.driverapp.bookings.models;

import java.io.Serializable;

/**
 * The booking the driver is working on, kept by ApplicationClass and passed between screens.
 */
public class RideFlowDetails implements Serializable {
    private String id;
    private String bookingStatus;
    private String bookingDateTime;
    private String pickupAddress;
    private String destinationAddress;
    private String passengerName;
    private String paymentType;
    private Double estimatedCost;
    private Double actualCost;
    private Integer waitingTime;

    /**
     * details must not be null; each field is read once, so later fetches do not reach this copy.
     */
    public RideFlowDetails(BookingDetails details) {
        this.id = details.getId();
        this.bookingStatus = details.getBookingStatus();
        this.bookingDateTime = details.getBookingDateTime();
        this.pickupAddress = details.getPickupAddress();
        this.destinationAddress = details.getDestinationAddress();
        this.passengerName = details.getPassengerName();
        this.paymentType = details.getPaymentType();
        this.estimatedCost = details.getEstimatedCost();
        this.actualCost = details.getActualCost();
        this.waitingTime = details.getWaitingTime();
    }

    public String getId() {
        return id;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    /**
     * Changes only this copy.
     */
    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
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

    /**
     * Changes only this copy; nothing here sends it anywhere.
     */
    public void setActualCost(Double actualCost) {
        this.actualCost = actualCost;
    }

    public Integer getWaitingTime() {
        return waitingTime;
    }
}
