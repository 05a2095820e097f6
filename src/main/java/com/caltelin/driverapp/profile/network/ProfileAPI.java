/*
 * Declares the Retrofit profile calls. The two reads are mapped by Gson to a DriverProfile and a
 * DriverVehicle list. The two updates are answered as a raw JsonObject, so the presenter picks out
 * fields by name. Each call takes the full Authorization header value.
 */
package com.caltelin.driverapp.profile.network;

import com.caltelin.driverapp.profile.models.DriverProfile;
import com.caltelin.driverapp.profile.models.DriverVehicle;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;

/**
 * Profile endpoints, relative to driver_api_base_url.
 */
public interface ProfileAPI {

    /**
     * Answers the profile object on its own, not wrapped in another object.
     */
    @GET("profile")
    Call<DriverProfile> getDriverProfile(@Header("Authorization") String auth);

    /**
     * Answers a JSON array; an empty array becomes an empty list.
     */
    @GET("vehicles")
    Call<ArrayList<DriverVehicle>> getDriverVehicles(@Header("Authorization") String auth);

    /**
     * Body: {"VehicleId": id}. Answers {"Message": ...}.
     */
    @PUT("vehicles/current")
    Call<JsonObject> updateDriverVehicle(@Header("Authorization") String auth, @Body Map<String, String> body);

    /**
     * Body: {"Mobile", "Email", "Type"}. Answers {"Message": ..., "Profile": the updated profile}.
     */
    @PUT("profile/contact")
    Call<JsonObject> updateMobileAndEmail(@Header("Authorization") String auth, @Body Map<String, String> body);
}
