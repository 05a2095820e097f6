/*
 * Exercises a flag-down ride from the home screen's button to the completion screen, its fare, and
 * the card payment through the SumUp login and checkout screens, against StubBackend and
 * SumUpRoutes. completeScreen walks through login and the ride's start and end. answer builds each
 * screen that the completion screen starts for a result and hands that result back to it. setUp
 * seeds a current shift and Available status, logs out of SumUp, makes the next checkout answer
 * FAILED and clears the static SumUpWebService instance, so each test starts without a SumUp
 * login.
 */
package com.caltelin.driverapp.bookings.activities;

import static com.caltelin.TestSupport.app;
import static com.caltelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.bookings.network.BookingsAPI;
import com.caltelin.driverapp.sumup.SumUpPaymentService;
import com.caltelin.stubs.backend.StubBackend;
import com.caltelin.stubs.backend.SumUpRoutes;
import com.excel.cab9.driversapp.R;
import com.google.gson.JsonObject;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.ui.SumUpCheckoutActivity;
import com.sumup.merchant.reader.ui.SumUpLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

/** Flag-down ride from the home screen's button, its fare and the card payment through the SumUp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlagDownBookingTest {
    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // Seeds a current shift in the mobile state the back end serves at login.
        JsonObject shift = new JsonObject();
        shift.addProperty("ShiftStart", "2026-01-01T09:00:00.0000000Z");
        shift.addProperty("EstimatedShiftEnd", "2026-01-01T18:00:00+00:00");
        backend.state.mobileState.add("CurrentShift", shift);
        backend.state.mobileState.addProperty("DriverStatus", "Available");
        SumUpAPI.logout();
        nextCheckout("FAILED");
        // Setting the static INSTANCE field to null through reflection keeps an object left by an
        // earlier test from being reused.
        Field instance = Class.forName("com.caltelin.driverapp.sumup.SumUpWebService").getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void endedRideShowsFareAndSubmitsTypedAmount() throws Exception {
        FlagDownBookingCompleteActivity done = completeScreen();
        EditText amount = done.findViewById(R.id.edit_ride_amount);
        String id = done.rideFlowDetails.getId();
        // The amount field is prefilled with the booking's stored cost at two decimals, read back
        // from the bookings API.
        assertEquals(String.format(Locale.US, "%.2f", storedCost(id)), amount.getText().toString());

        amount.setText("12.50");
        done.findViewById(R.id.btnSubmit).performClick();
        waitFor(done::isFinishing);
        assertEquals("The fare has been updated.", ShadowToast.getTextOfLatestToast());
        // The typed 12.50 must be stored as 12.5.
        assertEquals(12.5, storedCost(id), 0);
    }

    @Test
    public void requestPaymentRefusesInvalidAndSmallAmounts() {
        FlagDownBookingCompleteActivity done = completeScreen();
        // An empty, zero or non-numeric amount gives the same invalid-amount toast.
        for (String typed : new String[]{"", "0", "abc"}) {
            requestPayment(done, typed);
            assertEquals("Please enter valid amount!", ShadowToast.getTextOfLatestToast());
        }
        // 0.99 parses but is below the £1.0 minimum, so a different toast appears and no payment
        // screen is started.
        requestPayment(done, "0.99");
        assertEquals("Minimum amount should be \u00a31.0", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(done).peekNextStartedActivity());
    }

    @Test
    public void oneMissingCredentialHidesPaymentLabels() {
        // Removing a single credential from SumupDetails is enough to make card payment
        // unavailable.
        backend.state.mobileState.getAsJsonObject("SumupDetails").remove("ClientSecret");
        FlagDownBookingCompleteActivity done = completeScreen();
        assertFalse(SumUpPaymentService.isAvailable(app()));
        assertEquals(View.GONE, done.findViewById(R.id.lbl_request_payment).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.lbl_payment_collected).getVisibility());
    }

    @Test
    public void cardPaymentLogsInChecksOutAndReportsPaidAmount() throws Exception {
        FlagDownBookingCompleteActivity done = completeScreen();
        requestPayment(done, "12.30");
        // With no SumUp login yet, the login screen comes first and the token call uses the
        // password grant, leaving a refresh token in SumUp's preferences.
        answer(done, SumUpLoginActivity.class);
        assertEquals(Arrays.asList("password"), SumUpRoutes.get().grants);
        assertTrue(refreshToken().startsWith("sumup-refresh-"));

        Intent checkout = answer(done, SumUpCheckoutActivity.class);
        // The typed 12.30 reaches checkout as the total "12.3", in GBP.
        assertEquals("12.3", checkout.getStringExtra(SumUpCheckoutActivity.EXTRA_TOTAL));
        assertEquals("GBP", checkout.getStringExtra(SumUpCheckoutActivity.EXTRA_CURRENCY));
        // The checkout answers FAILED, as set in setUp, so the request label stays available for
        // another try.
        assertEquals("Transaction failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, done.findViewById(R.id.lbl_request_payment).getVisibility());

        nextCheckout("SUCCESSFUL");
        requestPayment(done, "12.30");
        answer(done, SumUpCheckoutActivity.class);
        // After SUCCESSFUL, the collected label replaces the request label and the amount can no
        // longer be edited.
        assertEquals(View.VISIBLE, done.findViewById(R.id.lbl_payment_collected).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.lbl_request_payment).getVisibility());
        assertFalse(done.findViewById(R.id.edit_ride_amount).isEnabled());
        // The payment report reaches the server asynchronously; its body carries the status,
        // amount, booking id and driver id.
        waitFor(() -> SumUpRoutes.get().payments.size() == 1);
        JsonObject paid = SumUpRoutes.get().payments.get(0);
        assertEquals("success", paid.get("Status").getAsString());
        assertEquals("12.3", paid.get("Amount").getAsString());
        assertEquals(done.rideFlowDetails.getId(), paid.get("BookingId").getAsString());
        assertEquals(backend.state.driver.get("id").getAsString(), paid.get("InCarPaymentDriverIdentifierId").getAsString());
    }

    @Test
    public void paymentOnScreenGivenOnlyTheFlagDownReportsItsIdAndAmountStaysLockedAfterRotation() throws Exception {
        // Builds a second completion screen from the flag_down_complete extra alone, to check that
        // the payment report then carries the flag-down's id.
        Intent onlyFlagDown = new Intent(app(), FlagDownBookingCompleteActivity.class)
                .putExtra("flag_down_complete", completeScreen().flagDownBookingComplete);
        ActivityController<FlagDownBookingCompleteActivity> screen = Robolectric.buildActivity(FlagDownBookingCompleteActivity.class, onlyFlagDown).setup();
        nextCheckout("SUCCESSFUL");
        requestPayment(screen.get(), "12.30");
        answer(screen.get(), SumUpLoginActivity.class);
        answer(screen.get(), SumUpCheckoutActivity.class);
        waitFor(() -> SumUpRoutes.get().payments.size() == 1);
        assertEquals(screen.get().flagDownBookingComplete.getId(), SumUpRoutes.get().payments.get(0).get("BookingId").getAsString());

        // Recreating the screen stands for a rotation; the collected label and locked amount must
        // survive it.
        screen.recreate();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lbl_payment_collected).getVisibility());
        assertFalse(screen.get().findViewById(R.id.edit_ride_amount).isEnabled());
    }

    @Test
    public void checkoutWithoutLoginFetchesTokenAgainAndPendingCountsAsPaid() throws Exception {
        FlagDownBookingCompleteActivity done = completeScreen();
        requestPayment(done, "12.50");
        answer(done, SumUpLoginActivity.class);
        String first = refreshToken();
        // Logging out after the first token fetch sends the checkout back without a login, so a
        // token is fetched again with the refresh_token grant and a new refresh token is stored.
        SumUpAPI.logout();
        answer(done, SumUpCheckoutActivity.class); // result code 8, no transaction info
        answer(done, SumUpLoginActivity.class);
        assertEquals(Arrays.asList("password", "refresh_token"), SumUpRoutes.get().grants);
        assertNotEquals(first, refreshToken());

        // A PENDING checkout shows its own toast but is reported to the server as success.
        nextCheckout("PENDING");
        answer(done, SumUpCheckoutActivity.class);
        assertEquals("Payment pending", ShadowToast.getTextOfLatestToast());
        waitFor(() -> SumUpRoutes.get().payments.size() == 1);
        assertEquals("success", SumUpRoutes.get().payments.get(0).get("Status").getAsString());
    }

    @Test
    public void rideSummaryOpensBookingDetails() {
        FlagDownBookingCompleteActivity done = completeScreen();
        done.findViewById(R.id.fl_ride_summary).performClick();
        // started skips other intents until the details screen's intent appears, and that intent
        // builds BookingDetailsActivity.
        Activity details = Robolectric.buildActivity(BookingDetailsActivity.class, started(done, BookingDetailsActivity.class)).setup().get();
        assertEquals("Ride summary", ((TextView) details.findViewById(R.id.txt_booking_details_title)).getText().toString());
        assertEquals("From: Street hail", ((TextView) details.findViewById(R.id.txt_pickup_address)).getText().toString());
    }

    /** Test code alone sets what the stand-in's next checkout answers (it answers FAILED by itself). */
    private static void nextCheckout(String status) throws Exception {
        Field next = SumUpCheckoutActivity.class.getDeclaredField("sNextStatus");
        next.setAccessible(true);
        next.set(null, status);
    }

    /** Logs in, taps flag-down on the home screen, starts and ends the ride: the completion screen. */
    private static FlagDownBookingCompleteActivity completeScreen() {
        Activity main = TestSupport.loginToMain().get();
        main.findViewById(R.id.btn_flagDown).performClick();
        Activity ride = Robolectric.buildActivity(FlagDownBookingActivity.class, started(main, FlagDownBookingActivity.class)).setup().get();
        ride.findViewById(R.id.btn_start_flag_down).performClick();
        View end = ride.findViewById(R.id.btn_end_flag_down);
        // Waits until the end button is visible before tapping it.
        waitFor(() -> end.getVisibility() == View.VISIBLE);
        end.performClick();
        return Robolectric.buildActivity(FlagDownBookingCompleteActivity.class, started(ride, FlagDownBookingCompleteActivity.class)).setup().get();
    }

    private static void requestPayment(Activity done, String amount) {
        ((EditText) done.findViewById(R.id.edit_ride_amount)).setText(amount);
        done.findViewById(R.id.lbl_request_payment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the stand-in screen the host started for a result and hands its answer back. */
    private static Intent answer(Activity host, Class<? extends Activity> screen) {
        Intent request = started(host, screen);
        // Setting up the screen with the host's request intent runs it to its result, and that
        // result code and intent are delivered back to the host.
        Activity standIn = Robolectric.buildActivity(screen, request).setup().get();
        shadowOf(host).receiveResult(request, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** Waits for the host to start the screen, skipping other started intents. */
    private static Intent started(Activity host, Class<?> screen) {
        // A one-element array lets the lambda pass the found intent out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each pass consumes started intents, and those that do not match are discarded, so a
            // later call cannot find them.
            for (Intent next; (next = shadowOf(host).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Double storedCost(String id) throws Exception {
        // Reads the booking straight from the back end with a synchronous call and the stored
        // bearer token.
        return app().getDriverRetrofitInstance(BookingsAPI.class).getBookingDetails("Bearer " + app().getAccessToken(), id).execute().body().getActualCost();
    }

    private static String refreshToken() {
        // Reads the refresh token that the SumUp library keeps in its own preferences file.
        return app().getSharedPreferences("summup::prefs", Context.MODE_PRIVATE).getString("prefKeyRefreshToken", null);
    }
}
