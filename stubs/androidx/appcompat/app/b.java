/*
 * Stand-in for androidx's AlertDialog and its Builder, under the short names b and b.a that the
 * app's files call (not the real library): a framework AlertDialog.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class b extends android.app.AlertDialog {
    protected b(Context context) {
        super(context);
    }

    public static class a {
        private final b dialog;

        public a(Context context) {
            dialog = new b(context);
        }

        //setTitle
        public a a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        //setMessage
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        //setCancelable
        public a a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        //setPositiveButton
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        //setNegativeButton
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        //setOnCancelListener
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        //create
        public b b() {
            return dialog;
        }
    }
}
