/*
 * Exposes the activity, the billing helper and the interstitial helper to the page's JavaScript
 * through @JavascriptInterface methods. Calls that show, hide or change views are wrapped in ui(),
 * which hands them to the activity's UI thread and returns at once, so the page gets no result
 * from them. Getters and the other unwrapped calls run on the bridge thread and return the
 * activity's answer directly. The launch URI is the one piece of page-facing state kept here:
 * getLaunchUri reads it until clearLaunchData drops it, both here and in the activity. setAds can
 * replace the interstitial helper later, and both ad calls check it for null before posting.
 */
package com.bravimex.webapp.core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.selravik.helper.PremiumHelper;

import java.io.File;
import java.util.ArrayList;

//JavaScript interface of the web app, registered as "Android"; page calls arrive off the UI thread
public class JsBridge {

    /**
     * Set once in the constructor; every page call is forwarded to it.
     */
    private WebAppActivity activity;
    /**
     * May be null, in which case requestAd and showDialog do nothing; setAds replaces it.
     */
    private InterstitialHelper interstitialAds;
    private PremiumHelper billing;
    /**
     * Kept until clearLaunchData nulls it; from then on getLaunchUri returns null.
     */
    private Uri launchUri;

    public JsBridge(WebAppActivity activity, ArrayList<View> ads, File baseDir, Uri launchUri,
                    InterstitialHelper interstitialAds, PremiumHelper billing, BannerAdHelper bannerAds) {
        this.activity = activity;
        this.interstitialAds = interstitialAds;
        this.billing = billing;
        this.launchUri = launchUri;
    }

    //The banners stay with the activity; the interstitials are shown from here
    public void setAds(BannerAdHelper bannerAds, InterstitialHelper interstitialAds) {
        // Later requestAd and showDialog calls use this helper; passing null turns both into
        // no-ops.
        this.interstitialAds = interstitialAds;
    }

    //Activity hooks; the page has nothing waiting on them
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void onCameraPermissionGranted() {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}

    /**
     * runOnUiThread runs the work at once when already on the UI thread and queues it otherwise,
     * so a page call usually returns before the work has happened.
     */
    private void ui(Runnable work) {
        activity.runOnUiThread(work);
    }

    @JavascriptInterface
    public void hideSplash() { ui(activity::hideSplash); }

    @JavascriptInterface
    public void showSplash(final String msg) { ui(() -> activity.showSplash(msg)); }

    @JavascriptInterface
    public void openLeaderboard(final String data) { ui(() -> activity.openLeaderboard(data)); }

    @JavascriptInterface
    public void flushScores() { ui(activity::flushScores); }

    @JavascriptInterface
    public void submitScore(final String boardId, final int adder) { ui(() -> activity.submitScore(boardId, adder)); }

    @JavascriptInterface
    public void submitScoreWithTag(final String trophyId, final int score, final String tag) { ui(() -> activity.submitScoreWithTag(trophyId, score, tag)); }

    @JavascriptInterface
    public void reportGameEvent(final String id, final String score, final String level) { ui(() -> activity.reportGameEvent(id, score, level)); }

    @JavascriptInterface
    public void submitAchievement(final String id, final String score, final String level) { ui(() -> activity.submitAchievement(id, score, level)); }

    /**
     * Not wrapped in ui(): this runs on the bridge thread, as does every other call here without
     * ui().
     */
    @JavascriptInterface
    public void trackAnalyticsEvent(String category, String action, String additional, boolean dontSend) { activity.trackAnalyticsEvent(category, action, additional, dontSend); }

    @JavascriptInterface
    public void sendMarketEvent(String a, String b, String c) { activity.sendMarketEvent(a, b, c); }

    @JavascriptInterface
    public void showPurchaseDialog() { activity.showPurchaseDialog(); }

    /**
     * The page waits for this value, so the activity is asked on the bridge thread at the moment
     * of the call.
     */
    @JavascriptInterface
    public boolean hasPurchaseOptions() { return activity.hasPurchaseOptions(); }

    @JavascriptInterface
    public boolean isPremium() { return activity.isPremium(); }

    @JavascriptInterface
    public boolean getTvMode() { return activity.getTvMode(); }

    @JavascriptInterface
    public boolean isDarkTheme() { return activity.isDarkTheme(); }

    @JavascriptInterface
    public String getShortcutArg() { return activity.getShortcutArg(); }

    //The file the app was opened with, which the page reads itself; null when there is none
    @JavascriptInterface
    public String getLaunchUri() { return launchUri == null ? null : launchUri.toString(); }

    @JavascriptInterface
    public void clearLaunchData() {
        // Both copies are cleared: this field, which backs getLaunchUri, and whatever the activity
        // keeps.
        launchUri = null;
        activity.clearLaunchData();
    }

    @JavascriptInterface
    public void setPageReady() { activity.setPageReady(); }

    @JavascriptInterface
    public void setPlayGamesEnabled(boolean enabled) { activity.setPlayGamesEnabled(enabled); }

    @JavascriptInterface
    public void refreshPlayGames() { activity.refreshPlayGames(); }

    @JavascriptInterface
    public void requestAudioFocus() { activity.requestAudioFocus(); }

    @JavascriptInterface
    public void abandonAudioFocus() { activity.abandonAudioFocus(); }

    @JavascriptInterface
    public boolean getAudioFocus() { return activity.getAudioFocus(); }

    @JavascriptInterface
    public void toggleOverlay() { ui(activity::toggleOverlay); }

    @JavascriptInterface
    public void hideSecondaryLayout() { ui(activity::hideSecondaryLayout); }

    @JavascriptInterface
    public boolean getNoAdsPeriod() { return activity.getNoAdsPeriod(); }

    @JavascriptInterface
    public boolean getKidSafe() { return activity.getKidSafe(); }

    @JavascriptInterface
    public String getAccountKey() { return activity.getAccountKey(); }

    @JavascriptInterface
    public String getSecondaryKey() { return activity.getSecondaryKey(); }

    @JavascriptInterface
    public void refreshBanners() { ui(activity::refreshBanners); }

    @JavascriptInterface
    public void removeBannerAds() { ui(activity::removeBannerAds); }

    @JavascriptInterface
    public void startUpgrade(final String id, final String amkId, final String paypalId, final String keyA, final String keyB) {
        // All five ids pass through unchanged; the upgrade starts on the UI thread after this call
        // has returned.
        ui(() -> billing.startUpgrade(id, amkId, paypalId, keyA, keyB));
    }

    @JavascriptInterface
    public void requestAd() {
        // Checked on the bridge thread before posting; with no helper the call is dropped without
        // a word to the page.
        if (interstitialAds != null) {
            ui(interstitialAds::requestAd);
        }
    }

    @JavascriptInterface
    public void showDialog() {
        if (interstitialAds != null) {
            ui(interstitialAds::showDialog);
        }
    }
}
