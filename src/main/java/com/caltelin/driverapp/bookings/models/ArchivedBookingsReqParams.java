/*
 * Request body for the archived jobs endpoint: a page number, a record count and a date range. It
 * is filled only through setters and has no getters, so it exists only to be turned into JSON by
 * Gson under the capitalised names. Setters that are not called leave 0 or null.
 */
package com.caltelin.driverapp.bookings.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the archived jobs request: one page of archived bookings booked between StartDate
 * and EndDate.
 */
public class ArchivedBookingsReqParams {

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

    public ArchivedBookingsReqParams() {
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
