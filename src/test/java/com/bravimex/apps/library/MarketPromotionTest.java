/*
 * Exercises MarketPromotion against the "aap_prefs" preferences and a set-up Robolectric activity:
 * launch counting and the rating prompt, the store label and URLs each market id yields, and the
 * background update check. Every promotion comes from launch, which fixes all constructor
 * arguments except the app id, market id and version. Outcomes are read from the stored counters,
 * the latest alert dialog and the activity's next started intent. tap idles the main looper after
 * its click, so that any activity the button starts is recorded before opened reads it.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class MarketPromotionTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The assertions read the keys run_count, updateCount and update_ready from this file, so its
     * name must match the one MarketPromotion writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
    /**
     * setup takes the activity through resume, so it can show the prompt dialogs and record the
     * intents their buttons start.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final String pkg = app.getPackageName();

    /**
     * Tests differ only in these three values; the remaining arguments never change.
     */
    private MarketPromotion launch(String appId, String market, String version) {
        return new MarketPromotion(app, "Hangman Online", appId, version, pkg, market, "Hangman Online",
                "promo", "hangman-online");
    }

    private MarketPromotion launch(String appId, String market) {
        return launch(appId, market, "5.1");
    }

    //The latest alert dialog, checked for its title, after tapping the given button
    private AlertDialog tap(String title, int button) {
        // The latest alert dialog can be one from an earlier step, so checking the title first
        // makes sure the click lands on the expected dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main looper before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String opened() {
        // getNextStartedActivity removes the intent it returns, so each intent is read once; with
        // no started activity this call throws a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void launchesAreCountedAndTheFifthAsksForARating() {
        // Launches with app id "101" are counted, giving run_count 1 to 4 in turn.
        for (int i = 1; i <= 4; i++) {
            launch("101", "3").showPromptIfDue(activity);
            assertEquals(i, prefs.getInt("run_count", 0));
        }
        // A launch with app id "0" leaves the count at 4 and shows no dialog.
        launch("0", "3").showPromptIfDue(activity);
        assertEquals(4, prefs.getInt("run_count", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The fifth counted launch brings run_count to 5 and shows the rating prompt.
        launch("101", "3").showPromptIfDue(activity);
        assertEquals(5, prefs.getInt("run_count", 0));
        AlertDialog rated = tap("Rate Hangman Online", AlertDialog.BUTTON_POSITIVE);
        // Agreeing to rate sets the count to 99 and opens the rating page for market "3".
        assertEquals(99, prefs.getInt("run_count", 0));
        assertEquals("amzn://apps/android?p=" + pkg, opened());
        // At 99 no new prompt appears: the latest dialog is still the same object as before.
        launch("101", "3").showPromptIfDue(activity);
        assertSame(rated, ShadowAlertDialog.getLatestAlertDialog());

        // Putting the count back to 4 makes the next launch the fifth again; declining then resets
        // the count to 0 and starts nothing.
        prefs.edit().putInt("run_count", 4).commit();
        launch("101", "3").showPromptIfDue(activity);
        tap("Rate Hangman Online", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt("run_count", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void checkStore(MarketPromotion promo, String label, String web, String prefix, String launchUrl) {
        // The launch URL is opened first, so that opened() returns the intent this call started.
        promo.openLaunchUrl(activity);
        // Joining the four expected and the four actual values lets a single assertion report
        // every mismatch at once.
        assertEquals(String.join(" ", label, web, prefix, launchUrl),
                String.join(" ", promo.getMarketLabel(), promo.getWebUrl(), promo.getStoreUrlPrefix(), opened()));
    }

    @Test
    public void storeLabelsAndUrlsFollowTheMarket() {
        String quill = "https://market.quillworks.example/hangman-online.html";
        checkStore(launch("0", "1"), "Quill Market", quill, "https://market.quillworks.example/app.php?app=", quill);
        checkStore(launch("0", "3"), "Amazon Appstore", "https://www.amazon.com/gp/mas/dl/android?p=" + pkg,
                "amzn://apps/android?p=", "amzn://apps/android?p=" + pkg);
        checkStore(launch("0", "7"), "SlideMe", "https://slideme.org/app/" + pkg, "sam://details?id=",
                "sam://details?id=" + pkg);
        // without a Play Store app, Google Play falls back to the Quill Market
        MarketPromotion noPlay = launch("0", "2");
        // After the fallback, the market id reported is "1" as well.
        assertEquals("1", noPlay.getMarketId());
        checkStore(noPlay, "Quill Market", quill, "https://market.quillworks.example/app.php?app=", quill);

        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), play);
        MarketPromotion google = launch("0", "2");
        assertEquals("2", google.getMarketId());
        checkStore(google, "Google Play", "https://play.google.com/store/apps/details?id=" + pkg,
                "market://details?id=", "market://details?id=" + pkg);
        // the Play nag is never due
        google.showGooglePlayNag(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateCheckFindsNewerVersionsOnly() {
        // Seeds updateCount with 4; the check on version 5.1 lowers it to 2, and it finds a newer
        // version, so isUpdateReady turns true.
        prefs.edit().putInt("updateCount", 4).commit();
        MarketPromotion old = launch("101", "1", "5.1");
        // The check runs in the background, so Wait polls the flag.
        Wait.until(old::isUpdateReady);
        assertEquals(2, prefs.getInt("updateCount", 0));
        old.showUpdateDialog(activity);
        tap("Update Available", AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://market.quillworks.example/hangman-online.html", opened());

        // on the current version the check clears the finding, stored and in this launch's memory
        prefs.edit().putInt("updateCount", 4).commit();
        MarketPromotion next = launch("101", "1", "5.2");
        // Just after construction the finding stored by the first check still reads true.
        assertTrue(next.isUpdateReady());
        Wait.until(() -> !prefs.getBoolean("update_ready", true));
        assertFalse(next.isUpdateReady());
        next.showUpdateDialog(activity);
        // With nothing newer found, the dialog is titled "No Update", and its positive button
        // starts no activity.
        tap("No Update", AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
