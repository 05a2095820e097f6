/*
 * Declares the two Retrofit calls that change driver state. Each takes the full Authorization
 * header value, and Retrofit generates the implementation.
 */
package com.caltelin.driverapp.driverstate.network;

import com.caltelin.driverapp.common.models.CurrentShift;
import com.caltelin.driverapp.common.models.MobileState;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * Driver state endpoints, relative to driver_api_base_url.
 */
public interface DriverStateAPI {

    /**
     * Sends no body and answers the resulting MobileState.
     */
    @POST("state/online")
    Call<MobileState> makeDriverStatusOnline(@Header("Authorization") String auth);

    /**
     * Body: {"EstimatedShiftEnd": "yyyy-MM-ddTHH:mm"} in the driver's local time.
     */
    @PUT("state/shift-end")
    Call<CurrentShift> updateShiftEndTime(@Header("Authorization") String auth, @Body Map<String, String> body);
}
