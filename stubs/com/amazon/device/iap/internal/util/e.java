// Stand-in for Amazon In-App Purchasing's internal logger: a(tag, message) logs at debug level.
package com.amazon.device.iap.internal.util;

import android.util.Log;

public final class e {
    private e() {
    }

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
