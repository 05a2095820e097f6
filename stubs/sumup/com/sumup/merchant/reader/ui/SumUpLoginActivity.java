// Stand-in for the SumUp card-reader SDK's login screen (com.sumup.merchant.reader), which no
// registry serves. SumUpAPI.openLoginActivity decides the login; this screen finishes at once
// and hands that answer ("smp-result-code", "smp-message") back to the caller.
package com.sumup.merchant.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SumUpLoginActivity extends Activity {
    private static final String RESULT_CODE = "smp-result-code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        setResult(result.getIntExtra(RESULT_CODE, 0) == 1 ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
