package com.caltelin.driverapp.common.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.excel.cab9.driversapp.R;

/**
 * A dialog window that can be opened from the background (a push message): shows the extras
 * "title" and "message"; the button, labelled with the extra "button", closes it.
 */
public class AlertDialogActivity extends BaseActivity {
    @BindView(R.id.txt_alert_title)
    TextView txtTitle;
    @BindView(R.id.txt_alert_message)
    TextView txtMessage;
    @BindView(R.id.btn_alert)
    Button btnAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        ButterKnife.bind(this);
        txtTitle.setText(getIntent().getStringExtra("title"));
        txtMessage.setText(getIntent().getStringExtra("message"));
        btnAlert.setText(getIntent().getStringExtra("button"));
    }

    @OnClick(R.id.btn_alert)
    void close() {
        finish();
    }
}
