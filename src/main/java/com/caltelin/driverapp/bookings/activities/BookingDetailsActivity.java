/*
 * Shows one booking read from the "bookings" extra and titles the screen by the "type" extra.
 * Drawing goes through BookingSummaryUtils.showBooking, the same helper the flag-down and ride
 * screens use, so the summary looks the same everywhere. The back image only finishes the screen.
 */
package com.caltelin.driverapp.bookings.activities;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.utils.BookingSummaryUtils;
import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.excel.cab9.driversapp.R;

/**
 * Shows one booking. Extras: "bookings" (RideFlowDetails), "position" and "type" (the list it
 * comes from; "ride_flow" is the summary of the ride just done).
 */
public class BookingDetailsActivity extends BaseActivity {
    @BindView(R.id.txt_booking_details_title)
    TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);
        ButterKnife.bind(this);

        // Both values stay null when there are no extras. The screen then gets the details title
        // and draws no summary.
        RideFlowDetails rideFlowDetails = null;
        String type = null;
        if (getIntent().getExtras() != null) {
            rideFlowDetails = (RideFlowDetails) getIntent().getExtras().getSerializable("bookings");
            type = getIntent().getStringExtra("type");
        }
        // equals is called on the constant, so a null type selects the details title instead of
        // throwing.
        txtTitle.setText(ClassConstants.LIST_TYPE_RIDE_FLOW.equals(type) ? R.string.bookings_ride_summary_title : R.string.bookings_details_title);
        if (rideFlowDetails != null) {
            BookingSummaryUtils.showBooking(this, rideFlowDetails);
        }
    }

    @OnClick(R.id.img_booking_details_back)
    void back() {
        finish();
    }
}
