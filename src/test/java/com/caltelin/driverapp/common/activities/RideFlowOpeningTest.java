/*
 * Checks that a mobile-state refresh with a current booking starts RideFlowActivity with that
 * booking's details, and that building MainActivity again passes the same details object. An offer
 * is accepted through BookingsAPI directly, the refresh broadcast is sent, and the started
 * activities are then searched for the ride flow.
 */
package com.caltelin.driverapp.common.activities;

import static com.caltelin.TestSupport.app;
import static com.caltelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.bookings.activities.RideFlowActivity;
import com.caltelin.driverapp.bookings.models.RideFlowDetails;
import com.caltelin.driverapp.bookings.network.BookingsAPI;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.excel.cab9.driversapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A mobile state with a current booking opens the ride in progress. */
@RunWith(RobolectricTestRunner.class)
public class RideFlowOpeningTest {

    /**
     * Drains the application's started activities until one targets RideFlowActivity; the others
     * are consumed, and null means none was started.
     */
    private static Intent rideFlowStarted() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && RideFlowActivity.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    @Test
    public void currentBookingOpensTheRideFlowWithFetchedThenCachedDetails() throws Exception {
        TestSupport.backend();
        TestSupport.loginToMain();
        BookingsAPI api = app().getDriverRetrofitInstance(BookingsAPI.class);
        // Accepting offer o201 with the logged-in token is what gives the mobile state the booking
        // b104 checked below.
        api.bookingOfferAction("Bearer " + app().getAccessToken(), "o201", Collections.singletonMap("Action", "Accept")).execute();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(ClassConstants.BROADCAST_ACTION)
                .putExtra("broadcast_intent", "refresh_mobile_state"));
        // A one-slot array lets the polling lambda pass the found intent out.
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = rideFlowStarted()) != null);
        RideFlowDetails fetched = (RideFlowDetails) opened[0].getSerializableExtra("bookings");
        assertEquals("b104", fetched.getId());
        assertEquals("Dev Patel", fetched.getPassengerName());

        // The app opened again: the stored details of the same booking are used without a fetch.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent cached = rideFlowStarted();
        // assertSame needs the very object from the first start, so a new fetch would fail it.
        assertSame(fetched, cached.getSerializableExtra("bookings"));
        // The ride screen built from the cached intent must show the passenger's name.
        RideFlowActivity ride = Robolectric.buildActivity(RideFlowActivity.class, cached).setup().get();
        assertTrue(((TextView) ride.findViewById(R.id.txt_passenger_name)).getText().toString().contains("Dev Patel"));
    }
}
