/*
 * Request body for reporting a SumUp payment, serialized by Gson under the backend's JSON field
 * names.
 */
package com.caltelin.driverapp.sumup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateSumUpPaymentRequest {
    @SerializedName("Amount")
    @Expose
    public String amount;
    @SerializedName("BookingId")
    @Expose
    public String bookingId;
    @SerializedName("InCarPaymentDriverIdentifierId")
    @Expose
    public String driverId;
    /**
     * transient keeps status out of the JSON. It only chooses which endpoint
     * AsyncUpdateSumUpPaymentStatus calls.
     */
    public transient String status;

    public UpdateSumUpPaymentRequest() {
    }

    @SuppressWarnings("WeakerAccess")
    public UpdateSumUpPaymentRequest(String status, String amount, String bookingId, String driverId) {
        this.status = status;
        this.amount = amount;
        this.bookingId = bookingId;
        this.driverId = driverId;
    }
}
