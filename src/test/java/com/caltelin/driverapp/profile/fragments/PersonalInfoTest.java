/*
 * Exercises the profile page reached from the action menu: the fields filled from the app's
 * DriverProfile, how address parts and a missing mobile are shown, and which mobile numbers Save
 * accepts. Views are looked up on the menu activity because the page opens inside it. An accepted
 * number is checked on screen, in the app's profile and, through storedMobile(), on the backend.
 */
package com.caltelin.driverapp.profile.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.TestSupport;
import com.caltelin.driverapp.common.activities.ActionMenuActivity;
import com.caltelin.driverapp.common.activities.ActionMenuTest;
import com.caltelin.driverapp.profile.models.DriverProfile;
import com.caltelin.driverapp.profile.network.ProfileAPI;
import com.excel.cab9.driversapp.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {
    ActionMenuActivity menu;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        menu = ActionMenuTest.openMenu(R.id.menu_img);
        // The home screen fetched the driver's profile.
        TestSupport.waitFor(() -> TestSupport.app().getDriverProfile() != null);
    }

    private void openProfile() {
        shadowOf((ListView) menu.findViewById(R.id.action_menu_list)).performItemClick(0);
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /** Edit, type the number, Save. */
    private void save(String number) {
        // The same txt_edit view toggles: the first click makes the field editable and the second
        // submits what was typed.
        menu.findViewById(R.id.txt_edit).performClick();
        ((TextView) menu.findViewById(R.id.edit_mobile)).setText(number);
        menu.findViewById(R.id.txt_edit).performClick();
    }

    private String storedMobile() throws Exception {
        // A synchronous call through the app's own ProfileAPI client and token, so it reports what
        // the server holds, not what the screen shows; body() is null on an error reply, and this
        // then throws.
        return TestSupport.app().getDriverRetrofitInstance(ProfileAPI.class)
                .getDriverProfile("Bearer " + TestSupport.app().getAccessToken()).execute().body().getMobile();
    }

    @Test
    public void showsTheProfileAndSavesTheMobileNumber() throws Exception {
        openProfile();
        assertEquals("Daniel", text(R.id.txt_fName));
        assertEquals("Hart", text(R.id.txt_LName));
        assertEquals("12 Station Road, Flat 3, Reading, RG1 1AA, United Kingdom", text(R.id.txt_address));
        assertEquals("07700900123", text(R.id.edit_mobile));

        save("12345");
        // A refused number sends nothing: the field reverts to the saved number at once and the
        // toast can be read without waiting.
        assertEquals("07700900123", text(R.id.edit_mobile));
        assertEquals(menu.getString(R.string.enter_valid_mobile_number), ShadowToast.getTextOfLatestToast());

        save("07700900999");
        // A valid number goes to the server, so the success toast is awaited before the field, the
        // label and the backend are checked.
        TestSupport.waitFor(() -> "Your mobile number has been updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("07700900999", text(R.id.edit_mobile));
        assertEquals("Edit", text(R.id.txt_edit));
        assertEquals("07700900999", storedMobile());
    }

    @Test
    public void addressPartsAreJoinedAndMissingOnesShowNA() {
        String[][] cases = {
                {"{'Address1':'1 High St','Postcode':'RG1 1AA','Mobile':'07700900123'}", "1 High St, RG1 1AA", "07700900123"},
                {"{'Address2':'Flat 3','TownCity':'Reading','Country':'UK','Mobile':''}", "Flat 3, Reading, UK", "NA"},
                {"{'Firstname':'Ann'}", "NA", "NA"}};
        for (String[] c : cases) {
            // Gson reads these single-quoted objects leniently, and the profile is set in the app
            // directly, so no request is made.
            TestSupport.app().setDriverProfile(new Gson().fromJson(c[0], DriverProfile.class));
            openProfile();
            // Address parts that are present are joined with ", " and absent ones skipped; with no
            // parts, or an empty or absent Mobile, the field shows "NA".
            assertEquals(c[1], text(R.id.txt_address));
            assertEquals(c[2], text(R.id.edit_mobile));
            // Going back and idling the looper removes the page, so the next openProfile binds the
            // next profile.
            menu.findViewById(R.id.img_back).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void mobileNumberMustBeTenDigitsWithAnOptionalZeroOrCountryCode() throws Exception {
        openProfile();
        String stored = "07700900123";
        // Accepted per these cases: ten digits alone, or after a country code of one to three
        // digits with a space, a hyphen or nothing between.
        for (String valid : new String[]{"7700900124", "+44 7700900125", "+1-7700900126", "+3537700900127"}) {
            save(valid);
            TestSupport.waitFor(() -> valid.equals(TestSupport.app().getDriverProfile().getMobile()));
            stored = valid;
        }
        assertEquals(stored, storedMobile());
        // Refused: too short, eleven digits after a zero, a four-digit country code, a space
        // inside the number, and "NA"; each leaves the last accepted number in the field.
        for (String invalid : new String[]{"12345", "077009001234", "+1234 7700900123", "07700 900123", "NA"}) {
            save(invalid);
            assertEquals(invalid, stored, text(R.id.edit_mobile));
        }
        assertEquals(stored, storedMobile());
    }
}
