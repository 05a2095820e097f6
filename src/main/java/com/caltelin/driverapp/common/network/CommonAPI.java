/*
 * Retrofit declaration of the one driver call returning MobileState.
 */
package com.caltelin.driverapp.common.network;

import com.caltelin.driverapp.common.models.MobileState;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * Common driver endpoints, relative to driver_api_base_url.
 */
public interface CommonAPI {

    /**
     * The caller passes the full header value, "Bearer " plus the token.
     */
    @GET("mobile-state")
    Call<MobileState> getMobileState(@Header("Authorization") String auth);
}
