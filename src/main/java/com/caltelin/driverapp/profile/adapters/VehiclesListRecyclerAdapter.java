/*
 * Binds each DriverVehicle to a row with its name, registration, an optional plate number and a
 * check mark, which shows when the vehicle id equals the current vehicle id in the application's
 * mobile state. Taps are not handled here: each row passes its index to the ClickListener given to
 * the constructor. The list is kept by reference, not copied, so the owner must call
 * notifyDataSetChanged after the list or the current vehicle changes.
 */
package com.caltelin.driverapp.profile.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.caltelin.driverapp.profile.models.DriverVehicle;
import com.excel.cab9.driversapp.R;

import java.util.ArrayList;

import timber.log.Timber;

public class VehiclesListRecyclerAdapter extends RecyclerView.Adapter<VehiclesListRecyclerAdapter.ViewHolder> {

    Typeface typefaceSemiBold;

    /**
     * Holds whichever holder was bound last; each bind overwrites it.
     */
    ViewHolder viewHolder;

    public interface ClickListener {
        void onItemSelected(int pos);
    }

    int pos = -1;

    ClickListener clickListener;

    private final ArrayList<DriverVehicle> vehiclesList;

    /**
     * The application instance supplies both the font and the mobile state read on every bind.
     */
    private final ApplicationClass mContext;

    public VehiclesListRecyclerAdapter(ApplicationClass context, ArrayList<DriverVehicle> vehiclesList, ClickListener clickListener) {
        this.mContext = context;
        this.vehiclesList = vehiclesList;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public VehiclesListRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.vehicles_recycler_items, parent, false);
        VehiclesListRecyclerAdapter.ViewHolder viewHolder = new ViewHolder(itemView);

        // Loaded each time a holder is created. Creation always comes before binding, so the
        // typeface is set by the first bind.
        typefaceSemiBold = UIStyleUtils.setSemiBoldFontType(mContext);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull VehiclesListRecyclerAdapter.ViewHolder viewHolder, int position) {

        // Tags the row view with its vehicle, so code holding only the view can still reach the
        // vehicle.
        viewHolder.itemView.setTag(vehiclesList.get(position));

        this.viewHolder = viewHolder;

        try {

            final DriverVehicle driverVehicle = vehiclesList.get(position);
            viewHolder.txtRegNumber.setTypeface(typefaceSemiBold);
            viewHolder.txtVehicleName.setTypeface(typefaceSemiBold);
            viewHolder.txtPlateNumber.setTypeface(typefaceSemiBold);

            viewHolder.txtVehicleName.setText(driverVehicle.getNameForRecyclerView());

            viewHolder.txtRegNumber.setText(driverVehicle.getRegistration());

            // A null plate number hides the whole plate layout, label included, not just the text.
            if(driverVehicle.getPlateNumber() != null){

                viewHolder.plateNumberLayout.setVisibility(View.VISIBLE);

                viewHolder.txtPlateNumber.setText(driverVehicle.getPlateNumber());

            }else{
                viewHolder.plateNumberLayout.setVisibility(View.GONE);
            }

            // A null current vehicle id (none selected) leaves every row unchecked.
            if(driverVehicle.getId().equals(mContext.getMobileState().getCurrentVehicleId())){
                viewHolder.checkedImg.setVisibility(View.VISIBLE);
            }else{
                viewHolder.checkedImg.setVisibility(View.GONE);
            }

            // Set again on every bind, replacing any listener from an earlier bind of a recycled
            // holder. It reports the position captured at bind time.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    clickListener.onItemSelected(position);
                }
            });



        }catch (Exception ex){
            // Any failure while binding is only logged, so a recycled row may keep values from the
            // vehicle it showed before.
            Timber.i(ex);
        }
    }



    @Override
    public int getItemCount() {
        return vehiclesList.size();
    }

    /**
     * Looks up its child views once, when the row is inflated, so binding only fills them in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtVehicleName;
        public TextView txtRegNumber;
        public ImageView checkedImg;
        LinearLayout linearLayout;
        public TextView txtPlateNumber;
        LinearLayout plateNumberLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            this.txtVehicleName = (TextView) itemView.findViewById(R.id.txt_vehicle_name);
            this.txtRegNumber = (TextView) itemView.findViewById(R.id.txt_reg_number);
            this.checkedImg = (ImageView) itemView.findViewById(R.id.checked_img);
            this.linearLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
            this.txtPlateNumber = (TextView) itemView.findViewById(R.id.txt_plate_number);
            this.plateNumberLayout = (LinearLayout) itemView.findViewById(R.id.plate_number_layout);
        }
    }
}
