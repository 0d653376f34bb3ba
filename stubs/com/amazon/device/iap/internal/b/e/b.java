// Stand-in for Amazon In-App Purchasing's base of the user-data command handlers (c and d):
// holds the request context and the handler version; a(result) turns a store result into a
// response, and handle(result) lets the stand-in PurchasingService run it.
package com.amazon.device.iap.internal.b.e;

import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.internal.util.e;
import com.amazon.venezia.command.SuccessResult;

public abstract class b {
    /** The default marketplace. */
    protected String a = "US";
    private final e_2 context;
    private final String version;

    public b(e_2 context, String version) {
        this.context = context;
        this.version = version;
    }

    protected e_2 b() {
        return context;
    }

    protected abstract boolean a(SuccessResult result);

    public final boolean handle(SuccessResult result) {
        e.a(getClass().getSimpleName(), "handling request " + context.c() + " with version " + version);
        return a(result);
    }
}
