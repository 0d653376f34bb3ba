/*
 * Tests WebAppActivity, with Backends reset before each test. launch builds and sets up the
 * activity from an intent and runs 200 ms of posted work. The helpers then reach the current web
 * view, its last loaded URL, and the JsBridge registered as "Android", so tests call the page's
 * methods directly. Outcomes are read from loaded javascript: URLs, dialogs, toasts, started
 * intents, and the analytics hits and market events that Backends records. Wait covers work that
 * is delivered in the background.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import backends.Backends;

import com.bravimex.games.hangman.online.R;
import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Screens;
import com.bravimex.testing.Wait;
import com.selravik.helper.PremiumHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WebAppActivityTest {

    /**
     * Kept so tests can drive pause, resume, stop and destroy on the same activity.
     */
    private ActivityController<WebAppActivity> controller;
    private WebAppActivity activity;

    @Before
    public void resetBackends() {
        Backends.reset();
    }

    private void launch(Intent intent) {
        // Each call builds a new activity and replaces the activity field, so a test can launch
        // several times with different intents.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        // Runs the startup work posted up to 200 ms ahead before any helper reads the web view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private WebView webView() {
        // Looked up on each call because the web view is replaced after a render crash.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    private String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private JsBridge bridge() {
        return (JsBridge) shadowOf(webView()).getJavascriptInterface("Android");
    }

    private boolean hit(String key, String value) {
        // Scans all recorded hits; a hit without the key gives null, which never equals the value.
        for (Map<String, String> hit : Backends.hits()) {
            if (value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }

    private boolean marketEvent(String type) {
        for (Map<String, String> event : Backends.marketEvents()) {
            // Matches the event type in "t" only when the event's "a" is app id 101.
            if (type.equals(event.get("t")) && "101".equals(event.get("a"))) {
                return true;
            }
        }
        return false;
    }

    private void pageAsks(String origin, String resource, List<String> answers) {
        // Hands the chrome client a request for a single resource; grant and deny record their
        // outcome in answers, in the order they happen.
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{resource}; }
            public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            public void deny() { answers.add("deny"); }
        });
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchLoadsStartPageWithBridgeAndSplash() {
        launch();

        assertEquals("file:///android_asset/html5/index.html", lastUrl());
        assertTrue(bridge() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertTrue(activity.getPlayGamesClient() != null);
        // The launch analytics hit and the launch market event are both sent in the background, so
        // Wait polls for them.
        Wait.until(() -> hit("cd", "Web App Core v5.0 for Android") && marketEvent("launch"));
        // the interstitial requested at launch is only loaded; the page's requestAd shows it
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        // Only this call from the page shows the interstitial.
        bridge().requestAd();
        Wait.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // the app's own pages stay in the web view; an outside site opens in the browser
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "file:///android_asset/html5/help.html"));
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void launchReadsShortcutOrFileFromIntent() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("hangman://shortcut/daily")));
        assertEquals("shortcut/daily", bridge().getShortcutArg());

        // A MAIN intent can instead name the shortcut in the wac_shortcut_intent extra.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("wac_shortcut_intent", "weekly"));
        assertEquals("weekly", bridge().getShortcutArg());

        // a shared file is copied in, and is no shortcut
        Uri shared = Uri.parse("content://com.example.files/words/level2.txt");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(shared, new java.io.ByteArrayInputStream("apple pear".getBytes("UTF-8")));
        launch(new Intent(Intent.ACTION_VIEW, shared));
        // A shared file leaves the shortcut argument at "0" and is copied into the cache directory
        // under its last path segment.
        assertEquals("0", bridge().getShortcutArg());
        File copy = new File(activity.getCacheDir(), "level2.txt");
        assertEquals("apple pear", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));
        // the page learns the file it was opened with, until it clears the launch data
        assertEquals(shared.toString(), bridge().getLaunchUri());
        bridge().clearLaunchData();
        assertEquals(null, bridge().getLaunchUri());
    }

    @Test
    public void hideSplashShowsRatePromptOnFifthLaunch() {
        // With the count seeded at 4, this launch is the fifth, but the prompt waits until the
        // page hides the splash.
        RuntimeEnvironment.getApplication().getSharedPreferences("aap_prefs", Context.MODE_PRIVATE)
                .edit().putInt("run_count", 4).commit();
        launch();

        bridge().hideSplash();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate Hangman Online", shadowOf(prompt).getTitle().toString());
        // banners come up with the page
        RelativeLayout banner = activity.findViewById(R.id.ad_container);
        // The banner container holds one ad view once the splash is hidden.
        assertEquals(1, banner.getChildCount());
        Wait.until(() -> hit("ec", "Banner Ad"));
    }

    @Test
    public void hideSplashShowsUpdateDialogWhenReady() {
        // With update_ready already stored, hiding the splash shows the update dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("aap_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("update_ready", true).commit();
        launch();

        bridge().hideSplash();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Update Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pageCallsReachTheActivity() {
        launch();
        JsBridge bridge = bridge();

        bridge.showSplash("Saving...");
        // showSplash puts its text in the splash's loading line.
        assertEquals("Saving...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertFalse(bridge.isPremium());
        assertTrue(bridge.hasPurchaseOptions());
        assertEquals("5.1", bridge.getAccountKey());
        assertEquals("https://market.quillworks.example/hangman-online.html", bridge.getSecondaryKey());

        // The audio focus flag follows request and abandon.
        bridge.requestAudioFocus();
        assertTrue(bridge.getAudioFocus());
        bridge.abandonAudioFocus();
        assertFalse(bridge.getAudioFocus());

        bridge.trackAnalyticsEvent("Game", "Won", "level 3", false);
        bridge.sendMarketEvent("game", "won", "3");
        bridge.showPurchaseDialog();
        // Analytics event, market event and checkout hit all arrive in the background, so a single
        // wait covers all three.
        Wait.until(() -> hit("ea", "Won") && marketEvent("event") && hit("ec", "Checkout"));

        // ads: the interstitial helper's TV ad
        bridge.showDialog();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(com.bravimex.apps.library.R.id.download_button) != null);
    }

    @Test
    public void scoresFromThePageReachHighScores() {
        launch();
        JsBridge bridge = bridge();

        // Both calls record a score for leaderboard "1", and openLeaderboard lists them as "name |
        // score".
        bridge.submitAchievement("1", "120", "Ann");
        bridge.reportGameEvent("1", "90", "Ben");
        bridge.openLeaderboard("1");
        Wait.until(() -> Screens.listShowing("High Scores") && Screens.rows().size() == 2);
        assertEquals("Ann | 120", Screens.rows().get(0));
        assertEquals("Ben | 90", Screens.rows().get(1));

        // Score 0 for id 101 unlocks the achievement named in the toast; flushScores then opens
        // the Achievements list, which contains it.
        bridge.submitScore("101", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Achievement Unlocked:\nFirst Word", ShadowToast.getTextOfLatestToast());
        bridge.flushScores();
        Wait.until(() -> Screens.listShowing("Achievements"));
        assertTrue(Screens.rows().contains("First Word | Guess your first word."));
    }

    private KeyEvent key(int action, int code, int deviceId) {
        long now = SystemClock.uptimeMillis();
        // The device id is the seventh argument; repeat count and meta state are 0.
        return new KeyEvent(now, now, action, code, 0, 0, deviceId, 0);
    }

    @Test
    public void keysReachThePage() {
        // Device 7 is a gamepad with a joystick, device 8 a non-alphabetic D-pad remote; both are
        // registered before the activity is launched.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        InputDevice remote = new InputDevice.Builder().setId(8).setName("remote")
                .setSources(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
        ShadowInputManager input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class));
        input.addInputDevice(pad);
        input.addInputDevice(remote);
        launch();

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // Back and Menu from device 0 call the page's own handlers.
        assertEquals("javascript:interfaceBackPress()", lastUrl());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
        assertEquals("javascript:onMenuPress()", lastUrl());

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7));
        // A gamepad button is passed with its name and the device id as a string, on press and on
        // release.
        assertEquals("javascript:gamepadDown('a','7')", lastUrl());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7));
        assertEquals("javascript:gamepadUp('a','7')", lastUrl());

        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        // X at -1 is the stick pushed fully left, which the page gets as a 'left' press from
        // device 7.
        coords[0].setAxisValue(MotionEvent.AXIS_X, -1f);
        long now = SystemClock.uptimeMillis();
        // One pointer, with the joystick source and device id 7 given explicitly.
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        activity.onGenericMotionEvent(stick);
        assertEquals("javascript:gamepadDown('left','7')", lastUrl());

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 8));
        // Centre on the remote counts as the 'a' button of device 8.
        assertEquals("javascript:gamepadDown('a','8')", lastUrl());
    }

    @Test
    public void purchaseOnTheCheckoutStoreOpensTheBrowser() {
        launch();

        bridge().startUpgrade("1", "amk7", "hangman-online-premium", "ka", "kb");
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        // The id and the three keys go into the checkout URL as id, a, b and c.
        assertEquals("https://apps.northwind.example/awastripepurchase.php?id=amk7&a=hangman-online-premium&b=ka&c=kb",
                checkout.getDataString());

        // With no id, the activity asks the user to sign in instead and stays non-premium.
        bridge().startUpgrade("1", null, null, null, null);
        assertEquals("You must be signed in to your Northwind Studio Account to upgrade.",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(activity.isPremium());
    }

    @Test
    public void completedPurchaseRemovesBannersAndIsTracked() throws Exception {
        launch();
        bridge().hideSplash();
        RelativeLayout banner = activity.findViewById(R.id.ad_container);
        assertEquals(1, banner.getChildCount());

        // a purchase completing is what the stand-in stores never do: the test makes one
        Field billingField = WebAppActivity.class.getDeclaredField("billing");
        billingField.setAccessible(true);
        Field callbackField = PremiumHelper.class.getDeclaredField("purchaseCallback");
        callbackField.setAccessible(true);
        ((PremiumHelper.PurchaseCallback) callbackField.get(billingField.get(activity))).onPurchaseComplete("order-1");

        // Completion empties and hides the banner container, tells the page, shows a thank-you
        // toast, and is tracked as a purchase event and a transaction hit with revenue 1.393.
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastUrl());
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        Wait.until(() -> marketEvent("purchase") && hit("t", "transaction") && hit("tr", "1.393"));
    }

    @Test
    public void licenceFileIsRefusedAndTheRefusalShown() throws Exception {
        File key = new File(RuntimeEnvironment.getApplication().getFilesDir(), "premium.amk");
        try (FileOutputStream out = new FileOutputStream(key)) {
            // The key file holds the licence JSON Base64-encoded without line breaks and is opened
            // through a file URI.
            out.write(Base64.encode("{\"keyid\":\"k1\",\"appid\":\"101\",\"license\":\"L-42\"}".getBytes("UTF-8"), Base64.NO_WRAP));
        }
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(key)));

        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Activation Error".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The activation is sent once with the licence from the file, but the reply is shown as an
        // error and premium is not granted.
        assertEquals(1, Backends.activations().size());
        assertEquals("L-42", Backends.activations().get(0).get("license"));
        assertFalse(message(ShadowAlertDialog.getLatestAlertDialog()).contains("success"));
        assertFalse(activity.isPremium());
    }

    @Test
    public void lifecycleAndPermissionResults() {
        launch();
        // With the page marked ready, pause and resume are passed on to it as onPause() and
        // onResume().
        bridge().setPageReady();
        bridge().setPlayGamesEnabled(true);

        controller.pause();
        assertEquals("javascript:onPause()", lastUrl());
        controller.resume();
        assertEquals("javascript:onResume()", lastUrl());
        assertTrue(shadowOf(webView()).wasOnResumeCalled());
        // A full stop and restart has to pass without error.
        controller.stop().start();

        List<String> answers = new ArrayList<>();
        pageAsks("file:///android_asset/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers);
        // Code 142 carries the camera result, which grants the pending video capture request.
        activity.onRequestPermissionsResult(142, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
        // a later camera result does not grant that request again
        activity.onRequestPermissionsResult(142, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, answers.size());
        // a refusal is passed on to the page
        pageAsks("file:///android_asset/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, answers);
        // Code 143 carries the microphone result; the denial is passed on as deny.
        activity.onRequestPermissionsResult(143, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", answers.get(1));
        // another site's page, or a resource other than capture, is refused at once
        pageAsks("https://elsewhere.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers);
        pageAsks("file:///android_asset/", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, answers);
        assertEquals(List.of("deny", "deny"), answers.subList(2, 4));

        bridge().hideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout banner = activity.findViewById(R.id.ad_container);
        View ad = banner.getChildAt(0);
        // The banner container's first child is a FrameLayout holding the loaded ad.
        assertTrue(((FrameLayout) ad).getChildCount() > 0);
        // destroy hands on to the banner, which lets its ad go (the web view goes 400 ms later)
        controller.pause().stop().destroy();
        assertEquals(0, ((FrameLayout) ad).getChildCount());
    }

    @Test
    public void renderProcessCrashRecreatesTheWebView() {
        launch();
        WebView old = webView();

        // A null detail is passed; the activity swaps in a new web view, destroys the old one,
        // registers the bridge again, sets the crash flag and shows "Reloading...".
        shadowOf(old).getWebViewClient().onRenderProcessGone(old, null);

        assertNotSame(old, webView());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertTrue(bridge() != null);
        assertTrue(activity.getRenderCrashed());
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        // The crash is also reported as an analytics event, sent in the background.
        Wait.until(() -> hit("ea", "WebView Crash"));
        // the new web view loads the start page again, which hides the splash as on launch
        assertEquals("file:///android_asset/html5/index.html", lastUrl());
        bridge().hideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
    }
}
