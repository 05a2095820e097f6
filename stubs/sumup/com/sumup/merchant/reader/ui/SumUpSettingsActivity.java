// Stand-in for the SumUp card-reader SDK's payment settings screen (com.sumup.merchant.reader),
// which no registry serves. There is no card reader to set up: it finishes at once with
// "smp-result-code" 1 and a "smp-message".
package com.sumup.merchant.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SumUpSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("smp-result-code", 1);
        result.putExtra("smp-message", "No card reader settings in the stand-in");
        setResult(RESULT_OK, result);
        finish();
    }
}
