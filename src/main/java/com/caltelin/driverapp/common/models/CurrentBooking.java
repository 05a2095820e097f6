package com.caltelin.driverapp.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The booking the driver is on, by id.
 */
public class CurrentBooking {
    @SerializedName("Id")
    @Expose
    private String id;

    public String getId() {
        return id;
    }
}
