/*
 * Runs the ride the driver is on. The booking comes from the "bookings" extra in onCreate.
 * onResume replaces it with the application's copy, and it is replaced again when a push update
 * arrives through the local broadcast receiver, which is registered in onCreate and unregistered
 * in onDestroy. updateUI draws the booking and takes the Start/Stop wait buttons from
 * BookingWaitTimeManager.isWaiting, so the wait state lives in the manager, not in this activity.
 * Stopping the wait sends the counted minutes with updateWaitingTime. An "unallocated" push resets
 * the wait, clears the application's ride and closes the screen.
 */
package com.caltelin.driverapp.bookings.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltelin.driverapp.bookings.contract.BookingsAPIContract;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingExpenses;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.ExpenseTypes;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.presenter.BookingsAPIPresenter;
import com.caltelin.driverapp.bookings.utils.BookingSummaryUtils;
import com.caltelin.driverapp.bookings.utils.BookingWaitTimeManager;
import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The booking the driver is on. The driver starts and stops the wait time here; the stop reports
 * the waited minutes to the server. Push messages about this booking arrive as the broadcast
 * intent=refresh_activity (booking_status "updated" or "unallocated").
 */
public class RideFlowActivity extends BaseActivity implements BookingsAPIPresenter.ViewInteract {

    @BindView(R.id.txt_wait_status)
    TextView txtWaitStatus;
    @BindView(R.id.btn_start_wait)
    Button btnStartWait;
    @BindView(R.id.btn_stop_wait)
    Button btnStopWait;
    RideFlowDetails rideFlowDetails;
    BookingsAPIContract bookingsAPIContract;
    /**
     * Fetched through getInstance rather than created here; updateUI asks it whether a wait is
     * running.
     */
    BookingWaitTimeManager bookingWaitTimeManager;

    private final BroadcastReceiver rideFlowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The receiver gets every broadcast with ClassConstants.BROADCAST_ACTION; only
                // those whose "intent" extra is "refresh_activity" are handled, and all others
                // return at once.
                if (!"refresh_activity".equals(intent.getStringExtra("intent"))) {
                    return;
                }
                String bookingStatus = intent.getStringExtra("booking_status");
                // Only the statuses "updated" and "unallocated" act; any other booking_status
                // falls through both branches and is ignored.
                if ("updated".equals(bookingStatus)) {
                    // The ride's booking is fetched again; onSuccessBookingDetails stores and draws it.
                    bookingsAPIContract.fetchBookingDetails(getApplicationInstance().getAccessToken(), intent.getStringExtra("bookingId"));
                } else if ("unallocated".equals(bookingStatus)) {
                    UIStyleUtils.showBannerToast(getApplicationContext(), getString(R.string.bookings_unallocated_message));
                    // The wait is reset so that no wait from this booking stays running in the
                    // manager.
                    bookingWaitTimeManager.reset();
                    // Clearing the application's ride keeps a later RideFlowActivity's onResume
                    // from drawing this booking.
                    getApplicationInstance().setRideFlowDetails(null);
                    getApplicationInstance().setIsOnRide(false);
                    finish();
                }
            } catch (Exception e) {
                Timber.i(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_flow);
        ButterKnife.bind(this);
        bookingsAPIContract = new BookingsAPIPresenter(this, this, getApplicationInstance());
        bookingWaitTimeManager = BookingWaitTimeManager.getInstance(this);

        if (getIntent().getExtras() != null) {
            rideFlowDetails = (RideFlowDetails) getIntent().getExtras().getSerializable("bookings");
        }
        // Set on every creation, even when no booking extra came with the intent.
        getApplicationInstance().setIsOnRide(true);

        // Because the receiver is removed only in onDestroy, broadcasts are also handled while the
        // screen is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(rideFlowReceiver, new IntentFilter(ClassConstants.BROADCAST_ACTION));
    }

    /**
     * Draws from the ride flow the application holds: while this screen was away, ApplicationService
     * may have ended the wait and stored the server's copy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When the application holds no ride, the copy from the extra stays.
        if (getApplicationInstance().getRideFlowDetails() != null) {
            rideFlowDetails = getApplicationInstance().getRideFlowDetails();
        }
        updateUI();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rideFlowReceiver);
        super.onDestroy();
    }

    void updateUI() {
        // With no ride, no summary is drawn, but the wait buttons are still set.
        if (rideFlowDetails != null) {
            BookingSummaryUtils.showBooking(this, rideFlowDetails);
        }
        // Exactly one of Start and Stop is visible, chosen by the manager's state.
        if (bookingWaitTimeManager.isWaiting()) {
            txtWaitStatus.setText(R.string.bookings_waiting_message);
            btnStartWait.setVisibility(View.GONE);
            btnStopWait.setVisibility(View.VISIBLE);
        } else {
            txtWaitStatus.setText(R.string.bookings_not_waiting_message);
            btnStartWait.setVisibility(View.VISIBLE);
            btnStopWait.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btn_start_wait)
    void startWaitTime() {
        // The place is kept so that ApplicationService can end the wait once the car moves away;
        // without a location fix yet, only the time is kept.
        Location location = getApplicationInstance().getLocation();
        LatLng latLng = location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
        bookingWaitTimeManager.startWait(latLng);
        // Starting a wait calls no server; only the stop reports the minutes.
        updateUI();
    }

    @OnClick(R.id.btn_stop_wait)
    void stopWaitTime() {
        try {
            // stopWait returns the waited minutes, sent as text: 7 minutes goes as "7". The
            // buttons are redrawn before the request, so Stop disappears whatever the server
            // answers.
            int minutes = bookingWaitTimeManager.stopWait();
            updateUI();
            UIStyleUtils.getInstance().showProgressingView(this);
            bookingsAPIContract.updateWaitingTime(getApplicationInstance().getAccessToken(), rideFlowDetails.getId(), String.valueOf(minutes));
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onSuccessBookingDetails(BookingDetails bookingDetails) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        try {
            // The fresh server copy replaces both the local ride and the application's copy, so a
            // later onResume draws it too.
            rideFlowDetails = new RideFlowDetails(bookingDetails);
            getApplicationInstance().setRideFlowDetails(rideFlowDetails);
            updateUI();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onFailureAPICall(String message) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        // A failed call leaves the ride and the wait state as they were.
        UIStyleUtils.showBannerToast(getApplicationContext(), message);
    }

    /**
     * The remaining callbacks are empty: this screen only fetches booking details and updates the
     * waiting time.
     */
    @Override
    public void onSuccessBookingsList(List<BookingsResponse> bookingsResponseList) {
    }

    @Override
    public void onSuccessBookingExpenses(ArrayList<BookingExpenses> bookingExpenses) {
    }

    @Override
    public void onSuccessExpenseTypes(ArrayList<ExpenseTypes> expenseTypes) {
    }

    @Override
    public void onBookingStatusSuccess(String message) {
    }

    @Override
    public void onBookingStatusFailure(String message) {
    }

    @Override
    public void onAddExpense(String message) {
    }

    @Override
    public void onEditStopFailure() {
    }

    @Override
    public void onAPISuccess() {
    }

    @Override
    public void onCompleteAsDirectedBooking(String message) {
    }

    @Override
    public void onSignatureUpload(String message) {
    }

    @Override
    public void onRatingPassenger(boolean isSuccess) {
    }

    @Override
    public void onCanDriverStart(boolean canStart) {
    }

    @Override
    public void onCanDriverStartError() {
    }

    @Override
    public void onFlagDownBookingUpdate(String message) {
    }

    @Override
    public void onFlagDownBookingCreated(String bookingId) {
    }

    @Override
    public void onAddStopSuccess() {
    }

    @Override
    public void onDriverAcknowledge(String message) {
    }

    @Override
    public void onAmendStopSuccess() {
    }

    @Override
    public void onFlagDownBookingFailure(String message) {
    }

    @Override
    public void onFlagDownBookingCompleted(FlagDownBookingComplete flagDownBookingComplete) {
    }

    @Override
    public void onBookingOfferActionSuccess(String message) {
    }

    @Override
    public void onBookingOfferActionFailure(String message, String action) {
    }
}
