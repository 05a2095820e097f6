package com.caltelin.driverapp.common.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.caltelin.ApplicationClass;

/**
 * The parent of the app's screens: an AppCompat activity with access to the application's state.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public ApplicationClass getApplicationInstance() {
        return (ApplicationClass) getApplication();
    }
}
