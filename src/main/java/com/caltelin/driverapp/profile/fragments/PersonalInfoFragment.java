/*
 * Shows the driver's first name, surname, mobile number and a comma-joined address from the
 * profile cached by the application, and lets only the mobile number be edited and resubmitted.
 * onCreateView binds the views, applies fonts, wires the edit toggle and reads the access token,
 * and onResume refills the fields each time the screen returns. Pressing Save runs
 * validateMobileNumber and then updateMobileNumber, which hands the number to ProfileAPIPresenter.
 * The presenter answers through the ViewInteract callbacks, and only onUpdateDriverData and
 * onFailureDriverProfile do anything here; both hide the progress view.
 */
package com.caltelin.driverapp.profile.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.caltelin.driverapp.common.fragments.BaseFragment;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.caltelin.driverapp.profile.contract.ProfileAPIContract;
import com.caltelin.driverapp.profile.models.DriverProfile;
import com.caltelin.driverapp.profile.models.DriverVehicle;
import com.caltelin.driverapp.profile.models.PaymentCardsResponse;
import com.caltelin.driverapp.profile.presenter.ProfileAPIPresenter;
import com.excel.cab9.driversapp.R;

import java.util.List;

import timber.log.Timber;

public class PersonalInfoFragment extends BaseFragment implements ProfileAPIPresenter.ViewInteract {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.label)
    TextView label;
    @BindView(R.id.lbl_address)
    TextView lblAddress;
    @BindView(R.id.txt_address)
    TextView txtAddress;
    @BindView(R.id.lbl_fName)
    TextView lblFName;
    @BindView(R.id.txt_fName)
    TextView txtFName;
    @BindView(R.id.lbl_lName)
    TextView lblLName;
    @BindView(R.id.txt_LName)
    TextView txtLName;
    @BindView(R.id.lbl_mobile)
    TextView lblMobile;
    @BindView(R.id.edit_mobile)
    EditText editMobile;
    @BindView(R.id.txt_edit)
    TextView txtEdit;
    @BindView(R.id.address_layout)
    RelativeLayout addressLayout;
    @BindView(R.id.first_name_layout)
    RelativeLayout firstNameLayout;
    @BindView(R.id.last_name_layout)
    RelativeLayout lastNameLayout;
    @BindView(R.id.mobile_num_layout)
    RelativeLayout mobileNumLayout;

    /**
     * Root view inflated in onCreateView and returned to the framework.
     */
    View view;
    Typeface regTypeFace, semiBoldTypeFace;
    DriverProfile driverProfile;
    String accessToken;
    /**
     * Number sent by the last save, kept so onUpdateDriverData can show it once the presenter
     * replies.
     */
    String newMobileNumber;
    ProfileAPIContract profileAPIContract;
    /**
     * Reset to empty on every onResume so address parts don't pile up across resumes.
     */
    String fullAddress = "";

    public PersonalInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_personal_info, container, false);
        // Binding must happen before anything below touches the @BindView fields.
        ButterKnife.bind(this, view);

        regTypeFace = UIStyleUtils.setRegularFontType(getActivity());
        semiBoldTypeFace = UIStyleUtils.setSemiBoldFontType(getActivity());

        label.setTypeface(semiBoldTypeFace);
        lblAddress.setTypeface(regTypeFace);
        txtAddress.setTypeface(semiBoldTypeFace);
        lblFName.setTypeface(regTypeFace);
        lblLName.setTypeface(regTypeFace);
        lblMobile.setTypeface(regTypeFace);
        txtEdit.setTypeface(semiBoldTypeFace);
        txtFName.setTypeface(semiBoldTypeFace);
        txtLName.setTypeface(semiBoldTypeFace);
        editMobile.setTypeface(semiBoldTypeFace);
        // Wired after binding because the listener reads txtEdit and editMobile.
        clickListeners();

        // Read once per view creation and reused by every later updateMobileNumber call.
        accessToken = getApplicationInstance().getAccessToken();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Read again on each resume so the fields follow whatever profile the application
            // holds now.
            driverProfile = getApplicationInstance().getDriverProfile();
            if (driverProfile != null) {
                txtFName.setText(driverProfile.getFirstname());
                txtLName.setText(driverProfile.getSurname());
                setMobileNumberOnView();
                fullAddress = "";
                // Each non-null part is added with a trailing ", ". For example "1 High St", null,
                // "Leeds", "LS1 1AA", null gives "1 High St, Leeds, LS1 1AA, ".
                if (driverProfile.getAddress1() != null) {
                    fullAddress = fullAddress + driverProfile.getAddress1() + ", ";
                }
                if (driverProfile.getAddress2() != null) {
                    fullAddress = fullAddress + driverProfile.getAddress2() + ", ";
                }
                if (driverProfile.getTownCity() != null) {
                    fullAddress = fullAddress + driverProfile.getTownCity() + ", ";
                }
                if (driverProfile.getPostcode() != null) {
                    fullAddress = fullAddress + driverProfile.getPostcode() + ", ";
                }
                if (driverProfile.getCountry() != null) {
                    fullAddress = fullAddress + driverProfile.getCountry() + ", ";
                }

                if (!fullAddress.equals("")) {
                    // trim drops the final space, and the regex removes a trailing comma, a
                    // leading comma and ", ," runs left by empty parts, so the example becomes "1
                    // High St, Leeds, LS1 1AA".
                    String address = fullAddress.trim().replaceAll(",$|^,|, ,", "");
                    // When the cleanup leaves nothing, "NA" is shown instead of a blank field.
                    if (!address.equals("")) {
                        txtAddress.setText(address);
                    } else {
                        txtAddress.setText("NA");
                    }
                } else {
                    txtAddress.setText("NA");
                }
            }
        } catch (Exception e) {
            // A failure while filling the fields is only logged, and the views keep what they
            // already showed.
            Timber.e(e);
        }
    }

    /**
     * The button's own label is the edit state. The same view acts as Edit or Save depending on
     * the text it shows, so these literals must match the ones set elsewhere in this class.
     */
    void clickListeners() {
        try {
            txtEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (txtEdit.getText().toString().equals("Edit")) {
                        txtEdit.setText("Save");
                        // The field is enabled, made focusable in touch mode and given focus so
                        // the soft keyboard opens on it. The cursor then goes to the end of the
                        // current number.
                        editMobile.setEnabled(true);
                        editMobile.setFocusableInTouchMode(true);
                        editMobile.requestFocus();
                        editMobile.setSelection(editMobile.getText().length());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editMobile, 0);
                    } else if (txtEdit.getText().toString().equals("Cancel")) {
                        txtEdit.setText("Edit");
                        editMobile.setVisibility(View.GONE);
                        if (driverProfile.getMobile() != null && !driverProfile.getMobile().equals("")) {
                            editMobile.setText(driverProfile.getMobile());
                        }
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(editMobile.getWindowToken(), 0);
                        }
                    } else if (txtEdit.getText().toString().equals("Save")) {
                        // The field is locked and the label reset before validation, so the field
                        // ends up read-only whether or not the number is accepted.
                        editMobile.setEnabled(false);
                        txtEdit.setText("Edit");
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(editMobile.getWindowToken(), 0);
                        }
                        validateMobileNumber();
                    }
                }
            });

        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Shows "NA" when the cached mobile is null or empty. driverProfile must already be set.
     */
    void setMobileNumberOnView() {
        if (driverProfile.getMobile() != null && !driverProfile.getMobile().equals("")) {
            editMobile.setText(driverProfile.getMobile());
        } else {
            editMobile.setText("NA");
        }
    }

    void validateMobileNumber() {
        try {
            String newMobileNumber = editMobile.getText().toString();
            // Accepts exactly ten digits, either alone, after one leading 0, or after "+" and 1 to
            // 3 digits with an optional dash or space. "07123456789", "+44 7123456789" and
            // "7123456789" pass, while "071234567" fails.
            String nationalNumberRegex = "^([0]|\\+\\d{1,3}[- ]?)?\\d{10}$";// 0XXXXXXXXXX
            if (newMobileNumber.matches(nationalNumberRegex)) {
                updateMobileNumber(newMobileNumber);
            } else {
                // On rejection the field goes back to the cached number before the banner appears.
                setMobileNumberOnView();
                UIStyleUtils.showBannerToast(getActivity(), getString(R.string.enter_valid_mobile_number));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    void updateMobileNumber(String newMobileNumber) {
        try {
            // Stored in the field so onUpdateDriverData can show it once the presenter answers.
            this.newMobileNumber = newMobileNumber;
            UIStyleUtils.getInstance().showProgressingView(getActivity());
            // The current email is sent unchanged along with the new number and the literal
            // "mobile".
            String email = driverProfile.getEmail();
            // A new presenter is built for each save, with this fragment as its callback target.
            profileAPIContract = new ProfileAPIPresenter(getActivity(), this, getApplicationInstance());
            profileAPIContract.updateMobileAndEmail(accessToken, newMobileNumber, email, "mobile");
        } catch (Exception e) {
            // Nothing was sent (no cached profile gives the email), so no callback hides the view.
            UIStyleUtils.getInstance().hideProgressingView(getActivity());
            Timber.i(e);
        }

    }

    @Override
    public void onSuccessDriverProfile(DriverProfile driverProfile) {

    }

    @Override
    public void onFailureDriverProfile(String errorMsg) {
        // Hides the progress view that updateMobileNumber showed.
        UIStyleUtils.getInstance().hideProgressingView(getActivity());
        UIStyleUtils.showBannerToast(getActivity(), errorMsg);
    }

    @Override
    public void onUpdateDriverData(String responseMessage) {
        UIStyleUtils.getInstance().hideProgressingView(getActivity());
        UIStyleUtils.showBannerToast(getActivity(), responseMessage);

        // Takes the application's profile again, then shows the submitted number and resets the
        // label to Edit.
        driverProfile = getApplicationInstance().getDriverProfile();
        editMobile.setText(newMobileNumber);
        txtEdit.setText("Edit");
    }

    @Override
    public void onSuccessGetVehicles(List<DriverVehicle> response) {

    }

    @Override
    public void onFailureDriverVehicles(String errorMsg) {

    }

    @Override
    public void onSuccessUpdateVehicles(String response) {

    }

    @Override
    public void onSuccessPaymentCardAdd(PaymentCardsResponse response) {

    }

    @Override
    public void onSuccessCardAction(String response) {

    }

    @Override
    public void onSuccessGetPaymentCard(List<PaymentCardsResponse> response) {

    }

    @Override
    public void onFailurePaymentCard(String errorMsg) {

    }
}
