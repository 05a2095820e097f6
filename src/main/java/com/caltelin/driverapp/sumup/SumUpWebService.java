/*
 * Single process-wide client for SumUp's token endpoint, built once from the application's SumUp
 * details and a Retrofit client with 40-second timeouts. fetchAccessToken prefers the refresh
 * token kept in private shared preferences and falls back to the configured username and password.
 * Each accepted token response stores the new refresh token, and reset wipes it. Failures come
 * back inside ApiResponse instead of being thrown.
 */
package com.caltelin.driverapp.sumup;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.common.models.ApiResponse;
import com.caltelin.driverapp.common.models.SumupDetails;
import com.excel.cab9.driversapp.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
class SumUpWebService {
    private static final String PREFERENCE = "summup::prefs";
    private static final String PREF_REFRESH_TOKEN = "prefKeyRefreshToken";
    private static final String GRANT_TYPE_PASSWORD = "password";
    private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    static final int ERROR_CODE_FAILED = -1;
    /**
     * volatile with a synchronized getInstance means the first caller's Application builds the
     * instance. Later calls reuse it, and its SumUp details stay as read at that first call.
     */
    private static volatile SumUpWebService INSTANCE;

    private final SharedPreferences preferences;
    private final SumupHttpAPI apiClient;

    SumupDetails sumupDetails;

    private SumUpWebService(Application application) {
        sumupDetails = ((ApplicationClass) application).getMobileState().getSumupDetails();
        preferences = application.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(40, TimeUnit.SECONDS)
                .connectTimeout(40, TimeUnit.SECONDS);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(application.getString(R.string.sumup_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build();
        apiClient = retrofit.create(SumupHttpAPI.class);
    }

    public static synchronized SumUpWebService getInstance(Application application) {
        if (INSTANCE == null) {
            INSTANCE = new SumUpWebService(application);
        }
        return INSTANCE;
    }

    private void setRefreshToken(String refreshToken) {
        // commit writes synchronously, which suits its caller running on the token task's
        // background thread.
        preferences.edit().putString(PREF_REFRESH_TOKEN, refreshToken).commit();
    }

    private String getRefreshToken() {
        return preferences.getString(PREF_REFRESH_TOKEN, null);
    }

    public void reset() {
        // Clears the whole preference file, which in this class holds only the refresh token.
        preferences.edit().clear().apply();
    }

    public ApiResponse<String> fetchAccessToken() {
        try {
            String refreshToken = getRefreshToken();
            final String username, password, grantType;
            // A stored non-empty refresh token selects the refresh_token grant with null
            // credentials. Otherwise the password grant is used with no refresh token.
            if (refreshToken != null && !refreshToken.isEmpty()) {
                username = null;// NULL username/password if refresh token is not empty
                password = null;
                grantType = GRANT_TYPE_REFRESH_TOKEN;
            } else {
                username = sumupDetails.getUsername();
                password = sumupDetails.getPassword();
                refreshToken = null;
                grantType = GRANT_TYPE_PASSWORD;
            }

            final Response<SumupToken> response = apiClient.token(grantType, sumupDetails.getClientId(), sumupDetails.getClientSecret(), username, password, refreshToken).execute();
            // A 200 with a body stores the new refresh token and returns the access token with
            // code 200. A 200 with no body falls through to the error result below.
            if (response.code() == 200) {
                SumupToken token = response.body();
                if (token != null) {
                    setRefreshToken(token.refreshToken);
                    return new ApiResponse<>(token.accessToken, response.code(), null);
                }
            } else if (response.code() == 400) {
                // Wiping the stored token bounds the recursion: the retried call finds no refresh
                // token, takes the password grant and does not retry again.
                reset();
                // Retry once with username/password when the stored refresh token was rejected
                if (GRANT_TYPE_REFRESH_TOKEN.equals(grantType)) {
                    return fetchAccessToken();
                }
            }

            // Any other outcome, such as a 401 or 500, a rejected password grant or an empty 200,
            // returns the HTTP code with a fixed message.
            return new ApiResponse<>(null, response.code(), "Invalid access token!");
        } catch (Exception e) {
            Timber.e(e, "SumUp access token task failed!");
            // ERROR_CODE_FAILED (-1) marks network or parsing failures apart from real HTTP codes.
            return new ApiResponse<>(null, ERROR_CODE_FAILED, e.getLocalizedMessage());
        }
    }
}
