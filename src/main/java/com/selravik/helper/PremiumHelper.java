/*
 * Unlocks the app's premium features through one of three routes, chosen by the storeType string:
 * Google Play Billing, the Amazon Appstore purchasing service, or a Base64-encoded JSON license
 * file that is posted to an activation server. startUpgrade falls back to a browser checkout when
 * neither store applies. initialize must run first, because it builds the BillingClient and starts
 * its connection, or registers the Amazon listener; store callbacks then reach processPurchase or
 * AmazonPurchaseObserver. Completed purchases and activations set an in-memory flag or a
 * preference, write "premium_upgrade" and call onPremiumUnlocked. isPremiumActive ORs those two
 * in-memory flags with the two stored preferences.
 */
package com.selravik.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PremiumHelper {

    /**
     * Used as the context for dialogs, toasts, SharedPreferences, building the BillingClient and
     * launching the billing flow, so it must outlive any pending async callback.
     */
    private Activity activity;
    /**
     * The constructor stores this value, but no method shown reads it.
     */
    private String fallbackProductId;
    /**
     * Every SKU field and storeType must be non-null, because later methods call trim or
     * contentEquals on them; a SKU equal to "0" switches off that purchase path.
     */
    private String subscriptionSku;
    private String inAppSku;
    private String amazonSku;
    private String storeType;
    /**
     * Becomes true only after a successful onBillingSetupFinished and drops back on disconnect;
     * queryInAppPurchases and startGooglePlayPurchase both test it before touching billingClient.
     */
    private boolean billingReady = false;
    /**
     * Records that a purchase was requested before the billing connection was ready, so a
     * successful setup resumes startGooglePlayPurchase instead of losing the request.
     */
    private boolean pendingBillingCheck = false;
    /**
     * These store flags live only in memory; they survive a restart only through savePremiumFlag
     * writing "premium_upgrade".
     */
    private boolean gPlayPremium = false;
    private boolean amazonPremium = false;

    /**
     * Stays null unless initialize took the Google Play branch; startGooglePlayPurchase is reached
     * only under the same guard, so it never runs with a null client after initialize.
     */
    private BillingClient billingClient;

    private PurchasesUpdatedListener purchaseUpdateListener;

    /**
     * When no callback is set, onPremiumUnlocked shows a thank-you toast instead.
     */
    private PurchaseCallback purchaseCallback = null;
    /**
     * Set just before a purchase or activation starts and handed to the callback, so it names the
     * most recently started path.
     */
    private String storeName;

    public static interface PurchaseCallback {
        public void onPurchaseComplete(String storeName);
    }

    /**
     * Only stores the configuration; no billing or network work happens until initialize is
     * called.
     */
    public PremiumHelper(Activity activity, String storeType, String fallbackProductId, String subscriptionSku, String inAppSku, String amazonSku) {
        this.activity = activity;
        this.fallbackProductId = fallbackProductId;
        this.subscriptionSku = subscriptionSku;
        this.inAppSku = inAppSku;
        this.storeType = storeType;
        this.amazonSku = amazonSku;
    }


    /**
     * Reads the whole file as text through readStream, and closes the stream after a successful
     * read.
     */
    private static String readFile(File f) throws IOException {
        String returnString = null;

        FileInputStream s = new FileInputStream(f);

        returnString = readStream(s);

        s.close();

        return returnString;
    }

    /**
     * Joins the lines with "\n", so any non-empty result ends in a newline and an empty stream
     * yields "".
     */
    private static String readStream(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while((line = in.readLine()) != null) {
            sb.append(line).append("\n");
        }

        in.close();

        return sb.toString();
    }




    /**
     * Runs the HTTP request on a background thread in doInBackground, then hands the string to
     * onActivationResult on the main thread through onPostExecute, where the dialogs are shown.
     * Because it is a raw AsyncTask, the String[] passed to execute arrives as Object[] and has to
     * be cast back.
     */
    private class ActivationTask extends AsyncTask {


        /**
         * Expects params in the order product id, key id, license and optional volume phrase.
         * Returns the response body, or "fail" on any status other than 200 or on any exception.
         */
        protected String sendActivationRequest(String... params) {
            try {
                String strJson = "";

                String urlPath = "https://store.northwind.example/app_resources/activate_product.php";
                String volPhrase = null;
                // A non-null fourth element switches to the volume endpoint and adds a "phrase"
                // field; activateLicenseFile always passes four elements, with null when the
                // license is not a volume one.
                if (params.length > 3) {
                    volPhrase = params[3];
                    if (volPhrase != null) {
                        urlPath = "https://store.northwind.example/app_resources/volume_activation.php";
                    }
                }

                URL url = new URL(urlPath);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 15 s and reading up to 10 s; a timeout throws and ends
                // in the catch, so the caller sees "fail".
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // getEncodedQuery returns the percent-encoded pairs without the leading "?", which
                // is the form-encoded body the POST writes below.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", params[0])
                        .appendQueryParameter("key", params[1])
                        .appendQueryParameter("license", params[2]);

                if (volPhrase != null) {
                    builder.appendQueryParameter("phrase", volPhrase);
                }

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // Only a 200 response is read; any other status yields "fail", even when the
                // server sends an error body.
                if (urlConnection.getResponseCode() == 200) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = null;

                    while ((line = rd.readLine()) != null) {
                        // Lines are concatenated with no separator, so a body of "suc" and "cess"
                        // on two lines still compares as "success".
                        strJson += line;
                    }
                }
                else {
                    return "fail";
                }

                return strJson;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                String message = ex.getMessage();
                if (message != null) Log.e("Premium Helper", ex.getMessage());
            }

            return "fail";
        }

        /**
         * Picks one of three outcomes: a null, blank or exact "fail" result shows the
         * connection-error dialog; "success" after trimming unlocks; any other text is shown to
         * the user as the error message.
         */
        protected void onActivationResult(String result) {
            Log.d("Premium Helper", "Server Response: " + result);

            if (result == null || result.trim().length() == 0 || result.contentEquals("fail")){
                showDialog("Activation Error", "There was an error connecting to the activation server.  Please try again later.");
                return;
            }

            if (result.trim().contentEquals("success")) {

                showDialog("Activation Successful!", "Your product has been activated.  Thank you for your support!");
                // storeName is set before onPremiumUnlocked so that the callback receives it.
                storeName = "Northwind Store";
                onPremiumUnlocked();
                savePremiumFlag();

                // "license-activated" is kept apart from "premium_upgrade"; isPremiumActive
                // accepts either one.
                SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("license-activated", true);
                editor.apply();

            }
            else {
                showDialog("Activation Error", result);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute receives a String[] as its varargs array, so params
            // is that same array at runtime.
            return sendActivationRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object result){
            onActivationResult((String)result);
        }

    }


    /**
     * Called from the purchases-updated listener for each purchase. Any of the purchase's SKUs is
     * matched, after trimming, against both configured SKUs. Only state 1 acknowledges, unlocks
     * and persists; every other state shows the pending toast and is not acknowledged.
     */
    private void processPurchase(Purchase purchase) {

        for (String sku : purchase.getSkus()) {
            if (sku.trim().contentEquals(inAppSku.trim()) ||
                    sku.trim().contentEquals(subscriptionSku.trim())) {

                if (purchase.getPurchaseState() == 1) {

                    acknowledgePurchase(purchase);
                    onPremiumUnlocked();
                    gPlayPremium = true;
                    savePremiumFlag();
                }
                else {
                    Toast.makeText(activity, "Your purchase is pending...", Toast.LENGTH_LONG).show();
                }
            }
        }

    }





    /**
     * Works in two async steps: it queries details for this one SKU and type, then launches the
     * billing flow for the matching entry. If the query fails or has no match, nothing happens and
     * the user sees nothing. The purchase result comes back later through purchaseUpdateListener.
     */
    private void launchPurchaseFlow(final String sku, String skuType) {

        List<String> skus = new ArrayList<>();
        skus.add(sku);

        SkuDetailsParams.Builder skuDetailsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsBuilder.setSkusList(skus).setType(skuType);

        billingClient.querySkuDetailsAsync(skuDetailsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails.getSku().contentEquals(sku)) {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                                            .build();
                                    billingClient.launchBillingFlow(activity, flowParams);
                                }

                            }
                        }
                    }
                });

    }

    /**
     * Does nothing for null or already-acknowledged purchases, so repeated queries of the same
     * purchase make no repeat requests; the response is only logged.
     */
    private void acknowledgePurchase(Purchase purchase) {

        if (purchase == null) return;
        if (purchase.isAcknowledged()) return;

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d("PremiumHelper", "gPlay Purchase was Acknowledged");
            }
        });

    }




    /**
     * A null title leaves the dialog untitled; the Ok button has no listener, so it only
     * dismisses.
     */
    private void showDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", null);

        if (title != null) {
            builder.setTitle(title);
        }

        AlertDialog myDialog = builder.create();
        myDialog.show();

    }





    /**
     * Connects asynchronously. On setup OK it marks billing ready, refreshes owned purchases and
     * resumes any purchase that was waiting. A setup result other than OK leaves billingReady
     * false, so the next startGooglePlayPurchase call tries to connect again.
     */
    private void startBillingConnection() {
        Log.d("PremiumHelper", "hmm 5");
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PremiumHelper", "hmm 8");
                // Clearing both flags makes a later purchase request reconnect instead of using a
                // dropped connection.
                billingReady = false;
                pendingBillingCheck = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("PremiumHelper", "hmm 6");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("PremiumHelper", "hmm 7");
                    billingReady = true;
                    queryInAppPurchases();
                    // billingReady must be true before this call; otherwise
                    // startGooglePlayPurchase would treat the client as disconnected and start
                    // another connection.
                    if (pendingBillingCheck) startGooglePlayPurchase();
                    pendingBillingCheck = false;
                }
            }
        });
    }

    /**
     * Does nothing until the client is connected, which is why startBillingConnection calls it
     * once setup succeeds. It sends two independent async queries, one for "inapp" and one for
     * "subs", and both apply the same SKU and state test. They only set gPlayPremium and
     * acknowledge; neither persists the flag nor notifies the callback, which is left to
     * refreshPremium.
     */
    private void queryInAppPurchases() {
        Log.d("PremiumHelper", "hmm 9");
        if (billingReady && billingClient != null) {
            Log.d("PremiumHelper", "hmm 10");
            billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> skuPurchases) {
                    if (skuPurchases != null) {
                        for (Purchase purchase : skuPurchases) {
                            for (String sku : purchase.getSkus()) {
                                if (sku.trim().contentEquals(inAppSku.trim()) ||
                                        sku.trim().contentEquals(subscriptionSku.trim())) {
                                    if (purchase.getPurchaseState() == 1) {
                                        gPlayPremium = true;
                                        acknowledgePurchase(purchase);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Runs alongside the "inapp" query; either response on its own can set gPlayPremium.
            billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> skuPurchases) {
                    if (skuPurchases != null) {
                        for (Purchase purchase : skuPurchases) {
                            for (String sku : purchase.getSkus()) {
                                if (sku.trim().contentEquals(inAppSku.trim()) ||
                                        sku.trim().contentEquals(subscriptionSku.trim())) {
                                    if (purchase.getPurchaseState() == 1) {
                                        gPlayPremium = true;
                                        acknowledgePurchase(purchase);
                                    }
                                }
                            }
                        }
                    }
                }
            });

        }

    }

    /**
     * Without a connection it queues the request and connects; onBillingSetupFinished calls back
     * into this method. With a connection, the in-app SKU comes first, so a subscription is
     * offered only when the in-app SKU is "0".
     */
    private void startGooglePlayPurchase() {

        if (!billingReady) {
            pendingBillingCheck = true;
            startBillingConnection();
            return;
        }

        storeName = "Google Play";

        if (!inAppSku.contentEquals("0")) {
            launchPurchaseFlow(inAppSku, "inapp");
            return;
        }

        if (!subscriptionSku.contentEquals("0")) {
            launchPurchaseFlow(subscriptionSku, "subs");
            return;
        }

    }

    /**
     * The outcome arrives in AmazonPurchaseObserver.onPurchaseResponse, which is registered only
     * when initialize saw store type "3" with a SKU other than "0".
     */
    private void startAmazonPurchase() {
        storeName = "Amazon Appstore";

        if (!amazonSku.contentEquals("0")) {
            Log.d("PremiumHelper", "Sending Amazon Purchase Request");
            PurchasingService.purchase(amazonSku);
        }
        else {
            Toast.makeText(activity, "Unable to make purchase ex04", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so
     * isPremiumActive sees the flag right away.
     */
    private void savePremiumFlag() {

        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("premium_upgrade", true);
        editor.apply();

    }

    /**
     * Callers set storeName before calling this so that the callback names the right path.
     */
    private void onPremiumUnlocked() {
        if (purchaseCallback == null) {
            Toast.makeText(activity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
        }
        else {
            purchaseCallback.onPurchaseComplete(storeName);
        }
    }



    public void initialize() {

        // Call once, before startUpgrade or restorePurchases. Each branch below needs its store
        // type and at least one configured SKU; the same conditions guard startUpgrade and keep
        // billingClient non-null wherever it is used.
        Log.d("PremiumHelper", "Create for " + storeType + ":" + inAppSku + ":" + subscriptionSku);

        // store type "2" uses Google Play billing, "3" uses the Amazon Appstore
        if (storeType.contentEquals("2") &&
                (!inAppSku.contentEquals("0") || !subscriptionSku.contentEquals("0"))) {

            Log.d("PremiumHelper", "hmm 1");
            purchaseUpdateListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    Log.d("PremiumHelper", "hmm 2");
                    // Only an OK result with a non-null list is processed; cancellations and
                    // errors are dropped silently.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        Log.d("PremiumHelper", "hmm 3");
                        for (Purchase purchase : purchases) {
                            processPurchase(purchase);
                        }
                    }
                }
            };
            Log.d("PremiumHelper", "hmm 4");
            BillingClient.Builder builder = BillingClient.newBuilder(activity);
            builder.setListener(purchaseUpdateListener);
            // Allows pending purchases to reach the listener, where processPurchase answers them
            // with the pending toast.
            builder.enablePendingPurchases();
            billingClient = builder.build();

            startBillingConnection();
        }

        if (storeType.contentEquals("3") &&
                !amazonSku.contentEquals("0")) {
            AmazonPurchaseObserver purchaseObserver = new AmazonPurchaseObserver();
            // The application context is used for registration, so the listener does not depend on
            // this particular activity's context.
            PurchasingService.registerListener(activity.getApplicationContext(), purchaseObserver);
        }
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data == null) return;

    }

    public void setPurchaseCallback(PurchaseCallback callback) {
        this.purchaseCallback = callback;
    }

    /**
     * A missing file returns silently. If premium is already active, a warning dialog is shown,
     * since every activation uses up an allowance. Otherwise the file is read, Base64-decoded,
     * parsed as JSON and checked against appId before ActivationTask posts it. Any read, decode or
     * parse error shows the generic unreadable-file dialog.
     */
    public void activateLicenseFile(File licenseFileObject, String appId, String appDisplayName) {

        String title = "Activation Error";
        String reason = "This .amk key file cannot be read!  Make sure that it is a valid key file from Northwind Studio.";

        if (!licenseFileObject.exists()) return;

        if (isPremiumActive() == true) {
            reason = "This product has already been activated.  There is no need to use your license key right now.  Each time you activate your product using this key, you use up one of your activation allowances!";
            showDialog(title, reason);
            return;
        }

        String licenseFile = null;

        try {
            licenseFile = readFile(licenseFileObject);

            String decodedFileData = new String(Base64.decode(licenseFile, 0));

            Log.d("Premium Helper", "Got Key Data");

            // Now decode the JSON string
            JSONObject obj = new JSONObject(decodedFileData);
            // getString throws when a key is missing, and the catch below turns that into the
            // unreadable-file dialog.
            String keyId = obj.getString("keyid");
            String productId = obj.getString("appid");
            String licenseKey = null;
            String volumePhrase = null;


            // "license" wins when both key types are present. A "vlicense" without "phraseid"
            // throws and is reported as unreadable. When neither key exists, licenseKey stays null
            // and the wrong-product dialog is shown.
            if (obj.has("license")) {
                licenseKey = obj.getString("license");
            }
            else if (obj.has("vlicense")) {
                licenseKey = obj.getString("vlicense");
                volumePhrase = obj.getString("phraseid");
            }

            // For example, a file whose "appid" is "a1" opened in an app whose appId is "b2" gets
            // the Incorrect License Key dialog and no network request.
            if (licenseKey == null || !productId.contentEquals(appId)) {
                reason = "This license key is not for " + appDisplayName + ".  Northwind Store License Keys can only be used with the product that they were generated for.";
                showDialog("Incorrect License Key", reason);
                return;
            }

            // The array always has four elements, so a null volumePhrase at index 3 keeps
            // sendActivationRequest on the normal endpoint.
            new PremiumHelper.ActivationTask().execute(new String[]{productId, keyId, licenseKey, volumePhrase});

        }
        catch(Exception ex) {
            reason = "This .amk key file cannot be read!  Make sure that it is a valid key file from Northwind Studio.";
            showDialog(title, reason);
        }



    }

    public void startUpgrade(String id, String amkId, String applicationIdPaypal, String keyA, String keyB) {

        // Decides in order: the configured store purchase; then an error toast for store types "2"
        // or "3" without a usable SKU, which never reach the browser; then the account check; then
        // a browser checkout for all other store types.
        if (storeType.contentEquals("2") &&
                (!inAppSku.contentEquals("0") || !subscriptionSku.contentEquals("0"))) {
            startGooglePlayPurchase();
            return;
        }

        if (storeType.contentEquals("3") &&
                !amazonSku.contentEquals("0")) {
            startAmazonPurchase();
            return;
        }

        if (storeType.contentEquals("2") || storeType.contentEquals("3")) {
            Toast.makeText(activity, "Unable to make purchase ex01", Toast.LENGTH_LONG).show();
            return;
        }

        // Each of the four account values must be non-null, because they are all appended to the
        // checkout URL.
        if (amkId == null || applicationIdPaypal == null || keyA == null || keyB == null) {
            showDialog("Northwind Studio Account", "You must be signed in to your Northwind Studio Account to upgrade.");
            return;
        }

        String checkoutUrl = "https://apps.northwind.example/awastripepurchase.php?id=" + amkId + "&a=" + applicationIdPaypal + "&b=" + keyA + "&c=" + keyB;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl));
        activity.startActivity(browserIntent);

    }

    public void restorePurchases() {

        // Amazon results arrive asynchronously in onPurchaseUpdatesResponse. The Google query does
        // nothing unless billing is connected, so neither branch has a result when this method
        // returns.
        if (storeType.contentEquals("3") && !amazonSku.contentEquals("0")) {
            PurchasingService.getPurchaseUpdates(false);
        }

        if (storeType.contentEquals("2")) {
            queryInAppPurchases();
        }

    }

    /**
     * Persists the store flags set by the async restore queries; if it is called right after
     * restorePurchases, the flags may still be false and nothing is written.
     */
    public void refreshPremium() {

        if (gPlayPremium || amazonPremium) {
            savePremiumFlag();
        }

    }



    /**
     * Returns true when any of the four sources is set, and logs each one that is, to help trace
     * which path unlocked premium.
     */
    public boolean isPremiumActive() {

        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        boolean regActive = prefs.getBoolean("premium_upgrade", false);
        boolean licenseActive = prefs.getBoolean("license-activated", false);
        boolean active = (regActive || licenseActive || gPlayPremium || amazonPremium);

        if (!active) return false;

        if (regActive) Log.d("PremiumHelper", "regActive");
        if (licenseActive) Log.d("PremiumHelper", "licenActive");
        if (gPlayPremium) Log.d("PremiumHelper", "isGplayPremium");
        if (amazonPremium) Log.d("PremiumHelper", "isAmazonPremium");

        return true;
    }

    /**
     * Receives the Amazon PurchasingService callbacks; only purchase-updates and purchase
     * responses change state.
     */
    public class AmazonPurchaseObserver implements PurchasingListener {
        /**
         * Passed to getPurchaseUpdates when more pages follow; nothing in this class sets it to
         * true.
         */
        boolean resetRequested = false;

        @Override
        public void onUserDataResponse(UserDataResponse response) { }


        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Log.d("PremiumHelper", "Purchase Updates Response");
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    for (Receipt receipt : response.getReceipts()) {
                        Log.d("PremiumHelper", "Checking owned amazon sku: " + receipt.getSku());

                        if (receipt.getSku().contentEquals(amazonSku)) {
                            amazonPremium = true;
                            savePremiumFlag();
                            Log.d("PremiumHelper", "Amazon premium purchase on account!");
                        }

                    }

                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(resetRequested);
                    }

                    Log.d("PremiumHelper", "Purchase Updates Success");

                    break;
                default:
                    Log.d("PremiumHelper", "Purchase Updates Failed");
                    break;
            }
        }


        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Log.d("PremiumHelper", "Purchase Response");
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    Receipt receipt = response.getReceipt();

                    if (receipt.getSku().contentEquals(amazonSku)) {

                        onPremiumUnlocked();
                        amazonPremium = true;
                        savePremiumFlag();
                        Log.d("PremiumHelper", "Purchase Response Success");
                        // Fulfillment is reported only after the flag is persisted, so premium is
                        // already recorded when the store is told the item was delivered.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        return;
                    }

                    Log.d("PremiumHelper", "Purchase Response Fail");
                    break;
                case ALREADY_PURCHASED:

                    // Try to enable the purchased feature
                    onPremiumUnlocked();
                    amazonPremium = true;
                    savePremiumFlag();
                    break;
                default:
                    Toast.makeText(activity, "Unable to make purchase ex03", Toast.LENGTH_LONG).show();
                    Log.d("PremiumHelper", "Purchase Response Fail");
            }
        }


        @Override
        public void onProductDataResponse(ProductDataResponse response) {

        }

    }

}
