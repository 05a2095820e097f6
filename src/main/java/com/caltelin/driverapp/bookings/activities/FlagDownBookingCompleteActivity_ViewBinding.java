/*
 * Looks up each view the activity needs from its layout, stores it in the matching package-private
 * field, and wires click listeners for submit, request payment and ride summary. unbind reverses
 * both steps. ButterKnife.bind(activity) reaches the single-argument constructor, which uses the
 * window's decor view as the lookup root.
 */
package com.caltelin.driverapp.bookings.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.excel.cab9.driversapp.R;

public class FlagDownBookingCompleteActivity_ViewBinding implements Unbinder {
  private FlagDownBookingCompleteActivity target;

  /**
   * Kept so unbind can detach the click listeners it attached.
   */
  private View btnSubmitView;
  private View requestPaymentView;
  private View rideSummaryView;

  public FlagDownBookingCompleteActivity_ViewBinding(
      FlagDownBookingCompleteActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FlagDownBookingCompleteActivity_ViewBinding(final FlagDownBookingCompleteActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the ID is missing or has the wrong type, and its
    // description string names the field in the error message.
    target.labelHeader = Utils.findRequiredViewAsType(source, R.id.label_header, "field 'labelHeader'", TextView.class);
    target.lblCollectCash = Utils.findRequiredViewAsType(source, R.id.lbl_collect_cash, "field 'lblCollectCash'", TextView.class);
    target.editRideAmount = Utils.findRequiredViewAsType(source, R.id.edit_ride_amount, "field 'editRideAmount'", EditText.class);
    target.txtImgCurrency = Utils.findRequiredViewAsType(source, R.id.img_currency, "field 'txtImgCurrency'", TextView.class);
    target.txtNote = Utils.findRequiredViewAsType(source, R.id.txt_note, "field 'txtNote'", TextView.class);
    // This view is both stored in a field and bound to a method, so it is looked up once and cast
    // separately.
    view = Utils.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'updateBookingActualCost'");
    target.btnSubmit = Utils.castView(view, R.id.btnSubmit, "field 'btnSubmit'", Button.class);
    btnSubmitView = view;
    // A DebouncingOnClickListener drops rapid repeat taps, so a double tap does not send the cost
    // update twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateBookingActualCost();
      }
    });
    target.btnRideSummary = Utils.findRequiredViewAsType(source, R.id.lbl_ride_summary, "field 'btnRideSummary'", TextView.class);
    view = Utils.findRequiredView(source, R.id.lbl_request_payment, "field 'lblRequestPayment' and method 'requestPayment'");
    target.lblRequestPayment = Utils.castView(view, R.id.lbl_request_payment, "field 'lblRequestPayment'", TextView.class);
    requestPaymentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestPayment();
      }
    });
    target.lblPaymentCollected = Utils.findRequiredViewAsType(source, R.id.lbl_payment_collected, "field 'lblPaymentCollected'", TextView.class);
    target.dividerRequestPayment = Utils.findRequiredView(source, R.id.request_payment_divider, "field 'dividerRequestPayment'");
    target.imgRideSummary = Utils.findRequiredViewAsType(source, R.id.img_ride_summary_icon, "field 'imgRideSummary'", ImageView.class);
    // The ride summary container has no field and is bound only to its click method.
    view = Utils.findRequiredView(source, R.id.fl_ride_summary, "method 'viewRideSummary'");
    rideSummaryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewRideSummary();
      }
    });
  }

  @Override
  public void unbind() {
    FlagDownBookingCompleteActivity target = this.target;
    // A second unbind call throws, because the target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelHeader = null;
    target.lblCollectCash = null;
    target.editRideAmount = null;
    target.txtImgCurrency = null;
    target.txtNote = null;
    target.btnSubmit = null;
    target.btnRideSummary = null;
    target.lblRequestPayment = null;
    target.lblPaymentCollected = null;
    target.dividerRequestPayment = null;
    target.imgRideSummary = null;

    // Detaching the listeners stops the views from calling back into the destroyed activity.
    btnSubmitView.setOnClickListener(null);
    btnSubmitView = null;
    requestPaymentView.setOnClickListener(null);
    requestPaymentView = null;
    rideSummaryView.setOnClickListener(null);
    rideSummaryView = null;
  }
}
