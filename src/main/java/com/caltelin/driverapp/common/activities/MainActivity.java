/*
 * Hosts the two main tabs in one container and switches between them by hiding and showing
 * fragments, so each tab keeps its view and state. Push data reaches it in three ways: as extras
 * on the launching or a new intent, as a callback from the shared offer model, or as local
 * broadcasts. Offers open a bottom sheet whose accept or reject goes through BookingsAPIPresenter.
 * Refresh broadcasts go through CommonPresenter, and the reply updates the application's cached
 * MobileState before the home tab, shift sheet and ride flow are updated from it. The receiver and
 * the offer listener are set in onCreate and released in onDestroy.
 */
package com.caltelin.driverapp.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltelin.driverapp.bookings.fragments.JobPoolFragment;
import com.caltelin.driverapp.bookings.models.BookingDetails;
import com.caltelin.driverapp.bookings.models.BookingExpenses;
import com.caltelin.driverapp.bookings.models.BookingsResponse;
import com.caltelin.driverapp.bookings.models.ExpenseTypes;
import com.caltelin.driverapp.bookings.models.FlagDownBookingComplete;
import com.caltelin.driverapp.bookings.presenter.BookingsAPIPresenter;
import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.fragments.HomeFragment;
import com.caltelin.driverapp.common.fragments.ShiftEndTimePickerFragment;
import com.caltelin.driverapp.common.models.BookingOfferInterfaceModel;
import com.caltelin.driverapp.common.models.CurrentShift;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.locationparsing.GoogleAddressPredictions;
import com.caltelin.driverapp.common.models.placesId.GooglePlacesGeocoding;
import com.caltelin.driverapp.common.presenter.CommonPresenter;
import com.caltelin.driverapp.common.services.ApplicationService;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.caltelin.driverapp.common.utils.SharedPreferencesRepository;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;

import org.json.JSONObject;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Main screen after login: the home (map) tab and the job pool tab, the shift sheet opened from
 * the shift timer, the booking offer sheet, and the receiver for the app's refresh broadcasts.
 * Its simple name must stay "MainActivity": ApplicationClass and FCMDataHandlerWorker match on it.
 */
public class MainActivity extends BaseActivity implements CommonPresenter.viewInteract, BookingsAPIPresenter.ViewInteract, BookingOfferInterfaceModel.OnBookingOfferListener {

    /**
     * Tags are how onCreate finds the fragments the fragment manager restored after recreation; if
     * they changed, the lookup would fail and new tabs would be added on top of the restored ones.
     */
    private static final String HOME_FRAGMENT_TAG = "home";
    private static final String JOB_POOL_FRAGMENT_TAG = "job_pool";
    /**
     * Serves as both the picker's fragment tag and its back stack name; showShiftEndTimePicker
     * looks it up to avoid opening a second picker.
     */
    private static final String SHIFT_END_FRAGMENT_TAG = "ShiftEndTimePicker";
    /**
     * Started by HomeFragment on this activity: 177 the overlay settings, 1 the battery
     * optimisation prompt.
     */
    public static final int REQUEST_OVERLAY_PERMISSION = 177;
    public static final int REQUEST_IGNORE_BATTERY_OPTIMIZATION = 1;

    /**
     * Both tab fragments stay added to main_container for the activity's life; switching tabs only
     * hides one and shows the other.
     */
    HomeFragment homeFragment;
    JobPoolFragment jobPoolFragment;
    /**
     * The tab now showing; the tab handlers compare against it to ignore a tap on the current tab,
     * and updateTabUI colours the labels from it.
     */
    Fragment activeFragment;

    @BindView(R.id.txt_tab_home)
    TextView txtTabHome;
    @BindView(R.id.txt_tab_job_pool)
    TextView txtTabJobPool;
    @BindView(R.id.txt_upcoming_badge)
    TextView txtUpcomingBadge;
    @BindView(R.id.txt_job_pool_badge)
    TextView txtJobPoolBadge;

    /**
     * Built on the first openBottomSheet and reused after that; the three views below stay null
     * until then, which updateShiftEndTimeOnUI uses to tell that the sheet was never built.
     */
    AppCompatDialog shiftBottomSheet;
    TextView txtSheetShiftStart, txtSheetShiftEnd;
    Button btnChangeShiftEnd;

    /**
     * A new dialog is built for each offer; offerId holds the id of the offer it currently shows
     * and is what answerBookingOffer sends.
     */
    AppCompatDialog bookingOfferSheet;
    String offerId;

    CommonPresenter commonPresenter;
    BookingsAPIPresenter bookingsAPIPresenter;
    SharedPreferencesRepository mPreferencesRepository;
    /**
     * Held per instance, so a recreated activity checks again on its first resume.
     */
    boolean isRideFlowChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Both presenters get this activity as their callback target; their results come back
        // through the interface methods at the end of the class.
        mPreferencesRepository = getApplicationInstance().getSharedPrefsInstance();
        commonPresenter = new CommonPresenter(this, this, getApplicationInstance());
        bookingsAPIPresenter = new BookingsAPIPresenter(this, this, getApplicationInstance());

        // After a recreation the fragment manager has already restored both tabs.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(HOME_FRAGMENT_TAG);
            jobPoolFragment = (JobPoolFragment) fragmentManager.findFragmentByTag(JOB_POOL_FRAGMENT_TAG);
        }
        // On a first launch, or when nothing was restored, a new home fragment is added; commitNow
        // applies the add at once, so the fragment exists before the lines below read it.
        if (homeFragment == null) {
            homeFragment = HomeFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.main_container, homeFragment, HOME_FRAGMENT_TAG).commitNow();
        }
        // Added hidden from the start, so that its receiver handles refresh_bidding before the tab
        // is first shown.
        if (jobPoolFragment == null) {
            jobPoolFragment = JobPoolFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.main_container, jobPoolFragment, JOB_POOL_FRAGMENT_TAG).hide(jobPoolFragment).commitNow();
        }
        // Picks the active tab from what was restored: if the activity was recreated while the job
        // pool showed, that fragment is not hidden and becomes active; on a first launch it was
        // just added hidden, so home is active.
        if (!jobPoolFragment.isHidden()) {
            activeFragment = jobPoolFragment;
        } else {
            activeFragment = homeFragment;
        }
        updateTabUI();

        // Badges start from the counts kept in preferences, so they show before any fresh fetch.
        setBookingBadgeCount(ClassConstants.BADGE_UPCOMING, mPreferencesRepository.getUpcomingBookingCount());
        setBookingBadgeCount(ClassConstants.BADGE_JOB_POOL, mPreferencesRepository.getJobPoolBookingCount());

        registerMainBroadcastReceiver();
        // Registers this instance with the shared offer model, so offers raised while it exists
        // reach onBookingOffer.
        BookingOfferInterfaceModel.getInstance().setListener(this);

        // A recreated instance skips the launch intent, since the earlier instance already acted
        // on it; later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent rather than the one the activity was
        // started with.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once per screen: a driver who is on a job goes straight to the ride flow. The home
        // fragment's view exists from onStart, which navigateToRideFlowPage needs.
        if (!isRideFlowChecked) {
            isRideFlowChecked = true;
            openRideFlowIfOnJob();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Pairs with registerMainBroadcastReceiver; the application flag is cleared with it,
            // so it reports no main receiver listening.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBroadcastReceiver);
            getApplicationInstance().setMainActivityBroadcastRegistered(false);
            // Cleared only while it still points here: a newer MainActivity may already have set
            // itself as listener in its own onCreate, and clearing without the check would cut
            // that one off.
            if (BookingOfferInterfaceModel.getInstance().getListener() == this) {
                BookingOfferInterfaceModel.getInstance().setListener(null);
            }
            // Dialogs still showing are dismissed before the activity is destroyed, so no window
            // outlives it.
            if (shiftBottomSheet != null && shiftBottomSheet.isShowing()) {
                shiftBottomSheet.dismiss();
            }
            if (bookingOfferSheet != null && bookingOfferSheet.isShowing()) {
                bookingOfferSheet.dismiss();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        super.onDestroy();
    }

    /**
     * super passes request codes started from a fragment (HomeFragment's GPS settings, 49) back to
     * that fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Settings.canDrawOverlays exists only from API 23, so on older devices nothing is
            // recorded for this request.
            if (requestCode == REQUEST_OVERLAY_PERMISSION) {
                // Remembered so HomeFragment does not send the driver to the overlay settings again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    mPreferencesRepository.setOverlayPermissionDenied(true);
                }
            } else if (requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATION) {
                // Carries on with the checks that follow the location permission.
                if (homeFragment != null && homeFragment.getView() != null) {
                    homeFragment.checkLocationPermission(true);
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public Fragment getActiveFragment() {
        return activeFragment;
    }

    @OnClick(R.id.tab_home)
    void showHomeTab() {
        try {
            // A tap on the tab already showing does nothing, so no empty transaction is committed.
            if (activeFragment == homeFragment) {
                return;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(jobPoolFragment);
            transaction.show(homeFragment);
            activeFragment = homeFragment;
            // commitNow applies the hide and show before updateTabUI runs, so the label colours
            // and the visible fragment change together.
            transaction.commitNow();
            updateTabUI();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * The job pool fragment loads nothing by itself on its first resume, so setUpFragment starts
     * the load each time the tab is shown.
     */
    @OnClick(R.id.tab_job_pool)
    void showJobPoolTab() {
        try {
            if (activeFragment == jobPoolFragment) {
                return;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(jobPoolFragment);
            transaction.hide(homeFragment);
            // Set before the commit: JobPoolFragment.onResume compares itself with it.
            activeFragment = jobPoolFragment;
            transaction.commitNow();
            updateTabUI();
            // Runs after commitNow, so the fragment is already visible when its load starts.
            jobPoolFragment.setUpFragment();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    void updateTabUI() {
        int selected = ContextCompat.getColor(this, R.color.main_tab_selected);
        int unselected = ContextCompat.getColor(this, R.color.main_tab_unselected);
        // When activeFragment is null, the home label takes the selected colour, just as on the
        // home tab.
        boolean isJobPoolActive = activeFragment != null && activeFragment == jobPoolFragment;
        txtTabHome.setTextColor(isJobPoolActive ? unselected : selected);
        txtTabJobPool.setTextColor(isJobPoolActive ? selected : unselected);
    }

    /**
     * type "job pool" sets the job pool tab's badge, "upcoming" the home tab's. A count of 0
     * hides the badge.
     */
    public void setBookingBadgeCount(String type, int count) {
        try {
            TextView badge = null;
            // An unknown type matches neither branch and changes nothing; a count of 3 shows "3",
            // while 0 or a negative count hides the badge.
            if (ClassConstants.BADGE_JOB_POOL.equals(type)) {
                badge = txtJobPoolBadge;
            } else if (ClassConstants.BADGE_UPCOMING.equals(type)) {
                badge = txtUpcomingBadge;
            }
            if (badge != null) {
                if (count > 0) {
                    badge.setText(String.valueOf(count));
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Opened by tapping the shift timer: the shift start and its estimated end, with a button
     * to change the end.
     */
    public void openBottomSheet() {
        try {
            // Building only once keeps a single dialog and a single click listener; later opens
            // just refresh the texts and show it again.
            if (shiftBottomSheet == null) {
                shiftBottomSheet = new AppCompatDialog(this);
                shiftBottomSheet.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                shiftBottomSheet.setContentView(R.layout.main_shift_bottom_sheet);
                shiftBottomSheet.setCanceledOnTouchOutside(true);
                placeAtBottom(shiftBottomSheet);
                txtSheetShiftStart = shiftBottomSheet.findViewById(R.id.txt_sheet_shift_start);
                txtSheetShiftEnd = shiftBottomSheet.findViewById(R.id.txt_sheet_shift_end);
                btnChangeShiftEnd = shiftBottomSheet.findViewById(R.id.btn_change_shift_end);
                btnChangeShiftEnd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showShiftEndTimePicker();
                    }
                });
            }
            // Texts are refreshed on every open, so they follow the latest MobileState held by the
            // application rather than the values at build time.
            updateShiftEndTimeOnUI();
            shiftBottomSheet.show();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Called by ShiftEndTimePickerFragment after the end time was changed, and after each state
     * refresh.
     */
    public void updateShiftEndTimeOnUI() {
        try {
            // Calls from a state refresh or from the picker before the sheet was first built do
            // nothing.
            if (txtSheetShiftStart == null) {
                return;
            }
            CurrentShift currentShift = null;
            MobileState mobileState = getApplicationInstance().getMobileState();
            if (mobileState != null) {
                currentShift = mobileState.getCurrentShift();
            }
            // Without a current shift there is no end to change, so placeholder texts show and the
            // change button is hidden.
            if (currentShift != null) {
                txtSheetShiftStart.setText(formatDateTime(currentShift.getShiftStart()));
                txtSheetShiftEnd.setText(formatDateTime(currentShift.getEstimatedShiftEnd()));
                btnChangeShiftEnd.setVisibility(View.VISIBLE);
            } else {
                txtSheetShiftStart.setText(getString(R.string.main_no_shift));
                txtSheetShiftEnd.setText(getString(R.string.main_not_available));
                btnChangeShiftEnd.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Shown once after login, when the driver's shift has started.
     */
    public void displayShiftEndTimeDialogOnLogin() {
        // The flag is stored before the picker opens, so it is set even if opening the picker
        // fails.
        mPreferencesRepository.setBooleanValue(ClassConstants.IS_SHIFT_END_DIALOG_SHOWN_AFTER_LOGIN, true);
        showShiftEndTimePicker();
    }

    /**
     * The picker closes itself with popBackStack, so it is added through a transaction that is
     * on the back stack.
     */
    void showShiftEndTimePicker() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Returns when a picker with this tag is already added, so a second tap while it shows
            // does not stack another one.
            if (fragmentManager.findFragmentByTag(SHIFT_END_FRAGMENT_TAG) != null) {
                return;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(SHIFT_END_FRAGMENT_TAG);
            // DialogFragment.show with a transaction adds the fragment and commits that
            // transaction itself.
            new ShiftEndTimePickerFragment().show(transaction, SHIFT_END_FRAGMENT_TAG);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    void placeAtBottom(AppCompatDialog dialog) {
        // Full width, wrapped height and bottom gravity make the dialog sit along the bottom edge
        // like a sheet; with no window, the layout is left as it is.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.main_sheet_background);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * ISO date-times from the server in the device's zone; a value that does not parse is shown
     * as it is.
     */
    String formatDateTime(String isoDateTime) {
        // A null or empty value gives the not-available text.
        if (isoDateTime == null || isoDateTime.equals("")) {
            return getString(R.string.main_not_available);
        }
        try {
            // Parses only strings that carry an offset or zone, such as ones ending in Z or
            // +01:00. A value stamped +01:00 is shown one hour earlier on a device set to UTC, as
            // day, short month, year and 24-hour time. A value with no offset throws and falls to
            // the catch.
            return ZonedDateTime.parse(isoDateTime).withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm"));
        } catch (Exception e) {
            Timber.i(e);
            return isoDateTime;
        }
    }

    /**
     * Two shapes arrive under "notification_intent": an in-app offer (type
     * "new_booking_offer_in_app") from FCMDataHandlerWorker, and the extras of a tapped
     * notification ("intent" = push type, "payload" = raw JSON) through SplashScreenActivity.
     */
    void handleNotificationIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }
            // An intent without this bundle, such as a plain launch, changes nothing.
            Bundle notificationBundle = intent.getBundleExtra("notification_intent");
            if (notificationBundle == null) {
                return;
            }
            String type = notificationBundle.getString("type");
            String notificationType = notificationBundle.getString("intent");
            // The in-app offer bundle already has the keys the sheet reads, so it goes straight to
            // the sheet.
            if ("new_booking_offer_in_app".equals(type)) {
                openBookingOfferSheet(notificationBundle);
            } else if (ClassConstants.FCM_NEW_BOOKING_OFFER.equals(notificationType)) {
                // OfferId, BookingId and Expires are required: get throws when one is missing, the
                // catch logs it and no sheet opens. PickupTime and PickupDistance are optional:
                // optInt gives 0 and optDouble gives NaN, and NaN hides the distance row in
                // openBookingOfferSheet.
                JSONObject jsonObject = new JSONObject(notificationBundle.getString("payload"));
                Bundle data = new Bundle();
                data.putString("offerId", jsonObject.get("OfferId").toString());
                data.putString("bookingId", jsonObject.get("BookingId").toString());
                data.putString("expires", jsonObject.get("Expires").toString());
                data.putInt("PickupTime", jsonObject.optInt("PickupTime"));
                data.putDouble("PickupDistance", jsonObject.optDouble("PickupDistance"));
                // The rebuilt bundle has the same keys and type as an in-app offer, so both shapes
                // go through one sheet builder.
                data.putString("type", "new_booking_offer_in_app");
                openBookingOfferSheet(data);
            } else {
                // Any other tapped push type leads to a full state refresh rather than an action
                // specific to that type.
                refreshMobileState();
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * BookingOfferInterfaceModel calls this on the push worker's thread.
     */
    @Override
    public void onBookingOffer(final Bundle data) {
        // The dialog is built on the main thread, so the bundle is handed over to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openBookingOfferSheet(data);
            }
        });
    }

    void openBookingOfferSheet(Bundle data) {
        try {
            // No sheet is shown on an activity that is finishing.
            if (isFinishing()) {
                return;
            }
            // Only one offer sheet shows at a time: a newer offer replaces the one showing and
            // overwrites offerId, so the buttons answer the latest offer.
            if (bookingOfferSheet != null && bookingOfferSheet.isShowing()) {
                bookingOfferSheet.dismiss();
            }
            offerId = data.getString("offerId");
            bookingOfferSheet = new AppCompatDialog(this);
            bookingOfferSheet.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            bookingOfferSheet.setContentView(R.layout.main_booking_offer_sheet);
            // Unlike the shift sheet, a touch outside does not dismiss the offer sheet.
            bookingOfferSheet.setCanceledOnTouchOutside(false);
            placeAtBottom(bookingOfferSheet);

            TextView txtBookingId = bookingOfferSheet.findViewById(R.id.txt_offer_booking_id);
            TextView txtPickupTime = bookingOfferSheet.findViewById(R.id.txt_offer_pickup_time);
            TextView txtPickupDistance = bookingOfferSheet.findViewById(R.id.txt_offer_pickup_distance);
            TextView txtExpires = bookingOfferSheet.findViewById(R.id.txt_offer_expires);
            txtBookingId.setText(getString(R.string.main_offer_booking, data.getString("bookingId")));
            // An absent PickupTime reads as 0.
            txtPickupTime.setText(getString(R.string.main_offer_pickup_time, data.getInt("PickupTime")));
            // The NaN default covers both a missing key and the NaN that optDouble gives for a
            // missing JSON field.
            double pickupDistance = data.getDouble("PickupDistance", Double.NaN);
            if (Double.isNaN(pickupDistance)) {
                txtPickupDistance.setVisibility(View.GONE);
            } else {
                // Locale.UK fixes the decimal point regardless of the device locale; one decimal
                // place, so 2.36 shows as 2.4.
                txtPickupDistance.setText(getString(R.string.main_offer_pickup_distance, String.format(Locale.UK, "%.1f", pickupDistance)));
            }
            // The expiry goes through formatDateTime, so a missing value shows not-available and
            // an unparsable one shows as sent.
            txtExpires.setText(getString(R.string.main_offer_expires, formatDateTime(data.getString("expires"))));

            bookingOfferSheet.findViewById(R.id.btn_offer_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Accept" and "Reject" are passed to the presenter as the action strings.
                    answerBookingOffer("Accept");
                }
            });
            bookingOfferSheet.findViewById(R.id.btn_offer_reject).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerBookingOffer("Reject");
                }
            });
            bookingOfferSheet.show();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    void answerBookingOffer(String action) {
        // The progress view stays until onBookingOfferActionSuccess, onBookingOfferActionFailure
        // or onFailureAPICall hides it; the request uses offerId as it stands at the tap.
        UIStyleUtils.getInstance().showProgressingView(this);
        bookingsAPIPresenter.bookingOfferAction(getApplicationInstance().getAccessToken(), offerId, action);
    }

    void refreshMobileState() {
        // The reply arrives in onSuccessInitialState or onFailureInitialState; the screen does not
        // change until then.
        commonPresenter.getInitialState(getApplicationInstance().getAccessToken());
    }

    /**
     * Needs the home fragment's view; RideFlowActivity is not opened a second time while it runs.
     */
    void openRideFlowIfOnJob() {
        try {
            MobileState mobileState = getApplicationInstance().getMobileState();
            // Opens the ride flow only when the cached state has a current booking, the home view
            // exists, and the application's running activities do not include RideFlowActivity.
            // That last check keeps a state refresh from opening a second copy.
            if (mobileState != null && mobileState.getCurrentBooking() != null
                    && homeFragment != null && homeFragment.getView() != null
                    && !getApplicationInstance().runningActivities.contains("RideFlowActivity")) {
                homeFragment.navigateToRideFlowPage(mobileState.getCurrentBooking());
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Brings the home screen in line with a freshly fetched state: status, shift timer and which
     * location tracker runs.
     */
    void updateHomeOnStateChange(MobileState mobileState) {
        // Before the home view exists nothing is updated, though the caller has already cached the
        // state; mobileState must not be null.
        if (homeFragment == null || homeFragment.getView() == null) {
            return;
        }
        String driverStatus = mobileState.getDriverStatus();
        homeFragment.updateUIOnDriverStatusChange(driverStatus);
        // Checked once, so the tracking service is stopped only when running and started only when
        // not running.
        boolean isOnlineTrackingRunning = FunctionUtils.getInstance().isMyServiceRunning(ApplicationService.class, this);
        if (ClassConstants.DRIVER_OFFLINE.equals(driverStatus)) {
            homeFragment.stopChronometer();
            if (isOnlineTrackingRunning) {
                homeFragment.stopLocationService();
            }
        } else {
            // Any status other than Offline counts as on duty: the timer restarts from the shift
            // start when a shift exists, and tracking starts if it is not running.
            if (mobileState.getCurrentShift() != null) {
                homeFragment.startChronometer(mobileState.getCurrentShift().getShiftStart());
            }
            if (!isOnlineTrackingRunning) {
                homeFragment.startLocationTrackingService(false);
            }
        }
    }

    /**
     * The shift was closed by dispatch: the home screen goes Offline.
     */
    void onShiftClosed() {
        // The cached state is set to Offline as well, so later reads of getMobileState match the
        // screen without waiting for a fetch.
        MobileState mobileState = getApplicationInstance().getMobileState();
        if (mobileState != null) {
            mobileState.setDriverStatus(ClassConstants.DRIVER_OFFLINE);
        }
        if (homeFragment != null && homeFragment.getView() != null) {
            homeFragment.updateUIOnDriverStatusChange(ClassConstants.DRIVER_OFFLINE);
            homeFragment.stopChronometer();
            homeFragment.stopLocationService();
        }
    }

    void registerMainBroadcastReceiver() {
        // All the app's refresh broadcasts share BROADCAST_ACTION and are told apart by their
        // extras; the application flag records that this receiver is live.
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBroadcastReceiver, new IntentFilter(ClassConstants.BROADCAST_ACTION));
        getApplicationInstance().setMainActivityBroadcastRegistered(true);
    }

    /**
     * Reads only broadcasts carrying "broadcast_intent"; the job pool fragment and the ride flow
     * screen handle the others on the same action.
     */
    private final BroadcastReceiver mainBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String broadcastIntent = intent.getStringExtra("broadcast_intent");
                if (broadcastIntent == null) {
                    return;
                }
                Timber.i("main broadcast: " + broadcastIntent);
                // Both values lead to the same full state fetch.
                if (broadcastIntent.equals("refresh_mobile_state") || broadcastIntent.equals("main_activity_refresh")) {
                    refreshMobileState();
                } else if (broadcastIntent.equals("refresh_booking")) {
                    // The result arrives in onSuccessBookingsList, which stores the count and sets
                    // the home tab's badge.
                    bookingsAPIPresenter.fetchUpcomingBookings(getApplicationInstance().getAccessToken());
                } else if (broadcastIntent.equals("refresh_bidding")) {
                    // Nothing is fetched here: the badge only reads the job pool count kept in
                    // preferences.
                    setBookingBadgeCount(ClassConstants.BADGE_JOB_POOL, mPreferencesRepository.getJobPoolBookingCount());
                } else if (broadcastIntent.equals("shift_closed")) {
                    // Any other value is ignored.
                    onShiftClosed();
                }
            } catch (Exception e) {
                Timber.i(e);
            }
        }
    };

    @Override
    public void onSuccessInitialState(Response<MobileState> mobileStateResponse) {
        try {
            // A null response or body leaves the cached state as it was.
            if (mobileStateResponse == null || mobileStateResponse.body() == null) {
                return;
            }
            MobileState mobileState = mobileStateResponse.body();
            // Stored first, because updateShiftEndTimeOnUI and openRideFlowIfOnJob read the state
            // from the application rather than from this argument.
            getApplicationInstance().setMobileState(mobileState);
            updateHomeOnStateChange(mobileState);
            updateShiftEndTimeOnUI();
            openRideFlowIfOnJob();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onFailureInitialState() {
        // A failed refresh is only logged; the screen keeps showing the previous state.
        Timber.i("mobile state refresh failed");
    }

    @Override
    public void onSuccessGoogleGeoCoding(GooglePlacesGeocoding placesGeocoding) {

    }

    @Override
    public void onSuccessGooglePredictions(GoogleAddressPredictions googleAddressPredictions) {

    }

    @Override
    public void onGooglePredictionsFailure(String message) {

    }

    @Override
    public void onSuccessBookingsList(List<BookingsResponse> bookings) {
        // A null list counts as 0, which hides the badge; the count is saved so the next onCreate
        // starts from it.
        int count = bookings == null ? 0 : bookings.size();
        mPreferencesRepository.setUpcomingBookingCount(count);
        setBookingBadgeCount(ClassConstants.BADGE_UPCOMING, count);
    }

    @Override
    public void onBookingOfferActionSuccess(String message) {
        try {
            // The sheet is dismissed only on success; an empty or null message falls back to a
            // generic confirmation text.
            UIStyleUtils.getInstance().hideProgressingView(this);
            if (bookingOfferSheet != null && bookingOfferSheet.isShowing()) {
                bookingOfferSheet.dismiss();
            }
            UIStyleUtils.showBannerToast(this, message != null && !message.equals("") ? message : getString(R.string.main_offer_answered));
            // An accepted offer becomes the driver's current booking.
            refreshMobileState();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onBookingOfferActionFailure(String message, String action) {
        try {
            UIStyleUtils.getInstance().hideProgressingView(this);
            // On failure the sheet stays open with offerId unchanged, so another tap answers the
            // same offer; an empty or null message falls back to the generic error text.
            UIStyleUtils.showBannerToast(this, message != null && !message.equals("") ? message : getString(R.string.common_error_message));
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onFailureAPICall(String message) {
        // Also hides the progress view shown by answerBookingOffer when the request itself fails.
        UIStyleUtils.getInstance().hideProgressingView(this);
        Timber.i("api call failed: " + message);
    }

    @Override
    public void onSuccessBookingExpenses(ArrayList<BookingExpenses> expenses) {

    }

    @Override
    public void onSuccessBookingDetails(BookingDetails bookingDetails) {

    }

    @Override
    public void onSuccessExpenseTypes(ArrayList<ExpenseTypes> expenseTypes) {

    }

    @Override
    public void onBookingStatusSuccess(String message) {

    }

    @Override
    public void onBookingStatusFailure(String message) {

    }

    @Override
    public void onAddExpense(String message) {

    }

    @Override
    public void onEditStopFailure() {

    }

    @Override
    public void onAPISuccess() {

    }

    @Override
    public void onCompleteAsDirectedBooking(String message) {

    }

    @Override
    public void onSignatureUpload(String message) {

    }

    @Override
    public void onRatingPassenger(boolean ratingSuccess) {

    }

    @Override
    public void onCanDriverStart(boolean canStart) {

    }

    @Override
    public void onCanDriverStartError() {

    }

    @Override
    public void onFlagDownBookingUpdate(String message) {

    }

    @Override
    public void onFlagDownBookingCreated(String bookingId) {

    }

    @Override
    public void onAddStopSuccess() {

    }

    @Override
    public void onDriverAcknowledge(String message) {

    }

    @Override
    public void onAmendStopSuccess() {

    }

    @Override
    public void onFlagDownBookingFailure(String message) {

    }

    @Override
    public void onFlagDownBookingCompleted(FlagDownBookingComplete response) {

    }
}
