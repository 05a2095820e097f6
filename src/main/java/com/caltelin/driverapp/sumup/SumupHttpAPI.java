package com.caltelin.driverapp.sumup;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * SumUp's OAuth token endpoint. Null fields are left out of the form, so the password grant sends
 * no refresh_token and the refresh grant no username/password.
 */
public interface SumupHttpAPI {
    @FormUrlEncoded
    @POST("token")
    Call<SumupToken> token(@Field("grant_type") String grantType,
                           @Field("client_id") String clientId,
                           @Field("client_secret") String clientSecret,
                           @Field("username") String username,
                           @Field("password") String password,
                           @Field("refresh_token") String refreshToken);
}
