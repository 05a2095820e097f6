package com.caltelin.driverapp.auth.network;

import com.caltelin.driverapp.auth.models.LoginResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Login endpoint, relative to driver_api_base_url.
 */
public interface AuthAPI {

    /**
     * Body: {"UserName": ..., "Password": ...}. A refused login answers 401 with
     * {"Error": ..., "Message": ...}.
     */
    @POST("auth/login")
    Call<LoginResponse> login(@Body Map<String, String> body);
}
