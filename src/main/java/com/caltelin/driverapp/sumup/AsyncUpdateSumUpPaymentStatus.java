/*
 * Reports the outcome of a SumUp card payment to the backend on a background thread, then tells a
 * listener on the main thread. The statuses SUCCESSFUL and PENDING go to the success endpoint and
 * any other status goes to the failed one. A null or empty status sends nothing. The listener is
 * called whatever the outcome, even when the request throws.
 */
package com.caltelin.driverapp.sumup;

import android.os.AsyncTask;

import com.caltelin.ApplicationClass;

import retrofit2.Response;

import timber.log.Timber;

public class AsyncUpdateSumUpPaymentStatus extends AsyncTask<UpdateSumUpPaymentRequest, Void, Void> {
    private final Cab9SumUpAPI apiService;
    private final String accessToken;
    private final OnSumUpPaymentStatusUpdateListener listener;

    public AsyncUpdateSumUpPaymentStatus(ApplicationClass applicationClass, OnSumUpPaymentStatusUpdateListener listener) {
        this.apiService = applicationClass.getNodeServerInstance(Cab9SumUpAPI.class);
        // The token is prefixed with "Bearer " once here, so the task uses the token as it was
        // when the task was built.
        this.accessToken = "Bearer " + applicationClass.getAccessToken();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(UpdateSumUpPaymentRequest... requests) {
        try {
            // Only the first request passed to execute is used.
            final UpdateSumUpPaymentRequest sumUpRequest = requests[0];
            if (sumUpRequest.status != null && !sumUpRequest.status.isEmpty()) {
                Response<?> response = null;
                if (sumUpRequest.status.equals(SumUpPaymentService.SUCCESSFUL) || sumUpRequest.status.equals(SumUpPaymentService.PENDING)) {
                    response = apiService.updateSumUpPaymentSuccess(accessToken, sumUpRequest).execute();
                } else {
                    response = apiService.updateSumUpPaymentFailed(accessToken, sumUpRequest).execute();
                }
                // The server's answer is only logged and never reaches the listener.
                if (response.isSuccessful()) {
                    Timber.w("Payment status updated successfully.");
                } else {
                    Timber.w("Payment status updated failed.");
                }
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after doInBackground, however the request ended.
        if (listener != null) {
            listener.onSumUpPaymentStatusUpdate();
        }
    }
}
