/*
 * Binds each "yyyy-MM-dd" string to a cell showing its English weekday abbreviation and two-digit
 * day of month. It keeps a single selected index that binding, tapping and reset all share. A tap
 * stores the tapped index, rebinds every cell so the old and new choice both repaint, and then
 * passes the tapped day to the listener. Reset moves the index back to 0 without calling the
 * listener. The days array is kept as given, and both binding and getSelectedItem index straight
 * into it.
 */
package com.caltelin.driverapp.bookings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.excel.cab9.driversapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * The date strip: one cell per "yyyy-MM-dd" day. The first day is selected until another cell is
 * tapped, so getSelectedItem always names a day.
 */
public class DateAdapter extends RecyclerView.Adapter<DateAdapter.ViewHolder> {

    public interface OnDateItemSelectedListener {
        void OnDateItemSelected(String selectedDate);
    }

    private final Context mContext;
    private final String[] mDays;
    private final OnDateItemSelectedListener mListener;
    /**
     * Index into mDays of the highlighted cell; only a tap or reset changes it.
     */
    private int mSelectedPosition = 0;

    public DateAdapter(Context context, String[] days, OnDateItemSelectedListener listener) {
        this.mContext = context;
        this.mDays = days;
        this.mListener = listener;
    }

    /**
     * The selected day as "yyyy-MM-dd"; the first day when none was tapped.
     */
    public String getSelectedItem() {
        // Needs at least one day: with an empty array, index 0 throws
        // ArrayIndexOutOfBoundsException.
        return mDays[mSelectedPosition];
    }

    /**
     * Selects the first day again.
     */
    public void reset() {
        mSelectedPosition = 0;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_pool_date_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        try {
            // Locale.UK keeps weekday names in English whatever the device language; a day ending
            // in "-07" shows "07" in the lower field.
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            Date date = input.parse(mDays[position]);
            holder.txtDay.setText(new SimpleDateFormat("EEE", Locale.UK).format(date));
            holder.txtDate.setText(new SimpleDateFormat("dd", Locale.UK).format(date));
        } catch (Exception e) {
            // Text that does not parse still appears in the date field and the weekday is blanked,
            // so the cell stays identifiable.
            Timber.i(e);
            holder.txtDay.setText("");
            holder.txtDate.setText(mDays[position]);
        }

        // Background and colour are set on every bind because a recycled holder still carries the
        // previous cell's selection look.
        boolean isSelected = position == mSelectedPosition;
        holder.itemView.setBackgroundResource(isSelected ? R.drawable.job_pool_date_selected_bg : R.drawable.job_pool_date_bg);
        int textColor = mContext.getResources().getColor(isSelected ? R.color.job_pool_date_selected_text : R.color.job_pool_date_text);
        holder.txtDay.setTextColor(textColor);
        holder.txtDate.setTextColor(textColor);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at tap time, not taken from the bind argument, because the
                // holder may have moved since binding; NO_POSITION means it is no longer in the
                // adapter.
                int clicked = holder.getAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                mSelectedPosition = clicked;
                // A full rebind is needed because the previously selected index is not remembered,
                // so its cell could not be redrawn on its own; the listener runs afterwards and
                // must not be null.
                notifyDataSetChanged();
                mListener.OnDateItemSelected(mDays[clicked]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDays.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtDay;
        TextView txtDate;

        ViewHolder(View itemView) {
            super(itemView);
            txtDay = itemView.findViewById(R.id.txt_date_day);
            txtDate = itemView.findViewById(R.id.txt_date_number);
        }
    }
}
