/*
 * Binds the dialog's views to the fragment's fields and wires four clickable views to its methods:
 * submit, close, show time and show date. The constructor looks up every view by id and fails if
 * one is missing or has the wrong type. unbind undoes this, clearing the fields and listeners
 * exactly once.
 */
package com.caltelin.driverapp.common.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.excel.cab9.driversapp.R;

public class ShiftEndTimePickerFragment_ViewBinding implements Unbinder {
  private ShiftEndTimePickerFragment target;

  /**
   * The clickable views are kept here so unbind can remove their listeners.
   */
  private View btnSubmitView;

  private View imgCloseView;

  private View layoutTimeView;

  private View layoutDateView;

  @UiThread
  public ShiftEndTimePickerFragment_ViewBinding(ShiftEndTimePickerFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the inflated layout or the view is not of the
    // given class.
    target.txtHeader = Utils.findRequiredViewAsType(source, R.id.txt_header, "field 'txtHeader'", TextView.class);
    target.txtDescription = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'txtDescription'", TextView.class);
    target.txtShiftEnd = Utils.findRequiredViewAsType(source, R.id.txt_shift_end, "field 'txtShiftEnd'", TextView.class);
    target.txtEndDate = Utils.findRequiredViewAsType(source, R.id.txt_end_date, "field 'txtEndDate'", TextView.class);
    target.txtEndTime = Utils.findRequiredViewAsType(source, R.id.txt_end_time, "field 'txtEndTime'", TextView.class);
    target.datePicker = Utils.findRequiredViewAsType(source, R.id.datePicker, "field 'datePicker'", DatePicker.class);
    target.timePicker = Utils.findRequiredViewAsType(source, R.id.timePicker, "field 'timePicker'", TimePicker.class);
    View view;
    // The submit button is both a field and a click target, so it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'updateShiftEndTime'");
    target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    btnSubmitView = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap does not send two update
    // requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateShiftEndTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_close, "method 'closeDialog'");
    imgCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_time, "method 'showTimePicker'");
    layoutTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTimePicker();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_date, "method 'showDatePicker'");
    layoutDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDatePicker();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShiftEndTimePickerFragment target = this.target;
    // A second call throws, so the fragment must unbind only once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtHeader = null;
    target.txtDescription = null;
    target.txtShiftEnd = null;
    target.txtEndDate = null;
    target.txtEndTime = null;
    target.datePicker = null;
    target.timePicker = null;
    target.btnSubmit = null;

    // Removing the listeners drops their references to the fragment, so released views cannot call
    // it later.
    btnSubmitView.setOnClickListener(null);
    btnSubmitView = null;
    imgCloseView.setOnClickListener(null);
    imgCloseView = null;
    layoutTimeView.setOnClickListener(null);
    layoutTimeView = null;
    layoutDateView.setOnClickListener(null);
    layoutDateView = null;
  }
}
