// Stand-in for Amazon In-App Purchasing's PurchasingService: answers unpaid. No Appstore is
// behind it: every purchase fails without a receipt, nothing is owned, and the user is a random
// per-process id in the "US" marketplace. Responses are posted on the main looper to the
// registered listener (dropped with a warning when none is registered).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.internal.b.e.c;
import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.venezia.command.SuccessResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    private static final String USER_ID = "standin-" + UUID.randomUUID();
    private static final String MARKETPLACE = "US";
    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    /**
     * Context is ignored; the library uses it to reach the Appstore.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        // A blank sku gives INVALID_SKU and any other gives FAILED, with no purchase screen such
        // as the library shows.
        final PurchaseResponse.RequestStatus status = com.amazon.device.iap.internal.util.d.a(sku)
                ? PurchaseResponse.RequestStatus.INVALID_SKU : PurchaseResponse.RequestStatus.FAILED;
        deliver(target -> target.onPurchaseResponse(new PurchaseResponse(requestId, status, null)));
        return requestId;
    }

    /**
     * reset is ignored; the library returns all receipts from the start when it is true.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        deliver(target -> target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false)));
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        Log.w(TAG, "Fulfillment " + fulfillmentResult + " of " + receiptId + " ignored: the stand-in issues no receipts");
    }

    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        e_2 context = new e_2(requestId, listener);
        Map<String, Object> data = new HashMap<>();
        data.put("userId", USER_ID);
        data.put("marketplace", MARKETPLACE);
        // the app's user-data handler (version 2.0)
        new c(context).handle(new SuccessResult(data));
        return requestId;
    }

    private static void deliver(final Consumer<PurchasingListener> delivery) {
        final PurchasingListener target = listener;
        if (target == null) {
            Log.w(TAG, "No listener registered; response dropped");
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> delivery.accept(target));
    }
}
