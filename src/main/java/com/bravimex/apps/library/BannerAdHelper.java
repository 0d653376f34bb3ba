package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Shows an AdMob banner in a container and tracks its events. The Amazon, MobFox and Facebook ids
 * it is handed are kept; their networks are not served here.
 */
public class BannerAdHelper {
    private Activity activity;
    private String bannerId;
    private ConsentHelper consent;
    private AnalyticsTracker tracker = null;
    private AdView adView = null;
    private String amazonId = "0";
    private String mobfoxId = "0";
    private String facebookId = "0";

    public BannerAdHelper(Activity activity, String storeType, String appId, String adMobAppId, String bannerId, boolean kidSafe, ConsentHelper consent) {
        this.activity = activity;
        this.bannerId = bannerId;
        this.consent = consent;
    }

    public void setListener(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    private void track(String action) {
        if (tracker != null) {
            tracker.trackEvent("Banner Ad", action, consent != null && consent.isPersonalized() ? "Personalized" : "Non-personalized", false);
        }
    }

    /**
     * Puts the banner into the container on a background of the given colour and loads an ad.
     * An AdMob id of "0" shows nothing.
     */
    public void attach(RelativeLayout container, String color) {
        if (bannerId == null || bannerId.contentEquals("0")) {
            return;
        }
        if (adView == null) {
            adView = new AdView(activity);
            adView.setAdUnitId(bannerId);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    track("Loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    track("Failed " + error.getCode());
                }

                @Override
                public void onAdClicked() {
                    track("Clicked");
                }
            });
        }
        container.removeAllViews();
        container.addView(adView);
        container.setBackgroundColor(Color.parseColor(color));
        container.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    //Called when the activity is destroyed
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    //Called when the activity pauses
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    //Called when the activity resumes
    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    //Amazon banner id
    public void setAmazonId(String id) {
        amazonId = id;
    }

    //MobFox banner id
    public void setMobfoxId(String id) {
        mobfoxId = id;
    }

    //Facebook placement id
    public void setFacebookId(String id) {
        facebookId = id;
    }
}
