package com.caltelin.driverapp.common.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.excel.cab9.driversapp.R;

/**
 * A dialog window that can be opened from the background (a push message): shows the extras
 * "title" and "message"; the button, labelled with the extra "button", closes it.
 */
public class AlertDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        TextView txtTitle = findViewById(R.id.txt_alert_title);
        TextView txtMessage = findViewById(R.id.txt_alert_message);
        Button btnAlert = findViewById(R.id.btn_alert);
        txtTitle.setText(getIntent().getStringExtra("title"));
        txtMessage.setText(getIntent().getStringExtra("message"));
        btnAlert.setText(getIntent().getStringExtra("button"));
        btnAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
