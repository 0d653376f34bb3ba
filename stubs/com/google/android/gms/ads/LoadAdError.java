// Stand-in for Google Mobile Ads' LoadAdError: a() is the error code, b() the message.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public int a() {
        return getCode();
    }

    public String b() {
        return getMessage();
    }
}
