/*
 * Gson model of one entry in the vehicles list. Its id is the value sent back as VehicleId when
 * the current vehicle is changed.
 */
package com.caltelin.driverapp.profile.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverVehicle {
    @SerializedName("Id")
    @Expose
    private String id;
    @SerializedName("Make")
    @Expose
    private String make;
    @SerializedName("Model")
    @Expose
    private String model;
    @SerializedName("Registration")
    @Expose
    private String registration;
    /**
     * Null when the vehicle has no licence plate number.
     */
    @SerializedName("PlateNumber")
    @Expose
    private String plateNumber;

    public String getId() {
        return id;
    }

    /**
     * Joins make and model with one space. A missing part prints as "null", so make "X" with no
     * model gives "X null".
     */
    public String getNameForRecyclerView() {
        return make + " " + model;
    }

    public String getRegistration() {
        return registration;
    }

    public String getPlateNumber() {
        return plateNumber;
    }
}
