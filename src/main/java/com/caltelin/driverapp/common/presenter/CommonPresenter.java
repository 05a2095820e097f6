/*
 * Implements the shared initial-state call. The constructor takes the CommonAPI service from
 * ApplicationClass's driver Retrofit. getInitialState enqueues the request, stores a successful
 * body in ApplicationClass and then notifies mViewInteract. The listener may be null, set later
 * through setOnGetInitialStateListener, or replaced at any time; the listener present when the
 * answer arrives is the one notified.
 */
package com.caltelin.driverapp.common.presenter;

import android.content.Context;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.common.contract.CommonAPIContract;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.locationparsing.GoogleAddressPredictions;
import com.caltelin.driverapp.common.models.placesId.GooglePlacesGeocoding;
import com.caltelin.driverapp.common.network.CommonAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Fetches the driver's mobile state, stores it in ApplicationClass and answers through viewInteract
 * on the main thread.
 */
public class CommonPresenter implements CommonAPIContract {

    /**
     * Not final, because the second constructor leaves it null and the setter fills it afterwards.
     */
    private viewInteract mViewInteract;
    private final ApplicationClass mApplicationClass;
    private final CommonAPI mCommonAPI;

    /**
     * Only onSuccessInitialState and onFailureInitialState are called from this presenter.
     */
    public interface viewInteract {
        void onSuccessGoogleGeoCoding(GooglePlacesGeocoding googlePlacesGeocoding);

        void onSuccessGooglePredictions(GoogleAddressPredictions predictions);

        void onGooglePredictionsFailure(String apiStatus);

        void onSuccessInitialState(Response<MobileState> response);

        void onFailureInitialState();
    }

    public CommonPresenter(Context context, viewInteract viewInteract, ApplicationClass applicationClass) {
        this.mViewInteract = viewInteract;
        this.mApplicationClass = applicationClass;
        this.mCommonAPI = applicationClass.getDriverRetrofitInstance(CommonAPI.class);
    }

    /**
     * For callers without a screen; they set the listener with setOnGetInitialStateListener.
     */
    public CommonPresenter(Context context, ApplicationClass applicationClass) {
        this(context, null, applicationClass);
    }

    public void setOnGetInitialStateListener(viewInteract viewInteract) {
        this.mViewInteract = viewInteract;
    }

    @Override
    public void getInitialState(String token) {
        // The request runs asynchronously, and Retrofit delivers both callbacks later on the main
        // thread.
        mCommonAPI.getMobileState("Bearer " + token).enqueue(new Callback<MobileState>() {
            @Override
            public void onResponse(Call<MobileState> call, Response<MobileState> response) {
                try {
                    // An HTTP error and an empty 200 both count as failure. In either case the
                    // stored mobile state is left unchanged.
                    if (response.isSuccessful() && response.body() != null) {
                        // The state is stored before the listener is called, so the listener can
                        // already read it from ApplicationClass.
                        mApplicationClass.setMobileState(response.body());
                        if (mViewInteract != null) {
                            mViewInteract.onSuccessInitialState(response);
                        }
                    } else if (mViewInteract != null) {
                        mViewInteract.onFailureInitialState();
                    }
                } catch (Exception e) {
                    Timber.i(e);
                }
            }

            @Override
            public void onFailure(Call<MobileState> call, Throwable t) {
                // Network errors and unparsable bodies reach this path and report failure, just
                // like an HTTP error.
                Timber.i(t);
                if (mViewInteract != null) {
                    mViewInteract.onFailureInitialState();
                }
            }
        });
    }

    /**
     * The same call for the location service. The answer arrives later on the main thread, so the
     * listener may be set right after this call.
     */
    public void getInitialStateInBackground(String token) {
        getInitialState(token);
    }
}
