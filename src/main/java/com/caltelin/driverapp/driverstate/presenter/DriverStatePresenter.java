/*
 * Turns the two driver-state requests into Retrofit calls and reports each outcome to one
 * viewInteract as a single String. Going online passes the driver status from the MobileState, or
 * the fixed "Available" on any failure. The shift-end update passes the end the server stored, or
 * a message read from the error body. An exception thrown while a response is handled, including
 * one thrown by the view, is only logged, and the view then receives nothing.
 */
package com.caltelin.driverapp.driverstate.presenter;

import android.content.Context;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.common.models.CurrentShift;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.driverstate.contract.DriverStateContract;
import com.caltelin.driverapp.driverstate.models.DriverPayment;
import com.caltelin.driverapp.driverstate.network.DriverStateAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Calls the driver state endpoints and answers through viewInteract on the main thread. The String
 * of the two state callbacks means what each caller expects: the new status for
 * makeDriverStatusOnline, the new estimated shift end (or the error message) for addShiftEndTime.
 */
public class DriverStatePresenter implements DriverStateContract {

    /**
     * Receives every answer. The enqueued callbacks keep the presenter, and so this view,
     * reachable until the calls finish.
     */
    private final viewInteract mViewInteract;
    /**
     * Built once from the driver Retrofit instance in ApplicationClass.
     */
    private final DriverStateAPI mDriverStateAPI;

    /**
     * This class calls only the first two methods. The PDF and payment methods are never called
     * here.
     */
    public interface viewInteract {
        void onSuccessDriverStateAPIResponse(String data);

        void onFailureDriverStateAPIResponse(String data);

        void onPDFFailure(String errMsg);

        void onPDFLoaded(String downloadedPDFFilePath);

        void onGetDriverPaymentSuccess(List<DriverPayment> payments);

        void onDriverPaymentsFailure(String errMsg);
    }

    public DriverStatePresenter(Context context, viewInteract viewInteract, ApplicationClass applicationClass) {
        this.mViewInteract = viewInteract;
        this.mDriverStateAPI = applicationClass.getDriverRetrofitInstance(DriverStateAPI.class);
    }

    @Override
    public void makeDriverStatusOnline(String token) {
        // The "Bearer " prefix is added here, so callers pass the bare token.
        mDriverStateAPI.makeDriverStatusOnline("Bearer " + token).enqueue(new Callback<MobileState>() {
            @Override
            public void onResponse(Call<MobileState> call, Response<MobileState> response) {
                try {
                    // A 2xx response with an empty body is handled the same as an error response.
                    if (response.isSuccessful() && response.body() != null) {
                        mViewInteract.onSuccessDriverStateAPIResponse(response.body().getDriverStatus());
                    } else {
                        // The error body is not read; the view always gets the status that was
                        // asked for.
                        mViewInteract.onFailureDriverStateAPIResponse("Available");
                    }
                } catch (Exception e) {
                    // Only logged. If the view itself throws, no second callback follows.
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<MobileState> call, Throwable t) {
                Timber.i(t);
                // A network or conversion failure gives the same "Available" as an error response.
                mViewInteract.onFailureDriverStateAPIResponse("Available");
            }
        });
    }

    @Override
    public void addShiftEndTime(String token, String shiftEndTime) {
        Map<String, String> body = new HashMap<>();
        // The key must match the server's field name, and the value is sent exactly as the caller
        // passed it.
        body.put("EstimatedShiftEnd", shiftEndTime);
        mDriverStateAPI.updateShiftEndTime("Bearer " + token, body).enqueue(new Callback<CurrentShift>() {
            @Override
            public void onResponse(Call<CurrentShift> call, Response<CurrentShift> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // Passes the value the server stored rather than the one sent, so the view
                        // shows what was actually saved.
                        mViewInteract.onSuccessDriverStateAPIResponse(response.body().getEstimatedShiftEnd());
                    } else {
                        // Uses the message from the error body, falling back to the general
                        // shift-end text.
                        mViewInteract.onFailureDriverStateAPIResponse(getErrorMessage(response));
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<CurrentShift> call, Throwable t) {
                Timber.i(t);
                // There is no response to read here, so the fixed message is used.
                mViewInteract.onFailureDriverStateAPIResponse("Error updating your shift end time, please try again.");
            }
        });
    }

    /**
     * The "Message" of an error body, or a general message when there is none.
     */
    private String getErrorMessage(Response<?> response) {
        // Uses the same fallback text as onFailure, so both kinds of failure read alike to the
        // driver.
        return FunctionUtils.getErrorMessage(response, "Error updating your shift end time, please try again.");
    }
}
