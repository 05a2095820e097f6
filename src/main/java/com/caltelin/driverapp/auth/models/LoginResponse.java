package com.caltelin.driverapp.auth.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The answer of a successful login; stored as JSON under "login_response".
 */
public class LoginResponse {
    @SerializedName("AccessToken")
    @Expose
    private String accessToken;
    /**
     * When the access token stops being valid, ISO-8601 with an offset.
     */
    @SerializedName("Expires")
    @Expose
    private String expires;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("DriverId")
    @Expose
    private String driverId;
    @SerializedName("DeviceId")
    @Expose
    private String deviceId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpires() {
        return expires;
    }

    public String getName() {
        return name;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
