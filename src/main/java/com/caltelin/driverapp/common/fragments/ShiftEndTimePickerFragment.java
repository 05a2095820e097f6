/*
 * Shows a dialog where the driver picks a date and a 24-hour time for the end of the current shift
 * and sends it to the server. When the stored shift has an estimated end, the pickers and labels
 * start from that value; otherwise they start from the pickers' defaults. Picker changes update
 * the labels and the two-digit hour and minute fields, and submitting re-validates those fields
 * before passing a "yyyy-MM-ddTHH:mm" string to the presenter. The presenter answers through the
 * viewInteract callbacks, which close the progress dialog, store the new end on the current shift
 * and dismiss the fragment.
 */
package com.caltelin.driverapp.common.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.caltelin.ApplicationClass;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.models.CurrentShift;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.caltelin.driverapp.driverstate.contract.DriverStateContract;
import com.caltelin.driverapp.driverstate.models.DriverPayment;
import com.caltelin.driverapp.driverstate.presenter.DriverStatePresenter;
import com.excel.cab9.driversapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import timber.log.Timber;

public class ShiftEndTimePickerFragment extends DialogFragment implements DriverStatePresenter.viewInteract {
    @BindView(R.id.txt_header)
    TextView txtHeader;
    @BindView(R.id.txt_description)
    TextView txtDescription;
    @BindView(R.id.txt_shift_end)
    TextView txtShiftEnd;
    @BindView(R.id.txt_end_date)
    TextView txtEndDate;
    @BindView(R.id.txt_end_time)
    TextView txtEndTime;
    @BindView(R.id.datePicker)
    DatePicker datePicker;
    @BindView(R.id.timePicker)
    TimePicker timePicker;
    @BindView(R.id.btn_submit)
    Button btnSubmit;
    View view;
    Calendar calendar;
    ProgressDialog mProgressDialog;
    /**
     * Two-digit strings for the chosen hour and minute, such as "07" and "05". Submit builds its
     * request from these, not from the picker.
     */
    String selectedMin, selectedHour;
    private static String TAG = "ShiftEndTimePickerFragment";
    private Unbinder unbinder;
    SimpleDateFormat uiDateFormatter = new SimpleDateFormat("dd MMM yyyy");
    SimpleDateFormat apiRequestDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat onlineResponseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
    Typeface boldTypeFace, mediumTypeFace, semiBoldTypeFace;
    DriverStateContract driverStateContract;
    /**
     * Message from the last failed validation, shown as a toast when submit is rejected. Cleared
     * when the dialog is dismissed or its view is destroyed.
     */
    String errorMsg = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();
        // The presenter holds this fragment as its view and reports results to the callbacks
        // below.
        driverStateContract = new DriverStatePresenter(getActivity(), ShiftEndTimePickerFragment.this, getApplicationInstance());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.shift_end_dialog_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);
        mProgressDialog = new ProgressDialog(getActivity());
        setUpFontStyles();
        initDateTimeView();
        // The time picker is shown first and the date picker hidden; the date and time rows switch
        // between them.
        showTimePicker();
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(STYLE_NO_TITLE, 0);
        return super.onCreateDialog(savedInstanceState);
    }

    void setUpFontStyles() {
        boldTypeFace = UIStyleUtils.setBoldFontType(getActivity());
        mediumTypeFace = UIStyleUtils.setMediumFontType(getActivity());
        semiBoldTypeFace = UIStyleUtils.setSemiBoldFontType(getActivity());
        txtHeader.setTypeface(boldTypeFace);
        txtDescription.setTypeface(mediumTypeFace);
        txtEndDate.setTypeface(semiBoldTypeFace);
        txtEndTime.setTypeface(semiBoldTypeFace);
        txtShiftEnd.setTypeface(semiBoldTypeFace);
        btnSubmit.setTypeface(mediumTypeFace);
    }

    void initDateTimeView() {
        try {
            // One second before now, so earlier days cannot be picked.
            datePicker.setMinDate(System.currentTimeMillis() - 1000);
            timePicker.setIs24HourView(true);
            // Both the shift and its estimated end must exist before parsing, because
            // ZonedDateTime.parse needs a non-null string.
            if (getApplicationInstance().getMobileState().getCurrentShift() != null && getApplicationInstance().getMobileState().getCurrentShift().getEstimatedShiftEnd() != null) {
                CurrentShift currentShift = getApplicationInstance().getMobileState().getCurrentShift();
                ZonedDateTime shiftEndDate = ZonedDateTime.parse(currentShift.getEstimatedShiftEnd());
                txtEndDate.setText(shiftEndDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
                ZonedDateTime shiftEndTime = ZonedDateTime.parse(currentShift.getEstimatedShiftEnd());
                txtEndTime.setText(shiftEndTime.format(DateTimeFormatter.ofPattern("HH:mm")));
                // Month is stored 0-based, as Calendar and the date picker expect
                calendar.set(shiftEndDate.getYear(), (shiftEndDate.getMonthValue() - 1), shiftEndDate.getDayOfMonth(), shiftEndTime.getHour(), shiftEndTime.getMinute(), shiftEndTime.getSecond());
                // The time listener is attached only further down, so these calls do not run
                // validation or change the labels.
                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                String day = (String) DateFormat.format("dd", shiftEndDate.getDayOfMonth());
                String month = (String) DateFormat.format("MM", shiftEndDate.getMonthValue());
                String year = (String) DateFormat.format("yyyy", shiftEndDate.getYear());
                Timber.i(TAG, "day:" + day);
                // The date picker is initialised again further down from the calendar, which
                // replaces this call and adds the date listener.
                datePicker.init(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), null);
            } else {
                // With no stored end, the labels show the picker's starting values, normally the
                // current date and time.
                String formattedDate = uiDateFormatter.format(getSelectedDate());
                txtEndDate.setText(formattedDate);
                selectedHour = (timePicker.getCurrentHour() < 10) ? ("0" + timePicker.getCurrentHour()) : (timePicker.getCurrentHour() + "");
                selectedMin = (timePicker.getCurrentMinute() < 10) ? ("0" + timePicker.getCurrentMinute()) : (timePicker.getCurrentMinute() + "");
                String formattedTime = selectedHour + ":" + selectedMin;
                txtEndTime.setText(formattedTime);
            }
            // Seeds the submitted time from the picker, so submit works even if the time is never
            // changed. For example, hour 7 becomes "07".
            selectedHour = (timePicker.getCurrentHour() < 10) ? ("0" + timePicker.getCurrentHour()) : (timePicker.getCurrentHour() + "");
            selectedMin = (timePicker.getCurrentMinute() < 10) ? ("0" + timePicker.getCurrentMinute()) : (timePicker.getCurrentMinute() + "");
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    try {
                        Calendar now = Calendar.getInstance();
                        now.setTime(now.getTime());
                        // The fields are updated even when validation fails, so a later submit
                        // validates this time again and is rejected with the same message.
                        selectedHour = (hour < 10) ? ("0" + hour) : ("" + hour);
                        selectedMin = (minute < 10) ? ("0" + minute) : ("" + minute);
                        // The label changes only for a valid time; otherwise it keeps the last
                        // valid one.
                        if (isValidShiftEndTime(now, hour, minute)) {
                            String formattedTime = selectedHour + ":" + selectedMin;
                            txtEndTime.setText(formattedTime);
                        }
                    } catch (Exception e) {
                        Timber.i(e);
                    }
                }
            });


            // The calendar month is 0-based, like the picker's. This
            // call also attaches the listener that keeps the date label in sync.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    Log.d("Date", "Year=" + year + " Month=" + (month + 1) + " day=" + day);
                    try {
                        String formattedDate = uiDateFormatter.format(getSelectedDate());
                        txtEndDate.setText(formattedDate);
                    } catch (ParseException e) {
                        Timber.i(e);
                    }

                }
            });
        } catch (ParseException e) {
            Timber.i(e);
        }

    }

    /**
     * Formatting to "yyyy-MM-dd" and parsing it back drops the time of day, so the result is
     * midnight of the picked day. For today that midnight is never after the current moment.
     */
    Date getSelectedDate() throws ParseException {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Timber.i(TAG, "date picker date:" + format.parse(format.format(cal.getTime())));
        return (format.parse(format.format(cal.getTime())));
    }

    @OnClick(R.id.img_close)
    void closeDialog() {
        // Pops the back stack before dismissing, as the success and failure callbacks also do.
        getActivity().getSupportFragmentManager().popBackStack();
        ShiftEndTimePickerFragment.this.dismiss();
    }

    @OnClick(R.id.layout_time)
    void showTimePicker() {
        timePicker.setVisibility(View.VISIBLE);
        datePicker.setVisibility(View.GONE);
    }

    @OnClick(R.id.layout_date)
    void showDatePicker() {
        datePicker.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.GONE);
    }

    /**
     * Returns true in one of two cases. The picked day is after today and the minutes from the
     * helper are at most 1440, which is 24 × 60. Or the picked day-of-month equals the day of cal
     * and the time is later than cal's hour and minute. For example, with cal at 14:30 on the same
     * day, 14:45 passes (same hour, 45 > 30), 14:30 fails, and 13:50 fails on the hour. Any other
     * case, or an exception, returns false, sometimes without setting errorMsg.
     */
    boolean isValidShiftEndTime(Calendar cal, int hour, int minute) {
        try {
            if (getSelectedDate().after(new Date())) {
                Timber.i(TAG, "valid date");
                String date = apiRequestDateFormatter.format(getSelectedDate());
                // Uses the stored fields rather than the hour and minute arguments, so callers
                // must update the fields first.
                String time = selectedHour + ":" + selectedMin;
                String dateTime = date + "T" + time;
                long minutes = FunctionUtils.getInstance().calculateLocalTimeDifferenceInMinutes(dateTime, "yyyy-MM-dd'T'HH:mm");
                // Shift end may be at most 24 hours ahead
                if (minutes > 1440) {
                    errorMsg = "The shift end time cannot exceed 24 hours.";
                    return false;
                } else {
                    return true;
                }
            } else if (datePicker.getDayOfMonth() == cal.get(Calendar.DAY_OF_MONTH)) {
                if (hour > cal.get(Calendar.HOUR_OF_DAY)) {
                    Timber.i(TAG, "valid hour");
                    return true;
                } else if (hour < cal.get(Calendar.HOUR_OF_DAY)) {
                    errorMsg = "Please select valid shift end time";
                    Timber.i(TAG, "invalid hour");
                    return false;
                } else if (hour == cal.get(Calendar.HOUR_OF_DAY)) {
                    Timber.i(TAG, "hourOfDay: " + hour);
                    Timber.i(TAG, "HOUR_OF_DAY: " + cal.get(Calendar.HOUR_OF_DAY));
                    if (minute > cal.get(Calendar.MINUTE)) {
                        Timber.i(TAG, "valid time");
                        return true;
                    } else {
                        errorMsg = "Please select valid shift end time";
                        Timber.i(TAG, "invalid minute");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        return false;
    }

    @OnClick(R.id.btn_submit)
    void updateShiftEndTime() {
        try {
            Calendar cal = Calendar.getInstance();
            // cal holds the current moment; validation compares the chosen time against it.
            cal.setTime(cal.getTime());

            // parseInt accepts the zero-padded fields, so "07" becomes 7.
            if (isValidShiftEndTime(cal, Integer.parseInt(selectedHour), Integer.parseInt(selectedMin))) {
                String date = apiRequestDateFormatter.format(getSelectedDate());
                String time = selectedHour + ":" + selectedMin;
                String dateTime = date + "T" + time;
                mProgressDialog.setMessage(getString(R.string.please_wait));
                // Dismissed by either presenter callback or by onDismiss.
                mProgressDialog.show();
                // Sends the access token and the "yyyy-MM-ddTHH:mm" string; the answer arrives
                // through onSuccessDriverStateAPIResponse or onFailureDriverStateAPIResponse.
                driverStateContract.addShiftEndTime(getApplicationInstance().getAccessToken(), dateTime);
            }else{
                UIStyleUtils.showShortLengthToast(requireContext(), errorMsg);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Casts the host activity's application, so this must only be called while the fragment is
     * attached.
     */
    protected ApplicationClass getApplicationInstance() {
        return (ApplicationClass) getActivity().getApplication();
    }

    @Override
    public void onSuccessDriverStateAPIResponse(String endTimeResponse) {
        try {
            // The response can arrive after the fragment has detached; in that case nothing is
            // done.
            if (getActivity() != null) {
                mProgressDialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
                // A null response counts as a failure: the user gets an error banner and the shift
                // is not changed.
                if (endTimeResponse != null) {
                    if (getApplicationInstance().getMobileState().getCurrentShift() != null)
                        getApplicationInstance().getMobileState().getCurrentShift().setEstimatedShiftEnd(endTimeResponse);
                    UIStyleUtils.showBannerToast(requireContext(), "Your shift end time has been updated.");
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).updateShiftEndTimeOnUI();
                    }
                } else {
                    UIStyleUtils.showBannerToast(requireContext(), "Error updating your shift end time, please try again.");
                }
                dismiss();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onFailureDriverStateAPIResponse(String message) {
        try {
            if (getActivity() != null) {
                UIStyleUtils.showBannerToast(requireContext(), message);
                getActivity().getSupportFragmentManager().popBackStack();
                mProgressDialog.dismiss();
                dismiss();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Required by the presenter's view interface; this dialog never requests PDFs or payments, so
     * the four callbacks below do nothing.
     */
    @Override
    public void onPDFFailure(@NonNull String errMsg) {

    }

    @Override
    public void onPDFLoaded(@Nullable String downloadedPDFFilePath) {

    }


    @Override
    public void onGetDriverPaymentSuccess(@NonNull List<DriverPayment> payments) {

    }

    @Override
    public void onDriverPaymentsFailure(@NonNull String errMsg) {

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Timber.i(TAG, "onDismiss");
        // Makes sure the progress dialog does not outlive this one when it is closed while a
        // request is pending.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        errorMsg = "";
    }

    @Override
    public void onDestroyView() {
        // Releases the bound views and click listeners. They are null from here on, so picker
        // callbacks and the UI must not be used after this.
        unbinder.unbind();
        super.onDestroyView();
        Timber.i(TAG, "onDestroyView");
        errorMsg = "";
    }

    @Override
    public void onDestroy() {
        Timber.i(TAG, "onDestroy");
        super.onDestroy();
    }

}
