package com.caltelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.network.RetrofitClient;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.appcompat.app.AppCompatDelegate;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the stand-in back end, waiting for answers, logging in through the app. */
public final class TestSupport {
    private TestSupport() {
    }

    public static StubBackend backend() throws Exception {
        reset();
        return StubBackend.start();
    }

    /**
     * Clears the library statics that outlive a test in the same sandbox: ButterKnife's click
     * debounce flag (re-enabled by a post the next test's looper drops) and AppCompat's list of
     * live activities (a night-mode change would recreate earlier tests' activities).
     */
    public static void reset() throws Exception {
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on LoginActivity as the user types it; returns the activity. */
    public static LoginActivity login(String userName, String password) {
        return login(null, userName, password);
    }

    /** The same, on a LoginActivity started with this intent. */
    public static LoginActivity login(Intent intent, String userName, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edit_user_name)).setText(userName);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs the seeded driver in and starts the MainActivity that the login opens. */
    public static ActivityController<MainActivity> loginToMain() {
        return loginToMain("driver1", "secret1");
    }

    public static ActivityController<MainActivity> loginToMain(String userName, String password) {
        Activity login = login(userName, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The last start of the service with this action, or null. */
    public static Intent startedService(Class<?> type, String action) {
        return shadowOf(app()).getAllStartedServices().stream().filter(intent -> action.equals(intent.getAction())
                && type.getName().equals(intent.getComponent().getClassName())).reduce((first, last) -> last).orElse(null);
    }

    /** Waits until every back-end call is answered and its answer handled. */
    public static void settle() {
        OkHttpClient client = (OkHttpClient) RetrofitClient.getRetrofitInstance().getDriverAPIRetrofit().callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
    }

    /** Makes the stored login one that has expired. */
    public static void expireLogin() {
        SharedPreferencesRepository prefs = app().getSharedPrefsInstance();
        JsonObject login = JsonParser.parseString(prefs.getStringValue("login_response")).getAsJsonObject();
        login.addProperty("Expires", "2020-01-01T00:00:00+00:00");
        prefs.setStringValue("login_response", login.toString());
    }

    public static ApplicationClass app() {
        return (ApplicationClass) RuntimeEnvironment.getApplication();
    }
}
