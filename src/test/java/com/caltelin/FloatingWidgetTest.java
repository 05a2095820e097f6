/*
 * Checks the floating widget that ApplicationClass adds to the window manager when the last
 * started activity stops: where it appears, how dragging moves it, what tapping it does and when
 * it is removed. Each test logs the seeded driver in, reaches MainActivity, then stops activities
 * with leave and finds the widget among the window manager's views by its logo. A local broadcast
 * receiver records every broadcast_intent extra, so tests can assert whether a mobile-state
 * refresh was sent on return to the foreground.
 */
package com.caltelin;

import static com.caltelin.TestSupport.app;
import static com.caltelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.common.activities.ActionMenuActivity;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ApplicationClass's floating widget while a logged-in driver is away, and the refresh on return. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetTest {

    private StubBackend backend;
    /**
     * Filled by the receiver registered in setUp; tests clear it just before the step whose
     * broadcasts they check.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // Overlay permission is granted by default; the permission test turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("broadcast_intent"));
            }
        }, new IntentFilter(ClassConstants.BROADCAST_ACTION));
    }

    @Test
    public void widgetShownWhenLastActivityStopsAndCloseIconRemovesIt() {
        ActivityController<MainActivity> main = startMain();
        assertNull(widget());
        leave(main);
        View widget = widget();
        assertNotNull(widget);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
        assertEquals(0, params.x);
        // The widget first appears collapsed at x 0, y 250.
        assertEquals(250, params.y);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.Layout_Collapsed).getVisibility());
        widget.findViewById(R.id.widget_close_icon).performClick();
        assertNull(widget());
    }

    @Test
    public void draggingLogoMovesWidgetByFingerTravel() {
        leave(startMain());
        View logo = widget().findViewById(R.id.img_logo);
        // Down at (100, 400) then a move to (130, 380) is a travel of (+30, -20), so the widget
        // goes from (0, 250) to (30, 230).
        touch(logo, MotionEvent.ACTION_DOWN, 100, 400);
        touch(logo, MotionEvent.ACTION_MOVE, 130, 380);
        assertPosition(30, 230);
        // Each move is measured from the touch-down point, not from the previous move.
        touch(logo, MotionEvent.ACTION_MOVE, 60, 500);
        // From the down point (100, 400) to (60, 500) is (-40, +100), added to the drag's start
        // (0, 250): (-40, 350).
        assertPosition(-40, 350);
        // A new drag starts from where the last one left the widget.
        touch(logo, MotionEvent.ACTION_DOWN, 10, 10);
        // Down at (10, 10) and a move to (15, 40) is (+5, +30), added to (-40, 350): (-35, 380).
        touch(logo, MotionEvent.ACTION_MOVE, 15, 40);
        assertPosition(-35, 380);
    }

    @Test
    public void tappingLogoInBackgroundRelaunchesMainWithoutRefresh() {
        // After leaving, the loop below drains the activity starts left over from login, so the
        // next check sees only what the tap starts.
        leave(startMain());
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        View logo = widget().findViewById(R.id.img_logo);
        // Robolectric reports the app's process in the foreground: the tap starts nothing.
        logo.performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A process list with the app's own process marked cached makes the app count as
        // backgrounded, so the next tap relaunches MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        logo.performClick();
        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        broadcasts.clear();
        // Starting MainActivity from the relaunch intent must remove the widget without sending a
        // refresh_mobile_state broadcast.
        Robolectric.buildActivity(MainActivity.class, relaunch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcasts.contains("refresh_mobile_state"));
        assertNull(widget());
    }

    @Test
    public void returnToForegroundRefreshesMobileStateAndRemovesWidget() {
        ActivityController<MainActivity> main = startMain();
        leave(main);
        assertNotNull(widget());
        // A new vehicle id on the back end gives a visible sign that the mobile state was fetched
        // again after the return.
        backend.state.mobileState.addProperty("CurrentVehicleId", "v2");
        broadcasts.clear();
        main.restart().resume();
        // The refresh is a network call, so waitFor idles the main looper until the stored mobile
        // state shows the new vehicle id.
        waitFor(() -> "v2".equals(app().getMobileState().getCurrentVehicleId()));
        // Exactly one broadcast, the refresh, is expected between clearing the list and this
        // point.
        assertEquals(Collections.singletonList("refresh_mobile_state"), broadcasts);
        assertNull(widget());
    }

    @Test
    public void noWidgetWithoutOverlayPermissionOrAfterLogOut() {
        // Without overlay permission the widget view is inflated but never added to the window
        // manager.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> main = startMain();
        leave(main);
        assertNull(widget());
        // The inflated view was never added; dragging it must not touch the window manager.
        View logo = app().floatingView.findViewById(R.id.img_logo);
        touch(logo, MotionEvent.ACTION_DOWN, 100, 400);
        touch(logo, MotionEvent.ACTION_MOVE, 130, 380);
        assertNull(widget());

        ShadowSettings.setCanDrawOverlays(true);
        main.restart().resume();
        ActivityController<ActionMenuActivity> menu = Robolectric.buildActivity(ActionMenuActivity.class).setup();
        // Clicking position 5 of the action menu must open LoginActivity; after that, stopping
        // both activities must add no widget.
        shadowOf((ListView) menu.get().findViewById(R.id.action_menu_list)).performItemClick(5); // Log out
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        leave(main);
        leave(menu);
        assertNull(widget());
    }

    @Test
    public void rotationKeepsActivityCount() {
        ActivityController<MainActivity> main = startMain();
        broadcasts.clear();
        // A copy of the current configuration with landscape orientation; configurationChange
        // recreates MainActivity with it.
        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        MainActivity before = main.get();
        main.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity instance changes, yet no widget and no refresh broadcast appear, so the
        // recreation is not treated as leaving and returning.
        assertTrue(before != main.get());
        assertNull(widget());
        assertFalse(broadcasts.contains("refresh_mobile_state"));
        // The rotated activity is the only one started: stopping it leaves the app.
        leave(main);
        assertNotNull(widget());
    }

    /** Logs the seeded driver in; the login screen finishes once MainActivity is up, as on a device. */
    private static ActivityController<MainActivity> startMain() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.edit_user_name)).setText("driver1");
        ((EditText) login.get().findViewById(R.id.edit_password)).setText("secret1");
        login.get().findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login.get()).getNextStartedActivity()).setup();
        // Destroying the login screen once MainActivity is set up leaves MainActivity as the only
        // started activity, which the tests rely on when they stop it.
        login.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Stops the activity; the window manager attaches an added widget on the next frame. */
    private static void leave(ActivityController<?> activity) {
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first window-manager view that contains the logo, or null when no widget is
     * attached.
     */
    private static View widget() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.img_logo) != null) return view;
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all zero; only the action and coordinates vary
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void assertPosition(int x, int y) {
        // Reads the attached widget's current layout params; with no widget attached this fails
        // with a NullPointerException.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget().getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(y, params.y);
    }
}
