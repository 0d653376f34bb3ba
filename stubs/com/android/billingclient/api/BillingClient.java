// Stand-in for Play Billing's BillingClient: answers unpaid. No store is behind it: it describes
// any asked sku, owns nothing, and every purchase flow ends as USER_CANCELED with no purchases.
// All answers are posted on the main looper; before startConnection they are SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    /**
     * Only five of the library's codes exist here; others, such as ITEM_ALREADY_OWNED, are never
     * answered.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup always succeeds and onBillingServiceDisconnected is never called, unlike the library's
     * live connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        final BillingResult answer = result(BillingResponseCode.OK, "Stand-in store connected");
        mainHandler.post(() -> listener.onBillingSetupFinished(answer));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        BillingResult answer = ok();
        List<SkuDetails> details = null;
        if (answer.getResponseCode() == BillingResponseCode.OK) {
            details = new ArrayList<>();
            try {
                // Each sku gets details holding only its productId, with no price or title; the
                // library asks Play and leaves out unknown skus.
                for (String sku : params.getSkusList()) {
                    JSONObject json = new JSONObject().put("productId", sku);
                    details.add(new SkuDetails(json.toString()));
                }
            } catch (JSONException e) {
                answer = result(BillingResponseCode.ERROR, "Cannot describe the skus: " + e.getMessage());
                details = null;
            }
        }
        final BillingResult finalAnswer = answer;
        final List<SkuDetails> finalDetails = details;
        mainHandler.post(() -> listener.onSkuDetailsResponse(finalAnswer, finalDetails));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = ok();
        if (launched.getResponseCode() == BillingResponseCode.OK && (params == null || params.getSkuDetails() == null)) {
            launched = result(BillingResponseCode.DEVELOPER_ERROR, "No sku to buy");
        }
        final BillingResult outcome = launched.getResponseCode() != BillingResponseCode.OK ? launched
                : result(BillingResponseCode.USER_CANCELED, "The stand-in store completes no purchase");
        if (outcome != launched) {
            Log.d("BillingClient", "Purchase flow for " + params.getSkuDetails().getSku() + " ends unpaid");
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, null));
        return launched;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult answer = ok();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(answer, new ArrayList<Purchase>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = ok();
        if (answer.getResponseCode() == BillingResponseCode.OK && (params == null || params.getPurchaseToken() == null)) {
            answer = result(BillingResponseCode.DEVELOPER_ERROR, "No purchase token");
        }
        final BillingResult finalAnswer = answer;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(finalAnswer));
    }

    private BillingResult ok() {
        return connected ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "startConnection was not called");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build does not require it, where the library's builder throws if
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid purchases listener.");
            return new BillingClient(listener);
        }
    }
}
