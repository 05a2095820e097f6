/*
 * Checks the action menu that the home screen's icons open: its web page rows, how an SSL error on
 * those pages is answered, and logging out. The menu is reached either by logging in, tapping an
 * icon and building ActionMenuActivity from the intent the home screen started, or by building it
 * directly once a driver is logged in. The logout test first sets up a running tracker, reported
 * services and a stored SumUp token. It then checks that each is cleared and that a second
 * driver's profile replaces the first.
 */
package com.caltelin.driverapp.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.services.ApplicationService;
import com.caltelin.driverapp.common.services.OfflineLocationTrackerService;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test gets the back end reset in setUp and the SumUp service cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionMenuTest {

    /**
     * Its state is edited later to change what the next driver receives.
     */
    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // SumUpWebService keeps the preferences of the application it was first built with.
        Field instance = Class.forName("com.caltelin.driverapp.sumup.SumUpWebService").getDeclaredField("INSTANCE");
        // The static INSTANCE field is cleared by reflection, so the next use builds the service
        // again with this test's application.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Logs in, taps the home screen's menu or chat icon and starts the menu it opens (with the slide animation). */
    public static ActionMenuActivity openMenu(int icon) {
        // The icon must start ActionMenuActivity with the slide-in transition; the activity is
        // then built from that intent, because Robolectric records a start without launching it.
        MainActivity main = TestSupport.loginToMain().get();
        main.findViewById(icon).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActionMenuActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.anim.slide_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        return Robolectric.buildActivity(ActionMenuActivity.class, intent).setup().get();
    }

    /** Taps a menu row; returns the intent of the screen it opens, if any. */
    public static Intent tap(ActionMenuActivity menu, int position) {
        // performItemClick goes through the list's item click listener, as a real tap on that row
        // would.
        shadowOf((ListView) menu.findViewById(R.id.action_menu_list)).performItemClick(position);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void termsPrivacyAndAboutLoadTheirPagesAndSslErrorsNeverLoad() {
        ActionMenuActivity menu = openMenu(R.id.menu_img);
        // Force-dark itself is not observable here: androidx.webkit 1.4.0 sets it through the
        // WebView APK, which Robolectric lacks; the pages must still load with the dark theme stored.
        TestSupport.app().getSharedPrefsInstance().setStringValue(ClassConstants.APP_THEME, ClassConstants.APP_THEME_DARK);
        String[] pages = {"https://www.operator.example/terms-and-conditions", "https://www.operator.example/privacy-policy",
                "https://www.operator.example/"};
        // Rows 2, 3 and 4 must open these three pages in order; web keeps the last one, the about
        // page, for the SSL checks.
        WebViewActivity web = null;
        for (int i = 0; i < pages.length; i++) {
            web = Robolectric.buildActivity(WebViewActivity.class, tap(menu, 2 + i)).setup().get();
            assertEquals(pages[i], shadowOf(web.webView).getLastLoadedUrl());
        }

        // An SSL error tells the driver and never goes on to the page, whichever button is tapped.
        List<String> answers = new ArrayList<>();
        // Records every answer given to the handler, so the test can see whether proceed was ever
        // called.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("continue");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Each button is tried on a fresh SSL error, and idling after the click runs whatever the
        // dialog posted.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            shadowOf(web.webView).getWebViewClient().onReceivedSslError(web.webView, handler,
                    new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, pages[2]));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two errors give two cancels and no proceed.
        assertEquals(Arrays.asList("cancel", "cancel"), answers);
    }

    @Test
    public void logOutStopsTrackingForgetsTheDriverAndTheNextDriverSeesTheirOwnProfile() throws Exception {
        MainActivity main = TestSupport.loginToMain().get();
        // Starting work sends ApplicationService its start-location intent, which the test waits
        // for.
        main.findViewById(R.id.textView_start).performClick();
        TestSupport.waitFor(() -> TestSupport.startedService(ApplicationService.class, ClassConstants.START_LOCATION_SERVICE) != null);
        // The online tracker runs with a login that has expired since.
        TestSupport.expireLogin();
        SharedPreferencesRepository preferences = TestSupport.app().getSharedPrefsInstance();
        // The service is built from that same intent and started, so it is live when the driver
        // logs out.
        ServiceController<ApplicationService> online = Robolectric.buildService(ApplicationService.class,
                TestSupport.startedService(ApplicationService.class, ClassConstants.START_LOCATION_SERVICE)).create().startCommand(0, 1);
        // Both trackers are reported as running, so logout finds them to stop.
        shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(
                running(ApplicationService.class), running(OfflineLocationTrackerService.class)));
        SharedPreferences sumUp = TestSupport.app().getSharedPreferences("summup::prefs", Context.MODE_PRIVATE);
        // A stored SumUp refresh token that logout must remove.
        sumUp.edit().putString("prefKeyRefreshToken", "refresh-1").commit();

        ActionMenuActivity menu = Robolectric.buildActivity(ActionMenuActivity.class).setup().get();
        // Row 5 is logout: it must open LoginActivity, finish the menu and clear the stored login.
        Intent next = tap(menu, 5);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(menu.isFinishing());
        assertEquals("", preferences.getStringValue(ClassConstants.loginResponse));
        assertFalse(preferences.getBooleanValue(ClassConstants.isLoggedIn));
        assertFalse(sumUp.contains("prefKeyRefreshToken"));
        // Both trackers are stopped and the alarm that restarts the online one is gone.
        assertEquals(OfflineLocationTrackerService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // A fix that reaches the service before it stops cannot log the driver in again.
        Location fix = new Location("fused");
        // The late location reaches the live service; after settling, isLoggedIn must still be
        // false.
        online.get().onLocationChanged(fix);
        TestSupport.settle();
        assertFalse(preferences.getBooleanValue(ClassConstants.isLoggedIn));
        // Logout also sent a stop intent; delivering it must make the service stop itself, and
        // after it is destroyed no SEND_LOCATION socket event may have been recorded.
        Intent stop = TestSupport.startedService(ApplicationService.class, ClassConstants.STOP_LOCATION_SERVICE);
        assertNotNull(stop);
        online.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(online.get()).isStoppedBySelf());
        online.destroy();
        assertTrue(backend.state.socketEvents.stream().noneMatch(event -> event.get("event").getAsString().equals("SEND_LOCATION")));

        // The next driver sees their own initial, name and mobile.
        backend.state.driver.addProperty("userName", "driver2");
        backend.state.driver.addProperty("name", "Priya Shah");
        backend.state.profile.addProperty("Firstname", "Priya");
        backend.state.profile.addProperty("Mobile", "07700900456");
        // With ImagePath removed from the second profile, the initial view is expected to be
        // visible and to show P.
        backend.state.profile.remove("ImagePath");
        // Earlier started activities are cleared so they are not mixed with those of the second
        // login.
        shadowOf(TestSupport.app()).clearNextStartedActivities();
        MainActivity second = TestSupport.loginToMain("driver2", "secret1").get();
        // Waits for the profile fetch before the header is read.
        TestSupport.waitFor(() -> TestSupport.app().getDriverProfile() != null);
        TextView initial = second.findViewById(R.id.textView_profileImg);
        assertEquals(View.VISIBLE, initial.getVisibility());
        assertEquals("P", initial.getText().toString());
        ActionMenuActivity secondMenu = Robolectric.buildActivity(ActionMenuActivity.class).setup().get();
        // Row 0 shows the profile, which must carry the second driver's first name and mobile.
        tap(secondMenu, 0);
        assertEquals("Priya", ((TextView) secondMenu.findViewById(R.id.txt_fName)).getText().toString());
        assertEquals("07700900456", ((TextView) secondMenu.findViewById(R.id.edit_mobile)).getText().toString());
    }

    /**
     * Builds running-service info with only the component set, which is all the logout check is
     * given.
     */
    private static ActivityManager.RunningServiceInfo running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(TestSupport.app(), service);
        return info;
    }
}
