/*
 * Drives SumUp card checkout from an activity. It gets a SumUp access token, opens the SumUp
 * login, payment and settings screens, and turns their results into calls to the abstract
 * callbacks a subclass implements. checkout pays at once when SumUp reports a login; otherwise
 * fetchAccessToken runs AsyncSumUpAccessToken, whose token leads to doLogin and the login screen.
 * The host activity must pass its results to onActivityResult. The service observes the given
 * Lifecycle, and on destroy it hides the progress view, cancels a running token task and clears
 * its weakly held activity reference.
 */
package com.caltelin.driverapp.sumup;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.models.ApiResponse;
import com.caltelin.driverapp.common.models.SumupDetails;
import com.caltelin.driverapp.common.network.OnResponseListener;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;
import com.sumup.merchant.reader.models.TransactionInfo;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import timber.log.Timber;

@SuppressWarnings("unused")
public abstract class SumUpPaymentService implements DefaultLifecycleObserver {
    /**
     * Status strings compared with TransactionInfo.getStatus() here and with the request status in
     * AsyncUpdateSumUpPaymentStatus.
     */
    public static final String SUCCESSFUL = "SUCCESSFUL";
    public static final String FAILED = "FAILED";
    public static final String PENDING = "PENDING";
    public static final String CANCELLED = "CANCELLED";

    /**
     * Each SumUp screen gets its own request code so onActivityResult can tell the results apart.
     */
    private static final int REQUEST_CODE_PAYMENT = 1001;
    private static final int REQUEST_CODE_SUMUP_LOGIN = 2002;
    private static final int REQUEST_CODE_SUMUP_SETTINGS = 3003;

    private final SumUpWebService apiService;
    /**
     * Kept in a field because AsyncSumUpAccessToken holds this listener only weakly. A fetched
     * token goes straight on to the SumUp login screen.
     */
    private final OnResponseListener<String> sumUpTokenListener = new OnResponseListener<String>() {
        @Override
        public void onSuccess(String accessToken) {
            doLogin(accessToken);
        }

        @Override
        public void onFailure(String message) {
            Toast.makeText(uiContext.get().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    };
    private AsyncSumUpAccessToken asyncSumUpAccessTokenTask;

    private final WeakReference<BaseActivity> uiContext;
    /**
     * Stops the progress view from being shown or hidden twice.
     */
    private boolean isShowingProgress = false;

    @SuppressWarnings("unused")
    public SumUpPaymentService(BaseActivity baseActivity, Lifecycle lifecycle) {
        uiContext = new WeakReference<BaseActivity>(baseActivity);
        apiService = SumUpWebService.getInstance(baseActivity.getApplication());
        // Logged in already? Skip login and prepare for checkout directly.
        if (SumUpAPI.isLoggedIn()) {
            SumUpAPI.prepareForCheckout();
        }
        // Registering makes onDestroy run when the lifecycle owner is destroyed.
        lifecycle.addObserver(this);
    }

    /**
     * True only when the API key, password, client secret, username and client id are all present
     * and non-empty.
     */
    public static boolean isAvailable(ApplicationClass applicationClass) {
        SumupDetails sumUpDetails = applicationClass.getMobileState().getSumupDetails();
        return sumUpDetails != null
                && sumUpDetails.getAPIKey() != null && !sumUpDetails.getAPIKey().isEmpty()
                && sumUpDetails.getPassword() != null && !sumUpDetails.getPassword().isEmpty()
                && sumUpDetails.getClientSecret() != null && !sumUpDetails.getClientSecret().isEmpty()
                && sumUpDetails.getUsername() != null && !sumUpDetails.getUsername().isEmpty()
                && sumUpDetails.getClientId() != null && !sumUpDetails.getClientId().isEmpty();
    }

    /**
     * Clears both the SDK login and the stored refresh token, so the next token fetch uses
     * username and password.
     */
    public static void logout(Application application) {
        SumUpAPI.logout();
        SumUpWebService.getInstance(application).reset();
    }

    @SuppressWarnings("WeakerAccess")
    public abstract void onPaymentComplete(TransactionInfo txInfo);

    @SuppressWarnings("WeakerAccess")
    public abstract void onTransactionFailed(int errorCode, String message);

    @SuppressWarnings("WeakerAccess")
    public abstract void onSumUpLoginComplete(boolean isSuccess);

    private void doLogin(String accessToken) {
        // The configured API key and the fetched token open the SumUp login screen. Its result
        // comes back under REQUEST_CODE_SUMUP_LOGIN.
        SumUpLogin sumUpLogin = SumUpLogin.builder(uiContext.get().getApplicationInstance().getMobileState().getSumupDetails().getAPIKey())
                .accessToken(accessToken)
                .build();
        SumUpAPI.openLoginActivity(uiContext.get(), sumUpLogin, REQUEST_CODE_SUMUP_LOGIN);
    }

    public void checkout(Double amount) {
        // Amounts below 1.0 are stopped before reaching SumUp: 0.5 only shows the banner, while
        // 1.0 goes on.
        if (amount < 1.0) {
            UIStyleUtils.showBannerToast(uiContext.get().getApplicationContext(), "Minimum amount should be \u00a31.0");
            return;
        }
        if (SumUpAPI.isLoggedIn()) {
            SumUpPayment payment = SumUpPayment.builder()
                    // mandatory parameters
                    .total(BigDecimal.valueOf(amount)) // minimum 1.00
                    .currency(SumUpPayment.Currency.GBP)
                    // optional: Add details
                    .title("Taxi Ride")
                    .build();
            SumUpAPI.checkout(uiContext.get(), payment, REQUEST_CODE_PAYMENT);
        } else {
            // On this path only login is started, not the payment.
            fetchAccessToken();
        }
    }

    public void openSettings() {
        SumUpAPI.openPaymentSettingsActivity(uiContext.get(), REQUEST_CODE_SUMUP_SETTINGS);
    }

    /**
     * Only the extras are read; the activity's own result code isn't passed in. A null Intent ends
     * handling for any of the three request codes.
     */
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PAYMENT:
                if (data == null) {
                    return;
                }
                Bundle extra = data.getExtras();
                int resultCode = extra.getInt("smp-result-code");
                String message = extra.getString("smp-message");
                Timber.d("Result code: " + resultCode);
                Timber.d("Message: " + message);
                TransactionInfo info = extra.getParcelable("tx-info");
                Timber.d(info == null ? "" : "Transaction Info : " + info);
                // When transaction info is present its status decides the outcome. SUCCESSFUL or
                // PENDING goes to onPaymentComplete, and any other status goes to
                // onTransactionFailed with the SDK result code and message.
                if (info != null) {
                    String txCode = extra.getString("smp-tx-code");
                    Timber.d(txCode == null ? "" : "Transaction Code: " + txCode);
                    boolean receiptSent = extra.getBoolean("smp-receipt-sent");
                    Timber.d("Receipt sent: " + receiptSent);
                    String status = info.getStatus();
                    if (status.equals(SUCCESSFUL) || status.equals(PENDING)) { // payment completed or pending
                        onPaymentComplete(info);
                    } else {
                        onTransactionFailed(resultCode, message);
                    }

                } else {
                    // With no transaction info, result code 8 starts a fresh token fetch and login
                    // instead of a failure callback.
                    if (resultCode == 8) {
                        fetchAccessToken();
                    } else {
                        onTransactionFailed(resultCode, message);
                    }
                }
                break;
            case REQUEST_CODE_SUMUP_LOGIN:
                if (data == null) {
                    return;
                }
                extra = data.getExtras();
                resultCode = extra.getInt("smp-result-code");
                message = extra.getString("smp-message");

                Timber.d("Result code:" + resultCode);
                Timber.d("Message:" + message);
                // Result code 1 counts as a successful login; any other value reports false.
                onSumUpLoginComplete(resultCode == 1);
                break;
            case REQUEST_CODE_SUMUP_SETTINGS:
                if (data == null) {
                    return;
                }
                extra = data.getExtras();
                resultCode = extra.getInt("smp-result-code");
                message = extra.getString("smp-message");

                Timber.d("Result code:" + resultCode);
                Timber.d("Message:" + message);
                // Settings results are only logged.
                break;
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        hideLoading();
        stopAccessTokenTask();
        // After this the service holds no activity reference.
        uiContext.clear();
    }

    private void fetchAccessToken() {
        // Any running fetch is cancelled first, so at most one token task is active.
        stopAccessTokenTask();
        asyncSumUpAccessTokenTask = new AsyncSumUpAccessToken(this, sumUpTokenListener);
        asyncSumUpAccessTokenTask.execute();
    }

    private void stopAccessTokenTask() {
        if (asyncSumUpAccessTokenTask != null && asyncSumUpAccessTokenTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncSumUpAccessTokenTask.cancel(true);
        }
        asyncSumUpAccessTokenTask = null;
    }

    private void showLoading() {
        if (!isShowingProgress) {
            UIStyleUtils.getInstance().showProgressingView(uiContext.get());
            isShowingProgress = true;
        }
    }

    private void hideLoading() {
        if (isShowingProgress) {
            UIStyleUtils.getInstance().hideProgressingView(uiContext.get());
            isShowingProgress = false;
        }
    }

    private void setProcessing(boolean processing) {
        if (processing) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    /**
     * Static, with weak references, so a pending fetch doesn't keep the service or its listener
     * reachable.
     */
    private static class AsyncSumUpAccessToken extends AsyncTask<Void, Void, ApiResponse<String>> {
        private final SumUpWebService apiService;
        private final WeakReference<OnResponseListener<String>> listener;
        private final WeakReference<SumUpPaymentService> paymentService;

        AsyncSumUpAccessToken(SumUpPaymentService paymentService, final OnResponseListener<String> listener) {
            this.listener = new WeakReference<OnResponseListener<String>>(listener);
            this.paymentService = new WeakReference<SumUpPaymentService>(paymentService);
            this.apiService = paymentService.apiService;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the network call, showing progress.
            paymentService.get().setProcessing(true);
        }

        @Override
        protected ApiResponse<String> doInBackground(Void... voids) {
            try {
                return apiService.fetchAccessToken();
            } catch (Exception ex) {
                Timber.w(ex, "Failed to fetch SumUp access token!");
                // An exception becomes a failed ApiResponse, so onPostExecute still runs and hides
                // the progress view.
                return new ApiResponse<>(null, SumUpWebService.ERROR_CODE_FAILED, ex.getLocalizedMessage());
            }
        }

        @Override
        protected void onPostExecute(ApiResponse<String> response) {
            super.onPostExecute(response);
            // Progress is hidden first, then the token goes to onSuccess or the error text goes to
            // onFailure.
            paymentService.get().setProcessing(false);
            if (response.isSuccess()) {
                listener.get().onSuccess(response.data);
            } else {
                listener.get().onFailure(response.error);
            }
        }
    }

}
