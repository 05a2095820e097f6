/*
 * Sends the driver's credentials through AuthAPI.login along two paths. login serves the login
 * screen. loginUserForTokenExpiry replays the credentials stored at the last success. Both build
 * the body with createLoginBody, and both call saveLogin on success, so preferences and
 * ApplicationClass always hold the latest response. The screen path reads the server's error body
 * for its failure callback; the renewal path reports only the new token or "". mViewInteract is
 * the one shared listener. It is null after the two-argument constructor until
 * setOnGetNewTokenListener runs, and only finishNewToken checks for that.
 */
package com.caltelin.driverapp.auth.presenter;

import android.content.Context;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.auth.models.LoginResponse;
import com.caltelin.driverapp.auth.network.AuthAPI;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.excel.cab9.driversapp.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Logs the driver in and keeps the login: the response JSON ("login_response"), "is_logged_in",
 * the user name and password (for the silent re-login when the token expires), and the driver and
 * device ids in ApplicationClass. Answers through ViewInteract on the main thread.
 */
public class AuthPresenter {

    /**
     * Not final because setOnGetNewTokenListener replaces it; it may be null, see finishNewToken.
     */
    private ViewInteract mViewInteract;
    private final Context mContext;
    private final ApplicationClass mApplicationClass;
    private final SharedPreferencesRepository mPreferencesRepository;
    private final AuthAPI mAuthAPI;

    public interface ViewInteract {
        void onSuccessLogin(Response<LoginResponse> response);

        /**
         * errorCode is the server's error code, message the text to show the driver.
         */
        void onFailureLogin(String errorCode, String message);

        void onSuccessForgotPwd(String message);

        void onFailureForgotPwd(String message);

        /**
         * The new access token, or "" when the re-login failed.
         */
        void onFinishNewToken(String newToken);
    }

    public AuthPresenter(Context context, ViewInteract viewInteract, ApplicationClass applicationClass) {
        this.mViewInteract = viewInteract;
        this.mContext = context;
        this.mApplicationClass = applicationClass;
        // Preferences and the Retrofit service both come from the application object, so every
        // presenter instance writes to the same store.
        this.mPreferencesRepository = applicationClass.getSharedPrefsInstance();
        this.mAuthAPI = applicationClass.getDriverRetrofitInstance(AuthAPI.class);
    }

    /**
     * For callers without a screen; they set the listener with setOnGetNewTokenListener.
     */
    public AuthPresenter(Context context, ApplicationClass applicationClass) {
        this(context, null, applicationClass);
    }

    public void setOnGetNewTokenListener(ViewInteract viewInteract) {
        this.mViewInteract = viewInteract;
    }

    /**
     * Calls mViewInteract without a null check, so this needs a presenter built with a listener.
     */
    public void login(final String userName, final String password) {
        mAuthAPI.login(createLoginBody(userName, password)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // Saving comes before onSuccessLogin, so the token and the driver and
                        // device ids are stored by the time the listener runs.
                        saveLogin(userName, password, response.body());
                        // A new login shows the shift-end dialog again.
                        mPreferencesRepository.setBooleanValue("shift_end_dialog_shown_after_login", false);
                        mViewInteract.onSuccessLogin(response);
                    } else {
                        // These defaults are used unless the error body overrides them. For
                        // example, a 401 body {"Error":"E1","Message":"Bad password"} gives
                        // onFailureLogin("E1", "Bad password"). A body that is not a JSON object,
                        // or a null errorBody (as after a 2xx with no body), throws in the inner
                        // try, and the defaults are sent.
                        String error = "";
                        String message = mContext.getString(R.string.common_error_message);
                        try {
                            JsonObject body = JsonParser.parseString(response.errorBody().string()).getAsJsonObject();
                            if (body.has("Error")) {
                                error = body.get("Error").getAsString();
                            }
                            if (body.has("Message")) {
                                message = body.get("Message").getAsString();
                            }
                        } catch (Exception e) {
                            Timber.i(e);
                        }
                        mViewInteract.onFailureLogin(error, message);
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Timber.i(t);
                // No response at all, for example no network, gives an empty error code with the
                // generic message.
                mViewInteract.onFailureLogin("", mContext.getString(R.string.common_error_message));
            }
        });
    }

    /**
     * Logs in again with the stored user name and password and stores the new login; answers with
     * onFinishNewToken(new token), or onFinishNewToken("") when that fails.
     */
    public void loginUserForTokenExpiry() {
        // These are the values saveLogin wrote at the last successful login.
        final String userName = mPreferencesRepository.getStringValue("user_name");
        final String password = mPreferencesRepository.getStringValue("password");
        mAuthAPI.login(createLoginBody(userName, password)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // Stored again, so the new token and any changed driver or device id
                        // replace the old ones.
                        saveLogin(userName, password, response.body());
                        finishNewToken(response.body().getAccessToken());
                    } else {
                        // Any refused or empty answer becomes "", without reading the error body.
                        finishNewToken("");
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Timber.i(t);
                finishNewToken("");
            }
        });
    }

    /**
     * The only listener call that tolerates null, which matters for presenters built with the
     * two-argument constructor before a listener is set.
     */
    private void finishNewToken(String token) {
        if (mViewInteract != null) {
            mViewInteract.onFinishNewToken(token);
        }
    }

    private Map<String, String> createLoginBody(String userName, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("UserName", userName);
        body.put("Password", password);
        return body;
    }

    private void saveLogin(String userName, String password, LoginResponse loginResponse) {
        // Keeps the whole response as JSON, the token and its expiry included, together with the
        // logged-in flag.
        mPreferencesRepository.setStringValue("login_response", new Gson().toJson(loginResponse));
        mPreferencesRepository.setBooleanValue("is_logged_in", true);
        mPreferencesRepository.setStringValue("user_name", userName);
        mPreferencesRepository.setStringValue("password", password);
        // The ids are also set on the application object, so in-memory readers do not have to
        // parse the stored JSON.
        mApplicationClass.setDriverId(loginResponse.getDriverId());
        mApplicationClass.setActiveDeviceId(loginResponse.getDeviceId());
    }
}
