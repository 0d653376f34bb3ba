// Stand-in for Amazon In-App Purchasing's request context: holds the request's id and the
// registered listener, keeps values of the request, and hands its response to the listener
// (posted on the main looper).
package com.amazon.device.iap.internal.b;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.Map;

public final class e_2 {
    private final RequestId requestId;
    private final PurchasingListener listener;
    private final Map<String, Object> values = new HashMap<>();

    public e_2(RequestId requestId, PurchasingListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    public RequestId c() {
        return requestId;
    }

    public e_2 d() {
        return this;
    }

    public void a(final UserDataResponse response) {
        if (listener == null) {
            Log.w("PurchasingService", "No listener registered; user data response " + requestId + " dropped");
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onUserDataResponse(response));
    }

    public synchronized void a(String key, Object value) {
        values.put(key, value);
    }
}
