/*
 * Tests PremiumHelper under Robolectric for the store codes the tests pass. helper() builds and
 * initializes one, and its callback appends the reporting store's name to purchasedFrom. setUp
 * resets Backends and starts a fresh activity before each test. Store and server results arrive
 * later, so the tests either drain the main looper with idle() or poll with Wait.until before they
 * assert on toasts, logs, dialogs and the "prefs" SharedPreferences.
 */
package com.selravik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import backends.Backends;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PremiumHelperTest {
    /**
     * Licence JSON whose appid 101 matches the app id the licence test passes. Only the appid
     * contains "101", so replace("101", "102") yields a key for another app, and "L-42" is the
     * licence the backend should record.
     */
    private static final String KEY = "{\"keyid\":\"k1\",\"appid\":\"101\",\"license\":\"L-42\"}";
    private AppCompatActivity activity;
    /**
     * Filled only by the purchase callback, one entry per reported purchase, so an empty list
     * means nothing was ever reported as paid.
     */
    private final List<String> purchasedFrom = new ArrayList<>();

    @Before
    public void setUp() {
        // The licence test counts Backends.activations() and expects exactly one, so shared
        // backend state must not carry over from an earlier test.
        Backends.reset();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    // As WebAppActivity sets it up with the app's ids (paypal id, no subscription, premium skus)
    private PremiumHelper helper(String store, String playSku, String amazonSku) {
        PremiumHelper helper = new PremiumHelper(activity, store, "hangman-online-premium", "0", playSku, amazonSku);
        helper.setPurchaseCallback(purchasedFrom::add);
        helper.initialize();
        return helper;
    }

    private static void idle() {
        // Runs the tasks now queued on the main looper. Callbacks posted there are delivered only
        // at this point, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String message) {
        // Compares the whole message with equals, not a substring, so the expected log text must
        // match word for word.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        // The token is derived from the sku. The Google Play test passes state 2 where it expects
        // the pending toast and state 1 where it expects a completed purchase.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + sku + "\"}", "signature");
    }

    private File keyFile(String content, boolean encode) throws Exception {
        // FileOutputStream truncates the file, so each call replaces premium.amk and the next
        // activateLicenseFile reads only this content.
        File file = new File(activity.getFilesDir(), "premium.amk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // With encode set, the key is stored as single-line Base64 of the JSON. The raw "not a
            // key" text exercises the unreadable-file dialog.
            out.write(encode ? Base64.encode(content.getBytes("UTF-8"), Base64.NO_WRAP) : content.getBytes("UTF-8"));
        }
        return file;
    }

    // The latest dialog's title and message, as "title: message"
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null until any dialog has been shown, which is how the missing-file case proves
        // that no dialog appeared.
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void googlePlayIsPremiumOnlyOncePaid() throws Exception {
        PremiumHelper helper = helper("2", "premium_upgrade", "premium_upgrade");
        idle(); // connected; the store owns nothing
        assertFalse(helper.isPremiumActive());

        helper.startUpgrade("1", "amk7", "hangman-online-premium", "ka", "kb");
        idle(); // the stand-in ends the flow as USER_CANCELED
        assertTrue(logged("BillingClient", "Purchase flow for premium_upgrade ends unpaid"));
        // A cancelled flow must not open any other screen, for example a fallback checkout.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(helper.isPremiumActive());
        assertTrue(purchasedFrom.isEmpty());

        // what the store would hand the app's listener: only the test makes such purchases
        Field field = PremiumHelper.class.getDeclaredField("purchaseUpdateListener");
        // Reads the private field by reflection, so renaming purchaseUpdateListener in
        // PremiumHelper breaks this test at runtime, not at compile time.
        field.setAccessible(true);
        PurchasesUpdatedListener store = (PurchasesUpdatedListener) field.get(helper);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A pending purchase only shows a toast. It neither reports a purchase nor unlocks
        // premium.
        store.onPurchasesUpdated(ok, List.of(purchase("premium_upgrade", 2)));
        assertEquals("Your purchase is pending...", ShadowToast.getTextOfLatestToast());
        // A completed purchase of another sku, here coins_100, must not unlock premium.
        store.onPurchasesUpdated(ok, List.of(purchase("coins_100", 1)));
        assertFalse(helper.isPremiumActive());

        store.onPurchasesUpdated(ok, List.of(purchase("premium_upgrade", 1)));
        // List.of equality proves exactly one report, labelled "Google Play", and that it came
        // only from the completed premium_upgrade purchase.
        assertEquals(List.of("Google Play"), purchasedFrom);
        assertTrue(helper.isPremiumActive());
        assertTrue(activity.getSharedPreferences("prefs", 0).getBoolean("premium_upgrade", false));
    }

    @Test
    public void amazonPurchaseFailsAndRestoreFindsNothing() {
        PurchasingService.registerListener(activity, null); // forget listeners of earlier tests
        PremiumHelper helper = helper("3", "premium_upgrade", "premium_upgrade");

        helper.startUpgrade("1", "amk7", "hangman-online-premium", "ka", "kb");
        // Polled because the failure toast is shown asynchronously. The message must equal "Unable
        // to make purchase ex03" exactly.
        Wait.until(() -> "Unable to make purchase ex03".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        helper.restorePurchases();
        // Waiting for this log ensures the restore reply has been handled before the asserts, so
        // "not premium" is not just "not answered yet".
        Wait.until(() -> logged("PremiumHelper", "Purchase Updates Success"));
        assertFalse(helper.isPremiumActive());
        assertTrue(purchasedFrom.isEmpty());
    }

    @Test
    public void playAndAmazonWithoutSkuCannotSellAndSkipTheCheckout() {
        // A sku of "0" for the chosen store makes startUpgrade toast "ex01" at once, so no idle is
        // needed before reading the toast.
        helper("2", "0", "0").startUpgrade("1", "amk7", "hangman-online-premium", "ka", "kb");
        assertEquals("Unable to make purchase ex01", ShadowToast.getTextOfLatestToast());
        // Here only amazonSku is "0" while playSku is set, yet a second toast appears. The check
        // therefore uses the active store's own sku.
        helper("3", "premium_upgrade", "0").startUpgrade("1", "amk7", "hangman-online-premium", "ka", "kb");
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void licenceFileIsCheckedThenRefusedByTheServer() throws Exception {
        PremiumHelper helper = helper("1", "premium_upgrade", "premium_upgrade");

        // A missing file is ignored with no dialog at all.
        helper.activateLicenseFile(new File(activity.getFilesDir(), "missing.amk"), "101", "Hangman Online");
        assertNull(dialog());
        helper.activateLicenseFile(keyFile("not a key", false), "101", "Hangman Online");
        assertTrue(dialog().startsWith("Activation Error: This .amk key file cannot be read!"));
        helper.activateLicenseFile(keyFile(KEY.replace("101", "102"), true), "101", "Hangman Online");
        assertTrue(dialog().startsWith("Incorrect License Key: This license key is not for Hangman Online."));

        helper.activateLicenseFile(keyFile(KEY, true), "101", "Hangman Online");
        // A well-formed key for the right app reaches the backend, which refuses it. The dialog
        // text is polled because the reply arrives asynchronously.
        Wait.until(() -> dialog().equals("Activation Error: This license key could not be activated."));
        assertEquals(1, Backends.activations().size());
        assertEquals("L-42", Backends.activations().get(0).get("license"));
        assertFalse(helper.isPremiumActive());

        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        prefs.edit().putBoolean("premium_upgrade", true).commit();
        // When premium_upgrade is already true, activation stops before contacting the backend.
        // After idle() flushes any queued work, the count is still 1.
        helper.activateLicenseFile(keyFile(KEY, true), "101", "Hangman Online");
        assertTrue(dialog().startsWith("Activation Error: This product has already been activated."));
        idle();
        assertEquals(1, Backends.activations().size());

        prefs.edit().putBoolean("premium_upgrade", false).putBoolean("license-activated", true).commit();
        // license-activated alone makes isPremiumActive true even with the premium_upgrade flag
        // cleared.
        assertTrue(helper.isPremiumActive());
    }
}
