/*
 * Shown when the app has no connection; the Retry button closes it once a connection is found
 * again, otherwise the screen stays open.
 */
package com.caltelin.driverapp.common.activities;

import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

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
        // Binding has to follow setContentView so that the @OnClick handler can find btn_retry in
        // the inflated layout.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_retry)
    void retry() {
        // Connectivity is checked again on each press. While still offline, a toast is shown and
        // the activity stays on top.
        if (FunctionUtils.isInternetConnected(this)) {
            finish();
        } else {
            UIStyleUtils.showShortLengthToast(this, getString(R.string.no_network_message));
        }
    }
}
