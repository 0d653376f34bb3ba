/*
 * Builds the app configuration and the analytics tracker lazily from string resources on first
 * request and reuses them afterwards. When the process starts, it also gives the image loader its
 * default configuration.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsTracker;
import com.bravimex.apps.library.MarketPromotion;
import com.bravimex.games.hangman.online.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

//The application: app configuration and analytics, built once from the app's resources
public class WebAppApplication extends Application {

    private MarketPromotion appConfig;
    private AnalyticsTracker analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Guarded by isInited, so init only runs while the loader has not yet been set up.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }

    public MarketPromotion getAppConfig() {
        if (appConfig == null) {
            // Built on the first call only; later calls return the same object.
            appConfig = new MarketPromotion(this,
                    getString(R.string.app_name),
                    getString(R.string.ape_market_id),
                    getString(R.string.app_version),
                    getPackageName(),
                    getString(R.string.store_type),
                    getString(R.string.display_name),
                    getString(R.string.promo_text),
                    getString(R.string.update_key));
        }
        return appConfig;
    }

    public AnalyticsTracker getAnalytics() {
        // The market id comes from getAppConfig, so asking for analytics first also builds the
        // configuration.
        if (analytics == null) {
            analytics = new AnalyticsTracker(this,
                    getString(R.string.analytics_id),
                    getString(R.string.app_name),
                    getString(R.string.app_version),
                    getAppConfig().getMarketId());
        }
        return analytics;
    }
}
