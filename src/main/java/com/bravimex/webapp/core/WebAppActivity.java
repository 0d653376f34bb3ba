/*
 * Hosts an HTML5 app in a WebView inside one activity and connects it to native services: ads,
 * premium purchases, a scores client, analytics, audio focus and controller or remote input.
 * onCreate applies the theme, reads the launch intent, builds analytics, billing and the
 * entitlement account and migrates old files, then finishInit creates the web view and its
 * JsBridge, picks the start URL, sets up ads and loads the page 100 ms later. Native code reaches
 * the page through loadUrl with "javascript:" URLs or evaluateScript, while the page calls back
 * through the bridge registered as "Android". Key and stick input becomes named buttons sent to
 * the page's gamepadDown and gamepadUp, with per-device state so held directions are sent once.
 * onDestroy tears the web view down 400 ms later and, when a view exists, ends the whole process.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bravimex.apps.highscores.HighScores;
import com.bravimex.apps.library.AnalyticsTracker;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.CloudAccount;
import com.bravimex.apps.library.ConsentHelper;
import com.bravimex.apps.library.FormEncoder;
import com.bravimex.apps.library.IntentFiles;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.MarketPromotion;
import com.bravimex.apps.library.ThemeUtils;
import com.bravimex.games.hangman.online.R;
import com.selravik.helper.PremiumHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

//Host activity for your web app
public class WebAppActivity extends AppCompatActivity {

    //WebView for your web app content
    private AppWebView webView;

    //Interstitial ad object
    private InterstitialHelper interstitialAds;

    //Premium purchase handling
    private PremiumHelper billing;

    //Instance of JavaScript interface
    private JsBridge jsBridge;

    //Store and ad ids
    private String marketId, storeType, startUrl, mobfoxId, amazonId, admobAppId, admobBannerId, admobInterstitialId, facebookPlacementId;

    //File the app was opened with
    private File launchFile;

    //Uri the app was opened with
    private Uri launchUri;

    //Screen density in dpi
    private float density = 240.0f;

    //For banner ads...
    private RelativeLayout bannerContainer;
    /**
     * Stays null when setUpAds returns early for a premium user; the lifecycle methods check for
     * null before pausing, resuming or destroying it.
     */
    private BannerAdHelper bannerAds;
    /**
     * Created in finishInit just before setUpAds, which hands it to the banner helper;
     * createWebView runs earlier and never receives it.
     */
    private ConsentHelper adConsent;

    //For if the app has activated a shortcut
    private String shortcutArg = "0";

    //Overlay setting
    @SuppressWarnings("CanBeFinal")
    private FrameLayout overlayLayout, secondaryLayout;
    /**
     * toggleOverlay does nothing while this is false, which is its starting value.
     */
    boolean overlayAllowed = false;

    //User is using a TV
    private boolean tvMode = false;

    //On the app being opened for the first time
    private boolean firstLoad = true;

    //Forces premium mode
    boolean forcePremium = false;

    private Toolbar toolbar;

    //Option menu entries
    private ArrayList<MenuEntry> menuEntries;

    //Handle devices with keyboards
    private ArrayList<Integer> gamepadDeviceIds;
    /**
     * Ids of non-alphabetic keyboards with a d-pad, such as remotes; their keys go through
     * handleControllerKeyDown and handleControllerKeyUp, which keep no per-device held state.
     */
    private ArrayList<Integer> keyboardDeviceIds;
    /**
     * Keyed by device id and filled only for ids in gamepadDeviceIds; the handlers look states up
     * with get, so an id must be registered by scanInputDevices before its events are handled.
     */
    private TreeMap<Integer, GamepadState> gamepadStates;

    /**
     * Read once in onCreate; the density field and the tablet test are derived from it.
     */
    private DisplayMetrics displayMetrics;

    /**
     * A page capture request waiting for the runtime camera permission; onRequestPermissionsResult
     * with code 142 grants or denies it and then clears it. A second request arriving before the
     * answer replaces this one.
     */
    private PermissionRequest pendingCameraRequest;
    /**
     * Same role as pendingCameraRequest for microphone capture, settled by request code 143.
     */
    private PermissionRequest pendingAudioRequest;

    /**
     * Remembers which directions, stick directions and triggers of one controller are currently
     * held, so repeated key-down or motion events send a single down and a single up to the page.
     */
    private class GamepadState {
        /**
         * Each flag is true after a down was sent and false after the matching up; the d-pad keys
         * and the left stick share up, down, left and right.
         */
        public boolean
                up = false,
                down = false,
                left = false,
                right = false,
                rightUp = false,
                rightDown = false,
                rightLeft = false,
                rightRight = false,
                leftTrigger = false,
                rightTrigger = false,
                spare1 = false,
                spare2 = false,
                spare3 = false,
                spare4 = false,
                spare5 = false,
                spare6 = false,
                spare7 = false,
                spare8 = false,
                spare9 = false,
                spare10 = false;
    }

    //Banner ads are not shown during this period
    private boolean noAdsPeriod = false;

    //Screen orientation has been locked
    private boolean orientationLocked = false;

    //Is app active or paused in foreground?
    private boolean resumed = false;

    //Is this the first activation of the app since the app process was started
    private boolean initialized = false;

    //A license file was opened with the app
    private boolean amkPending = false;

    //App configuration
    private MarketPromotion appConfig;

    // Backend variables
    public String defaultTextColor = "#333333";
    /**
     * Market client that records launches, purchases and events, built in onCreate with the market
     * id and device type.
     */
    private FormEncoder marketClient;
    private File baseDir;
    /**
     * Stays "0" unless market "2" or "3" supplies its own resource in finishInit; it is passed to
     * the interstitial helper.
     */
    private String colorTvId = "0";
    private AnalyticsTracker analytics;
    private String filesPath = null;
    private CloudAccount entitlements;
    /**
     * Set when the render process has died and the view was rebuilt; nothing in this class resets
     * it.
     */
    private boolean renderCrashed = false;
    /**
     * Worked out in onCreate as phone, tablet or one of two TV strings; "none" holds only before
     * that.
     */
    private String deviceType = "none";
    /**
     * Null when no scores id is configured; every method using it checks for null first.
     */
    private HighScores playGamesClient;
    /**
     * Saved theme colour string, used for the window theme in onCreate and darkened for the banner
     * background in refreshBanners.
     */
    private String appTheme;
    private WebAppApplication app;
    /**
     * Set by setPageReady and never cleared; onResume only calls the page's onResume once it is
     * true.
     */
    private boolean pageReady = false;
    /**
     * Set only in setUpAds for market "2"; it is passed to the banner helper and makes setUpAds
     * skip one secondary network id.
     */
    private boolean kidSafe = false;

    //Play Games callbacks into the page
    private boolean playGamesEnabled = false;

    /**
     * Cleared on every pause.
     */
    String lastJsState = null;

    //Audio focus handling
    private AudioManager audioManager;
    /**
     * The same listener object is given to both request and abandon calls so the system can match
     * them. A permanent loss gives focus up entirely, a transient loss only clears the flag and
     * waits for a later gain, and other codes such as ducking leave the flag unchanged.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch(focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // After abandoning, no further focus changes arrive here; focus comes back
                    // only through a new requestAudioFocus call.
                    audioManager.abandonAudioFocus(afChangeListener);
                    audioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocus = false;
                    break;
            }
        }
    };
    /**
     * Set by requestAudioFocus, abandonAudioFocus and the listener above, and exposed through
     * getAudioFocus.
     */
    private boolean audioFocus = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* SCALING THE DEFAULT ICONS */
    private Drawable scaleIcon(Drawable icon) {
        // Target is 24 dp in pixels; at the default 240 dpi that is round(24 × 1.5) = 36 px. A
        // non-positive result falls back to 24 px.
        int size = dpToPx(24);
        if (size <= 0) {
            size = 24;
        }
        // The drawable must be a BitmapDrawable; any other drawable type fails this cast with a
        // ClassCastException.
        Bitmap b = ((BitmapDrawable)icon).getBitmap();
        // Filtering is off (last argument false), so the icon is scaled without bilinear
        // smoothing.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, size, size, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /* HELPER METHOD FOR X AND Y DIMENSIONS */
    public int dpToPx(int dp) {
        // density holds dots per inch, so dividing by the 160 dpi baseline gives the scale; for
        // example 10 dp at 480 dpi is round(10 × 3) = 30 px.
        return Math.round(dp * (density / 160f));
    }

    /* HELPER METHOD FOR MANAGING GAMEPADS */
    private boolean handleGamepadKeyDown(int keyCode, int deviceId) {
        // Face, shoulder, start, select and stick buttons send a down on every call, key repeats
        // included, while d-pad directions are sent once until handleGamepadKeyUp clears the held
        // flag. Unmapped keys return false so dispatchKeyEvent can try the keyboard handlers and
        // the menu check next.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_L1: sendGamepadDown("lb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_R1: sendGamepadDown("rb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_A: sendGamepadDown("a", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_B: sendGamepadDown("b", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_X: sendGamepadDown("x", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_Y: sendGamepadDown("y", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // The held flag stops a repeating d-pad key from sending more downs; because the
                // left stick uses the same flags, a direction already held by the stick sends no
                // second down here.
                if (!gamepadStates.get(deviceId).up) {
                    sendGamepadDown("up", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).up = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!gamepadStates.get(deviceId).down) {
                    sendGamepadDown("down", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).down = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!gamepadStates.get(deviceId).left) {
                    sendGamepadDown("left", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).left = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!gamepadStates.get(deviceId).right) {
                    sendGamepadDown("right", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).right = true;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_START: sendGamepadDown("start", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: sendGamepadDown("select", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: sendGamepadDown("ls", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: sendGamepadDown("rs", Integer.toString(deviceId)); break;
            default:
                return false;
        }
        return true;
    }

    /* HELPER METHOD FOR CONTROLLER MANAGEMENT */
    private boolean handleGamepadMotion(MotionEvent event, int deviceId) {
        //Handle dpad or joystick motion events
        if (gamepadStates == null) {
            // Before the first scanInputDevices call there is no state, so the event is reported
            // as unhandled.
            return false;
        }
        // Each axis is compared against ±0.45, so smaller stick movement around the centre is
        // ignored. The method returns after the first change it sends, so one event reports at
        // most one transition; a stick moved to (-0.6, -0.6) sends left down on this event and up
        // down only on a following move event.
        for (int i : gamepadDeviceIds) {
            if (i == event.getDeviceId()) {
                //Handle left axis, negative is left
                if (event.getAxisValue(MotionEvent.AXIS_X) < -0.45f) {
                    if (!gamepadStates.get(i).left) {
                        gamepadStates.get(i).left = true;
                        sendGamepadDown("left", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    // Coming back inside ±0.45 releases the direction once; the held flag stops a
                    // stick resting at the centre from sending repeated ups.
                    if (gamepadStates.get(i).left) {
                        gamepadStates.get(i).left = false;
                        sendGamepadUp("left", Integer.toString(i));
                        return true;
                    }
                }

                //Handle left axis, positive is right
                if (event.getAxisValue(MotionEvent.AXIS_X) > 0.45f) {
                    if (!gamepadStates.get(i).right) {
                        gamepadStates.get(i).right = true;
                        sendGamepadDown("right", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).right) {
                        gamepadStates.get(i).right = false;
                        sendGamepadUp("right", Integer.toString(i));
                        return true;
                    }
                }

                //Handle left axis, negative is up
                if (event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f) {
                    if (!gamepadStates.get(i).up) {
                        gamepadStates.get(i).up = true;
                        sendGamepadDown("up", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).up) {
                        gamepadStates.get(i).up = false;
                        sendGamepadUp("up", Integer.toString(i));
                        return true;
                    }
                }

                //Handle left axis, positive is down
                if (event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f) {
                    if (!gamepadStates.get(i).down) {
                        gamepadStates.get(i).down = true;
                        sendGamepadDown("down", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).down) {
                        gamepadStates.get(i).down = false;
                        sendGamepadUp("down", Integer.toString(i));
                        return true;
                    }
                }

                //Handle right axis, negative is left
                if (event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f) {
                    // The right stick is read from AXIS_Z for horizontal and AXIS_RZ for vertical,
                    // and its buttons carry an r prefix such as rleft and rup.
                    if (!gamepadStates.get(i).rightLeft) {
                        gamepadStates.get(i).rightLeft = true;
                        sendGamepadDown("rleft", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).rightLeft) {
                        gamepadStates.get(i).rightLeft = false;
                        sendGamepadUp("rleft", Integer.toString(i));
                        return true;
                    }
                }

                //Handle right axis, positive is right
                if (event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f) {
                    if (!gamepadStates.get(i).rightRight) {
                        gamepadStates.get(i).rightRight = true;
                        sendGamepadDown("rright", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).rightRight) {
                        gamepadStates.get(i).rightRight = false;
                        sendGamepadUp("rright", Integer.toString(i));
                        return true;
                    }
                }

                //Handle right axis, negative is up
                if (event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f
                        ) {
                    if (!gamepadStates.get(i).rightUp) {
                        gamepadStates.get(i).rightUp = true;
                        sendGamepadDown("rup", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).rightUp) {
                        gamepadStates.get(i).rightUp = false;
                        sendGamepadUp("rup", Integer.toString(i));
                        return true;
                    }
                }

                //Handle right axis, positive is down
                if (event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f) {
                    if (!gamepadStates.get(i).rightDown) {
                        gamepadStates.get(i).rightDown = true;
                        sendGamepadDown("rdown", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).rightDown) {
                        gamepadStates.get(i).rightDown = false;
                        sendGamepadUp("rdown", Integer.toString(i));
                        return true;
                    }
                }

                //Handle left trigger axis
                if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
                        event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f
                        ) {
                    // Either AXIS_LTRIGGER or AXIS_BRAKE past 0.45 counts as pressed, and the
                    // trigger is released only when both are back at or below 0.45.
                    if (!gamepadStates.get(i).leftTrigger) {
                        gamepadStates.get(i).leftTrigger = true;
                        sendGamepadDown("lt", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).leftTrigger) {
                        gamepadStates.get(i).leftTrigger = false;
                        sendGamepadUp("lt", Integer.toString(i));
                        return true;
                    }
                }

                //Handle right trigger axis
                if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
                        event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f ||
                        event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f
                        ) {
                    // Any of AXIS_RTRIGGER, AXIS_GAS or AXIS_THROTTLE past 0.45 counts as pressed;
                    // all three must drop back before the up is sent.
                    if (!gamepadStates.get(i).rightTrigger) {
                        gamepadStates.get(i).rightTrigger = true;
                        sendGamepadDown("rt", Integer.toString(i));
                        return true;
                    }
                }
                else {
                    if (gamepadStates.get(i).rightTrigger) {
                        gamepadStates.get(i).rightTrigger = false;
                        sendGamepadUp("rt", Integer.toString(i));
                        return true;
                    }
                }
            }
        }
        // False means no transition was sent for this event; the activity returns this value
        // directly.
        return false;
    }

    //Copy a file from one location to another
    public static void copyFile(File src, File dst) throws IOException {
        //Copy the file
        try (InputStream in = new FileInputStream(src)) {
            // Both streams are closed by try-with-resources even when a read or write throws, and
            // the IOException then reaches the caller. An existing destination file is
            // overwritten, and an empty source yields an empty file.
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    //Instantiate the web view
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void createWebView() {

        Log.d("WebAppCore", "gooseUpWebView");
        // The bridge receives the banner container inside this list, so bannerContainer must be
        // looked up before this runs, as finishInit does.
        final ArrayList<View> ads = new ArrayList<View>();
        ads.add(bannerContainer);

        FrameLayout holder = findViewById(R.id.wvHolder);
        // A new view on each call: finishInit creates the first one and onRenderProcessGone builds
        // a replacement after the old view was destroyed.
        webView = new AppWebView(this);
        holder.addView(webView);

        // A transparent page background lets the themed window behind the web view show through.
        if (isTransparencyAllowed()) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // On the first call the interstitial and banner helpers are still null, because setUpAds
        // runs after this; setUpAds hands them over with setAds. After a render crash the rebuilt
        // bridge receives the existing helpers directly.
        jsBridge = new JsBridge(this, ads, baseDir, launchUri, interstitialAds, billing, bannerAds);
        // Pages reach the bridge as window.Android; destroyWebView removes it under the same name.
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());

        //Disable WebView haptic feedback
        webView.setHapticFeedbackEnabled(false);

        webView.setFocusable(true);
        WebSettings webSettings = webView.getSettings();
        // The file-access settings let pages loaded from file URLs, such as the bundled start
        // page, read other files and reach other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Media may start without a tap, so the page can play sound as soon as it loads.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAppCacheEnabled(true);

        //Check if the user wants the web files to be fetched from the remote server
        boolean fetchFromServer = getString(R.string.run_from_server).contentEquals("1");

        // run_from_server "1" means the page comes from the remote start URL built in finishInit;
        // cached copies are then used before the network, even when they have expired.
        if (fetchFromServer) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Applied last, so the view ends up on a hardware layer in every case.
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    }

    //Custom WebViewClient for the Web View
    private class AppWebViewClient extends WebViewClient {
        /**
         * Returning false lets the WebView navigate by itself; returning true stops it.
         * Same-scheme, same-host URLs stay in the view, while any other URL is handed to an
         * ACTION_VIEW intent; if no app can take it, the exception is printed and the view still
         * stays where it was.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Only the app's own pages load here, with the bridge; any other site opens outside it
            if (isOwnPage(Uri.parse(url))) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isTransparencyAllowed()) {
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        //Render process is dead, recreate the web view
        @Override
        public boolean onRenderProcessGone (final WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the crash was handled, so the app process is not
            // killed along with the renderer. The flag stays readable through getRenderCrashed.
            renderCrashed = true;
            Log.d("WebAppCore", "onRenderProcessGone!!!!!!");
            // Posted to the UI thread because showSplash changes views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSplash("Reloading...");
                }
            });

            // The old bridge is dropped before the view; createWebView below builds and registers
            // a new one.
            if (jsBridge != null) {
                jsBridge = null;
            }
            if (webView != null) {
                Log.d("WebAppCore", "render process dead");
                FrameLayout holder = findViewById(R.id.wvHolder);
                holder.removeView(webView);
                webView.destroy();
                webView = null;
                if (analytics != null) {
                    // Used when the detail object is missing or its toString throws.
                    String reason = "Low Mem?";
                    if (detail != null) {
                        try {
                            reason = detail.toString();
                        }
                        catch (Exception ignored) {}
                    }
                    analytics.trackEvent("Android WAC Error", "WebView Crash", reason, false);
                }
            }
            // The new view starts again at the start URL, so page state from before the crash is
            // lost.
            createWebView();
            loadStartUrl();
            return true;
        }
    }

    //Custom WebChromeClient for the Web View
    private class AppWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console output goes to logcat with its source file and line; returning true
            // marks the message as handled.
            Log.d("Web App Core", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            //Only the app's own pages may capture, and only what they ask for
            if (!isOwnPage(request.getOrigin())) {
                request.deny();
                return;
            }
            // Before API 23 there are no runtime permissions, so every requested resource is
            // granted at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                request.grant(request.getResources());
                return;
            }
            // The first capture resource in the list decides: the request is parked in a field and
            // a runtime permission prompt is shown with code 142 for the camera or 143 for audio,
            // and onRequestPermissionsResult settles it later. A request naming neither kind of
            // capture is denied.
            for (String resource : request.getResources()) {
                switch (resource) {
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        pendingCameraRequest = request;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 142);
                        return;
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        pendingAudioRequest = request;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 143);
                        return;
                    default:
                }
            }
            request.deny();
        }
    }

    //A page of the start page's scheme and host
    private boolean isOwnPage(Uri uri) {
        // Uses whatever startUrl holds at call time. TextUtils.equals counts two null values as
        // equal, so two URIs that both lack a host match on scheme alone.
        Uri start = Uri.parse(startUrl);
        return TextUtils.equals(uri.getScheme(), start.getScheme()) && TextUtils.equals(uri.getHost(), start.getHost());
    }

    //Custom Web View class
    public class AppWebView extends WebView {
        public AppWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Always reporting true lets the input method treat the whole view as an editor, so
            // the soft keyboard can open for it.
            Log.d("Web App Core", "TEXT EDITOR CHECK");
            return true;
        }

        //Ignore joystick movement here, the activity handles it
        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            // Returning false leaves the event unconsumed by this view; stick moves from any
            // joystick-class source take this path, while all other motion gets the normal WebView
            // handling.
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE ) {
                return false;
            }
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }
    }

    //Set up interstitial and banner ads unless the user is premium
    private void setUpAds() {
        Log.d("Web App Core", "GOOSE UP ADS");
        // Returning here leaves both ad helpers null, and jsBridge.setAds is never called.
        if (isPremium()) {
            Log.d("Web App Core", "WE ARE PREMIUM");
            return;
        }

        boolean forceadmob = false;

        // For market "2" the no-ads period and kid-glove flags come from resources; either one
        // makes kidSafe true, and the admob-only flag is read here. Any other market clears the
        // no-ads period.
        if (appConfig.getMarketId().contentEquals("2")) {
            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);
            if (getResources().getBoolean(R.bool.kid_glove_advertising) || noAdsPeriod) {
                kidSafe = true;
            }
            forceadmob = getResources().getBoolean(R.bool.admob_gplay_only);
        }
        else {
            noAdsPeriod = false;
        }

        if (appConfig.getMarketId().contentEquals("3") && forceadmob) {
            admobInterstitialId = "0";
            admobBannerId = "0";
        }

        //Instantiate new InterstitialHelper object
        interstitialAds = new InterstitialHelper(this, appConfig.getMarketId(), admobInterstitialId, colorTvId, appConfig.getAppId());
        interstitialAds.requestAd();

        // Secondary ids are attached only off TV, and an id of "0" counts as unset. On market "2",
        // a disable_recent_apps value of "Y" blocks both secondary ids, and the second one is also
        // skipped while kidSafe is true. The banner block below applies the same rules.
        if (!tvMode) {
            if (!amazonId.contentEquals("0")) {
                if (appConfig.getMarketId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
                else {
                    interstitialAds.setAmazonId(amazonId);
                }
            }
            if (!kidSafe) {
                if (!mobfoxId.contentEquals("0")) {
                    if (appConfig.getMarketId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                        Log.d("Web App Core", "MOBFOX BLOCKED");
                    } else {
                        interstitialAds.setMobfoxId(mobfoxId);
                    }
                }
            }
        }

        //Instantiate BannerAdHelper class with current activity and ad ids
        bannerAds = new BannerAdHelper(
                this, appConfig.getMarketId(),
                appConfig.getAppId(),
                admobAppId, admobBannerId, kidSafe, adConsent);
        // Ad events from the banner helper go straight to the analytics tracker.
        bannerAds.setListener(analytics);

        if (!tvMode) {
            if (!amazonId.contentEquals("0")) {
                if (appConfig.getMarketId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
                else {
                    bannerAds.setAmazonId(amazonId);
                }
            }
            if (!kidSafe) {
                if (!mobfoxId.contentEquals("0")) {
                    if (appConfig.getMarketId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                        Log.d("Web App Core", "MOBFOX BLOCKED");
                    } else {
                        bannerAds.setMobfoxId(mobfoxId);
                    }
                }
            }
            // This placement id is added to banners only, never to interstitials, and also only
            // off TV.
            if (!facebookPlacementId.contentEquals("0")) {
                bannerAds.setFacebookId(facebookPlacementId);
            }
        }

        // Gives the new helpers to the bridge, which was built before they existed.
        jsBridge.setAds(bannerAds, interstitialAds);
    }

    //Destroy web view
    private void destroyWebView() {
        // Runs only when a view exists. The page is blanked and the interface removed before
        // destroy, and the process then exits whether or not the holder was found.
        if (webView != null) {
            FrameLayout holder = findViewById(R.id.wvHolder);
            if (holder != null) {
                if (jsBridge != null) {
                    jsBridge = null;
                }
                holder.removeView(webView);
                Log.d("WebAppCore", "destroy webview");
                // Replacing the page with a blank one unloads the old page before the view is torn
                // down.
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.removeJavascriptInterface("Android");
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.onPause();
                webView.destroyDrawingCache();
                webView.pauseTimers();
                webView.destroy();
                webView = null;
                holder.removeAllViews();
            }
            else {
                Log.d("WebAppCore", "null holder");
            }

            // Ends the whole process; since onDestroy schedules this 400 ms later, a new launch
            // after that starts in a fresh process and runs onCreate from the beginning.
            System.exit(0);
        }
    }

    //Scan for HID devices
    private void scanInputDevices() {
        // Rebuilt from scratch on each call, so every held flag resets to false; a direction held
        // across a rescan sends no up when released, because the up handlers check the flag.
        gamepadDeviceIds = new ArrayList<>();
        keyboardDeviceIds = new ArrayList<>();
        gamepadStates = new TreeMap<>();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            // A device counts as a controller only when both the gamepad and the joystick source
            // bits are set; a device with just one of them is not added.
            int sources = dev.getSources();

            // Verify that the device has both gamepad buttons and control sticks.
            if ((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
                    == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {
                // This device is a game controller. Store its device ID.
                gamepadDeviceIds.add(deviceId);
                gamepadStates.put(deviceId, new GamepadState());
            }

            // Needs both the keyboard and d-pad bits plus a non-alphabetic keyboard type; a full
            // keyboard with arrow keys reports the alphabetic type and is left out.
            boolean isKeyboard = (sources & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD))
                    == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)
                    && dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC;
            if (isKeyboard) {
                //Non-alphabetic keys with a d-pad, such as a remote
                keyboardDeviceIds.add(deviceId);
            }
        }
    }

    private void ensureOrientationState() {
        if (orientationLocked) {
            return;
        }
    }

    //Lock the screen to its current orientation
    @SuppressWarnings("SuspiciousNameCombination")
    private void applyScreenOrientation() {
        final Display display = getWindowManager().getDefaultDisplay();
        // Rotation plus the current width and height choose the fixed orientation to request, and
        // orientationLocked is set only for landscape results. Rotation 0 on a 1080 × 1920 screen
        // requests portrait and leaves the flag false, while rotation 90 on 1920 × 1080 requests
        // landscape and sets it.
        int orientation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;

        switch (orientation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height <= width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationLocked = true;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_270:
                if (width <= height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationLocked = true;
                }
                break;

            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                }
        }
    }

    private void loadStartUrl() {
        // Goes through loadUrl, so nothing happens while no web view exists or the URL is empty.
        loadUrl(startUrl);
    }

    private void finishInit(String path, String appTheme) {
            // Called once, at the end of onCreate. Order matters: the banner container is found
            // before createWebView because the bridge receives it, the bridge exists before
            // setUpAds hands it the ad helpers, and the start URL is set before the delayed load.
            Log.d("WAC", "FINISH INIT");

            // Ad and store ids are read from resources here; setUpAds treats a value of "0" as not
            // configured.
            storeType = appConfig.getMarketId();
            marketId = getString(R.string.ape_market_id);
            admobAppId = getString(R.string.admob_app);
            admobBannerId = getString(R.string.admob_id);
            admobInterstitialId = getString(R.string.admob_interstitial);
            facebookPlacementId = getString(R.string.facebook_banner_placement_new);
            mobfoxId = getString(R.string.mobfox_id);
            amazonId = getString(R.string.amazon_id);
            colorTvId = "0";
            // Markets "2" and "3" each read their own resource; any other market keeps "0".
            if (appConfig.getMarketId().contentEquals("2")) {
                colorTvId = getString(R.string.colortv_gplay);
            }

            if (appConfig.getMarketId().contentEquals("3")) {
                colorTvId = getString(R.string.colortv_amazon);
            }

            // The scores client is built only when a scores id is configured.
            if (!getString(R.string.ape_apps_scores_id).contentEquals("0")) {
                playGamesClient = new HighScores(this, appConfig.getMarketId(), appConfig.getAppVersion(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), getTvMode());
                // Every sign-in change refreshes the page's sign-in button.
                playGamesClient.setListener(new HighScores.LoginListener() {
                    @Override
                    public void onLoginChanged(Boolean b) {
                        updatePlayGamesButton();
                    }
                });
            }

            //Mark that the activity has been initialized
            initialized = true;

            // Internal files folder passed from onCreate; createWebView hands it to the bridge.
            baseDir = new File(path);

            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);
            // A boolean resource picks the upper or lower container; refreshBanners and
            // removeBannerAds work on whichever is chosen.
            if (getResources().getBoolean(R.bool.banner_ad_on_top)) {
                bannerContainer = findViewById(R.id.ad_container_upper);
            }
            else {
                bannerContainer = findViewById(R.id.ad_container);
            }

            // With transparency on, the base layout pads itself for the translucent status and
            // navigation bars set in onCreate, while clipToPadding false still lets content draw
            // into that padding.
            if (isTransparencyAllowed()) {
                ConstraintLayout baseLayout = findViewById(R.id.base_layout_view);
                baseLayout.setFitsSystemWindows(true);
                baseLayout.setClipToPadding(false);
            }

            ensureOrientationState();

            //Instantiate the Web View
            createWebView();

            // The bundled page is the default start.
            startUrl = "file:///android_asset/html5/index.html";

            //Check if the user wants the web files to be fetched from the remote server
            if (getString(R.string.run_from_server).contentEquals("1")) {
                String tv = "0";
                if (tvMode) {
                    tv = "1";
                }
                // The remote URL holds the lowercased app name with spaces turned to hyphens, the
                // TV flag as 1 or 0 and the market id; an app named "Word Game" on TV with market
                // "2" gets the path /word-game/androidhost/1/2/.
                startUrl =  "https://apps.example/" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/androidhost/" + tv + "/" + appConfig.getMarketId() + "/";
            }

            // The screen is locked to its current orientation only when banners may be shown.
            if (!(isPremium()) && getString(R.string.disable_banners).contentEquals("N")) {
                applyScreenOrientation();
            }

            adConsent = new ConsentHelper(this);
            setUpAds();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Posting to the main looper means loading starts after onCreate has returned, 100 ms
            // later, with the web view, bridge and ad helpers already in place.
            new android.os.Handler().postDelayed(() -> {
                loadStartUrl();
            }, 100);
    }


    /**
     * Mirror of handleGamepadKeyDown: d-pad ups are sent only while the held flag is set, so an up
     * with no matching down is dropped, while every other mapped button sends an up each time.
     */
    private boolean handleGamepadKeyUp(int keyCode, int deviceId) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_L1: sendGamepadUp("lb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_R1: sendGamepadUp("rb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_A: sendGamepadUp("a", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_B: sendGamepadUp("b", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_X: sendGamepadUp("x", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_Y: sendGamepadUp("y", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (gamepadStates.get(deviceId).up) {
                    sendGamepadUp("up", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).up = false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (gamepadStates.get(deviceId).down) {
                    sendGamepadUp("down", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).down = false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (gamepadStates.get(deviceId).left) {
                    sendGamepadUp("left", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).left = false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (gamepadStates.get(deviceId).right) {
                    sendGamepadUp("right", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).right = false;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_START: sendGamepadUp("start", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: sendGamepadUp("select", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: sendGamepadUp("ls", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: sendGamepadUp("rs", Integer.toString(deviceId)); break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Builds a call such as javascript:gamepadDown('a','7'), with both values in single quotes,
     * and posts it to the UI thread because the web view may only be used from the thread it was
     * created on.
     */
    private void sendGamepadDown(final String button, final String deviceId) {
        Log.d("Web App Core", "GAMEPAD DOWN: " + button);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:gamepadDown('" + button + "','" + deviceId + "')");
            }
        });
    }

    /**
     * Maps remote keys to gamepad names: centre is a, rewind lb, fast forward rb and play/pause
     * start. No held state is kept, so key repeats send repeated downs.
     */
    private boolean handleControllerKeyDown(int keyCode, int deviceId) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: sendGamepadDown("up", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: sendGamepadDown("down", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_LEFT: sendGamepadDown("left", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: sendGamepadDown("right", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_CENTER: sendGamepadDown("a", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: sendGamepadDown("lb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: sendGamepadDown("rb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: sendGamepadDown("start", Integer.toString(deviceId)); break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Same form as sendGamepadDown but calls the page's gamepadUp and writes no log line.
     */
    private void sendGamepadUp(final String button, final String deviceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:gamepadUp('" + button + "','" + deviceId + "')");
            }
        });
    }

    /**
     * Uses the same key-to-name table as handleControllerKeyDown.
     */
    private boolean handleControllerKeyUp(int keyCode, int deviceId) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: sendGamepadUp("up", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: sendGamepadUp("down", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_LEFT: sendGamepadUp("left", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: sendGamepadUp("right", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_DPAD_CENTER: sendGamepadUp("a", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: sendGamepadUp("lb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: sendGamepadUp("rb", Integer.toString(deviceId)); break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: sendGamepadUp("start", Integer.toString(deviceId)); break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Reached through the billing purchase callback set in onCreate. Banners are removed first,
     * then the sale is recorded twice: once with the market client and once as an analytics
     * transaction.
     */
    private void onPremiumPurchased(String storeName) {
        //Success message

        Toast.makeText(WebAppActivity.this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        removeBannerAds();
        marketClient.trackPurchase(getString(R.string.premium_price));

        // premium_price must be a plain decimal string, because it is parsed with
        // Double.parseDouble here and a bad value throws NumberFormatException.
        analytics.trackTransaction(
                getString(R.string.app_name) + " Premium Upgrade",
                storeName,
                Double.parseDouble(getString(R.string.premium_price))
        );
    }

    //Remove any active banner ads
    public void removeBannerAds() {
        // Empties and hides the container, then calls the page's
        // finalizePremiumAndRemoveBannerAds; it changes views, so it has to run on the UI thread.
        bannerContainer.removeAllViews();
        bannerContainer.setVisibility(View.GONE);
        loadUrl("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    public void requestAudioFocus() {
        // audioManager is set at the end of finishInit, so calls before that do nothing.
        if (audioManager == null) {
            return;
        }
        // Requests full focus for the music stream; when the request is not granted the flag keeps
        // its previous value.
        int result = audioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = true;
        }
    }

    //Abandon audio focus
    public void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }
        int result = audioManager.abandonAudioFocus(afChangeListener);
        // The flag is cleared only when the abandon call reports success.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = false;
        }
    }

    //Return audio focus status
    public boolean getAudioFocus() {
        return audioFocus;
    }

    //Return TV mode status
    public boolean getTvMode() {
        return tvMode;
    }

    //Track the start of a premium purchase with the store's vendor
    public void showPurchaseDialog() {

        // Only records a checkout with analytics; the vendor label starts as the default and is
        // replaced for market ids "2" and "3".
        String vendor = "PayPal";
        if (appConfig.getMarketId().contentEquals("2")) {
            vendor = "Google Play";
        }
        if (appConfig.getMarketId().contentEquals("3")) {
            vendor = "Amazon Appstore";
        }
        analytics.trackCheckout(getString(R.string.app_name) + " Premium Upgrade", vendor);
    }


    //Return the account key
    public String getAccountKey() {
        return appConfig.getAppVersion();
    }

    //Return secondary account key
    public String getSecondaryKey() {
        return appConfig.getWebUrl();
    }

    //Clear activity launch data
    public void clearLaunchData() {
        launchFile = null;
        launchUri = null;
    }

    //Hide the splash screen, called from JavaScript interface
    public void hideSplash() {
        // The first call after launch also runs the one-time prompts and attaches banners; later
        // calls only hide the splash. It changes views, so it must run on the UI thread.
        Log.d("WAC", "CLEAR SPLASH ACTIVITY");
        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);

        if (firstLoad) {
            if (!tvMode) {
                // The rating prompt and the update dialog are skipped on TV; the nag below depends
                // only on premium status.
                appConfig.showPromptIfDue(this);
            }

            //When the app is first loaded, check for updates
            if (!tvMode && appConfig.isUpdateReady()) {
                appConfig.showUpdateDialog(this);
            }

            if (!isPremium()) {
                appConfig.showGooglePlayNag(this);
            }

            // Banners are attached here rather than in finishInit, so they first appear once the
            // page has hidden the splash.
            refreshBanners();
        }
        firstLoad = false;
    }

    //Indicate if ads should be displayed for the current play period
    public boolean getNoAdsPeriod() {
        return noAdsPeriod;
    }

    //Indicate if the menu overlay should be shown or not
    public void toggleOverlay() {
        //Ensure that the overlay layout is shown (only if allowed)
        if (overlayAllowed == false) {
            return;
        }

        // Hiding the overlay hands focus back to the page's appFrame; showing it leaves focus
        // where it is.
        if (overlayLayout.getVisibility() == FrameLayout.VISIBLE) {
            overlayLayout.setVisibility(FrameLayout.GONE);
            runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     loadUrl("javascript:appFrame.contentWindow.focus()");
                 }
            });
        }
        else {
            overlayLayout.setVisibility(FrameLayout.VISIBLE);
        }
    }

    //Return the entitlements object
    public CloudAccount getEntitlements() {
        return entitlements;
    }

    //Returns true if all prerequisites have been met for a premium upgrade
    public boolean hasPurchaseOptions() {
        //Return false if the user is already a premium user
        if (isPremium()) {
            return false;
        }

        //Return false if this is a Google Play build and there is no sku
        if (appConfig.getMarketId().contentEquals("2")
                && getString(R.string.gplay_sub_id).contentEquals("0")
                && getString(R.string.gplay_premium_sku).contentEquals("0")) {
            return false;
        }
        //Return false if this is an Amazon build and there is no sku
        if (appConfig.getMarketId().contentEquals("3")
                && getString(R.string.amazon_premium_sku).contentEquals("0")) {
            return false;
        }
        //Return false if this build has no underlying paypal account setup
        if (getString(R.string.paypal_id).contentEquals("0")) {
            return false;
        }
        // Reached only when every check passes; the account id check above applies to all markets,
        // so a build whose id is "0" offers no purchase on any store.
        return true;
    }

    public void onBillingReady() {}
    public void onBillingClosed() {}

    public String getAdUnitId() {
        return null;
    }
    public String getFallbackAdUnitId() {
        return null;
    }
    public String getAchievementId() {
        return null;
    }

    public void onGamesSignedOut() {}

    public boolean isGamesAvailable() {
        return false;
    }

    /**
     * Opens the scores client's achievements display; nothing happens when no scores id is
     * configured.
     */
    public void flushScores() {
        if (playGamesClient != null) {
            playGamesClient.showAchievements();
        }
    }

    //Returns the name of the shortcut the app was opened with, otherwise returns 0
    public String getShortcutArg() {
        // Set once in onCreate, where a wac_shortcut_intent extra overrides a path read from the
        // intent.
        return shortcutArg;
    }

    //Hide the secondary overlay layout
    public void hideSecondaryLayout() {
        if (secondaryLayout != null) {
            secondaryLayout.setVisibility(View.GONE);
        }
    }


    public boolean isAdsDisabled() {
        return false;
    }

    //Update the visibility of the Google Play Games button
    public void updatePlayGamesButton() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button is offered only when signing in is possible and not yet done: not TV,
                // market "2", a game id configured, a client present and not signed in. Posted to
                // the UI thread because it loads a script into the web view, and nothing reaches
                // the page until setPlayGamesEnabled(true).
                String state = "false";
                if (!tvMode &&
                        appConfig != null &&
                        appConfig.getMarketId().contentEquals("2") &&
                        !getString(R.string.google_play_game_id).contentEquals("0") &&
                        playGamesClient != null &&
                        !playGamesClient.isSignedIn()
                    ) {
                    state = "true";
                }

                if (playGamesEnabled) {
                    loadUrl("javascript:setPlayGamesButtonVisible(" + state + ")");
                }
            }
        });
    }

    //Show the splash screen, called from JavaScript interface
    public void showSplash(String msg) {
        // Changes views, so callers off the UI thread must post it there, as onRenderProcessGone
        // does.
        if (msg == null) {
            msg = "Loading...";
        }
        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvSplashLoading)).setText(msg);
    }

    /**
     * Forwards the id and value to the client's achievement report; with no scores client the call
     * is dropped, as in the other score methods below.
     */
    public void submitScore(String boardId, int adder) {
        if (playGamesClient != null) {
            playGamesClient.reportAchievement(boardId, adder);
        }
    }

    public void submitScoreWithTag(String trophyID, int score, String tag) {
        if (playGamesClient != null) {
            playGamesClient.reportTrophy(trophyID, score, tag);
        }
    }

    //Called whenever an ad event occurs
    public void onAdEvent(String network, String action) {}

    //Update game information
    public void reportGameEvent(final String achievementId, final String score, final String level) {
        if (playGamesClient != null) {
            playGamesClient.submitScore(achievementId, score, level);
        }
    }

    //Called whenever a purchase event occurs
    public void onPurchaseEvent(String a, String b, String c, String d, boolean refresh) {}

    //Track an analytics event, called via JSBridge
    public void trackAnalyticsEvent(String category, String action, String additional, boolean dontSend) {
        // Only bundled builds (run_from_server "0") send analytics, matching the install and
        // launch tracking in onCreate.
        if (getString(R.string.run_from_server).contentEquals("0") && analytics != null) {
            analytics.trackEvent(category, action, additional, dontSend);
        }
    }

    public void onAdViewEvent(String name, String size, boolean clicked) { }

    //Enables or disables the Play Games callbacks into the page
    public void setPlayGamesEnabled(boolean enabled) {
        playGamesEnabled = enabled;
    }

    //Sign in to Google Play Games where available
    public void refreshPlayGames() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same store and id checks as updatePlayGamesButton but without the TV and
                // signed-in checks, so signIn is also called on TV or when already signed in.
                if (appConfig != null && appConfig.getMarketId().contentEquals("2") &&
                        !getString(R.string.google_play_game_id).contentEquals("0") &&
                        playGamesClient != null) {
                    playGamesClient.signIn();
                }
            }
        });
    }

    //Returns true for dark theme
    public boolean isDarkTheme() {
        // TV always uses the dark theme. Otherwise the dark_theme resource decides, unless
        // sys_def_theme is set on API 29 or later, where the system night mode wins.
        if (tvMode) {
            return true;
        }

        boolean darkTheme = getResources().getBoolean(R.bool.dark_theme);
        if (getResources().getBoolean(R.bool.sys_def_theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            darkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        return darkTheme;
    }

    public boolean isTransparencyAllowed() {
        return getResources().getBoolean(R.bool.allow_transparency);
    }

    public void onAdClosed(String unit) {}

    public void submitAchievement(String achievementId, String score, String level) {
        if (playGamesClient != null) {
            playGamesClient.submitScoreWithName(achievementId, score, level);
        }
    }

    public void onOverlayEvent(String type, String url, String onClick, boolean overrideText) { }

    public void onPageEvent(String title) { }

    //Send event data for market analytics
    public void sendMarketEvent(String a, String b, String c) {
        // Any exception from the market client is printed and swallowed, so a failed send does not
        // reach the caller as an exception.
        if (marketClient != null) {
            try {
                marketClient.sendEvent(appConfig.getAppVersion(), a, b, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadUrl(String url) {
        // Native-to-page scripts pass through here; null or empty URLs are ignored, as are calls
        // while no web view exists, such as during render-crash recovery.
        if (url == null || url.contentEquals("")) {
            return;
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    //Handle key events
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the overlay is shown, back or gamepad B closes it and is consumed, and every other
        // key takes the normal path with no gamepad mapping or page call.
        if (overlayLayout != null && overlayLayout.getVisibility() == FrameLayout.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                    event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
                overlayLayout.setVisibility(FrameLayout.GONE);
                return true;
            }
            else {
                return super.dispatchKeyEvent(event);
            }
        }
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            // Both halves of back are consumed, so the default back handling never finishes the
            // activity; the page decides through interfaceBackPress, which each down, repeats
            // included, calls again.
            if(event.getAction()==KeyEvent.ACTION_UP)  {
                return true;
            }

            Log.d("Web App Core","BACK PRESS");
            loadUrl("javascript:interfaceBackPress()");
            Log.d("Web App Core","BACK PRESS RETURN TRUE");

            return true;
        }
        else {
            //Handle gamepad events here
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Controllers are tried first; a key their handler does not map falls through to
                // the keyboard list and then to the menu check.
                for (int i : gamepadDeviceIds) {
                    if (i == event.getDeviceId()) {
                        if (handleGamepadKeyDown(event.getKeyCode(), i)) {
                            return true;
                        }
                    }
                }
                // found records that the device is already known, even when its key had no
                // mapping, so no rescan follows.
                boolean found = false;
                for (int i : keyboardDeviceIds) {
                    if (i == event.getDeviceId()) {
                        if (handleControllerKeyDown(event.getKeyCode(), i)) {
                            return true;
                        }
                        found = true;
                    }
                }

                //Key from an unknown keyboard with d-pad, rescan all devices
                if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) {
                    // Only an exact keyboard-plus-dpad source triggers a rescan, and only for an
                    // unlisted device; this picks up such a device connected after the last
                    // onResume.
                    if (!found) {
                        scanInputDevices();
                    }
                }

                // Menu acts on the down only: with use_toolbar "1" the page toggles its toolbar,
                // otherwise the native overlay is toggled and the page is told through
                // onMenuPress.
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                    String menuScript;
                    if (getString(R.string.use_toolbar).contentEquals("1")) {
                        menuScript = "javascript:toggleToolbar()";
                    }
                    else {
                        toggleOverlay();
                        menuScript = "javascript:onMenuPress()";
                    }
                    loadUrl(menuScript);
                    return true;
                }
            }

            if (event.getAction() == KeyEvent.ACTION_UP) {
                for (int i : gamepadDeviceIds) {
                    if (i == event.getDeviceId()) {
                        if (handleGamepadKeyUp(event.getKeyCode(), i)) {
                            return true;
                        }
                    }
                }
                for (int i : keyboardDeviceIds) {
                    if (i == event.getDeviceId()) {
                        if (handleControllerKeyUp(event.getKeyCode(), i)) {
                            return true;
                        }
                    }
                }
            }
            // Any key not consumed above refocuses the page's appFrame first, since runOnUiThread
            // runs at once on the UI thread, and then goes through normal dispatch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:appFrame.contentWindow.focus()");
                }
            });
            return super.dispatchKeyEvent(event);
        }
    }

    public void evaluateScript(String script) {
        // Market "3" receives the script as a javascript: URL through loadUrl, other markets
        // through evaluateJavascript with no result callback; callers pass the script without the
        // prefix.
        if (appConfig.getMarketId().contentEquals("3")) {
            loadUrl("javascript:" + script);
        }
        else {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        }
    }

    //Display the leaderboard with the specified id, called from JavaScript interface
    public void openLeaderboard(String data) {
        if (playGamesClient != null) {
            playGamesClient.showLeaderboard(data);
        }
    }

    public void onSignInError(String id) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The bridge sees every result first; the scores client receives only request code 114,
        // and billing receives every result.
        if (jsBridge != null) {
            jsBridge.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 114 && playGamesClient != null) {
            playGamesClient.onActivityResult(requestCode, resultCode, data);
        }
        billing.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Create the application
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("WebAppCore", "Creating Activity");
        resumed = true;
        // TV detection comes first because the theme choice below depends on it.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            tvMode = true;
        }
        final SharedPreferences sp = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The saved theme colour defaults to "#000000" when none was stored.
        appTheme = sp.getString("app_theme", "#000000");
        // Theme calls run before super.onCreate so they apply before any view of the activity is
        // created.
        if (isTransparencyAllowed()) {
            ThemeUtils.applyCustomTheme(this, appTheme);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        else {
            if (getTvMode()) {
                ThemeUtils.applyAccentTheme(this, appTheme);
            }
            else {
                if (getString(R.string.hide_statusbar).contentEquals("1")) {
                    if (isDarkTheme()) {
                        ThemeUtils.applyAccentTheme(this, appTheme);
                    }
                    else {
                        ThemeUtils.applyDefaultTheme(this, appTheme);
                    }
                }
                else {
                    if (isDarkTheme()) {
                        ThemeUtils.applyDarkTheme(this, appTheme);
                    } else {
                        ThemeUtils.applyThemeForColor(this, appTheme);
                    }
                }
                if (getString(R.string.hide_softkeys).contentEquals("1")) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        }

        super.onCreate(savedInstanceState);

        //Read any file or shortcut passed in the intent
        IntentFiles.FileInfo fi = IntentFiles.readIntent(this, getIntent());

        // A file with the amk extension is kept for billing.activateLicenseFile further down
        // instead of becoming the launch file; other resolved files set launchFile and launchUri,
        // and createWebView later gives launchUri to the bridge.
        if (fi.resolved) {
            if (fi.extension.contentEquals("amk")) {
                amkPending = true;
            }
            else {
                //Set the launchFile and launchUri variables
                launchFile = fi.file;
                launchUri = fi.uri;
            }
        }

        //Get the shortcut argument, where relevant
        if (fi.rawPath) {
            // The longer trimmed text wins: a path of "level" with a remainder of "level 3" gives
            // "level 3".
            shortcutArg = fi.path;
            if (fi.remainder.trim().length() > shortcutArg.trim().length()) {
                shortcutArg = fi.remainder.trim();
            }
        }

        // An explicit wac_shortcut_intent extra overrides anything read from the path.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("wac_shortcut_intent")) {
            shortcutArg = getIntent().getExtras().getString("wac_shortcut_intent");
        }

        //Obtain reference to the shared application object
        app = ((WebAppApplication)getApplication());

        // appConfig must be in place before the market id checks below and before finishInit.
        appConfig = app.getAppConfig();

        analytics = app.getAnalytics();
        entitlements = new CloudAccount(
                this,
                appConfig.getAppName(),
                appConfig.getAppId(),
                appConfig.getPromoText(),
                getTvMode(),
                isDarkTheme());

        deviceType = "phone";
        displayMetrics = getResources().getDisplayMetrics();
        // density holds dots per inch for dpToPx, while widthInDp uses the scale factor: a 1200 px
        // wide screen at scale 2.0 is 600 dp and counts as a tablet.
        density  = displayMetrics.densityDpi;
        float widthInDp = displayMetrics.widthPixels / displayMetrics.density;

        // TV takes priority over tablet, and market "3" uses its own TV type string.
        if (tvMode) {
            deviceType = "tv";
            if (appConfig.getMarketId().contentEquals("3")) {
                deviceType = "firetv";
            }
        }
        else if (widthInDp >= 600f) {
            deviceType = "tablet";
        }

        marketClient = new FormEncoder(this, getString(R.string.ape_market_id), appConfig.getMarketId(), tvMode, deviceType);

        // Install, launch and screen tracking run only for bundled builds (run_from_server "0").
        if (getString(R.string.run_from_server).contentEquals("0")) {
            analytics.trackInstall(appConfig.getMarketLabel());
            marketClient.trackLaunch(appConfig.getAppVersion());
            if (tvMode) {
                analytics.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
                if (appConfig.getMarketId().contentEquals("3")) {
                    //----ANALYTICS----
                    analytics.trackScreen("Web App Core v" +
                            getString(R.string.web_app_core) +
                            " for Fire TV", true);
                }
                else {
                    //----ANALYTICS----
                    analytics.trackScreen("Web App Core v" +
                            getString(R.string.web_app_core) +
                            " for Android TV", true);
                }
            }
            else {
                //----ANALYTICS----
                analytics.trackScreen("Web App Core v" +
                        getString(R.string.web_app_core) +
                        " for Android", true);
            }

            if (!getString(R.string.supplemental_analytics_id).contentEquals("0")) {
                analytics.trackAppView(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
            }
        }

        //Set layout for activity
        setContentView(R.layout.new_layout);


        if (getResources().getBoolean(R.bool.keep_screen_on)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // When set, isPremium always reports true.
        forcePremium = getResources().getBoolean(R.bool.i_fgm);

        storeType = appConfig.getMarketId();
        marketId = getString(R.string.ape_market_id);

        String paypalId = getString(R.string.paypal_id);
        String subId = getString(R.string.gplay_sub_id);
        String premiumId = getString(R.string.gplay_premium_sku);
        // This local shadows the field of the same name; here it is the store sku passed to
        // billing, not an ad id.
        String amazonId = getString(R.string.amazon_premium_sku);
        menuEntries = new ArrayList<>();

        //Prepare the purchase system
        billing = new PremiumHelper(this, storeType, paypalId, subId, premiumId, amazonId);
        // Completed purchases run onPremiumPurchased, which removes banners and records the sale.
        billing.setPurchaseCallback(new PremiumHelper.PurchaseCallback() {
            @Override
            public void onPurchaseComplete(String storeName) {
                onPremiumPurchased(storeName);
            }
        });
        billing.initialize();
        toolbar = null;

        //Set the device volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Check whether a license file is pending
        if (amkPending) {
            // The license file read from the intent is activated only after billing has been
            // initialized above.
            amkPending = false;
            billing.activateLicenseFile(fi.file, marketId, getString(R.string.app_name));
        }

        //Move files from an earlier files folder into the internal one
        SharedPreferences.Editor editor = sp.edit();
        final String oldInternalPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name);
        final String internalPath = getFilesDir().getAbsolutePath();
        filesPath = internalPath;
        boolean ready = sp.getBoolean("has_init_folder", false);
        String old = sp.getString("init_folder_path", "0");
        // Migration runs when has_init_folder is true and the stored folder differs from the
        // internal one: each top-level entry other than cache and audio is copied into the
        // internal folder, and copy failures are printed and skipped. The flag is then written
        // false, so later launches do not copy again unless it is set again.
        if (ready) {
            if (!old.contentEquals(internalPath)) {
                File oldDir = new File(old);
                File[] fList = oldDir.listFiles();
                if (fList != null) {
                    for (int i = 0; i < fList.length; i++) {
                        File file = fList[i];
                        String name = file.getName();
                        if (!name.contentEquals("cache") && !name.contentEquals("audio")) {
                            File dest = new File(internalPath + "/" + file.getName());
                            Log.d("MIGRATE FILE", "Source: " + file.getAbsolutePath());
                            Log.d("MIGRATE FILE", "Dest: " + dest.getAbsolutePath());
                            try {
                                copyFile(file, dest);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            editor.putBoolean("has_init_folder", false);
            editor.apply();
        }

        //Complete initialization
        finishInit(internalPath, appTheme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is shown before onCreate builds the list; an empty list gives an empty menu that
        // still counts as shown.
        if (menuEntries == null) {
            return false;
        }
        for (MenuEntry e : menuEntries) {
            MenuItem mi = menu.add(e.title);
            // Entries with an icon are scaled to 24 dp and tinted for contrast: a medium-light
            // defaultTextColor gets black at alpha 0x99, any other colour white. Entries without
            // an icon get no show-as-action flag and stay in the overflow menu.
            if (!e.noIcon) {
                Drawable icon = scaleIcon(ContextCompat.getDrawable(this, e.iconRes));
                icon.setTint(Color.parseColor(
                        ThemeUtils.isMediumLight(defaultTextColor) ? "#99000000" : "#ffffff"
                ));
                mi.setIcon(icon);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return true;
    }

    /**
     * iconRes must point to a bitmap drawable whenever noIcon is false, since scaleIcon casts it.
     */
    private class MenuEntry {
        public int iconRes;
        public String title;
        public boolean noIcon;
    }

    //Stop the app completely
    @Override
    public void onDestroy() {

        // Helpers are shut down first; the web view teardown is posted 400 ms later on the main
        // looper, and destroyWebView then ends the process when a view exists.
        if (jsBridge != null) {
            jsBridge.onDestroy();
        }
        if (bannerAds != null) {
            bannerAds.destroy();
        }
        if (billing != null) {
            billing.refreshPremium();
        }

        new android.os.Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        destroyWebView();
                    }
                },
                400);

        super.onDestroy();
    }

    //Handle joystick events
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // While the overlay is shown, stick moves get default handling and are not sent to the
        // page. A move from a known controller returns handleGamepadMotion's result directly, so
        // even an unhandled move skips the default handling.
        if (overlayLayout != null && overlayLayout.getVisibility() == FrameLayout.VISIBLE) {
            return super.onGenericMotionEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            for (int i : gamepadDeviceIds) {
                if (i == event.getDeviceId()) {
                    return handleGamepadMotion(event, i);
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }

    //Handle on pause
    @Override
    public void onPause() {
        // Ads, page, audio focus and bridge are paused before super.onPause. For market "3", or
        // before the config exists, the method stops after super and leaves WebView timers
        // running.
        resumed = false;

        if (bannerAds != null) {
            bannerAds.pause();
        }
        if (interstitialAds != null) {
            interstitialAds.onPause();
        }

        // The saved state is cleared and the page's onPause is called before audio focus is given
        // up.
        lastJsState = null;
        loadUrl("javascript:onPause()");
        abandonAudioFocus();

        if (jsBridge != null) {
            jsBridge.onPause();
        }

        super.onPause();

        if (appConfig == null || appConfig.getMarketId().contentEquals("3")) {
            return;
        }

        if (webView != null) {
            Log.d("WebAppCore", "pause webview");
            // pauseTimers stops timers for every WebView in the process; onResume restarts them
            // under the same resource flag.
            if (getResources().getBoolean(R.bool.pause_timers_on_pause)) {
                webView.pauseTimers();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    //When the user grants permission see if anything needs to be opened
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. For 142, a grant goes to the parked page request
        // if there is one, otherwise to the bridge's own camera callback, and a refusal denies the
        // parked request. The field is cleared either way so a later answer cannot settle it
        // twice.
        if (requestCode == 142) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingCameraRequest != null) {
                    pendingCameraRequest.grant(pendingCameraRequest.getResources());
                } else if (jsBridge != null) {
                    jsBridge.onCameraPermissionGranted();
                }
            } else if (pendingCameraRequest != null) {
                pendingCameraRequest.deny();
            }
            pendingCameraRequest = null;
            return;
        }
        if (requestCode == 143) {
            // For 143 only the RECORD_AUDIO result, first in the array, decides, and a grant gives
            // the page every resource its request named.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAudioRequest != null) {
                    pendingAudioRequest.grant(pendingAudioRequest.getResources());
                }
            } else if (pendingAudioRequest != null) {
                pendingAudioRequest.deny();
            }
            pendingAudioRequest = null;
            return;
        }
        // Any other request code is passed to both the bridge and the app config.
        if (jsBridge != null) {
            jsBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (appConfig != null) {
            appConfig.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    //Restore resource connections on resume
    @Override
    public void onResume() {
        // Devices are rescanned on every resume, which resets held controller state; then ads,
        // purchases and the bridge resume. Market "3" skips the WebView resume, matching onPause,
        // and the page hears onResume only after setPageReady and setPlayGamesEnabled(true).
        Log.d("WAC", "ON RESUME");
        resumed = true;

        super.onResume();
        scanInputDevices();

        if (bannerAds != null) {
            bannerAds.resume();
        }

        if (interstitialAds != null) {
            interstitialAds.onResume();
        }

        if (billing != null) {
            billing.restorePurchases();
        }

        if (jsBridge != null) {
            jsBridge.onResume();
        }

        if (appConfig == null || appConfig.getMarketId().contentEquals("3")) {
            if (playGamesEnabled && pageReady) {
                loadUrl("javascript:onResume()");
            }
            return;
        }

        if (webView != null) {
            Log.d("WebAppCore", "resume webview");
            webView.onResume();
            if (getResources().getBoolean(R.bool.pause_timers_on_pause)) {
                webView.resumeTimers();
            }
        }

        if (playGamesEnabled && pageReady) {
            loadUrl("javascript:onResume()");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Forwarded after super.onStart, while onStop forwards before super.onStop, so both
        // helpers act while the activity is started.
        if (jsBridge != null) {
            jsBridge.onStart();
        }
        if (playGamesClient != null) {
            playGamesClient.onStart();
        }
    }

    @Override
    public void onStop() {
        if (jsBridge != null) {
            jsBridge.onStop();
        }

        if (playGamesClient != null) {
            playGamesClient.onStop();
        }

        super.onStop();
    }

    //Return access to the Play Games client, for JS interface
    public HighScores getPlayGamesClient() {
        return playGamesClient;
    }

    //JavaScript initialized
    public void setPageReady() {
        // Gates the page's onResume call in onResume.
        pageReady = true;
    }

    //Returns the analytics component
    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    //Returns safe for kids ads status
    public boolean getKidSafe() {
        return kidSafe;
    }

    //Refresh front end ads
    public void refreshBanners() {
        // Banners attach only when not premium, disable_banners is "N", no no-ads period is active
        // and the device is not a TV; on TV with ads allowed the container is left as it is. The
        // banner background is a darkened form of the saved theme colour.
        if (!(isPremium()) && getString(R.string.disable_banners).contentEquals("N") && !noAdsPeriod) {
            if (!tvMode) {
                bannerAds.attach(bannerContainer, ThemeUtils.darkenColor(appTheme));
            }
        }
        else {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
        }
    }

    public boolean isPremium() {
        // Cheapest checks come first: the forced flag, then demo_mode "Y", then the billing helper
        // and the cloud entitlements; any single source is enough for premium.
        if (forcePremium) {
            return true;
        }

        if (getString(R.string.demo_mode).contentEquals("Y")) {
            return true;
        }

        if (billing != null && billing.isPremiumActive()) {
            if (billing == null) {
                Log.d("getIsPremium", "YEAH ITS NULL");
            }
            return true;
        }
        if (entitlements != null && entitlements.isPremium()) {
            return true;
        }
        return false;
    }

    //Access the JS bridge
    public JsBridge getJsBridge() {
        return jsBridge;
    }

    //Is activity active?
    public boolean getResumed() {
        return resumed;
    }

    public boolean getRenderCrashed() {
        return renderCrashed;
    }
}
