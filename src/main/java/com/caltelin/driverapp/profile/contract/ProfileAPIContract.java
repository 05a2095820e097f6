package com.caltelin.driverapp.profile.contract;

/**
 * Driver profile and vehicle calls. Each answers through ProfileAPIPresenter.ViewInteract.
 */
public interface ProfileAPIContract {

    void getDriverProfile(String token);

    void getDriverVehicles(String token);

    void updateDriverVehicle(String token, String vehicleId);

    /**
     * type is "mobile" or "email": the value of that type is the one that changes.
     */
    void updateMobileAndEmail(String token, String mobile, String email, String type);
}
