package com.caltelin.driverapp.common.contract;

/**
 * Calls shared by several screens.
 */
public interface CommonAPIContract {

    /**
     * Fetches the driver's mobile state and keeps it in ApplicationClass; answers with
     * onSuccessInitialState or onFailureInitialState.
     */
    void getInitialState(String token);
}
