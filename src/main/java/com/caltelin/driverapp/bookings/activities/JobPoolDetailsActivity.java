/*
 * Fills a read-only detail view from the JobPoolBidding passed in the "job_detail" extra; nothing
 * is fetched. Without the extra, the layout keeps its own texts. Missing distance, passengers or
 * amounts show as empty text, and the "your bid" row appears only when a bid exists.
 */
package com.caltelin.driverapp.bookings.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltelin.driverapp.bookings.adapters.JobPoolListAdapter;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.excel.cab9.driversapp.R;

import java.util.Locale;

import timber.log.Timber;

/**
 * Shows one job pool booking: extra "job_detail" (JobPoolBidding) and "type" (the tab's
 * JobPoolCategory.constant).
 */
public class JobPoolDetailsActivity extends BaseActivity {
    @BindView(R.id.txt_detail_pickup)
    TextView txtDetailPickup;
    @BindView(R.id.txt_detail_dropoff)
    TextView txtDetailDropoff;
    @BindView(R.id.txt_detail_time)
    TextView txtDetailTime;
    @BindView(R.id.txt_detail_distance)
    TextView txtDetailDistance;
    @BindView(R.id.txt_detail_passengers)
    TextView txtDetailPassengers;
    @BindView(R.id.txt_detail_fare)
    TextView txtDetailFare;
    @BindView(R.id.txt_detail_auction)
    TextView txtDetailAuction;
    @BindView(R.id.txt_detail_bid_expiry)
    TextView txtDetailBidExpiry;
    @BindView(R.id.your_bid_layout)
    View yourBidLayout;
    @BindView(R.id.txt_detail_your_bid)
    TextView txtDetailYourBid;

    /**
     * Null when the extra is missing; showDetails runs only once it is set.
     */
    JobPoolBidding jobPoolBidding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_pool_details);
        ButterKnife.bind(this);

        if (getIntent().getExtras() != null) {
            jobPoolBidding = (JobPoolBidding) getIntent().getExtras().getSerializable("job_detail");
        }

        if (jobPoolBidding != null) {
            showDetails();
        }
    }

    @OnClick(R.id.img_back)
    void back() {
        finish();
    }

    void showDetails() {
        // A failure while filling is logged; the fields set before it keep their new text, and the
        // rest keep the layout's.
        try {
            txtDetailPickup.setText(jobPoolBidding.getPickupAddress());
            txtDetailDropoff.setText(jobPoolBidding.getDropoffAddress());
            // The list adapter's static formatter is reused, so the list and this screen show
            // times in the same form.
            txtDetailTime.setText(JobPoolListAdapter.formatBookedTime(jobPoolBidding.getBookedDateTime()));
            // Locale.UK fixes the decimal point whatever the device locale: 12.345 becomes "12.3
            // mi", and a null distance gives "".
            txtDetailDistance.setText(jobPoolBidding.getDistance() != null ? String.format(Locale.UK, "%.1f mi", jobPoolBidding.getDistance()) : "");
            txtDetailPassengers.setText(jobPoolBidding.getPassengers() != null ? String.valueOf(jobPoolBidding.getPassengers()) : "");
            txtDetailFare.setText(formatAmount(jobPoolBidding.getAmount()));
            txtDetailAuction.setText(jobPoolBidding.getIsAuctionBooking() ? R.string.job_pool_yes : R.string.job_pool_no);
            txtDetailBidExpiry.setText(JobPoolListAdapter.formatBookedTime(jobPoolBidding.getBidExpiry()));

            // A non-null bid amount means the driver has already bid, which is the only case that
            // shows the row.
            if (jobPoolBidding.getBidAmount() != null) {
                yourBidLayout.setVisibility(View.VISIBLE);
                txtDetailYourBid.setText(formatAmount(jobPoolBidding.getBidAmount()));
            } else {
                yourBidLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Null becomes ""; otherwise the result is the pound-symbol string followed by FunctionUtils'
     * two-decimal form of the amount.
     */
    String formatAmount(Double amount) {
        if (amount == null) {
            return "";
        }
        return getString(R.string.pound_symbol) + FunctionUtils.getInstance().convertToTwoDecimalDigits(amount);
    }
}
