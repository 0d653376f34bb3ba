/*
 * Stand-in for androidx's AlertDialog under its full name (not the real library); the short names
 * b and b.a hold the work.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends b {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends b.a {
        public Builder(Context context) {
            super(context);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            a(listener);
            return this;
        }
    }
}
