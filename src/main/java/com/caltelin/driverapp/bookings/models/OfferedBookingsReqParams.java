package com.caltelin.driverapp.bookings.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the offered (bidded) jobs request: one page of the driver's bids on bookings booked
 * between StartDate and EndDate.
 */
public class OfferedBookingsReqParams {

    @SerializedName("PageNumber")
    @Expose
    private int pageNumber;
    @SerializedName("Records")
    @Expose
    private int records;
    @SerializedName("StartDate")
    @Expose
    private String startDate;
    @SerializedName("EndDate")
    @Expose
    private String endDate;

    public OfferedBookingsReqParams() {
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setRecords(int records) {
        this.records = records;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
