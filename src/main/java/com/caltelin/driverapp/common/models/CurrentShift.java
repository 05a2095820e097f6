package com.caltelin.driverapp.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The open shift: its start and estimated end, both ISO-8601 with an offset.
 */
public class CurrentShift {
    @SerializedName("ShiftStart")
    @Expose
    private String shiftStart;
    @SerializedName("EstimatedShiftEnd")
    @Expose
    private String estimatedShiftEnd;

    public String getShiftStart() {
        return shiftStart;
    }

    public String getEstimatedShiftEnd() {
        return estimatedShiftEnd;
    }

    public void setEstimatedShiftEnd(String estimatedShiftEnd) {
        this.estimatedShiftEnd = estimatedShiftEnd;
    }
}
