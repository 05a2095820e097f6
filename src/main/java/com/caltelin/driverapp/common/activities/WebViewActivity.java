/*
 * Screen that shows one of a fixed set of web pages in a WebView below a toolbar whose back arrow
 * closes the screen. The "intent" string extra picks the page. WebView settings and a forced-dark
 * mode matching the saved "app_theme" are applied before loading. A link ending in ".pdf" is
 * wrapped in the Docs viewer URL first. A WebViewClient logs page progress and errors, and on any
 * certificate error it shows a dialog whose two buttons both cancel the load.
 */
package com.caltelin.driverapp.common.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.caltelin.driverapp.common.constants.ClassConstants;
import com.caltelin.driverapp.common.utils.FunctionUtils;
import com.excel.cab9.driversapp.R;

import timber.log.Timber;

public class WebViewActivity extends BaseActivity {
    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.webView_toolbar)
    Toolbar webViewToolbar;

    private final String TAG = "WebViewActivity";
    /**
     * Address to load. It stays null when the extra is not "terms", "privacy_policy" or "about".
     */
    String link;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        getApplicationInstance().getUtilsClassInstance().transparentStatusAndNavigation(WebViewActivity.this);
        // The two-argument getDrawable that takes a theme exists only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webViewToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_navigation_back, null));
        }
        webViewToolbar.setTitle(getString(R.string.app_name));
        webViewToolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleTypeface);
        webViewToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.this.finish();
            }
        });
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // The three accepted values each map to one fixed address on the operator's site.
                String intentExtraString = intent.getStringExtra("intent");
                if (intentExtraString.equals("terms")) {
                    link = "https://www.operator.example/terms-and-conditions";
                } else if (intentExtraString.equals("privacy_policy")) {
                    link = "https://www.operator.example/privacy-policy";
                } else if (intentExtraString.equals("about")) {
                    link = "https://www.operator.example/";
                }
            }
            // Wide viewport together with overview mode lays the page out at its own width and
            // zooms out to fit the screen. Pages loaded from file URLs are denied access to other
            // files and to other origins.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setBuiltInZoomControls(true);
            // Maps the saved theme to force-dark. Dark turns it on, light turns it off, and auto
            // follows the device's current dark-mode state. Any other stored value changes
            // nothing.
            if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals(ClassConstants.APP_THEME_DARK)) {
                setDarkTheme(true);
            } else if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals(ClassConstants.APP_THEME_LIGHT)) {
                setDarkTheme(false);
            } else if (getApplicationInstance().getSharedPrefsInstance().getStringValue("app_theme").equals(ClassConstants.APP_THEME_AUTO)) {
                if (FunctionUtils.getInstance().isDarkModeOn(this)) {
                    setDarkTheme(true);
                } else {
                    setDarkTheme(false);
                }
            }
            if (isPdfUrl(link)) {
                String url = googleDocsURL + link;
                webView.loadUrl(url);
            } else {
                webView.loadUrl(link);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Timber.i(TAG, "onPageStarted URL: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Timber.i(TAG, "Finished loading URL: " + url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "Error: " + description);
                }

                // The handler is only ever cancelled, never told to proceed, so a page with a
                // certificate problem never loads. The dialog only tells the user which check
                // failed.
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                    String message = "SSL Certificate error.";
                    // The primary error picks the text. Codes not listed keep the generic opening
                    // sentence, and " The page was not loaded." is appended in every case.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                    }
                    message += " The page was not loaded.";
                    builder.setTitle("SSL Certificate Error");
                    builder.setMessage(message);
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } catch (Exception e) {
            // Any exception in the setup above lands here. A plain load of link is then tried,
            // without the PDF wrapping and without the client.
            Timber.i(e);
            webView.loadUrl(link);
        }

    }

    /**
     * Force-dark is switched on only when the WebView reports FORCE_DARK support. In every other
     * case it is set off. Exceptions are caught and logged.
     */
    void setDarkTheme(boolean isDarkModeOn) {
        try {
            if (isDarkModeOn) {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                } else {
                    WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                }
            } else {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API 21 through 24 (LOLLIPOP up to but not including N_MR1), the night bits are
        // cleared before the base class sees the configuration. For example, with
        // UI_MODE_NIGHT_MASK at 0x30, a uiMode of 0x21 (normal type, night yes) becomes 0x01,
        // which reads as night undefined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            overrideConfiguration.uiMode = overrideConfiguration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Prefix for viewing a PDF through the Docs viewer. The PDF address is appended directly after
     * "url=".
     */
    final String googleDocsURL = "https://docs.google.com/gview?embedded=true&url=";

    /**
     * Returns true only when the trimmed text ends with ".pdf" in any letter case. For "doc.PDF",
     * the search finds the extension, and the substring ".PDF" matches. For "doc.pdf?v=2", the
     * substring is ".pdf?v=2", so the check fails. Null or empty input returns false.
     */
    private boolean isPdfUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url = url.trim();
            int pdfExtensionIndex = url.toLowerCase().lastIndexOf(".pdf");
            if (pdfExtensionIndex != -1) {
                String pdfExtension = url.substring(pdfExtensionIndex);
                return pdfExtension.equalsIgnoreCase(".pdf");
            }
        }
        return false;
    }
}
