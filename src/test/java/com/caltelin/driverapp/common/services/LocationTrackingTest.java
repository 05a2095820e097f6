/*
 * Tests ApplicationService, the foreground service HomeFragment starts when the driver goes
 * online, against the stub backend's socket server. Each location fix becomes a SEND_LOCATION
 * event. A timer tick sends DRIVER_SHIFT_UPDATE. An expired login is renewed by a silent re-login
 * that replaces the socket. A stop hands tracking to OfflineLocationTrackerService and clears the
 * restart alarm. Moving away from a running wait reports its minutes. `online()` must come before
 * `startService()`, since the service is built from the start_service intent HomeFragment queued.
 * Every service controller is kept in `services` and destroyed after the test, and setUp clears
 * BookingWaitTimeManager's singleton so no wait carries over.
 */
package com.caltelin.driverapp.common.services;

import static com.caltelin.TestSupport.app;
import static com.caltelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.bookings.activities.RideFlowActivity;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.network.BookingsAPI;
import com.caltelin.driverapp.bookings.utils.BookingWaitTimeManager;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.fragments.HomeFragment;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/** ApplicationService with the stand-in's socket server; offline tracker, alarm, wait time. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private StubBackend backend;
    /**
     * Set by `online()`; the tests read its private location fields to see what the service passed
     * on.
     */
    private HomeFragment home;
    /**
     * Each controller built here or in a test; tearDown destroys them all.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** Takes the schedule instead of running it on a wall-clock thread. */
    static class StepTimer extends Timer {
        /**
         * Records only the three-argument `schedule` call; the task runs only when a test calls
         * `task.run()`, and other overloads still go to Timer.
         */
        TimerTask task;
        long delay, period;

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            this.task = task;
            this.delay = delay;
            this.period = period;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // The static `instance` is reset by reflection so each test gets a fresh manager.
        Field instance = BookingWaitTimeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) service.destroy();
    }

    /** Logs in and goes online the way the driver does; HomeFragment then starts the service. */
    private void online() {
        ActivityController<MainActivity> main = TestSupport.loginToMain();
        // Found by type rather than by tag.
        home = (HomeFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFragment).findFirst().get();
        main.get().findViewById(R.id.textView_start).performClick();
        // Waits for HomeFragment to queue the start_service intent that `startService()` later
        // consumes.
        waitFor(() -> TestSupport.startedService(ApplicationService.class, "start_service") != null);
    }

    private ApplicationService startService(Intent intent) {
        ServiceController<ApplicationService> controller = Robolectric.buildService(ApplicationService.class, intent);
        services.add(controller);
        controller.get().timer = new StepTimer();
        ApplicationService service = controller.create().startCommand(0, 1).get();
        // Returns only once the socket is connected, so the next fix can be sent at once.
        waitFor(() -> service.mSocket.connected());
        return service;
    }

    private ApplicationService startService() {
        return startService(TestSupport.startedService(ApplicationService.class, "start_service"));
    }

    private List<JsonObject> events(String name) {
        // Copies the list before streaming, because events may be appended while filtering.
        return new ArrayList<>(backend.state.socketEvents).stream()
                .filter(event -> event.get("event").getAsString().equals(name)).collect(Collectors.toList());
    }

    /**
     * Speed 7.5 and bearing 90 are the values the SEND_LOCATION payload check expects.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(7.5f);
        location.setBearing(90f);
        return location;
    }

    private static Object field(Object target, String name) throws Exception {
        // Reads private fields by reflection; only fields declared on the runtime class itself are
        // found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** A flag-down ride in progress in the stand-in, stored as the app's ride flow. */
    private BookingsAPI rideInProgress() throws Exception {
        BookingsAPI api = app().getDriverRetrofitInstance(BookingsAPI.class);
        String auth = "Bearer " + app().getAccessToken();
        // The backend creates a flag-down booking; its details are then stored as the app's ride
        // flow.
        String id = api.createFlagDownBooking(auth).execute().body().get("Id").getAsString();
        app().setRideFlowDetails(new RideFlowDetails(api.getBookingDetails(auth, id).execute().body()));
        return api;
    }

    private int standInWaitingTime(BookingsAPI api) throws Exception {
        // Reads the waiting time the backend holds for the current ride, not the app's copy.
        return api.getBookingDetails("Bearer " + app().getAccessToken(), app().getRideFlowDetails().getId()).execute().body().getWaitingTime();
    }

    private static void waitedFor(long millis) {
        // Backdates the stored wait start so the wait seems to have run for `millis`; `commit`
        // writes it before the next fix is handled.
        app().getSharedPreferences("booking_wait_time", Context.MODE_PRIVATE).edit()
                .putLong("start_time", System.currentTimeMillis() - millis).commit();
    }

    @Test
    public void startServiceStreamsFixesAndShiftStatus() throws Exception {
        online();
        ApplicationService service = startService();
        // The service runs in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        service.onLocationChanged(fix(51.4545, -0.9781));
        waitFor(() -> events("SEND_LOCATION").size() == 1);
        JsonObject sent = events("SEND_LOCATION").get(0);
        // The event carries the current access token and the payload below.
        assertEquals(backend.state.accessToken, sent.get("token").getAsString());
        assertEquals(JsonParser.parseString("{DriverId:'d1',Latitude:51.4545,Longitude:-0.9781,Speed:7.5,Bearing:90,DeviceId:'device-1'}"),
                sent.get("data"));
        // The same fix is passed on to HomeFragment.
        assertEquals(51.4545, ((Location) field(home, "mCurrentLocation")).getLatitude(), 1e-9);

        StepTimer timer = (StepTimer) service.timer;
        // The shift update is scheduled 4 s after start and then every 60 s.
        assertEquals(4000L, timer.delay);
        assertEquals(60000L, timer.period);
        // One tick run by hand sends one shift update with the driver's status.
        timer.task.run();
        waitFor(() -> events("DRIVER_SHIFT_UPDATE").size() == 1);
        assertEquals("Available", events("DRIVER_SHIFT_UPDATE").get(0).getAsJsonObject("data").get("Status").getAsString());
    }

    @Test
    public void expiredTokenReLogsInSilentlyAndRefusalKeepsTheOldSocket() throws Exception {
        online();
        // The stored login is expired before the service starts, so the first fix needs a
        // re-login.
        TestSupport.expireLogin();
        ApplicationService service = startService();
        String oldToken = backend.state.accessToken;
        Socket oldSocket = service.mSocket;

        // With the password changed, the silent re-login is refused: the token and socket stay and
        // nothing is sent.
        backend.state.driver.addProperty("password", "changed");
        service.onLocationChanged(fix(51.4545, -0.9781));
        TestSupport.settle();
        assertEquals(oldToken, service.accessToken);
        assertSame(oldSocket, service.mSocket);
        assertTrue(events("SEND_LOCATION").isEmpty());

        // With the right password the next fix re-logs in: a new socket replaces the old, which
        // disconnects.
        backend.state.driver.addProperty("password", "secret1");
        service.onLocationChanged(fix(51.4545, -0.9781));
        waitFor(() -> service.mSocket != oldSocket);
        waitFor(() -> !oldSocket.connected());
        assertNotEquals(oldToken, backend.state.accessToken);
        // The new token reaches both the service and the app's stored login.
        assertEquals(backend.state.accessToken, service.accessToken);
        assertEquals(backend.state.accessToken, app().getAccessToken());
        waitFor(() -> service.mSocket.connected());
        // The next fix goes out on the new socket with the new token.
        service.onLocationChanged(fix(51.4546, -0.9781));
        waitFor(() -> events("SEND_LOCATION").size() == 1);
        assertEquals(backend.state.accessToken, events("SEND_LOCATION").get(0).get("token").getAsString());
    }

    @Test
    public void stopSwitchesHomeToTheOfflineTrackerAndTheAlarmRestarts() throws Exception {
        online();
        ApplicationService service = startService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The alarm the service scheduled fires an intent to AlarmReceiver.
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        shadowOf(app()).clearStartedServices();
        // When the alarm fires, the receiver starts the service again.
        new AlarmReceiver().onReceive(app(), fired);
        assertNotNull(TestSupport.startedService(ApplicationService.class, "start_service"));

        // Stopping from home queues stop_service; it is delivered to the same controller as start
        // id 2.
        home.stopLocationService();
        services.get(0).withIntent(TestSupport.startedService(ApplicationService.class, "stop_service")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping also cancels the restart alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        ServiceController<OfflineLocationTrackerService> offline = Robolectric.buildService(OfflineLocationTrackerService.class,
                TestSupport.startedService(OfflineLocationTrackerService.class, "start_service"));
        services.add(offline);
        offline.create().startCommand(0, 1);
        // The location callback is invoked directly, then the main looper is idled so the result
        // reaches HomeFragment.
        offline.get().locationCallbackReference.onLocationResult(LocationResult.create(Collections.singletonList(fix(51.46, -0.97))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51.46, ((Location) field(home, "mOfflineLocation")).getLatitude(), 1e-9);

        // Any action other than start_service stops the service too.
        ApplicationService other = startService(new Intent(app(), ApplicationService.class).setAction("pause"));
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    @Test
    public void movingAwayFromTheWaitSendsItsMinutesAndTakesTheStandInsRide() throws Exception {
        online();
        ApplicationService service = startService();
        BookingsAPI api = rideInProgress();
        // This fix is where the wait will start.
        service.onLocationChanged(fix(51.4500, -0.9700));
        ActivityController<RideFlowActivity> ride = Robolectric.buildActivity(RideFlowActivity.class).setup();
        ride.get().findViewById(R.id.btn_start_wait).performClick();
        // The ride screen is paused and stopped so the wait is ended by the service, not the
        // screen.
        ride.pause().stop();
        RideFlowDetails before = app().getRideFlowDetails();

        // 155 s is 2 min 35 s, and is reported as 3 minutes.
        waitedFor(155_000);
        // About 330 m north of the wait point, which counts as moving away.
        service.onLocationChanged(fix(51.4530, -0.9700));
        TestSupport.settle();
        assertEquals(3, standInWaitingTime(api));
        // The app's ride details are replaced with a new object carrying the backend's minutes.
        assertNotSame(before, app().getRideFlowDetails());
        assertEquals(3, (int) app().getRideFlowDetails().getWaitingTime());
        // The wait has ended.
        assertFalse(BookingWaitTimeManager.getInstance(app()).isWaiting());
        // Back on the ride screen, the wait shows as stopped with the minutes the stand-in stored.
        ride.start().resume();
        assertEquals(ride.get().getString(R.string.bookings_not_waiting_message), ((TextView) ride.get().findViewById(R.id.txt_wait_status)).getText().toString());
        assertEquals("Waiting time: 3 min", ((TextView) ride.get().findViewById(R.id.txt_waiting_time)).getText().toString());

        // A further fix after the wait has ended sends nothing more, so the backend still holds 3.
        service.onLocationChanged(fix(51.4560, -0.9700));
        TestSupport.settle();
        assertEquals(3, standInWaitingTime(api));
    }

    @Test
    public void waitOf2m30sIsNotRoundedUpAndASecondFixWaitsForThePendingUpdate() throws Exception {
        online();
        ApplicationService service = startService();
        BookingsAPI api = rideInProgress();
        // The wait is started directly on the manager rather than from the ride screen.
        BookingWaitTimeManager.getInstance(app()).startWait(new LatLng(51.4500, -0.9700));
        // Exactly 150 s, 2 min 30 s, is reported as 2 minutes.
        waitedFor(150_000);
        service.onLocationChanged(fix(51.4530, -0.9700));
        // The flag is up while the first update is pending.
        assertTrue(service.isWaitingAPICalled);
        // A second fix while the update is pending sends no second update; the flag drops once the
        // update completes.
        service.onLocationChanged(fix(51.4540, -0.9700));
        TestSupport.settle();
        assertEquals(2, standInWaitingTime(api));
        assertFalse(service.isWaitingAPICalled);
    }
}
