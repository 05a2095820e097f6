/*
 * Tests push handling: DriverFirebaseMessagingService receives a message and the
 * FCMDataHandlerWorker it enqueues acts on the type. `push` builds a message with title, body and
 * optional type and payload, hands it to a new service, then idles the main looper. With the test
 * WorkManager on a SynchronousExecutor, the worker has run by the time `push` returns. Results are
 * read from the started-activity queue, toasts, the MediaPlayer creation count, the backend's
 * state, badges, and notifications posted while the app is backgrounded. `nextAlert` and
 * `clearStarted` consume that queue in order, so each check must follow the push that caused it.
 */
package com.caltelin.driverapp.common.services;

import static com.caltelin.TestSupport.app;
import static com.caltelin.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.*;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.bookings.activities.RideFlowActivity;
import com.caltelin.driverapp.bookings.adapters.JobPoolListAdapter;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.JobPoolBidding;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.network.BiddingsAPI;
import com.caltelin.driverapp.common.activities.AlertDialogActivity;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.activities.SplashScreenActivity;
import com.caltelin.driverapp.common.models.BookingOfferInterfaceModel;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Push messages: the messaging service enqueues FCMDataHandlerWorker, which acts on each type. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    static final String OFFER = "{\"BookingId\":\"b104\",\"OfferId\":\"o201\",\"Expires\":\"2030-01-01T10:00:00Z\",\"PickupTime\":12,\"PickupDistance\":3.4}";
    StubBackend backend;
    /**
     * Counts MediaPlayer creations, one per alert sound played.
     */
    int sounds;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // Synchronous, so work enqueued during `push` runs before `push` returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Robolectric plays no media without a length for its source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Each created player adds one to `sounds`.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds++);
        // Clears the offer listener this singleton may still hold from an earlier test.
        BookingOfferInterfaceModel.getInstance().setListener(null);
    }

    @After
    public void tearDown() {
        // Closes the test work database so the next test starts with a fresh one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void foregroundAlertsBannerAndGenericAlert() {
        push("SHIFT_TIMEOUT_ALERT", "Ends", "In 15 min", "{}");
        // One sound played for the alert.
        assertEquals(1, sounds);
        // The alert's intent is used to build the dialog, as the real start would.
        Activity dialog = Robolectric.buildActivity(AlertDialogActivity.class, nextAlert("Ends", "In 15 min")).setup().get();
        assertEquals("Ends", text(dialog, R.id.txt_alert_title));
        assertEquals("In 15 min", text(dialog, R.id.txt_alert_message));
        dialog.findViewById(R.id.btn_alert).performClick();
        // The dialog's button closes it.
        assertTrue(dialog.isFinishing());

        // Unallocated with no ride open shows the generic alert with the message's own title and
        // body.
        push("BOOKING_UNALLOCATED", "Gone", "b101", id("b101"));
        nextAlert("Gone", "b101");
        push("NEW_CHAT_MESSAGE", "Chat", "Hi", id("b101"));
        // A chat message shows only a toast.
        assertEquals("You have a new message.", ShadowToast.getTextOfLatestToast());
        // An unknown type with no payload still gets the generic alert.
        push("SOMETHING_NEW", "Notice", "News", null);
        nextAlert("Notice", "News");
    }

    @Test
    public void shiftClosedMakesDriverOfflineInAppAndOnHome() {
        backend.state.mobileState.addProperty("DriverStatus", "Available");
        JsonObject shift = new JsonObject();
        shift.addProperty("ShiftStart", "2026-01-01T09:00:00Z");
        // An open shift with the driver Available, in place before login so home starts online.
        backend.state.mobileState.add("CurrentShift", shift);
        MainActivity main = TestSupport.loginToMain().get();
        // Cleared so only what the push starts remains.
        clearStarted();

        push("SHIFT_CLOSED_ALERT", "Closed", "By dispatch", "{}");
        assertEquals("Offline", app().getMobileState().getDriverStatus());
        // The offline status is stored in both the mobile state and shared preferences.
        assertEquals("Offline", app().getSharedPrefsInstance().getStringValue("driver_status"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_start).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.chronometer_layout).getVisibility());
        // The location service is told to stop.
        assertEquals("stop_service", shadowOf(app()).getNextStartedService().getAction());
        nextAlert("Closed", "By dispatch");
    }

    @Test
    public void bookingOfferStartsMainOrOpensItsSheetAndIsAnswered() {
        // Logged in, but MainActivity is not running.
        login();
        push("NEW_BOOKING_OFFER", "Offer", "Near you", OFFER);
        // With MainActivity not running, the offer starts it, with the offer details in a Bundle.
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        Bundle data = start.getBundleExtra("notification_intent");
        assertEquals("o201", data.getString("offerId"));
        assertEquals("b104", data.getString("bookingId"));
        assertEquals("2030-01-01T10:00:00Z", data.getString("expires"));
        assertEquals(12, data.getInt("PickupTime"));
        assertEquals(3.4, data.getDouble("PickupDistance"), 0.0);
        assertEquals("new_booking_offer_in_app", data.getString("type"));

        // Starting MainActivity with that intent opens the offer sheet.
        Robolectric.buildActivity(MainActivity.class, start).setup();
        Dialog sheet = offerSheet("b104");
        sheet.findViewById(R.id.btn_offer_accept).performClick();
        waitFor(() -> !sheet.isShowing());
        // Accepting makes the booking current in the backend.
        assertEquals("b104", backend.state.mobileState.getAsJsonObject("CurrentBooking").get("Id").getAsString());

        // MainActivity running: the sheet opens in it.
        push("NEW_BOOKING_OFFER", "Offer", "Other", OFFER.replace("b104", "b105").replace("o201", "o202"));
        offerSheet("b105");
    }

    @Test
    public void newBookingStoresCountOrUpdatesRunningMainBadge() {
        Intent toMain = login();
        push("NEW_BOOKING", "New", "b103", id("b103"));
        // One sound and a toast for the new booking.
        assertEquals(1, sounds);
        assertEquals("A new booking has been allocated to you.", ShadowToast.getTextOfLatestToast());
        SharedPreferencesRepository prefs = app().getSharedPrefsInstance();
        // The count comes from the backend's upcoming list, which has 3 entries.
        waitFor(() -> prefs.getUpcomingBookingCount() == 3);

        prefs.setUpcomingBookingCount(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        TextView badge = main.findViewById(R.id.txt_upcoming_badge);
        assertEquals(View.GONE, badge.getVisibility());
        // With MainActivity running, the push updates the badge rather than only storing the
        // count.
        push("NEW_BOOKING", "New", "b103", id("b103"));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void newBiddingStoresTheWeeksCountOrSetsTheRunningMainsBadgeAndCancelRemovesJob() throws Exception {
        Intent toMain = login();
        // The stand-in's template jobs booked today to today + 6 are archived: of the jobs open from
        // today to today + 7, the 4 seeded ones and the 9 on day 7 stay.
        BiddingsAPI api = app().getRetrofitInstance(BiddingsAPI.class);
        // Archives the first 7 of every 14 ids: i = 1 to 7 and 15 to 21 are archived, 8 to 14 are
        // kept, and so on, 63 of the 120 in all.
        for (int i = 1; i <= 120; i++) {
            if ((i - 1) % 14 < 7) api.setBookingAsArchive("Bearer " + app().getAccessToken(), String.format("jp-%03d", i)).execute();
        }
        SharedPreferencesRepository prefs = app().getSharedPrefsInstance();
        push("NEW_BIDDING", "Job", "Added", id("jp-r1"));
        assertEquals("A new job has been added to the job pool.", ShadowToast.getTextOfLatestToast());
        // Waits for any count, then checks it is exactly 13.
        waitFor(() -> prefs.getJobPoolBookingCount() > 0);
        assertEquals(13, prefs.getJobPoolBookingCount());

        // MainActivity runs and the job pool tab was never shown.
        prefs.setJobPoolBookingCount(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        TextView badge = main.findViewById(R.id.txt_job_pool_badge);
        assertEquals(View.GONE, badge.getVisibility());
        push("NEW_BIDDING", "Job", "Added", id("jp-r1"));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("13", badge.getText().toString());
        // The stored count is set again as well as the badge.
        assertEquals(13, prefs.getJobPoolBookingCount());
        // The job pool tab is opened so its list is loaded before the cancel.
        RecyclerView jobs = showJobPool(main);

        // Bidding cancelled, even in the background: the job leaves the list, nothing is posted.
        assertTrue(jobIds(jobs).contains("jp-r1"));
        background();
        push("CANCEL_BIDDING", "Cancelled", "jp-r1", id("jp-r1"));
        waitFor(() -> !jobIds(jobs).contains("jp-r1"));
        // A cancelled bid posts no notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void rideFlowGetsBookingChangedAndUnallocated() {
        TestSupport.loginToMain();
        // The ride screen shows the stored copy of its booking, from before dispatch changed it.
        app().setRideFlowDetails(new RideFlowDetails(new Gson().fromJson("{Id:'b102',PassengerName:'Amy Stone',BookingStatus:'Allocated'}", BookingDetails.class)));
        Activity rideFlow = Robolectric.buildActivity(RideFlowActivity.class).setup().get();
        assertTrue(text(rideFlow, R.id.txt_passenger_name).contains("Amy Stone"));
        // Cleared so `nextAlert` reads the alert from this push.
        clearStarted();

        push("BOOKING_CHANGED", "Changed", "b102", id("b102"));
        nextAlert("Changed", "b102");
        // The ride screen reloads the booking from the backend, where the passenger has changed.
        waitFor(() -> text(rideFlow, R.id.txt_passenger_name).contains("Ben Carter"));

        // The backend is set to Available so the refresh at the end can be seen.
        backend.state.mobileState.addProperty("DriverStatus", "Available");
        push("BOOKING_UNALLOCATED", "Gone", "b102", id("b102"));
        assertTrue(rideFlow.isFinishing());
        assertEquals("This booking has been unallocated from you.", ShadowToast.getTextOfLatestToast());
        // An unallocation during a ride shows no alert activity, only the toast.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // main_activity_refresh: MainActivity fetches the mobile state again.
        waitFor(() -> "Available".equals(app().getMobileState().getDriverStatus()));
    }

    @Test
    public void backgroundPostsNotificationsThatReopenThroughSplash() {
        ActivityController<MainActivity> main = TestSupport.loginToMain();
        clearStarted();
        // From here the app counts as backgrounded.
        background();
        push("SHIFT_TIMEOUT_ALERT", "Ends", "Soon", "{}");
        // A shift timeout alert posts nothing in the background.
        assertEquals(0, notifications().size());
        // {type, tag the tap carries, payload}
        String[][] cases = {{"SHIFT_CLOSED_ALERT", "SHIFT_CLOSED_ALERT", "{}"}, {"NEW_BOOKING", "NEW_BOOKING", id("b101")},
                {"NEW_BIDDING", "NEW_BIDDING", id("jp-r1")}, {"BOOKING_UNALLOCATED", "NEW_BIDDING", id("b101")},
                {"BOOKING_CHANGED", "BOOKING_CHANGED", id("b101")}, {"NEW_CHAT_MESSAGE", "NEW_CHAT_MESSAGE", id("b101")},
                {"SOMETHING_NEW", "SHIFT_CLOSED_ALERT", null}, {"NEW_BOOKING_OFFER", "NEW_BOOKING_OFFER", OFFER}};
        Intent tap = null;
        for (String[] c : cases) {
            push(c[0], "Title " + c[0], "Body " + c[0], c[2]);
            // Found by its title, since each case posts one more notification.
            Notification posted = notifications().stream().filter(n -> ("Title " + c[0]).equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
            assertEquals("Body " + c[0], posted.extras.getString(Notification.EXTRA_TEXT));
            tap = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
            // `c[0]` names the failing case in the assertion message.
            assertEquals(c[0], c[1], tap.getStringExtra("intent"));
            assertEquals(c[0], c[2], tap.getStringExtra("payload"));
        }
        // One notification per case, none replaced.
        assertEquals(cases.length, notifications().size());
        // Nothing is started while backgrounded.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The tap on the offer: the splash hands the extras to the running MainActivity.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(OFFER, toMain.getBundleExtra("notification_intent").getString("payload"));
        // The running MainActivity gets the extras as a new intent and opens the sheet.
        main.newIntent(toMain);
        offerSheet("b104");
    }

    @Test
    public void offerTappedOnColdStartOpensItsSheetAfterLogin() {
        Intent tap = new Intent(app(), SplashScreenActivity.class).putExtra("intent", "NEW_BOOKING_OFFER").putExtra("payload", OFFER);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        // Advances the looper 2 s so the splash goes on to the login screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Logging in from the splash's intent keeps the offer extras for MainActivity.
        LoginActivity login = TestSupport.login(shadowOf(splash).getNextStartedActivity(), "driver1", "secret1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        offerSheet("b104");
    }

    @Test
    public void typeDispatchIsExactAndPayloadWithoutBookingIdShowsNothing() {
        // For each type that needs a booking, a payload without BookingId and no payload at all
        // both start nothing.
        for (String type : Arrays.asList("NEW_BOOKING_OFFER", "BOOKING_UNALLOCATED", "BOOKING_CHANGED", "CANCEL_BIDDING")) {
            push(type, "T", "B", "{\"OfferId\":\"o201\"}");
            push(type, "T", "B", null);
            assertNull(type, shadowOf(app()).getNextStartedActivity());
        }
        // A message with no type starts nothing.
        push(null, "T", "B", "{}");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Case-sensitive: a lower-case known type is an unknown one (the generic alert).
        push("new_booking", "Lower", "case", id("b101"));
        nextAlert("Lower", "case");
    }

    @Test
    public void workerStoresCountsOnlyForNonEmptyLists() {
        // Built directly; one `doWork` call before the callbacks are called by hand.
        FCMDataHandlerWorker worker = TestWorkerBuilder.from(app(), FCMDataHandlerWorker.class, new SynchronousExecutor()).build();
        worker.doWork();
        SharedPreferencesRepository prefs = app().getSharedPrefsInstance();
        prefs.setUpcomingBookingCount(4);
        prefs.setJobPoolBookingCount(7);
        // Both an empty list and null leave the stored counts as they were.
        for (List none : Arrays.asList(Collections.emptyList(), null)) {
            worker.onSuccessBookingsList(none);
            worker.onSuccessNewBiddingsList(none);
        }
        assertEquals(4, prefs.getUpcomingBookingCount());
        assertEquals(7, prefs.getJobPoolBookingCount());
        // Non-empty lists store their sizes: two bookings give 2, one bid gives 1.
        worker.onSuccessBookingsList(Arrays.asList(new BookingsResponse(), new BookingsResponse()));
        worker.onSuccessNewBiddingsList(Collections.singletonList(new JobPoolBidding()));
        assertEquals(2, prefs.getUpcomingBookingCount());
        assertEquals(1, prefs.getJobPoolBookingCount());
    }

    void push(String type, String title, String body, String payload) {
        // Type and payload are added only when non-null, so tests can send messages without them.
        RemoteMessage.Builder message = new RemoteMessage.Builder("driver").addData("title", title).addData("body", body);
        if (type != null) message.addData("type", type);
        if (payload != null) message.addData("payload", payload);
        // A new service for each message, created before it receives the message.
        Robolectric.buildService(DriverFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        // Idled so main-thread work posted by the handler runs before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String id(String bookingId) {
        // A payload with only a BookingId.
        return "{\"BookingId\":\"" + bookingId + "\"}";
    }

    /** Logs in without starting MainActivity; returns the intent that would start it. */
    static Intent login() {
        LoginActivity login = TestSupport.login("driver1", "secret1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    static Intent nextAlert(String title, String message) {
        // Consumes the next started activity; throws if none was started.
        Intent alert = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(title, alert.getStringExtra("title"));
        assertEquals(message, alert.getStringExtra("message"));
        assertEquals("OK", alert.getStringExtra("button"));
        return alert;
    }

    static Dialog offerSheet(String bookingId) {
        // The newest dialog must be showing and name the booking.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertTrue(((TextView) sheet.findViewById(R.id.txt_offer_booking_id)).getText().toString().contains(bookingId));
        return sheet;
    }

    static RecyclerView showJobPool(MainActivity main) {
        main.findViewById(R.id.tab_job_pool).performClick();
        RecyclerView jobs = main.findViewById(R.id.jobs_list_recyclerView);
        // Waits for the adapter to exist and hold jobs, since the list loads asynchronously.
        waitFor(() -> jobs.getAdapter() != null && jobs.getAdapter().getItemCount() > 0);
        return jobs;
    }

    static List<String> jobIds(RecyclerView jobs) {
        // Ids from the adapter's current list, which reflects removals.
        return ((JobPoolListAdapter) jobs.getAdapter()).getCurrentList().stream().map(JobPoolBidding::getId).collect(Collectors.toList());
    }

    static void background() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        // A cached process counts as the app being in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    static List<Notification> notifications() {
        // Every notification the app has posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static void clearStarted() {
        // Loops until one pass finds both the activity and service queues empty; `||` skips the
        // service read in any pass that took an activity.
        while (shadowOf(app()).getNextStartedActivity() != null || shadowOf(app()).getNextStartedService() != null) {
        }
    }

    static String text(Activity activity, int id) {
        // Throws if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
