package com.bravimex.apps.library;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps a loaded interstitial ready and shows it on request; a dismissed ad is replaced by the
 * next, loaded but not shown.
 */
public class InterstitialHelper {
	
	private InterstitialAd interstitialAd;
	
	private boolean adReady = false;
	private boolean adsDisabled;
	
	private String logTag = "InterstitialHelper";	
	
	private AppCompatActivity activity;
	
	/**
	 * "0" means ads are off. It stays "0" when no AdMob id is passed, so requestAd does nothing.
	 */
	private String adUnitId = "0"; // 0 or null is off
	private String source;
	
	private String productId = "0";

	// Kept for their networks, which are not served here.
	private String amazonId = "0";
	private String mobfoxId = "0";
		
	public InterstitialHelper(AppCompatActivity activity, String source, String adMobId, String pubmaticId,
			String tvAdProductId) {
	    
		this.activity = activity;
		this.source = source;
		this.productId = tvAdProductId;
		
		// MobileAds is initialised only when an AdMob id is given.
		if ( adMobId != null ) { 		
			adUnitId = adMobId;
			
		    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
		        @Override
		        public void onInitializationComplete(InitializationStatus initializationStatus) {		   
		        }
		    });					
			
		} // if
		
		initAds();
		
	 
		adsDisabled = false;
	} // InterstitialHelper
	
	
	
	private void initAds() {	
	
	} // initAds
	
	

    private void loadAd() {	    
	  
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(activity,adUnitId, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                	Log.i(logTag, "onAdLoaded");
                    // The interstitialAd reference will be null until
                    // an ad is loaded.
                	
                    InterstitialHelper.this.interstitialAd = interstitialAd;
                    // Kept until the next request shows it.
                    adReady = true;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                	Log.i(logTag, loadAdError.getMessage());
                    // Cleared so a failed load leaves no stale ad behind.
                    InterstitialHelper.this.interstitialAd = null;

                	Log.i(logTag, "GOOGLE INTERSTITIAL FAIL: " + loadAdError.getCode());
                }
            });
    } // loadAd
    
    private void showAd() {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
           @Override
           public void onAdFailedToShowFullScreenContent(AdError adError) {
              // Called when fullscreen content failed to show.
              Log.d("TAG", "The ad failed to show.");
           }

           @Override
           public void onAdDismissedFullScreenContent() {
              // Called when ad is dismissed.
              // Set the ad reference to null so you don't show the ad a second time.
              Log.d("TAG", "The ad was dismissed.");
              // Cleared before reloading so a dismissed ad is not shown twice. The reload only
              // keeps the next ad ready for a later request.
              interstitialAd = null;
              adReady = false;
              InterstitialHelper.this.loadAd();
           }

           @Override
           public void onAdShowedFullScreenContent() {
              // Called when fullscreen content was shown.
              Log.d("TAG", "The ad was shown.");
           }
        });
        interstitialAd.show(activity);

    } // showAd

	public void requestAd() {	
		
		// adUnitId is never null here, since the constructor only replaces it with a non-null id.
		if ( adUnitId.contentEquals("0" ) || adsDisabled ) return;
		if ( adReady ) showAd();
		else loadAd();
		
	} // requestAd
	
	public void setAdsDisabled(Boolean disabled) { adsDisabled = disabled; }

	public void setAmazonId(String id) { amazonId = id; }

	public void setMobfoxId(String id) { mobfoxId = id; }
	

	
	
	public void onEvent(String eventName ) { 
		initAds();		
	}
	
	
	public void onPause() { 
		
	}
    
	public void onError(String error) {		

	}
	
	public void onResume() {
		
	}
	
	
	/**
	 * Uses the product id and source given to the constructor.
	 */
	public void showDialog() {
		TvAdFragment tvAdFragment = TvAdFragment.newInstance(productId,source);		
		tvAdFragment.show(activity.getSupportFragmentManager(), "dialog");		
	} // showDialog
	
} // Interstitial Helper
