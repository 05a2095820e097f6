/*
 * Callback fired when AsyncUpdateSumUpPaymentStatus finishes, whatever the outcome.
 */
package com.caltelin.driverapp.sumup;

public interface OnSumUpPaymentStatusUpdateListener {
    void onSumUpPaymentStatusUpdate();
}
