// Stand-in for Google Mobile Ads' FullScreenContentCallback: a() = dismissed, b() = shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
