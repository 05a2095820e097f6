package com.caltelin.driverapp.bookings.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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

    JobPoolBidding jobPoolBidding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_pool_details);

        if (getIntent().getExtras() != null) {
            jobPoolBidding = (JobPoolBidding) getIntent().getExtras().getSerializable("job_detail");
        }

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (jobPoolBidding != null) {
            showDetails();
        }
    }

    void showDetails() {
        try {
            ((TextView) findViewById(R.id.txt_detail_pickup)).setText(jobPoolBidding.getPickupAddress());
            ((TextView) findViewById(R.id.txt_detail_dropoff)).setText(jobPoolBidding.getDropoffAddress());
            ((TextView) findViewById(R.id.txt_detail_time)).setText(JobPoolListAdapter.formatBookedTime(jobPoolBidding.getBookedDateTime()));
            ((TextView) findViewById(R.id.txt_detail_distance)).setText(jobPoolBidding.getDistance() != null ? String.format(Locale.UK, "%.1f mi", jobPoolBidding.getDistance()) : "");
            ((TextView) findViewById(R.id.txt_detail_passengers)).setText(jobPoolBidding.getPassengers() != null ? String.valueOf(jobPoolBidding.getPassengers()) : "");
            ((TextView) findViewById(R.id.txt_detail_fare)).setText(formatAmount(jobPoolBidding.getAmount()));
            ((TextView) findViewById(R.id.txt_detail_auction)).setText(jobPoolBidding.getIsAuctionBooking() ? R.string.job_pool_yes : R.string.job_pool_no);
            ((TextView) findViewById(R.id.txt_detail_bid_expiry)).setText(JobPoolListAdapter.formatBookedTime(jobPoolBidding.getBidExpiry()));

            View yourBidLayout = findViewById(R.id.your_bid_layout);
            if (jobPoolBidding.getBidAmount() != null) {
                yourBidLayout.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txt_detail_your_bid)).setText(formatAmount(jobPoolBidding.getBidAmount()));
            } else {
                yourBidLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    String formatAmount(Double amount) {
        if (amount == null) {
            return "";
        }
        return getString(R.string.pound_symbol) + FunctionUtils.getInstance().convertToTwoDecimalDigits(amount);
    }
}
