// Stand-in for the SumUp card-reader SDK's checkout screen (com.sumup.merchant.reader), which no
// registry serves. There is no card reader and no payment service here, so a checkout answers
// unpaid: a TransactionInfo with status FAILED. Nothing here can answer otherwise; only test code
// may make the next checkout answer SUCCESSFUL or PENDING, by writing sNextStatus. It finishes at once with the result extras the
// app reads: "smp-result-code", "smp-message" and "tx-info".
package com.sumup.merchant.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.models.TransactionInfo;

public class SumUpCheckoutActivity extends Activity {
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_TITLE = "title";

    private static final String FAILED = "FAILED";
    private static final int RESULT_CODE_SUCCESSFUL = 1;
    private static final int RESULT_CODE_TRANSACTION_FAILED = 2;
    private static final int RESULT_CODE_NOT_LOGGED_IN = 8;

    // The status the next checkout answers; used once, then FAILED again.
    private static String sNextStatus = FAILED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (!SumUpAPI.isLoggedIn()) {
            result.putExtra("smp-result-code", RESULT_CODE_NOT_LOGGED_IN);
            result.putExtra("smp-message", "Not logged in");
            setResult(RESULT_CANCELED, result);
            finish();
            return;
        }
        String status = sNextStatus;
        sNextStatus = FAILED;
        boolean paid = "SUCCESSFUL".equals(status) || "PENDING".equals(status);
        TransactionInfo info = new TransactionInfo(status, getIntent().getStringExtra(EXTRA_TOTAL), getIntent().getStringExtra(EXTRA_CURRENCY));
        result.putExtra("smp-result-code", paid ? RESULT_CODE_SUCCESSFUL : RESULT_CODE_TRANSACTION_FAILED);
        result.putExtra("smp-message", paid ? "Transaction successful" : "Transaction failed");
        result.putExtra("tx-info", info);
        setResult(paid ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
