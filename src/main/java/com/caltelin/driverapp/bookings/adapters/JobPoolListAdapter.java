/*
 * Shows one category's job pool bookings with a diffing list adapter; each row holds pickup,
 * dropoff, formatted booked time and price. The category passed at construction goes back with
 * every listener call, so one listener can serve several tabs. A price request names the row
 * position, and updateBiddingPriceValue later writes the answer into the item at that index and
 * redraws that row. formatBookedTime is static so the bidding dialog can format times the same
 * way.
 */
package com.caltelin.driverapp.bookings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.bookings.utils.JobPoolCategory;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.excel.cab9.driversapp.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

/**
 * Rows of one job pool tab. A row bound without a price asks the listener to calculate it; the
 * answer comes back through updateBiddingPriceValue.
 */
public class JobPoolListAdapter extends ListAdapter<JobPoolBidding, JobPoolListAdapter.ViewHolder> {

    public interface OnJobPoolBidSelectedListener {
        void onJobPoolBidSelected(JobPoolBidding jobPoolBidding, JobPoolCategory jobPoolCategory);

        void calculateBiddingPrice(JobPoolBidding jobPoolBidding, int position, JobPoolCategory jobPoolCategory);
    }

    /**
     * Rows are matched by id. Price is part of the contents check, so a fresh list whose item has
     * a null price differs from an old item that was already priced: that row rebinds and requests
     * its price again.
     */
    private static final DiffUtil.ItemCallback<JobPoolBidding> DIFF_CALLBACK = new DiffUtil.ItemCallback<JobPoolBidding>() {
        @Override
        public boolean areItemsTheSame(@NonNull JobPoolBidding oldItem, @NonNull JobPoolBidding newItem) {
            return Objects.equals(oldItem.getId(), newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull JobPoolBidding oldItem, @NonNull JobPoolBidding newItem) {
            return Objects.equals(oldItem.getPickupAddress(), newItem.getPickupAddress())
                    && Objects.equals(oldItem.getDropoffAddress(), newItem.getDropoffAddress())
                    && Objects.equals(oldItem.getBookedDateTime(), newItem.getBookedDateTime())
                    && Objects.equals(oldItem.getPrice(), newItem.getPrice());
        }
    };

    private final Context mContext;
    private final JobPoolCategory mJobPoolCategory;
    private final OnJobPoolBidSelectedListener mListener;

    public JobPoolListAdapter(Context context, JobPoolCategory jobPoolCategory, OnJobPoolBidSelectedListener listener) {
        super(DIFF_CALLBACK);
        this.mContext = context;
        this.mJobPoolCategory = jobPoolCategory;
        this.mListener = listener;
    }

    public JobPoolCategory getJobPoolCategory() {
        return mJobPoolCategory;
    }

    /**
     * Empties the list. A null list clears at once, and the next list is then shown at once too,
     * without a background diff.
     */
    public void reset() {
        submitList(null);
    }

    /**
     * Stores the calculated price on the row at position and redraws that row. The payload makes
     * the row rebind in its own view holder, so a row that is being swiped keeps its position.
     */
    public void updateBiddingPriceValue(Double price, Integer position) {
        // The answer arrives some time after the request, when the list may have been reset or
        // shortened; a null or out-of-range position is dropped.
        if (position != null && position >= 0 && position < getItemCount()) {
            // The item in the current list is changed in place, so a later diff compares against
            // this stored price.
            getItem(position).setPrice(price);
            // onBindViewHolder is not overridden for payloads, so the full bind runs again; the
            // price is now non-null, so no second request is made.
            notifyItemChanged(position, "price");
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_pool_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Kept final so the click listener hands over this bound item even if the holder is reused
        // later.
        final JobPoolBidding jobPoolBidding = getItem(position);
        try {
            holder.txtPickup.setText(jobPoolBidding.getPickupAddress());
            holder.txtDropoff.setText(jobPoolBidding.getDropoffAddress());
            holder.txtTime.setText(formatBookedTime(jobPoolBidding.getBookedDateTime()));

            // Every bind of an unpriced row starts a request, so scrolling a row out and back
            // before its answer arrives asks again.
            if (jobPoolBidding.getPrice() != null) {
                holder.txtPrice.setText(mContext.getString(R.string.pound_symbol) + FunctionUtils.getInstance().convertToTwoDecimalDigits(jobPoolBidding.getPrice()));
            } else {
                holder.txtPrice.setText(R.string.job_pool_price_loading);
                mListener.calculateBiddingPrice(jobPoolBidding, position, mJobPoolCategory);
            }
        } catch (Exception e) {
            // A failure part-way leaves earlier fields set and later ones showing whatever the
            // recycled holder held before.
            Timber.i(e);
        }

        // Set outside the try so a row stays tappable even when binding its text failed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onJobPoolBidSelected(jobPoolBidding, mJobPoolCategory);
            }
        });
    }

    /**
     * "yyyy-MM-dd'T'HH:mm:ss'Z'" to e.g. "Thu 17 Dec, 10:30"; text that does not parse is shown as
     * it is.
     */
    public static String formatBookedTime(String bookedDateTime) {
        try {
            // A null argument makes parse throw, which is caught, so the method returns null.
            SimpleDateFormat input = new SimpleDateFormat(ClassConstants.SHORT_DATE_FORMAT, Locale.UK);
            SimpleDateFormat output = new SimpleDateFormat("EEE dd MMM, HH:mm", Locale.UK);
            return output.format(input.parse(bookedDateTime));
        } catch (Exception e) {
            Timber.i(e);
            return bookedDateTime;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtPickup;
        TextView txtDropoff;
        TextView txtTime;
        TextView txtPrice;

        ViewHolder(View itemView) {
            super(itemView);
            txtPickup = itemView.findViewById(R.id.txt_job_pickup);
            txtDropoff = itemView.findViewById(R.id.txt_job_dropoff);
            txtTime = itemView.findViewById(R.id.txt_job_time);
            txtPrice = itemView.findViewById(R.id.txt_job_price);
        }
    }
}
