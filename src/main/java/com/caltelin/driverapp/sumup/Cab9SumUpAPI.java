package com.caltelin.driverapp.sumup;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Node server endpoints that record the outcome of a SumUp card payment for a booking.
 */
public interface Cab9SumUpAPI {
    @POST("sumup/payment/success")
    Call<ResponseBody> updateSumUpPaymentSuccess(@Header("Authorization") String auth, @Body UpdateSumUpPaymentRequest request);

    @POST("sumup/payment/failed")
    Call<ResponseBody> updateSumUpPaymentFailed(@Header("Authorization") String auth, @Body UpdateSumUpPaymentRequest request);
}
