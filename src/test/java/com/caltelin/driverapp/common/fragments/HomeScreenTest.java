/*
 * Robolectric tests of MainActivity's home screen against the StubBackend from TestSupport: going
 * online, the shift timer, the shift end picker, the avatar, the status overlays and the
 * per-status layout. Tests seed the backend's `mobileState` JSON before logging in, then drive
 * views and check both the screen and what the backend stored. `mainAfterLogin` lets a test change
 * device services after login but before MainActivity starts. `picker` and `submit` drive
 * ShiftEndTimePickerFragment. `picker` returns null once the fragment is gone, so tests wait on
 * that to know a submit was accepted.
 */
package com.caltelin.driverapp.common.fragments;

import static com.caltelin.TestSupport.app;
import static com.caltelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.activities.NoNetworkActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.services.ApplicationService;
import com.caltelin.driverapp.profile.models.DriverProfile;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;
import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** Home screen: going online, the shift timer, the shift end time, the avatar and the status screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Shared with TestSupport; tests write `state.mobileState` to set what the app receives and
     * read it back to see what the app sent.
     */
    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // Granted before each test so the screens that check fine location do not stop at a
        // missing permission.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void goOnlineStartsShiftTimerServiceAndShiftEndDialogOnce() {
        MainActivity main = TestSupport.loginToMain().get();
        HomeFragment home = home(main);
        main.findViewById(R.id.textView_start).performClick();
        // Going online is asynchronous, so the test waits for the timer row rather than asserting
        // straight after the click.
        waitFor(() -> main.findViewById(R.id.chronometer_layout).getVisibility() == View.VISIBLE);
        // The backend's status changed, so the start tap reached it and was not only a local UI
        // switch.
        assertEquals("Available", backend.state.mobileState.get("DriverStatus").getAsString());
        // Robolectric never shows the window; once shown, the chronometer ticks.
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // The pattern accepts zero to nine elapsed seconds, allowing for time passing between
        // going online and the read.
        assertTrue(home.chronometer.getText().toString().matches("00:00:0\\d"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_flagDown).getVisibility());
        // `serviceStarted` drains the started-service queue, so it must run before anything else
        // reads that queue.
        assertTrue(serviceStarted(ApplicationService.class));
        picker(main).getView().findViewById(R.id.img_close).performClick();
        waitFor(() -> picker(main) == null);

        // Dispatch closes the shift; going online again in the same login opens no dialog.
        backend.state.mobileState.addProperty("DriverStatus", "Offline");
        backend.state.mobileState.addProperty("TenantFlagDownConfig", false);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(ClassConstants.BROADCAST_ACTION).putExtra("broadcast_intent", "shift_closed"));
        waitFor(() -> main.findViewById(R.id.textView_start).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.textView_start).performClick();
        waitFor(() -> main.findViewById(R.id.chronometer_layout).getVisibility() == View.VISIBLE);
        assertNull(picker(main));
        assertEquals(View.GONE, main.findViewById(R.id.btn_flagDown).getVisibility());
    }

    @Test
    public void shiftEndIsCheckedStoredAndShownInTheSheet() {
        // January 31 of next year is always in the future, and its day and month are easy to check
        // in the date picker.
        LocalDate jan31 = LocalDate.now().plusYears(1).withMonth(1).withDayOfMonth(31);
        onShift(jan31 + "T10:00:00+00:00");
        MainActivity main = TestSupport.loginToMain().get();
        // Tapping the timer opens the shift sheet; `getLatestDialog` returns it because no other
        // dialog opens in between.
        main.findViewById(R.id.chronometer_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_change_shift_end).performClick();
        waitFor(() -> picker(main) != null);
        ShiftEndTimePickerFragment picker = picker(main);
        // The picker starts from the stored end.
        assertEquals(31, picker.datePicker.getDayOfMonth());
        // DatePicker months are zero-based, so 0 is January.
        assertEquals(0, picker.datePicker.getMonth());

        LocalDateTime now = LocalDateTime.now();
        // One hour back, unless that crosses midnight; then the start of today is used. For
        // example, at 00:30 one hour back is yesterday 23:30, so 00:00 today is used instead and
        // the date stays today.
        LocalDateTime earlier = now.minusHours(1).toLocalDate().equals(now.toLocalDate()) ? now.minusHours(1) : now.toLocalDate().atStartOfDay();
        submit(picker, earlier);
        assertEquals("Please select valid shift end time", ShadowToast.getTextOfLatestToast());
        // Noon two days ahead is always more than 24 hours away.
        submit(picker, now.plusDays(2).withHour(12));
        assertEquals("The shift end time cannot exceed 24 hours.", ShadowToast.getTextOfLatestToast());
        // The current minute is not later than now.
        submit(picker, now);
        assertEquals("Please select valid shift end time", ShadowToast.getTextOfLatestToast());
        // None of the three refused submits changed what the backend holds.
        assertEquals(jan31 + "T10:00:00+00:00", storedEnd());

        // Truncated to the minute because the pickers hold no seconds, so the stored value can
        // equal it exactly.
        LocalDateTime valid = now.plusHours(2).truncatedTo(ChronoUnit.MINUTES);
        submit(picker, valid);
        waitFor(() -> picker(main) == null);
        // Only the wall-clock fields are compared, taken in the zone written in the stored string.
        assertEquals(valid, ZonedDateTime.parse(storedEnd()).toLocalDateTime());
        // The sheet's shift end label updates in place, without reopening.
        assertEquals(valid.format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm")),
                ((TextView) sheet.findViewById(R.id.txt_sheet_shift_end)).getText().toString());

        sheet.findViewById(R.id.btn_change_shift_end).performClick();
        waitFor(() -> picker(main) != null);
        // With no open shift in the backend, a choice that passes the picker's own checks is
        // refused by the backend instead.
        backend.state.mobileState.add("CurrentShift", JsonNull.INSTANCE);
        // A later day within 24 hours passes the checks and reaches the back end.
        submit(picker(main), now.getHour() > 0 ? now.plusDays(1).minusHours(1) : now.plusDays(1).toLocalDate().atStartOfDay());
        waitFor(() -> picker(main) == null);
        // The picker closes even though the backend refused, and the backend's message is shown as
        // a toast.
        assertEquals("There is no open shift.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avatarShowsProfileImageOrInitial() {
        MainActivity main = TestSupport.loginToMain().get();
        ImageView avatar = main.findViewById(R.id.imageView_avatar);
        // Picasso hands over its results in batches, 200 ms later on the looper clock.
        waitFor(() -> {
            // Each poll advances the main looper 300 ms, past Picasso's 200 ms batch delay, until
            // the image arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return avatar.getDrawable() != null;
        });
        // The initial letter is hidden once a profile image is shown.
        assertEquals(View.GONE, main.findViewById(R.id.textView_profileImg).getVisibility());

        // A profile with only a first name and no image, set after login but before MainActivity
        // reads it.
        main = mainAfterLogin(() -> app().setDriverProfile(new Gson().fromJson("{\"Firstname\":\"Daniel\"}", DriverProfile.class)));
        TextView initial = main.findViewById(R.id.textView_profileImg);
        assertEquals(View.VISIBLE, initial.getVisibility());
        // With no image, the first letter of the first name is shown.
        assertEquals("D", initial.getText().toString());
    }

    @Test
    public void statusScreensForNoInternetLocationOffAndNotificationsOff() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network from the moment MainActivity starts.
        MainActivity main = mainAfterLogin(() -> shadowOf(connectivity).setActiveNetworkInfo(null));
        boolean noNetwork = false;
        // Drains every activity the new MainActivity started; any one of them being
        // NoNetworkActivity is enough.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) noNetwork |= String.valueOf(i.getComponent()).contains(NoNetworkActivity.class.getName());
        assertTrue(noNetwork);

        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        main = mainAfterLogin(() -> shadowOf(location).setLocationEnabled(false));
        // With location off, the no-GPS overlay replaces the content.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_gps_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.content_layout).getVisibility());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        main = mainAfterLogin(() -> {
            // Location is switched back on first, because the same shadow LocationManager still
            // has it off from the previous step.
            shadowOf(location).setLocationEnabled(true);
            // The default channel set to IMPORTANCE_NONE is what makes the app treat notifications
            // as off.
            notifications.createNotificationChannel(new NotificationChannel(app().getString(R.string.default_notification_channel_id), "Jobs", NotificationManager.IMPORTANCE_NONE));
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.notifications_off_layout).getVisibility());
        // The back-to-app button hides the notifications overlay and shows the content again.
        main.findViewById(R.id.btn_back_to_app).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.notifications_off_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_layout).getVisibility());
    }

    @Test
    public void chronometerTickShowsElapsedTimeAsHoursMinutesSeconds() {
        // A shift must be open so the home fragment shows the chronometer.
        onShift(null);
        HomeFragment home = home(TestSupport.loginToMain().get());
        long now = System.currentTimeMillis();
        // A base 5000 ms in the past gives five elapsed seconds; the tick is called directly
        // rather than waiting for a real one.
        home.chronometer.setBase(now - 5000);
        home.onChronometerTick(home.chronometer);
        assertEquals("00:00:05", home.chronometer.getText().toString());
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving 01:02:05.
        home.chronometer.setBase(now - 3725000);
        home.onChronometerTick(home.chronometer);
        assertEquals("01:02:05", home.chronometer.getText().toString());
        // 25 hours shows as 25, so hours do not wrap at 24.
        home.chronometer.setBase(now - 25 * 3600000L);
        home.onChronometerTick(home.chronometer);
        assertEquals("25:00:00", home.chronometer.getText().toString());
    }

    @Test
    public void updateUIOnDriverStatusChangeForEachStatus() {
        onShift(null);
        MainActivity main = TestSupport.loginToMain().get();
        HomeFragment home = home(main);
        View start = main.findViewById(R.id.textView_start);
        View flagDown = main.findViewById(R.id.btn_flagDown);

        // Each status sets the status icon and flag-down button; icons are compared by the
        // resource they were created from.
        home.updateUIOnDriverStatusChange("OnBreak");
        assertEquals(R.drawable.ic_status_onbreak, statusIcon(main));
        assertEquals(View.GONE, flagDown.getVisibility());
        home.updateUIOnDriverStatusChange("Available");
        assertEquals(R.drawable.ic_status_online, statusIcon(main));
        assertEquals(View.VISIBLE, flagDown.getVisibility());
        // Each busy status is entered from Available, so the check shows it hiding both buttons
        // that Available had shown.
        for (String status : new String[]{"OnJob", "Clearing"}) {
            home.updateUIOnDriverStatusChange("Available");
            home.updateUIOnDriverStatusChange(status);
            assertEquals(View.GONE, flagDown.getVisibility());
            assertEquals(View.GONE, start.getVisibility());
        }
        // Flag-down also depends on the tenant setting in the app's stored mobile state, not only
        // on the status.
        app().setMobileState(new Gson().fromJson("{\"DriverStatus\":\"Available\",\"TenantFlagDownConfig\":false}", MobileState.class));
        home.updateUIOnDriverStatusChange("Available");
        assertEquals(View.GONE, flagDown.getVisibility());

        home.updateUIOnDriverStatusChange("Offline");
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.chronometer_layout).getVisibility());
        // An unrecognised status gets the same start button as Offline.
        home.updateUIOnDriverStatusChange("Unknown");
        assertEquals(View.VISIBLE, start.getVisibility());
    }

    /**
     * Seeds an open shift with a fixed start and the given end (or a default when null), and marks
     * the driver Available. Must run before login for the app to see it.
     */
    private void onShift(String estimatedEnd) {
        JsonObject shift = new JsonObject();
        shift.addProperty("ShiftStart", "2026-01-01T09:00:00.0000000Z");
        shift.addProperty("EstimatedShiftEnd", estimatedEnd == null ? "2026-01-01T18:00:00+00:00" : estimatedEnd);
        backend.state.mobileState.add("CurrentShift", shift);
        backend.state.mobileState.addProperty("DriverStatus", "Available");
    }

    /** Logs in, changes the device as the test needs, then starts the MainActivity the login opened. */
    private static MainActivity mainAfterLogin(Runnable beforeMain) {
        Activity login = TestSupport.login("driver1", "secret1");
        // Waits until login has queued the intent for MainActivity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Runs between login and MainActivity creation, so MainActivity's first checks see the
        // changed device state.
        beforeMain.run();
        // Starts MainActivity from the login's own intent, so it gets the same extras as a real
        // launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
        return main;
    }

    private static HomeFragment home(MainActivity main) {
        // Found by the tag "home"; the cast fails if another fragment holds that tag.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
    }

    private static ShiftEndTimePickerFragment picker(MainActivity main) {
        // Returns null while the picker is not shown.
        return (ShiftEndTimePickerFragment) main.getSupportFragmentManager().findFragmentByTag("ShiftEndTimePicker");
    }

    private static void pick(ShiftEndTimePickerFragment picker, LocalDateTime time) {
        // Month minus one because DatePicker months are zero-based; seconds are never set.
        picker.datePicker.updateDate(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth());
        picker.timePicker.setHour(time.getHour());
        picker.timePicker.setMinute(time.getMinute());
    }

    private static void submit(ShiftEndTimePickerFragment picker, LocalDateTime time) {
        pick(picker, time);
        // Picks the time, then taps submit; the caller checks the toast or waits for the picker to
        // close.
        picker.getView().findViewById(R.id.btn_submit).performClick();
        waitFor(() -> true);
    }

    private String storedEnd() {
        // Reads what the app last stored in the backend, not what the picker shows.
        return backend.state.mobileState.getAsJsonObject("CurrentShift").get("EstimatedShiftEnd").getAsString();
    }

    private static int statusIcon(MainActivity main) {
        // The resource id the drawable was inflated from, comparable to `R.drawable` ids.
        return shadowOf(((ImageView) main.findViewById(R.id.status_symbol_img)).getDrawable()).getCreatedFromResId();
    }

    private static boolean serviceStarted(Class<?> service) {
        boolean started = false;
        // Drains the queue, so a later call sees only services started after this one.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) started |= i.getComponent().getClassName().equals(service.getName());
        return started;
    }
}
