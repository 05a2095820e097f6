// Stand-in for the SumUp card-reader SDK (com.sumup.merchant.reader), which no registry serves.
// Only the members the app calls. The three screens are plain stand-in activities in
// com.sumup.merchant.reader.ui that finish with the result extras the app reads.
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import com.sumup.merchant.reader.ui.SumUpCheckoutActivity;
import com.sumup.merchant.reader.ui.SumUpLoginActivity;
import com.sumup.merchant.reader.ui.SumUpSettingsActivity;

public class SumUpAPI {
    private static final String RESULT_CODE = "smp-result-code";
    private static final String MESSAGE = "smp-message";
    private static final int RESULT_CODE_SUCCESSFUL = 1;
    private static final int RESULT_CODE_ERROR = 2;

    private static boolean sLoggedIn = false;

    public static boolean isLoggedIn() {
        return sLoggedIn;
    }

    /**
     * The real SDK wakes the card reader here; the stand-in has no reader to wake.
     */
    public static void prepareForCheckout() {
    }

    public static void logout() {
        sLoggedIn = false;
    }

    /**
     * A non-empty access token logs in (result code 1) and keeps isLoggedIn() true until logout();
     * anything else is refused. The login screen hands the answer back to the caller.
     */
    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(activity, SumUpLoginActivity.class);
        if (login.accessToken != null && !login.accessToken.isEmpty()) {
            sLoggedIn = true;
            intent.putExtra(RESULT_CODE, RESULT_CODE_SUCCESSFUL);
            intent.putExtra(MESSAGE, "Logged in");
        } else {
            intent.putExtra(RESULT_CODE, RESULT_CODE_ERROR);
            intent.putExtra(MESSAGE, "Invalid access token");
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(activity, SumUpCheckoutActivity.class);
        intent.putExtra(SumUpCheckoutActivity.EXTRA_TOTAL, payment.total == null ? null : payment.total.toPlainString());
        intent.putExtra(SumUpCheckoutActivity.EXTRA_CURRENCY, payment.currency == null ? null : payment.currency.name());
        intent.putExtra(SumUpCheckoutActivity.EXTRA_TITLE, payment.title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openPaymentSettingsActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SumUpSettingsActivity.class), requestCode);
    }
}
