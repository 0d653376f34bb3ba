// Stand-in for Amazon In-App Purchasing's internal text check: a(text) is true for null or blank.
package com.amazon.device.iap.internal.util;

public final class d {
    private d() {
    }

    public static boolean a(String text) {
        return text == null || text.trim().isEmpty();
    }
}
