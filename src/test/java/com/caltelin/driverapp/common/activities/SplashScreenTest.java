/*
 * Builds SplashScreenActivity under Robolectric to check its two-second move to LoginActivity and
 * how it picks and stores the app theme. Each test starts from TestSupport.reset(), and the static
 * default night mode is put back after each test.
 */
package com.caltelin.driverapp.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatDelegate;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start: the splash screen, its theme choice and the move to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** The night mode is static; MODE_NIGHT_UNSPECIFIED cannot be set back, so follow the system. */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * The theme is read and written through the app's preferences repository under the key
     * app_theme.
     */
    private static SharedPreferencesRepository prefs() {
        return TestSupport.app().getSharedPrefsInstance();
    }

    @Test
    public void splashOpensLoginAfterTwoSeconds() {
        // The clock is read before setup so the wait counts from creation; if setup moved the
        // clock 5 ms, the idle is 1994 ms, ending at 1999.
        long created = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Showing the window moves the clock on a few ms; count the 2 s from onCreate.
        ShadowLooper.idleMainLooper(created + 1999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        // One millisecond short of two seconds, nothing has started yet.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // The last millisecond starts LoginActivity and finishes the splash.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedDarkThemeSetsNightMode() {
        // A stored dark value must set night mode YES when the splash is created.
        prefs().setStringValue("app_theme", "dark");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void noStoredThemeStoresTheSystemMode() {
        // With no stored theme and the default day configuration, light is stored.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals("light", prefs().getStringValue("app_theme"));

        // Clearing the value and switching to night qualifiers makes the next launch store dark
        // and set night mode.
        prefs().setStringValue("app_theme", "");
        RuntimeEnvironment.setQualifiers("+night");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals("dark", prefs().getStringValue("app_theme"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
