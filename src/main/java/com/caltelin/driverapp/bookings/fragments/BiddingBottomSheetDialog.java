/*
 * onCreate reads the arguments and onCreateView fills the fields, then builds the presenter, so a
 * bid can be sent only after the view exists. Submitting checks the amount, disables the button
 * and sends one bid request. The two bid callbacks then either notify the listener and close the
 * dialog, or re-enable the button. Both callbacks check isAdded because an answer may arrive after
 * the dialog has gone. The other ViewInteract callbacks are empty, since only the bid call is made
 * here.
 */
package com.caltelin.driverapp.bookings.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.bookings.adapters.JobPoolListAdapter;
import com.caltelin.driverapp.bookings.contract.BiddingsAPIContract;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.bookings.presenter.BiddingsAPIPresenter;
import com.caltelin.driverapp.bookings.utils.JobPoolCategory;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;

import java.util.List;

import timber.log.Timber;

/**
 * Takes the driver's amount for an auction booking and bids it. Arguments: "data" (the
 * JobPoolBidding), "token" (access token) and "finishCurrentActivity" (finish the host after a
 * successful bid). After a successful bid the updateJobsList listener is called and the dialog
 * closes; a refused bid shows the server's message and leaves the dialog open.
 */
public class BiddingBottomSheetDialog extends DialogFragment implements BiddingsAPIPresenter.ViewInteract {

    public interface updateJobsList {
        void updateJobList();
    }

    /**
     * Null after re-creation through the no-argument constructor, so the list is then not
     * refreshed after a bid.
     */
    private updateJobsList mUpdateJobsList;
    private JobPoolBidding mJobPoolBidding;
    private String mAccessToken;
    /**
     * False when the argument is missing, so the host stays open.
     */
    private boolean mFinishCurrentActivity;
    private BiddingsAPIContract mBiddingsAPIContract;

    @BindView(R.id.txt_bid_pickup)
    TextView txtPickup;
    @BindView(R.id.txt_bid_dropoff)
    TextView txtDropoff;
    @BindView(R.id.txt_bid_time)
    TextView txtTime;
    @BindView(R.id.edit_bid_amount)
    EditText editBidAmount;
    @BindView(R.id.btn_submit_bid)
    Button btnSubmitBid;

    /**
     * Used when the fragment is re-created; no listener is called then.
     */
    public BiddingBottomSheetDialog() {
    }

    public BiddingBottomSheetDialog(updateJobsList updateJobsList) {
        this.mUpdateJobsList = updateJobsList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, so it is done here and not in
        // onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (getArguments() != null) {
            // With no arguments the booking stays null: no fields are filled and every submit is
            // refused.
            mJobPoolBidding = (JobPoolBidding) getArguments().getSerializable("data");
            mAccessToken = getArguments().getString("token");
            mFinishCurrentActivity = getArguments().getBoolean("finishCurrentActivity", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bidding_bottom_sheet_dialog, container, false);
        ButterKnife.bind(this, view);

        if (mJobPoolBidding != null) {
            txtPickup.setText(mJobPoolBidding.getPickupAddress());
            txtDropoff.setText(mJobPoolBidding.getDropoffAddress());
            txtTime.setText(JobPoolListAdapter.formatBookedTime(mJobPoolBidding.getBookedDateTime()));
            // Prefilled from the booking's amount; bidAmount and price are not used here.
            if (mJobPoolBidding.getAmount() != null) {
                editBidAmount.setText(FunctionUtils.getInstance().convertToTwoDecimalDigits(mJobPoolBidding.getAmount()));
            }
        }

        // Built after binding because its callbacks touch the bound views; a re-created view gets
        // a new presenter.
        mBiddingsAPIContract = new BiddingsAPIPresenter(requireActivity(), this, (ApplicationClass) requireActivity().getApplication());
        return view;
    }

    @OnClick(R.id.btn_cancel_bid)
    void cancelBid() {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sits at the bottom of the screen across its full width.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A missing, unreadable or non-positive amount is refused on the field and nothing is sent.
     */
    @OnClick(R.id.btn_submit_bid)
    void submitBid() {
        Double amount = null;
        try {
            // Surrounding spaces are trimmed, so " 15 " gives 15.0; empty text or "15,50" throws
            // and leaves amount null.
            amount = Double.parseDouble(editBidAmount.getText().toString().trim());
        } catch (Exception e) {
            Timber.i(e);
        }
        if (amount == null || amount <= 0 || mJobPoolBidding == null) {
            editBidAmount.setError(getString(R.string.job_pool_enter_valid_bid));
            return;
        }
        // Disabled so repeat taps cannot send a second bid while one is pending; only the failure
        // callback enables it again.
        btnSubmitBid.setEnabled(false);
        mBiddingsAPIContract.setBidOfferOnBooking(mAccessToken, amount, mJobPoolBidding.getId());
    }

    @Override
    public void onSuccessBidOffer() {
        // The answer can arrive after the dialog was closed; without this check, dismiss or
        // requireContext would run on a detached fragment.
        if (!isAdded()) {
            return;
        }
        if (mUpdateJobsList != null) {
            mUpdateJobsList.updateJobList();
        }
        // The flag and host are read before dismiss, so finishing does not depend on the
        // fragment's state once it is removed.
        boolean finishHost = mFinishCurrentActivity;
        FragmentActivity host = getActivity();
        dismiss();
        if (finishHost && host != null) {
            host.finish();
        }
    }

    @Override
    public void onFailureBidOffer(String message) {
        if (!isAdded()) {
            return;
        }
        btnSubmitBid.setEnabled(true);
        // Null or empty messages re-enable the button silently.
        if (message != null && !message.isEmpty()) {
            UIStyleUtils.showBannerToast(requireContext(), message);
        }
    }

    /**
     * The callbacks from here down belong to calls this dialog never starts, so they stay empty.
     */
    @Override
    public void onSuccessNewBiddingsList(List<JobPoolBidding> newBiddingsList) {
    }

    @Override
    public void onSuccessBiddingsList(List<JobPoolBidding> biddingsList) {
    }

    @Override
    public void onSuccessArchivedList(List<JobPoolBidding> archivedList) {
    }

    @Override
    public void onSuccessRecentBiddingList(List<JobPoolBidding> recentList) {
    }

    @Override
    public void onFailureAPICall(String message) {
    }

    @Override
    public void onSuccessBookingArchived() {
    }

    @Override
    public void onFailureBookingArchive(String message) {
    }

    @Override
    public void onSuccessBookingAvailableToBid(boolean isAvailable) {
    }

    @Override
    public void onFailureBookingAvailableToBid(String message) {
    }

    @Override
    public void onSuccessBiddingPrice(Double price, Integer position, JobPoolCategory jobPoolCategory) {
    }

    @Override
    public void onFailureBiddingPrice(String message, Integer position, JobPoolCategory jobPoolCategory) {
    }
}
