package com.caltelin.driverapp.driverstate.contract;

/**
 * Driver state calls. Each answers through DriverStatePresenter.viewInteract.
 */
public interface DriverStateContract {

    /**
     * Opens a shift. Success gives the new driver status, failure the status that was asked for.
     */
    void makeDriverStatusOnline(String token);

    /**
     * Sets the estimated end of the open shift from a local "yyyy-MM-ddTHH:mm" value. Success gives
     * the stored end as an ISO zoned date-time, failure the server's message.
     */
    void addShiftEndTime(String token, String shiftEndTime);
}
