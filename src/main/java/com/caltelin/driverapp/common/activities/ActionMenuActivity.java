/*
 * Shows the driver's menu labels from a string array in a list and dispatches taps by their
 * position. The profile opens as a fragment in a container, and the fragment back stack decides
 * whether that container or the list is visible. Other items open VehicleSettingsActivity, or
 * WebViewActivity with a page key. Logging out stops the location services and the restart alarm,
 * blanks the stored login, clears the driver state held by the application, and restarts at the
 * login screen in a new task.
 */
package com.caltelin.driverapp.common.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.services.AlarmReceiver;
import com.caltelin.driverapp.common.services.ApplicationService;
import com.caltelin.driverapp.common.services.OfflineLocationTrackerService;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.driverapp.profile.activities.VehicleSettingsActivity;
import com.caltelin.driverapp.profile.fragments.PersonalInfoFragment;
import com.caltelin.driverapp.sumup.SumUpPaymentService;
import com.excel.cab9.driversapp.R;

import timber.log.Timber;

/**
 * The driver's menu: profile, vehicles, the operator's pages and log out.
 */
public class ActionMenuActivity extends BaseActivity {

    /**
     * Serves as both the fragment tag, used to detect an open profile, and the back stack entry
     * name.
     */
    private static final String PERSONAL_INFO_FRAGMENT_TAG = "personal_info";
    /**
     * Positions in R.array.main_action_menu_items.
     */
    private static final int ITEM_PROFILE = 0;
    private static final int ITEM_VEHICLES = 1;
    private static final int ITEM_TERMS = 2;
    private static final int ITEM_PRIVACY_POLICY = 3;
    private static final int ITEM_ABOUT = 4;
    /**
     * Any position outside 0 to 5 falls to the default case and does nothing.
     */
    private static final int ITEM_LOGOUT = 5;

    @BindView(R.id.action_menu_list)
    ListView menuList;
    @BindView(R.id.action_menu_container)
    View profileContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_menu);
        // Must come after setContentView, because ButterKnife looks up the bound views in the
        // inflated layout. Without it, menuList and profileContainer stay null.
        ButterKnife.bind(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.main_action_menu_items));
        menuList.setAdapter(adapter);

        // The profile is shown over the list while it is on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateProfileVisibility();
            }
        });
        // Called once directly because the listener fires only on changes. After recreation, a
        // restored back stack can already hold the profile.
        updateProfileVisibility();
    }

    @OnClick(R.id.img_menu_close)
    void close() {
        finish();
    }

    @OnItemClick(R.id.action_menu_list)
    void onMenuItemSelected(int position) {
        // Any exception thrown by the chosen action is logged and the menu stays open.
        try {
            switch (position) {
                case ITEM_PROFILE:
                    showPersonalInfo();
                    break;
                case ITEM_VEHICLES:
                    startActivity(new Intent(this, VehicleSettingsActivity.class));
                    break;
                case ITEM_TERMS:
                    // The page key travels to WebViewActivity as the "intent" extra, through
                    // openWebPage.
                    openWebPage("terms");
                    break;
                case ITEM_PRIVACY_POLICY:
                    openWebPage("privacy_policy");
                    break;
                case ITEM_ABOUT:
                    openWebPage("about");
                    break;
                case ITEM_LOGOUT:
                    logout();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    void showPersonalInfo() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Returns early when the profile is already added, so a second tap does not stack another
        // copy.
        if (fragmentManager.findFragmentByTag(PERSONAL_INFO_FRAGMENT_TAG) != null) {
            return;
        }
        PersonalInfoFragment personalInfoFragment = new PersonalInfoFragment();
        fragmentManager.beginTransaction()
                .add(R.id.action_menu_container, personalInfoFragment, PERSONAL_INFO_FRAGMENT_TAG)
                .addToBackStack(PERSONAL_INFO_FRAGMENT_TAG)
                .commit();
        // Runs the commit at once so the fragment's view exists on the next line. Without it,
        // getView() would still be null and the back arrow would stay unwired.
        fragmentManager.executePendingTransactions();
        // The fragment's back arrow has no handler of its own.
        if (personalInfoFragment.getView() != null) {
            View imgBack = personalInfoFragment.getView().findViewById(R.id.img_back);
            if (imgBack != null) {
                imgBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Popping fires the back stack listener, which hides the container and
                        // shows the list again.
                        getSupportFragmentManager().popBackStack();
                    }
                });
            }
        }
    }

    void updateProfileVisibility() {
        // Any back stack entry counts as the profile being shown. Only showPersonalInfo adds
        // entries here.
        boolean isProfileShown = getSupportFragmentManager().getBackStackEntryCount() > 0;
        profileContainer.setVisibility(isProfileShown ? View.VISIBLE : View.GONE);
        menuList.setVisibility(isProfileShown ? View.GONE : View.VISIBLE);
    }

    void openWebPage(String page) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("intent", page);
        startActivity(intent);
    }

    /**
     * Logs out of SumUp and of the app: stops both location trackers and the alarm that restarts
     * the online one, forgets the login and what the application holds for the driver, then starts
     * again from the login screen with a new task.
     */
    void logout() {
        SumUpPaymentService.logout(getApplication());
        if (FunctionUtils.getInstance().isMyServiceRunning(ApplicationService.class, this)) {
            // The stop request is delivered to the running service as an intent action, not
            // through stopService.
            ContextCompat.startForegroundService(this, new Intent(this, ApplicationService.class).setAction(ClassConstants.STOP_LOCATION_SERVICE));
        }
        if (FunctionUtils.getInstance().isMyServiceRunning(OfflineLocationTrackerService.class, this)) {
            stopService(new Intent(this, OfflineLocationTrackerService.class).setAction(ClassConstants.STOP_LOCATION_SERVICE));
        }
        Intent alarmIntent = new Intent(this, AlarmReceiver.class).setAction(ClassConstants.ALARM_INTENT_ACTION);
        // Builds an intent with the same action, receiver and request code as the scheduled alarm,
        // so AlarmManager treats it as matching and cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ClassConstants.ALARM_INTENT_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // Also cancels the PendingIntent itself, so it can no longer be sent.
        pendingIntent.cancel();
        SharedPreferencesRepository preferencesRepository = getApplicationInstance().getSharedPrefsInstance();
        // Stored credentials are overwritten with empty strings rather than removed.
        preferencesRepository.setStringValue(ClassConstants.loginResponse, "");
        preferencesRepository.setBooleanValue(ClassConstants.isLoggedIn, false);
        preferencesRepository.setStringValue(ClassConstants.UserName, "");
        preferencesRepository.setStringValue(ClassConstants.Password, "");
        // Clears the in-memory driver state held by the application, which the saved preferences
        // above do not cover.
        getApplicationInstance().setDriverProfile(null);
        getApplicationInstance().setMobileState(null);
        getApplicationInstance().setRideFlowDetails(null);
        getApplicationInstance().setDriverId(null);
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so Back from the login screen cannot return
        // to logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
