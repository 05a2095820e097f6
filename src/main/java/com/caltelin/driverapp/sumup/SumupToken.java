/*
 * Gson-mapped body of the token answer: the access and refresh tokens that SumupHttpAPI.token
 * returns.
 */
package com.caltelin.driverapp.sumup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SumupToken {
    @SerializedName("access_token")
    @Expose
    public String accessToken;
    @SerializedName("refresh_token")
    @Expose
    public String refreshToken;
}
