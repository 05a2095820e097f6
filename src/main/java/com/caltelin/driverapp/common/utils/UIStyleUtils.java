package com.caltelin.driverapp.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import timber.log.Timber;

/**
 * Screen helpers shared by every screen: the progress overlay, toasts, alert dialogs, fonts and
 * window styling.
 */
public class UIStyleUtils {

    private static final String PROGRESS_VIEW_TAG = "progressing_view";
    private static UIStyleUtils instance;

    /**
     * Answers of the alert dialogs. Callers override what they need and call super.
     */
    public static class DialogActionCallBacks {
        /**
         * The positive button was pressed.
         */
        public void onAgreed() {
        }

        /**
         * The negative button was pressed.
         */
        public void onCanceled() {
        }

        /**
         * The dialog was dismissed without pressing a button (back key or a tap outside).
         */
        public void onDenied() {
        }
    }

    public static synchronized UIStyleUtils getInstance() {
        if (instance == null) {
            instance = new UIStyleUtils();
        }
        return instance;
    }

    /**
     * Covers the activity's content with a spinner that also swallows touches, until
     * hideProgressingView. A second call while it shows adds nothing.
     */
    public void showProgressingView(Activity activity) {
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content.findViewWithTag(PROGRESS_VIEW_TAG) != null) {
                return;
            }
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setTag(PROGRESS_VIEW_TAG);
            overlay.setClickable(true);
            overlay.setBackgroundColor(0x55000000);
            ProgressBar progressBar = new ProgressBar(activity);
            overlay.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public void hideProgressingView(Activity activity) {
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.removeView(content.findViewWithTag(PROGRESS_VIEW_TAG));
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Lets the window background show through the status and navigation bars.
     */
    public void transparentStatusAndNavigation(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Caps the system font scale at 1.0, so a large system font does not break the layouts.
     */
    public static void adjustFontScale(Context context, Configuration configuration) {
        try {
            if (configuration.fontScale > 1.0f) {
                configuration.fontScale = 1.0f;
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                metrics.scaledDensity = configuration.fontScale * metrics.density;
                context.getResources().updateConfiguration(configuration, metrics);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public static void showBannerToast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public static void showShortLengthToast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    public static Typeface setRegularFontType(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface setMediumFontType(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface setRobotoMediumFontType(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /**
     * The platform has no semi-bold family; medium is the nearest.
     */
    public static Typeface setSemiBoldFontType(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface setBoldFontType(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /**
     * A dialog the driver may also dismiss: positive -> onAgreed, negative (shown when not empty)
     * -> onCanceled, back key or a tap outside -> onDenied.
     */
    public static void showNotificationsAlertDialog(Activity activity, String title, String message, String positive,
                                                    String negative, final DialogActionCallBacks callBacks) {
        try {
            AlertDialog.Builder builder = createBuilder(activity, title, message);
            builder.setCancelable(true);
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBacks.onAgreed();
                }
            });
            if (negative != null && !negative.isEmpty()) {
                builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBacks.onCanceled();
                    }
                });
            }
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callBacks.onDenied();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * An information dialog; every button only closes it.
     */
    public static void showAlertDialog(Activity activity, String title, String message, String positive,
                                       String negative, boolean isCancelable) {
        try {
            AlertDialog.Builder builder = createBuilder(activity, title, message);
            builder.setCancelable(isCancelable);
            builder.setPositiveButton(positive, null);
            if (negative != null && !negative.isEmpty()) {
                builder.setNegativeButton(negative, null);
            }
            builder.create().show();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * A dialog that waits for a choice: positive -> onAgreed, negative -> onCanceled. It cannot be
     * dismissed any other way.
     */
    public static void showActionAlertDialog(Activity activity, String title, String message, String positive,
                                             String negative, final DialogActionCallBacks callBacks) {
        try {
            AlertDialog.Builder builder = createBuilder(activity, title, message);
            builder.setCancelable(false);
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBacks.onAgreed();
                }
            });
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBacks.onCanceled();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * An empty title is left out, so the dialog shows no empty title bar.
     */
    private static AlertDialog.Builder createBuilder(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        return builder;
    }
}
