/*
 * Runs the four profile requests and sends each outcome to one ViewInteract method, with one
 * fallback message loaded from resources for all of them. Both the profile fetch and the contact
 * update store the resulting DriverProfile in ApplicationClass before telling the view, so a
 * screen reacting to the callback already finds the new profile there. A failed vehicle update
 * reports through onFailureDriverVehicles, like the vehicle list. A failed contact update reports
 * through onFailureDriverProfile, like the profile fetch. An exception thrown while a response is
 * handled is logged and not passed on.
 */
package com.caltelin.driverapp.profile.presenter;

import android.content.Context;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.profile.contract.ProfileAPIContract;
import com.caltelin.driverapp.profile.models.DriverProfile;
import com.caltelin.driverapp.profile.models.DriverVehicle;
import com.caltelin.driverapp.profile.models.PaymentCardsResponse;
import com.caltelin.driverapp.profile.network.ProfileAPI;
import com.excel.cab9.driversapp.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Calls the profile endpoints and answers through ViewInteract on the main thread. The fetched or
 * updated profile is kept in ApplicationClass, where the screens read it back.
 */
public class ProfileAPIPresenter implements ProfileAPIContract {

    private final ViewInteract mViewInteract;
    /**
     * Holds the current profile, which is written on every successful profile fetch or contact
     * update.
     */
    private final ApplicationClass mApplicationClass;
    private final ProfileAPI mProfileAPI;
    /**
     * Read once in the constructor, so a later change of locale does not update this text.
     */
    private final String mErrorMessage;

    /**
     * This class never calls the four payment card methods; it calls only the profile, vehicle and
     * update methods.
     */
    public interface ViewInteract {
        void onSuccessDriverProfile(DriverProfile response);

        void onFailureDriverProfile(String errorMsg);

        void onUpdateDriverData(String responseMessage);

        void onSuccessGetVehicles(List<DriverVehicle> response);

        void onFailureDriverVehicles(String errorMsg);

        void onSuccessUpdateVehicles(String response);

        void onSuccessPaymentCardAdd(PaymentCardsResponse response);

        void onSuccessCardAction(String response);

        void onSuccessGetPaymentCard(List<PaymentCardsResponse> response);

        void onFailurePaymentCard(String errorMsg);
    }

    public ProfileAPIPresenter(Context context, ViewInteract viewInteract, ApplicationClass applicationClass) {
        this.mViewInteract = viewInteract;
        this.mApplicationClass = applicationClass;
        this.mProfileAPI = applicationClass.getDriverRetrofitInstance(ProfileAPI.class);
        this.mErrorMessage = applicationClass.getString(R.string.common_error_message);
    }

    @Override
    public void getDriverProfile(String token) {
        mProfileAPI.getDriverProfile("Bearer " + token).enqueue(new Callback<DriverProfile>() {
            @Override
            public void onResponse(Call<DriverProfile> call, Response<DriverProfile> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // Stored before the view is told, so the view can read it back from
                        // ApplicationClass inside its callback.
                        mApplicationClass.setDriverProfile(response.body());
                        mViewInteract.onSuccessDriverProfile(response.body());
                    } else {
                        mViewInteract.onFailureDriverProfile(getErrorMessage(response));
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<DriverProfile> call, Throwable t) {
                Timber.i(t);
                // There is no response to read after a network failure, so the general message is
                // used.
                mViewInteract.onFailureDriverProfile(mErrorMessage);
            }
        });
    }

    @Override
    public void getDriverVehicles(String token) {
        mProfileAPI.getDriverVehicles("Bearer " + token).enqueue(new Callback<ArrayList<DriverVehicle>>() {
            @Override
            public void onResponse(Call<ArrayList<DriverVehicle>> call, Response<ArrayList<DriverVehicle>> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // An empty JSON array still counts as success and gives the view an empty
                        // list.
                        mViewInteract.onSuccessGetVehicles(response.body());
                    } else {
                        mViewInteract.onFailureDriverVehicles(getErrorMessage(response));
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<DriverVehicle>> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureDriverVehicles(mErrorMessage);
            }
        });
    }

    @Override
    public void updateDriverVehicle(String token, String vehicleId) {
        Map<String, String> body = new HashMap<>();
        body.put("VehicleId", vehicleId);
        mProfileAPI.updateDriverVehicle("Bearer " + token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // Expects a "Message" string in the body. If it is absent, the exception
                        // is logged and no callback reaches the view.
                        mViewInteract.onSuccessUpdateVehicles(response.body().get("Message").getAsString());
                    } else {
                        // Reports through the vehicle failure method, the same one used when the
                        // vehicle list fails.
                        mViewInteract.onFailureDriverVehicles(getErrorMessage(response));
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureDriverVehicles(mErrorMessage);
            }
        });
    }

    @Override
    public void updateMobileAndEmail(String token, String mobile, String email, String type) {
        Map<String, String> body = new HashMap<>();
        // Both values are sent on every call, whatever Type is, alongside the Type key.
        body.put("Mobile", mobile);
        body.put("Email", email);
        body.put("Type", type);
        mProfileAPI.updateMobileAndEmail("Bearer " + token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // A new Gson with default settings parses the nested "Profile" object. If
                        // that key is absent, fromJson gives null and null is stored.
                        DriverProfile driverProfile = new Gson().fromJson(response.body().get("Profile"), DriverProfile.class);
                        mApplicationClass.setDriverProfile(driverProfile);
                        // The view gets only the server's message; the updated profile is already
                        // in ApplicationClass.
                        mViewInteract.onUpdateDriverData(response.body().get("Message").getAsString());
                    } else {
                        // Update failures reuse the failure method of the profile fetch.
                        mViewInteract.onFailureDriverProfile(getErrorMessage(response));
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.i(t);
                mViewInteract.onFailureDriverProfile(mErrorMessage);
            }
        });
    }

    /**
     * The "Message" of an error body, or a general message when there is none.
     */
    private String getErrorMessage(Response<?> response) {
        // Falls back to the resource string loaded in the constructor, which differs from the
        // shift-end text used by DriverStatePresenter.
        return FunctionUtils.getErrorMessage(response, mErrorMessage);
    }
}
