/*
 * Lists the vehicles assigned to the driver and lets them pick one as their current vehicle. init
 * asks the profile presenter for the vehicles with the access token, and onSuccessGetVehicles
 * builds the list from the reply. A row tap goes through showUpdateAlert, which sends the update
 * only after a confirmation dialog and only when the driver status allows it. A successful update
 * then asks a common presenter for a fresh mobile state, and both steps redraw the rows, because
 * the adapter draws its check mark from the application's mobile state. Many of the callbacks are
 * left empty to satisfy the two presenter interfaces.
 */
package com.caltelin.driverapp.profile.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.adapters.DividerItemDecorator;
import com.caltelin.driverapp.common.contract.CommonAPIContract;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.locationparsing.GoogleAddressPredictions;
import com.caltelin.driverapp.common.models.placesId.GooglePlacesGeocoding;
import com.caltelin.driverapp.common.presenter.CommonPresenter;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.caltelin.driverapp.profile.adapters.VehiclesListRecyclerAdapter;
import com.caltelin.driverapp.profile.contract.ProfileAPIContract;
import com.caltelin.driverapp.profile.models.DriverProfile;
import com.caltelin.driverapp.profile.models.DriverVehicle;
import com.caltelin.driverapp.profile.models.PaymentCardsResponse;
import com.caltelin.driverapp.profile.presenter.ProfileAPIPresenter;
import com.excel.cab9.driversapp.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements both presenter view interfaces, so each presenter reports its results straight back
 * to this activity through the methods below.
 */
public class VehicleSettingsActivity extends BaseActivity implements ProfileAPIPresenter.ViewInteract,CommonPresenter.viewInteract{

    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;

    @BindView(R.id.img_back)
    ImageView imgBackNavigation;

    @BindView(R.id.vehicle_list_recycler_view)
    RecyclerView recyclerView;

    Typeface typeface;

    VehiclesListRecyclerAdapter vehiclesListRecyclerAdapter;

    ProfileAPIContract profileAPIContract;

    CommonAPIContract commonAPIContract;

    /**
     * Index of the row the driver last tapped, set in the list click handler before the dialog
     * opens.
     */
    int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_settings);

        ButterKnife.bind(this);

        getApplicationInstance().getUtilsClassInstance().transparentStatusAndNavigation(VehicleSettingsActivity.this);

        imgBackNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // Runs after ButterKnife.bind, because init styles the bound toolbar title.
        init();
    }

    void init() {

        typeface = UIStyleUtils.setSemiBoldFontType(this);

        toolbarTitle.setTypeface(typeface);

        // This activity is passed as the listener, so the get and update results arrive in
        // onSuccessGetVehicles, onSuccessUpdateVehicles and the failure callbacks here.
        profileAPIContract = new ProfileAPIPresenter(this, VehicleSettingsActivity.this, getApplicationInstance());

        // The progress view stays up until onSuccessGetVehicles or onFailureDriverVehicles hides
        // it.
        UIStyleUtils.getInstance().showProgressingView(VehicleSettingsActivity.this);

        profileAPIContract.getDriverVehicles(getApplicationInstance().getAccessToken());
    }

    @Override
    public void onSuccessGetVehicles(final List<DriverVehicle> vehicleList) {

        // Hidden before the try block, so the progress view goes away even if building the list
        // throws.
        UIStyleUtils.getInstance().hideProgressingView(VehicleSettingsActivity.this);

        try {

            // On an empty list no adapter is created and no rows are drawn; only a banner tells
            // the driver that no vehicle is assigned.
            if(vehicleList.size() > 0){


                // The presenter must deliver an ArrayList. Any other List type makes this cast
                // throw, and the catch below only logs it, so no rows appear.
                vehiclesListRecyclerAdapter = new VehiclesListRecyclerAdapter(getApplicationInstance(), (ArrayList<DriverVehicle>) vehicleList, new VehiclesListRecyclerAdapter.ClickListener() {
                    @Override
                    public void onItemSelected(int pos) {

                        selectedPosition = pos;

                        // The adapter reports the same index into this list, so the tapped row's
                        // vehicle id comes straight from vehicleList.
                        showUpdateAlert(vehicleList.get(pos).getId());
                    }
                });

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(VehicleSettingsActivity.this, LinearLayoutManager.VERTICAL, false);

                recyclerView.setLayoutManager(linearLayoutManager);

                DividerItemDecorator dividerItemDecorator = new DividerItemDecorator(ContextCompat.getDrawable(VehicleSettingsActivity.this, R.drawable.recycler_item_divider));

                recyclerView.addItemDecoration(dividerItemDecorator);

                recyclerView.setAdapter(vehiclesListRecyclerAdapter);
            }else{

                UIStyleUtils.showBannerToast(getApplicationContext(), getString(R.string.no_vehicle_assigned));
            }


        }catch (Exception e){
            Timber.i(e);
        }
    }

    /**
     * Picks one of three dialogs from the driver status in the application's mobile state, and
     * only the last one can start an update. The status is compared by calling equals on it, so a
     * null status throws; the catch then logs it and no dialog is shown.
     */
    void showUpdateAlert(final String id) {

        try {

            String driverStatus = getApplicationInstance().getMobileState().getDriverStatus();

            // The vehicle may only be changed while the driver is neither on a job nor online
            if(driverStatus.equals("OnJob") || driverStatus.equals("Clearing")){


                // These callbacks only call the base behaviour, so this dialog just informs the
                // driver and changes nothing.
                UIStyleUtils.DialogActionCallBacks dialogActionCallBacks = new UIStyleUtils.DialogActionCallBacks() {
                    @Override
                    public void onAgreed() {
                        super.onAgreed();
                    }

                    @Override
                    public void onCanceled() {
                        super.onCanceled();
                    }

                    @Override
                    public void onDenied() {
                        super.onDenied();
                    }
                };

                UIStyleUtils.showNotificationsAlertDialog(VehicleSettingsActivity.this, getString(R.string.update_not_allowed), getString(R.string.vehicle_update_error_on_job),  getString(R.string.title_ok), "", dialogActionCallBacks);

            }else if(driverStatus.equals("Available") || driverStatus.equals("OnBreak")){

                // Available and OnBreak count as online here, so the change is refused with the
                // online message instead of the on-job one.
                UIStyleUtils.DialogActionCallBacks dialogActionCallBacks = new UIStyleUtils.DialogActionCallBacks() {
                    @Override
                    public void onAgreed() {
                        super.onAgreed();

                    }

                    @Override
                    public void onCanceled() {
                        super.onCanceled();
                    }

                    @Override
                    public void onDenied() {
                        super.onDenied();
                    }
                };

                UIStyleUtils.showNotificationsAlertDialog(VehicleSettingsActivity.this, getString(R.string.update_not_allowed), getString(R.string.vehicle_update_error_online),  getString(R.string.title_ok), "", dialogActionCallBacks);

            }else{


                // Reached for any status other than the four above. Only here does agreeing send
                // the update.
                UIStyleUtils.DialogActionCallBacks dialogActionCallBacks = new UIStyleUtils.DialogActionCallBacks() {
                    @Override
                    public void onAgreed() {
                        super.onAgreed();

                        // The progress view shown here is hidden again in onSuccessUpdateVehicles.
                        UIStyleUtils.getInstance().showProgressingView(VehicleSettingsActivity.this);
                        // id is the tapped vehicle's id, captured when the dialog was built.
                        profileAPIContract.updateDriverVehicle(getApplicationInstance().getAccessToken(), id);

                    }

                    @Override
                    public void onCanceled() {
                        super.onCanceled();
                    }

                    @Override
                    public void onDenied() {
                        super.onDenied();
                    }
                };

                UIStyleUtils.showNotificationsAlertDialog(VehicleSettingsActivity.this, getString(R.string.vehicle_update_confirm_title), getString(R.string.vehicle_update_confirm_message),  getString(R.string.title_ok), "", dialogActionCallBacks);

            }

        }catch (Exception e){
            Timber.i(e);
        }
    }

    @Override
    public void onSuccessUpdateVehicles(String success) {

        UIStyleUtils.getInstance().hideProgressingView(VehicleSettingsActivity.this);

        // The success text from the server is shown exactly as received.
        UIStyleUtils.showBannerToast(getApplicationContext(), success);

        // Rows redraw from the mobile state the application currently holds, because the check
        // mark compares against it. The refreshed state requested below comes back through
        // onSuccessInitialState, which redraws them again.
        vehiclesListRecyclerAdapter.notifyDataSetChanged();

        // A new presenter is built on each successful update. Of its result callbacks on this screen,
        // onSuccessInitialState redraws the rows; onFailureInitialState is empty.
        commonAPIContract = new CommonPresenter(this, VehicleSettingsActivity.this, getApplicationInstance());

        commonAPIContract.getInitialState(getApplicationInstance().getAccessToken());

    }


    /**
     * Left empty; this screen does nothing with driver data updates.
     */
    @Override
    public void onUpdateDriverData(String data) {

    }

    @Override
    public void onFailureInitialState() {

    }

    @Override
    public void onFailureDriverVehicles(String error) {

        // Hides the progress view and shows the error text as a banner; the list stays as it was.
        UIStyleUtils.getInstance().hideProgressingView(VehicleSettingsActivity.this);

        UIStyleUtils.showBannerToast(getApplicationContext(), error);
    }

    @Override
    public void onSuccessCardAction(String response) {

    }

    @Override
    public void onSuccessDriverProfile(DriverProfile response) {

    }

    @Override
    public void onSuccessInitialState(Response<MobileState> response) {
        // The response body is not read here. The redraw relies on the application's mobile state
        // to supply the current vehicle id that the check mark compares against.
        vehiclesListRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccessGetPaymentCard(List<PaymentCardsResponse> response) {

    }

    @Override
    public void onSuccessPaymentCardAdd(PaymentCardsResponse response) {

    }

    @Override
    public void onSuccessGooglePredictions(GoogleAddressPredictions response) {

    }

    @Override
    public void onGooglePredictionsFailure(String message) {

    }

    @Override
    public void onSuccessGoogleGeoCoding(GooglePlacesGeocoding response) {

    }

    @Override
    public void onFailureDriverProfile(String message) {

    }

    @Override
    public void onFailurePaymentCard(String message) {

    }

}
