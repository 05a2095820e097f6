/*
 * A two-state screen whose state is rideFlowDetails. When it is null, the screen shows Start; once
 * it is set, it shows the booking summary and End. Start runs createFlagDownBooking, then
 * onFlagDownBookingCreated runs fetchBookingDetails, and onSuccessBookingDetails builds the ride,
 * marks the application as on a ride and redraws. End runs completeFlagDownBooking, and
 * onFlagDownBookingCompleted copies the result in, clears the application's ride state and hands
 * the ride to FlagDownBookingCompleteActivity. The progress view shown on each tap stays up across
 * the chained calls until a success or failure callback hides it.
 */
package com.caltelin.driverapp.bookings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A street-hail ride: Start creates a flag-down booking and shows it, End completes it and opens
 * FlagDownBookingCompleteActivity to collect the fare.
 */
public class FlagDownBookingActivity extends BaseActivity implements BookingsAPIPresenter.ViewInteract {

    @BindView(R.id.txt_flag_down_message)
    TextView txtMessage;
    @BindView(R.id.layout_booking_summary)
    View bookingSummaryLayout;
    @BindView(R.id.btn_start_flag_down)
    Button btnStart;
    @BindView(R.id.btn_end_flag_down)
    Button btnEnd;
    /**
     * Built as BookingsAPIPresenter with this activity as its listener, so each call's answer
     * arrives in one of the callbacks below.
     */
    BookingsAPIContract bookingsAPIContract;
    /**
     * Starts null on every creation, because onCreate reads neither an extra nor the application's
     * stored ride, so the screen always opens in the Start state.
     */
    RideFlowDetails rideFlowDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flag_down_booking);
        ButterKnife.bind(this);
        bookingsAPIContract = new BookingsAPIPresenter(this, this, getApplicationInstance());

        updateUI();
    }

    @OnClick(R.id.btn_start_flag_down)
    void startFlagDown() {
        try {
            UIStyleUtils.getInstance().showProgressingView(this);
            bookingsAPIContract.createFlagDownBooking(getApplicationInstance().getAccessToken());
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @OnClick(R.id.btn_end_flag_down)
    void endFlagDown() {
        try {
            UIStyleUtils.getInstance().showProgressingView(this);
            // End is visible only while rideFlowDetails is set (see updateUI), so a booking id is
            // available here.
            bookingsAPIContract.completeFlagDownBooking(getApplicationInstance().getAccessToken(), rideFlowDetails.getId());
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    void updateUI() {
        // No booking yet: a prompt and Start only.
        if (rideFlowDetails == null) {
            txtMessage.setText(R.string.bookings_flag_down_start_message);
            bookingSummaryLayout.setVisibility(View.GONE);
            btnStart.setVisibility(View.VISIBLE);
            btnEnd.setVisibility(View.GONE);
        } else {
            // A booking exists: the in-progress text, its summary and End only.
            txtMessage.setText(R.string.bookings_flag_down_in_progress_message);
            bookingSummaryLayout.setVisibility(View.VISIBLE);
            BookingSummaryUtils.showBooking(this, rideFlowDetails);
            btnStart.setVisibility(View.GONE);
            btnEnd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The progress view from Start stays up here; it is hidden only once the details call answers.
     */
    @Override
    public void onFlagDownBookingCreated(String bookingId) {
        // The new booking's details are fetched; onSuccessBookingDetails shows them.
        bookingsAPIContract.fetchBookingDetails(getApplicationInstance().getAccessToken(), bookingId);
    }

    @Override
    public void onSuccessBookingDetails(BookingDetails bookingDetails) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        try {
            // The details become a RideFlowDetails, the type the ride screens pass around as the
            // "bookings" extra.
            rideFlowDetails = new RideFlowDetails(bookingDetails);
            // The application copy is what RideFlowActivity reads on resume, and the on-ride flag
            // marks the driver as busy.
            getApplicationInstance().setRideFlowDetails(rideFlowDetails);
            getApplicationInstance().setIsOnRide(true);
            updateUI();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onFlagDownBookingCompleted(FlagDownBookingComplete flagDownBookingComplete) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        try {
            // The server's final status and actual cost are copied onto the local ride so that the
            // next screen shows the completed fare.
            rideFlowDetails.setBookingStatus(flagDownBookingComplete.getBookingStatus());
            rideFlowDetails.setActualCost(flagDownBookingComplete.getActualCost());
            // The application's ride is cleared before leaving, so it no longer reports a ride in
            // progress.
            getApplicationInstance().setRideFlowDetails(null);
            getApplicationInstance().setIsOnRide(false);

            Intent intent = new Intent(this, FlagDownBookingCompleteActivity.class);
            intent.putExtra("bookings", rideFlowDetails);
            intent.putExtra("flag_down_complete", flagDownBookingComplete);
            startActivity(intent);
            // Finishing means Back from the fare screen does not return to the finished flag-down.
            finish();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Both failure paths leave rideFlowDetails unchanged, so the screen keeps its state and the
     * same button can be tapped again.
     */
    @Override
    public void onFlagDownBookingFailure(String message) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        UIStyleUtils.showBannerToast(getApplicationContext(), message);
    }

    @Override
    public void onFailureAPICall(String message) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        UIStyleUtils.showBannerToast(getApplicationContext(), message);
    }

    /**
     * The remaining callbacks are empty: this screen only creates, fetches and completes a
     * flag-down booking.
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
    public void onAddStopSuccess() {
    }

    @Override
    public void onDriverAcknowledge(String message) {
    }

    @Override
    public void onAmendStopSuccess() {
    }

    @Override
    public void onBookingOfferActionSuccess(String message) {
    }

    @Override
    public void onBookingOfferActionFailure(String message, String action) {
    }
}
