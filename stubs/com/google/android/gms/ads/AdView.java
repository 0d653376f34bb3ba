// Stand-in for Google Mobile Ads' AdView (banner): there is no ad service behind it. A load with a
// unit id shows a plain placeholder banner (a TextView "Ad" with the unit id on a solid
// background) inside this FrameLayout; clicking it reports onAdClicked then onAdOpened. A load
// that comes due while paused waits for resume().
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    /** Tag of the placeholder TextView, for finding it with findViewWithTag. */
    public static final String PLACEHOLDER_TAG = "ad_placeholder_banner";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean paused;
    private boolean loadPending;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (destroyed) return;
        mainHandler.post(() -> {
            if (destroyed) return;
            if (paused) {
                loadPending = true;
                return;
            }
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(1, "Ad unit id is blank"));
                return;
            }
            showPlaceholder(adUnitId);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    private void showPlaceholder(String unitId) {
        AdSize size = adSize != null ? adSize : AdSize.BANNER;
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setTag(PLACEHOLDER_TAG);
        banner.setText("Ad\n" + unitId);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        banner.setOnClickListener(v -> {
            if (destroyed || adListener == null) return;
            adListener.onAdClicked();
            adListener.onAdOpened();
        });
        addView(banner, new LayoutParams(dp(size.getWidth()), dp(size.getHeight()), Gravity.CENTER));
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loadPending) {
            loadPending = false;
            loadAd(null);
        }
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
        adListener = null;
    }
}
