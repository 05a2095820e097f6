/*
 * Drives the vehicle settings screen under Robolectric against the backend from TestSupport,
 * checking how the list renders and when a tap may change the current vehicle. Each test may edit
 * backend.state or a route before open(), waits for the adapter, reads rows through row() and
 * checked(), and compares the result with the backend's mobile state and with the app's own copy,
 * which updates later.
 */
package com.caltelin.driverapp.profile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.common.activities.ActionMenuTest;
import com.caltelin.stubs.backend.Reply;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class VehicleSettingsTest {
    StubBackend backend;
    VehicleSettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    /**
     * The screen gets the intent made by tapping entry 1 of the action menu opened from
     * R.id.menu_img, and setup() runs it through create, start and resume.
     */
    private void open() {
        screen = Robolectric.buildActivity(VehicleSettingsActivity.class,
                ActionMenuTest.tap(ActionMenuTest.openMenu(R.id.menu_img), 1)).setup().get();
    }

    /** Lays the list out as a drawn frame does and returns a row. */
    private View row(int position) {
        screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.recyclerView.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so such
        // a position fails here with a NullPointerException.
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean checked(int position) {
        // A row is selected only when its check image is VISIBLE; INVISIBLE and GONE both count as
        // unchecked.
        return row(position).findViewById(R.id.checked_img).getVisibility() == View.VISIBLE;
    }

    private String currentVehicle() {
        // Reads the backend's copy, not the app's; once the key is removed, getAsString throws
        // here.
        return backend.state.mobileState.get("CurrentVehicleId").getAsString();
    }

    @Test
    public void listsVehiclesAndChangesTheCurrentOneWhileOffline() {
        open();
        // The vehicles arrive asynchronously, so the adapter stays null until their reply is
        // handled.
        TestSupport.waitFor(() -> screen.vehiclesListRecyclerAdapter != null);
        assertEquals(3, screen.vehiclesListRecyclerAdapter.getItemCount());
        assertEquals("PH-1042", ((TextView) row(0).findViewById(R.id.txt_plate_number)).getText().toString());
        assertEquals(View.GONE, row(2).findViewById(R.id.plate_number_layout).getVisibility());
        assertTrue(checked(0));
        assertFalse(checked(1) || checked(2));

        row(1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.vehicle_update_confirm_message), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A frame is drawn once the update is answered, before the state comes back.
        TestSupport.waitFor(() -> row(0) != null && "Your vehicle has been updated.".equals(ShadowToast.getTextOfLatestToast()));
        // When the toast shows, the backend already holds v2, but the app's mobile state is
        // refreshed after that, so the check marks are read only after the next wait.
        assertEquals("v2", currentVehicle());
        TestSupport.waitFor(() -> "v2".equals(TestSupport.app().getMobileState().getCurrentVehicleId()));
        assertFalse(checked(0));
        assertTrue(checked(1));
    }

    @Test
    public void vehicleChangeIsRefusedWhileOnlineOnBreakOnJobOrClearing() throws Exception {
        open();
        TestSupport.waitFor(() -> screen.vehiclesListRecyclerAdapter != null);
        String online = screen.getString(R.string.vehicle_update_error_online);
        String onJob = screen.getString(R.string.vehicle_update_error_on_job);
        // Each pair is a driver status and its expected refusal: Available and OnBreak get the
        // online message, and OnJob and Clearing get the on-job one.
        String[][] cases = {{"Available", online}, {"OnBreak", online}, {"OnJob", onJob}, {"Clearing", onJob}};
        for (String[] c : cases) {
            // Only the app's copy of the status is set, and the dialog is read right after the tap
            // with no wait.
            TestSupport.app().getMobileState().setDriverStatus(c[0]);
            row(1).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(c[0], c[1], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // This gives any request a tap might have sent time to be answered and run on the main
        // looper, before checking that no toast appeared and v1 is still current.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("v1", currentVehicle());
    }

    @Test
    public void driverWithNoCurrentVehicleCanPickOne() {
        backend.state.mobileState.remove("CurrentVehicleId");
        open();
        TestSupport.waitFor(() -> screen.vehiclesListRecyclerAdapter != null);
        // With no current vehicle no row is checked, yet a tap still reaches the usual
        // confirmation.
        assertFalse(checked(0) || checked(1) || checked(2));
        row(1).performClick();
        assertEquals(screen.getString(R.string.vehicle_update_confirm_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void driverWithoutVehiclesGetsTheNoVehicleMessage() throws Exception {
        backend.on("GET", "/driver/vehicles", req -> Reply.ok(new JsonArray()));
        open();
        String message = screen.getString(R.string.no_vehicle_assigned);
        TestSupport.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // For an empty list only the toast is shown and no adapter is created.
        assertNull(screen.vehiclesListRecyclerAdapter);
    }
}
