/*
 * Checks when the interstitial helper shows an ad dialog. A first request only loads an ad, the
 * next request shows the loaded one, and dismissing it loads another without showing it. A "0" or
 * null ad unit, or setAdsDisabled(true), shows nothing, and showDialog opens the TV ad for another
 * app.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class InterstitialHelperTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Waits for a showing dialog other than previous and checks that its message carries the ad
     * unit id given to the constructor.
     */
    private static Dialog adShowing(Dialog previous) {
        Wait.until(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ad.findViewById(android.R.id.message)).getText().toString()
                .contains("ca-app-pub-0000/1111"));
        return ad;
    }

    @Test
    public void loadedAdIsShownOnTheNextRequestAndItsDismissalOnlyLoadsTheNext() {
        InterstitialHelper ads = new InterstitialHelper(activity, "1", "ca-app-pub-0000/1111", "0", "101");
        ads.requestAd();
        // Even after idling, the first request has put up no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        ads.requestAd();
        Dialog first = adShowing(null);

        // button1 is the platform's positive button id.
        first.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dismissal the latest dialog is still the first one, so the next ad was only
        // loaded.
        assertTrue(!first.isShowing() && ShadowDialog.getLatestDialog() == first);
        ads.requestAd();
        Dialog second = adShowing(first);
        assertTrue(second.isShowing());
    }

    @Test
    public void adsOffShowNothingAndShowDialogOpensTheTvAd() {
        new InterstitialHelper(activity, "1", "0", "0", "101").requestAd();
        new InterstitialHelper(activity, "1", null, "0", "101").requestAd();
        InterstitialHelper disabled = new InterstitialHelper(activity, "1", "ca-app-pub-0000/1111", "0", "101");
        disabled.setAdsDisabled(true);
        disabled.requestAd();
        shadowOf(Looper.getMainLooper()).idle();
        disabled.requestAd();
        shadowOf(Looper.getMainLooper()).idle();
        // Two requests with looper idles in between still showed nothing for each of the three
        // helpers.
        assertNull(ShadowDialog.getLatestDialog());

        // the TV ad promotes another app than the product id given
        new InterstitialHelper(activity, "2", "0", "0", "103").showDialog();
        Dialog tvAd = ShadowDialog.getLatestDialog();
        assertTrue(tvAd.isShowing());
        assertNotNull(tvAd.findViewById(R.id.download_button));
        TextView description = tvAd.findViewById(R.id.description_text);
        // The description is filled in asynchronously. For product "103" it shows the scanner
        // app's text.
        Wait.until(() -> description.length() > 0);
        assertEquals("Scan documents from your LAN scanner.", description.getText().toString());
    }
}
