/*
 * Checks how SumUpWebService falls back from a refresh-token grant to a password grant, using the
 * grant types that the backend's SumUp routes record for each token request. setUp copies the
 * backend's mobile state into the app and gives each test a newly built service.
 */
package com.caltelin.driverapp.sumup;

import static com.caltelin.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.common.models.ApiResponse;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.SumupDetails;
import com.caltelin.stubs.backend.StubBackend;
import com.caltelin.stubs.backend.SumUpRoutes;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

/** SumUp token fetches against the stand-in's token endpoint: a refused refresh token and the 400 retry. */
@RunWith(RobolectricTestRunner.class)
public class SumUpWebServiceTest {
    private StubBackend backend;
    private SumUpWebService service;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        app().setMobileState(new Gson().fromJson(backend.state.mobileState, MobileState.class));
        Field instance = SumUpWebService.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Nulling the private static INSTANCE makes getInstance build a new service rather than
        // return one from an earlier test.
        instance.set(null, null);
        service = SumUpWebService.getInstance(app());
    }

    @Test
    public void refusedRefreshTokenIsClearedAndPasswordTriedOnce() {
        prefs().edit().putString("prefKeyRefreshToken", "unknown").commit();
        assertNotNull(service.fetchAccessToken().data);
        // The unknown refresh token is refused, and the password grant then succeeds: exactly two
        // grants, in this order.
        assertEquals(Arrays.asList("refresh_token", "password"), SumUpRoutes.get().grants);

        SumUpRoutes.get().grants.clear();
        JsonObject wrong = backend.state.mobileState.getAsJsonObject("SumupDetails").deepCopy();
        wrong.addProperty("Password", "wrong");
        // Wrong details go straight into the service's field, so the password grant fails too.
        service.sumupDetails = new Gson().fromJson(wrong, SumupDetails.class);
        prefs().edit().putString("prefKeyRefreshToken", "unknown").commit();
        ApiResponse<String> refused = service.fetchAccessToken();
        assertNull(refused.data);
        assertEquals(400, refused.code);
        assertNull(prefs().getString("prefKeyRefreshToken", null));
        // After the failure the refresh token is removed, and the password grant was tried once,
        // not repeated.
        assertEquals(Arrays.asList("refresh_token", "password"), SumUpRoutes.get().grants);
    }

    private static SharedPreferences prefs() {
        // This must be the same preferences file the service keeps its refresh token in.
        return app().getSharedPreferences("summup::prefs", Context.MODE_PRIVATE);
    }
}
