/*
 * Gson model of the mobile-state answer, stored in ApplicationClass by CommonPresenter. Each field
 * is filled from the JSON key in its SerializedName; a key missing from the JSON leaves the object
 * fields null and the boolean false.
 */
package com.caltelin.driverapp.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The driver's state as the server knows it: status, vehicle, shift, current booking and the
 * SumUp merchant credentials.
 */
public class MobileState {
    /**
     * Only this field has a setter, so the status can be changed locally after loading while the
     * other values stay as received.
     */
    @SerializedName("DriverStatus")
    @Expose
    private String driverStatus;
    @SerializedName("CurrentVehicleId")
    @Expose
    private String currentVehicleId;
    /**
     * A missing TenantFlagDownConfig key reads as false.
     */
    @SerializedName("TenantFlagDownConfig")
    @Expose
    private boolean tenantFlagDownConfig;
    @SerializedName("CurrentShift")
    @Expose
    private CurrentShift currentShift;
    @SerializedName("CurrentBooking")
    @Expose
    private CurrentBooking currentBooking;
    /**
     * Holds card-payment credentials; the object is null when the server sends no SumupDetails.
     */
    @SerializedName("SumupDetails")
    @Expose
    private SumupDetails sumupDetails;

    public String getDriverStatus() {
        return driverStatus;
    }

    public void setDriverStatus(String driverStatus) {
        this.driverStatus = driverStatus;
    }

    public String getCurrentVehicleId() {
        return currentVehicleId;
    }

    public boolean getTenantFlagDownConfig() {
        return tenantFlagDownConfig;
    }

    public CurrentShift getCurrentShift() {
        return currentShift;
    }

    public CurrentBooking getCurrentBooking() {
        return currentBooking;
    }

    public SumupDetails getSumupDetails() {
        return sumupDetails;
    }
}
