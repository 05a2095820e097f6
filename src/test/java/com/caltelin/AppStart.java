/*
 * Drives the app from the splash screen through login to the home screen against StubBackend. For
 * each screen it prints the visible text and saves a 1080x1920 PNG under target/screens. Each
 * activity is built from the intent the previous one started, so the steps must run in this order.
 */
package com.caltelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caltelin.driverapp.auth.activities.LoginActivity;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.activities.SplashScreenActivity;
import com.excel.cab9.driversapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The start command (README): runs the launcher against the stand-in back end and logs in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show("splash", splash);
        // Runs two seconds of posted main-looper work so the splash screen has started login
        // before its next started activity is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent toLogin = shadowOf(splash).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.edit_user_name)).setText("driver1");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
        show("login", login);
        login.findViewById(R.id.btn_login).performClick();
        // The login answer arrives on another thread, so waitFor keeps idling the main looper
        // until the login screen has started its next activity.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Lets one second of queued main-thread work run so the home screen has filled its views
        // before it is printed and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("main", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(root);
        // The decor view is measured and laid out at the bitmap's size before drawing; unmeasured,
        // it would paint at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree, so only text a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
