/*
 * Logs in through LoginActivity against StubBackend with the seeded driver's right and wrong
 * passwords. The right one must open MainActivity, finish the login screen and store the token,
 * driver, device and mobile state. The wrong one must show the refusal and store nothing.
 */
package com.caltelin.driverapp.auth.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caltelin.ApplicationClass;
import com.caltelin.TestSupport;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.stubs.backend.StubBackend;
import com.excel.cab9.driversapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in through LoginActivity against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    @Test
    public void rightPasswordStoresLoginAndOpensMain() {
        LoginActivity login = TestSupport.login("driver1", "secret1");
        // The login answer comes back on a network thread; once an activity has been started, the
        // answer has been handled.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        ApplicationClass app = TestSupport.app();
        // The access token the app stores must be the one StubBackend issued.
        assertEquals(backend.state.accessToken, app.getAccessToken());
        assertTrue(app.getSharedPrefsInstance().getBooleanValue("is_logged_in"));
        assertEquals("d1", app.getDriverId());
        assertEquals("device-1", app.getActiveDeviceId());
        assertEquals("Offline", app.getMobileState().getDriverStatus());
    }

    @Test
    public void wrongPasswordKeepsLoginAndShowsRefusal() {
        LoginActivity login = TestSupport.login("driver1", "wrong");
        TextView error = login.findViewById(R.id.txt_login_error);
        // Waits until the error label is visible, the sign that the refusal has been handled on
        // the main looper.
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals("The user name or password is incorrect.", error.getText().toString());
        assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
        // No started activity and a login screen that is not finishing mean the driver stays on
        // the login screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(TestSupport.app().getSharedPrefsInstance().getBooleanValue("is_logged_in"));
        assertNull(TestSupport.app().getAccessToken());
    }
}
