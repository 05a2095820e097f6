package com.caltelin.driverapp.common.activities;

import android.os.Bundle;
import android.view.View;

import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;

/**
 * Says that there is no internet connection. Retry closes it once the connection is back.
 */
public class NoNetworkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FunctionUtils.isInternetConnected(NoNetworkActivity.this)) {
                    finish();
                } else {
                    UIStyleUtils.showShortLengthToast(NoNetworkActivity.this, getString(R.string.no_network_message));
                }
            }
        });
    }
}
