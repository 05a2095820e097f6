/*
 * Lets the driver confirm or edit the final fare of a flag-down ride, send it to the server, and
 * take a card payment through SumUp if the service is available. onCreate reads the booking
 * objects from the intent extras and restores whether payment was already collected. It then runs
 * init() to build the presenter and prefill the amount, and enableSumUpPaymentService() to set up
 * the payment controls. Both the cost submit and the payment status report use
 * flagDownBookingComplete when it is set and otherwise rideFlowDetails. Of the presenter
 * callbacks, only the flag-down update success and failure act here, and success closes the
 * screen.
 */
package com.caltelin.driverapp.bookings.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.caltelin.driverapp.bookings.contract.BookingsAPIContract;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingExpenses;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.ExpenseTypes;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.presenter.BookingsAPIPresenter;
import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.caltelin.driverapp.sumup.AsyncUpdateSumUpPaymentStatus;
import com.caltelin.driverapp.sumup.SumUpPaymentService;
import com.caltelin.driverapp.sumup.UpdateSumUpPaymentRequest;
import com.excel.cab9.driversapp.R;
import com.sumup.merchant.reader.models.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Implements the whole presenter callback interface, but this screen only starts the cost update,
 * so most callbacks are left empty.
 */
public class FlagDownBookingCompleteActivity extends BaseActivity implements BookingsAPIPresenter.ViewInteract {

    @BindView(R.id.label_header)
    TextView labelHeader;

    @BindView(R.id.lbl_collect_cash)
    TextView lblCollectCash;

    Typeface mediumTypeFace;

    Typeface boldTypeFace;

    Typeface semiBoldTypeFace;

    @BindView(R.id.edit_ride_amount)
    EditText editRideAmount;

    @BindView(R.id.img_currency)
    TextView txtImgCurrency;

    @BindView(R.id.txt_note)
    TextView txtNote;

    @BindView(R.id.btnSubmit)
    Button btnSubmit;

    @BindView(R.id.lbl_ride_summary)
    TextView btnRideSummary;

    @BindView(R.id.lbl_request_payment)
    TextView lblRequestPayment;

    @BindView(R.id.lbl_payment_collected)
    TextView lblPaymentCollected;

    @BindView(R.id.request_payment_divider)
    View dividerRequestPayment;

    @BindView(R.id.img_ride_summary_icon)
    ImageView imgRideSummary;

    /**
     * Saves isPaymentCollected when the activity is recreated, so a collected payment keeps the
     * amount locked and the request button hidden.
     */
    private static final String BUNDLE_KEY_PAYMENT_COLLECTED = "key_payment_collected";

    /**
     * Either booking object may be absent; every use checks flagDownBookingComplete first and
     * falls back to this one.
     */
    RideFlowDetails rideFlowDetails;
    FlagDownBookingComplete flagDownBookingComplete;
    private Unbinder unbinder;
    BookingsAPIContract bookingsAPIContract;
    private SumUpPaymentService mSumUpPaymentService;
    /**
     * Only onSuccessfulPayment sets this to true; onCreate restores it from saved state.
     */
    private boolean isPaymentCollected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_flag_down_booking);
        // Binding must happen before init(), which sets fonts and text on the bound views; the
        // returned Unbinder is released in onDestroy.
        unbinder = ButterKnife.bind(FlagDownBookingCompleteActivity.this);
        getApplicationInstance().getUtilsClassInstance().transparentStatusAndNavigation(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (getIntent().getExtras() != null) {
            rideFlowDetails = (RideFlowDetails) getIntent().getExtras().getSerializable("bookings");
            flagDownBookingComplete = (FlagDownBookingComplete) getIntent().getExtras().getSerializable("flag_down_complete");
        }
        // Restored before enableSumUpPaymentService runs, because that method reads this flag to
        // choose which payment controls to show.
        if (savedInstanceState != null) {
            isPaymentCollected = savedInstanceState.getBoolean(BUNDLE_KEY_PAYMENT_COLLECTED, false);
        }
        init();
        // Runs after init() because it toggles views that init() has already styled, and it relies
        // on the restored flag.
        enableSumUpPaymentService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_PAYMENT_COLLECTED, isPaymentCollected);
    }

    @Override
    protected void onDestroy() {
        // Clears the bound view fields and click listeners before the activity is torn down.
        unbinder.unbind();
        super.onDestroy();
    }

    @OnClick(R.id.btnSubmit)
    void updateBookingActualCost() {
        // Sends the raw text of the amount field, not the parsed value. The progress view stays up
        // until onFlagDownBookingUpdate or onFlagDownBookingFailure hides it. Any exception is
        // only logged.
        try {
            UIStyleUtils.getInstance().showProgressingView(this);
            if (flagDownBookingComplete != null) {
                bookingsAPIContract.updateFlagDownBookingCost(getApplicationInstance().getAccessToken(), flagDownBookingComplete.getId(), editRideAmount.getText().toString());
            } else {
                bookingsAPIContract.updateFlagDownBookingCost(getApplicationInstance().getAccessToken(), rideFlowDetails.getId(), editRideAmount.getText().toString());
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @OnClick(R.id.fl_ride_summary)
    void viewRideSummary() {
        try {
            // Always passes rideFlowDetails, even when the flag-down object is the one being
            // updated.
            Intent intent = new Intent(this, BookingDetailsActivity.class);
            intent.putExtra("bookings", rideFlowDetails);
            intent.putExtra("position", 1);
            intent.putExtra("type", "ride_flow");
            startActivity(intent);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Returns null for empty or unparsable text and logs a warning when parsing fails. For
     * example, " 12.50 " is trimmed and becomes 12.5, while "abc" gives null.
     */
    private Double getBookingAmount() {
        String bookingAmount = editRideAmount.getText().toString().trim();
        if (!bookingAmount.isEmpty()) {
            try {
                return Double.parseDouble(bookingAmount);
            } catch (Exception e) {
                Timber.w(e);
            }
        }
        return null;
    }

    @OnClick(R.id.lbl_request_payment)
    void requestPayment() {
        Double bookingAmount = getBookingAmount();
        // Rejects missing, zero and negative amounts. For example, "0.00" parses to 0.0 and shows
        // the toast instead of starting checkout.
        if (bookingAmount == null || bookingAmount <= 0) {
            UIStyleUtils.showBannerToast(getApplicationContext(), "Please enter valid amount!");
            return;
        }
        // The service is null when SumUp is unavailable, so the tap then does nothing.
        if (mSumUpPaymentService != null) {
            mSumUpPaymentService.checkout(bookingAmount);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the request code and data so the SumUp login and checkout screens can report
        // back; resultCode is not passed on.
        if (mSumUpPaymentService != null) {
            mSumUpPaymentService.onActivityResult(requestCode, data);
        }
    }

    void init() {
        try {
            // The presenter is created first because the submit handler calls it.
            bookingsAPIContract = new BookingsAPIPresenter(FlagDownBookingCompleteActivity.this, this, getApplicationInstance());

            mediumTypeFace = UIStyleUtils.setMediumFontType(this);
            boldTypeFace = UIStyleUtils.setBoldFontType(this);
            semiBoldTypeFace = UIStyleUtils.setSemiBoldFontType(this);

            editRideAmount.setTypeface(boldTypeFace);
            lblCollectCash.setTypeface(mediumTypeFace);
            labelHeader.setTypeface(semiBoldTypeFace);

            btnRideSummary.setTypeface(mediumTypeFace);
            btnSubmit.setTypeface(mediumTypeFace);

            txtImgCurrency.setTypeface(boldTypeFace);

            txtNote.setTypeface(mediumTypeFace);

            txtImgCurrency.setText(getString(R.string.pound_symbol));

            if (flagDownBookingComplete != null) {
                // Prefills the field with the stored actual cost formatted to two decimals; the
                // empty-string concatenation turns the result into a String.
                editRideAmount.setText("" + FunctionUtils.getInstance().convertToTwoDecimalDigits(flagDownBookingComplete.getActualCost()));
            } else {
                editRideAmount.setText("" + FunctionUtils.getInstance().convertToTwoDecimalDigits(rideFlowDetails.getActualCost()));
            }

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // The event is dispatched first, so normal touch handling happens before the keyboard
        // check, and its result is returned unchanged.
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the focused view's parent coordinates so it can
            // be compared with left and right. Example: a view at screen x 100 with left 20 and
            // width 200 has right 220; a tap at raw x 350 gives 350 + 20 - 100 = 270, which is at
            // least 220, so the tap is outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            // Hide the keyboard when a touch ends outside the focused text field
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    @Override
    public void onSuccessBookingsList(List<BookingsResponse> bookingsResponseList) {

    }

    @Override
    public void onBookingOfferActionSuccess(String message) {

    }

    @Override
    public void onBookingOfferActionFailure(String message, String action) {

    }

    @Override
    public void onBookingStatusSuccess(String status) {

    }

    @Override
    public void onRatingPassenger(boolean success) {

    }

    @Override
    public void onSignatureUpload(String signatureUrl) {

    }

    @Override
    public void onFlagDownBookingCompleted(FlagDownBookingComplete flagDownBookingComplete) {

    }

    @Override
    public void onFlagDownBookingCreated(String bookingId) {

    }

    /**
     * A successful update hides the progress view, shows the server message and closes the screen.
     */
    @Override
    public void onFlagDownBookingUpdate(String message) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        UIStyleUtils.showBannerToast(getApplicationContext(),message);
        finish();
    }

    @Override
    public void onBookingStatusFailure(String message) {

    }

    /**
     * On failure the screen stays open, so the driver can correct the amount and submit again.
     */
    @Override
    public void onFlagDownBookingFailure(String message) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        UIStyleUtils.showBannerToast(getApplicationContext(), message);
    }

    @Override
    public void onCompleteAsDirectedBooking(String completeAsDirected) {
    }

    @Override
    public void onCanDriverStart(boolean canStart) {
    }

    @Override
    public void onCanDriverStartError() {
    }

    @Override
    public void onDriverAcknowledge(String result) {
    }

    @Override
    public void onSuccessBookingDetails(BookingDetails bookingDetails) {

    }

    @Override
    public void onEditStopFailure() {

    }

    @Override
    public void onAddExpense(String expenseId) {

    }

    @Override
    public void onSuccessExpenseTypes(ArrayList<ExpenseTypes> arrExpenseTypes) {

    }

    @Override
    public void onSuccessBookingExpenses(ArrayList<BookingExpenses> arrExpenses) {

    }

    @Override
    public void onFailureAPICall(String message) {

    }

    @Override
    public void onAddStopSuccess() {

    }

    @Override
    public void onAmendStopSuccess() {

    }

    /**
     * Back presses are ignored; the screen closes itself only through finish() after a successful
     * cost update.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onAPISuccess() {
    }

    /**
     * Sets one of three states. Without SumUp, both payment controls are hidden. With SumUp and a
     * collected payment, the "collected" label shows and the amount is locked. Otherwise the
     * request button shows.
     */
    private void enableSumUpPaymentService() {
        if (SumUpPaymentService.isAvailable(getApplicationInstance())) {
            initializeSumUpPaymentService();
            if (isPaymentCollected) {
                setRequestPaymentBtnVisibility(View.GONE);
                lblPaymentCollected.setVisibility(View.VISIBLE);
                editRideAmount.setEnabled(false);
            } else {
                setRequestPaymentBtnVisibility(View.VISIBLE);
                lblPaymentCollected.setVisibility(View.GONE);
            }
        } else {
            setRequestPaymentBtnVisibility(View.GONE);
            lblPaymentCollected.setVisibility(View.GONE);
        }
    }

    private void initializeSumUpPaymentService() {
        // Guards against creating a second service if this is called again.
        if (mSumUpPaymentService != null) {
            return;
        }
        mSumUpPaymentService = new SumUpPaymentService(this, getLifecycle()) {
            @Override
            public void onTransactionFailed(int statusCode, String msg) {
                UIStyleUtils.showBannerToast(getApplicationContext(), msg);
            }

            @Override
            public void onSumUpLoginComplete(boolean success) {
                // After a successful login, checkout is retried through requestPayment, which
                // reads and checks the amount again.
                if (success) {
                    requestPayment();
                }
            }

            @Override
            public void onPaymentComplete(TransactionInfo transactionInfo) {
                // Every outcome is reported to the backend before the switch, including statuses
                // the switch does not handle.
                updateSumUpPaymentStatus(transactionInfo.getStatus());
                switch (transactionInfo.getStatus()) {
                    case "FAILED":
                        UIStyleUtils.showBannerToast(getApplicationContext(), "Payment failed!");
                        break;
                    case "PENDING":
                        UIStyleUtils.showBannerToast(getApplicationContext(), "Payment pending");
                        break;
                    case "CANCELLED":
                        UIStyleUtils.showBannerToast(getApplicationContext(), "Payment cancelled!");
                        break;
                    case "SUCCESSFUL": {
                        onSuccessfulPayment();
                        UIStyleUtils.showBannerToast(getApplicationContext(), "Payment success");
                        break;
                    }
                    // Any other status gets no toast and no state change beyond the report above.
                    default:
                        // Do nothing
                }
            }
        };
    }

    private void onSuccessfulPayment() {
        isPaymentCollected = true;
        setRequestPaymentBtnVisibility(View.GONE);
        lblPaymentCollected.setVisibility(View.VISIBLE);
        editRideAmount.setEnabled(false);
    }

    private void updateSumUpPaymentStatus(String status) {
        // Reads the amount from the field when the payment completes, before onSuccessfulPayment
        // locks the field.
        Double paidAmount = getBookingAmount();
        if (paidAmount != null && paidAmount > 0) {
            // Uses the same booking-object precedence as the cost update.
            String bookingId = flagDownBookingComplete != null ? flagDownBookingComplete.getId() : rideFlowDetails.getId();
            UpdateSumUpPaymentRequest updateRequest = new UpdateSumUpPaymentRequest(status, paidAmount.toString(), bookingId, getApplicationInstance().getDriverId());
            // The report runs as a background task and its result is not handled here.
            new AsyncUpdateSumUpPaymentStatus(getApplicationInstance(), null).execute(updateRequest);
        } else {
            // If the field holds no positive amount, the payment status is not reported at all.
            Timber.w("Booking is not valid!");
        }
    }

    /**
     * The request button and its divider always share one visibility, and the ride summary icon
     * takes the opposite state.
     */
    private void setRequestPaymentBtnVisibility(int visibility) {
        lblRequestPayment.setVisibility(visibility);
        dividerRequestPayment.setVisibility(visibility);
        if (visibility == View.GONE) {
            imgRideSummary.setVisibility(View.VISIBLE);
        } else {
            imgRideSummary.setVisibility(View.GONE);
        }
    }
}
