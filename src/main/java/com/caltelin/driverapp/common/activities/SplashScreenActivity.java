/*
 * Launch screen that first applies the saved or system day/night theme and then decides where to
 * go next. If it starts with extras while the main screen is already running, it passes those
 * extras to MainActivity under "notification_intent" right away. Otherwise it waits two seconds on
 * a handler, then opens LoginActivity with the same extras and finishes itself. The theme choice
 * is kept in shared preferences under "app_theme".
 */
package com.caltelin.driverapp.common.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;

import timber.log.Timber;

public class SplashScreenActivity extends BaseActivity {
    SharedPreferencesRepository mPreferencesRepository;
    /**
     * Delay in milliseconds before moving on to the login screen, so 2000 means two seconds.
     */
    final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper. onDestroy empties it.
     */
    final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds content, or Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        mPreferencesRepository = getApplicationInstance().getSharedPrefsInstance();
        try {
            // Runs before either branch, so the night mode is already set when the next screen
            // starts.
            setUIMode();
            Timber.d("is app running:" + getApplicationInstance().isMainActivityRunning);
            Bundle extras = getIntent().getExtras();
            // The shortcut needs both conditions. With no extras, the normal splash path runs even
            // if MainActivity is up. CLEAR_TOP brings an existing MainActivity to the top instead
            // of stacking another one.
            if (extras != null && getApplicationInstance().isMainActivityRunning) {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("notification_intent", extras);
                startActivity(i);
                return;
            }

            showSplash(extras);
            UIStyleUtils.adjustFontScale(this, new Configuration(getResources().getConfiguration()));
        } catch (Exception e) {
            Timber.i(e);
        }

    }

    private void showSplash(Bundle extras) {
        try {
            // The delayed jump goes through splashHandler so that onDestroy can cancel it. Calling
            // finish() after startActivity removes the splash from the back stack.
            splashHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    i.putExtra("notification_intent", extras);
                    startActivity(i);
                    finish();
                }
            }, SPLASH_DISPLAY_LENGTH);
        } catch (Resources.NotFoundException e) {
            Timber.i(e);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, so a splash destroyed within
        // the two seconds never opens LoginActivity.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setUIMode() {
        try {
            // When the stored theme is empty, the system setting decides. Night stores "dark" and
            // switches AppCompat to night mode. Day stores "light" but leaves the mode alone. An
            // undefined night flag stores nothing, so the check runs again on the next launch.
            if (mPreferencesRepository.getStringValue("app_theme").equals("")) {
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (nightModeFlags) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        mPreferencesRepository.setStringValue("app_theme", "dark");
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        mPreferencesRepository.setStringValue("app_theme", "light");
                        break;
                }
            } else {
                // A stored value other than dark, light or auto leaves the default night mode
                // untouched.
                if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals(ClassConstants.APP_THEME_DARK)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals(ClassConstants.APP_THEME_LIGHT)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals(ClassConstants.APP_THEME_AUTO)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }
}
