/*
 * Stand-in for androidx's DialogFragment, under the short name d that the app's files call (not the
 * real library): shows the fragment's view in a real dialog and dismisses it.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class d extends e {
    private int style = 0;
    private int theme = 0;
    private Dialog dialog;

    //setStyle: 1 no title, 2 no frame, 3 no input
    public void a(int style, int theme) {
        this.style = style;
        this.theme = theme;
    }

    //getDialog
    public Dialog e() {
        return dialog;
    }

    //dismiss
    public void a() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    //show
    public void a(FragmentManager manager, String tag) {
        dialog = new Dialog(manager.activity, theme);
        if (style != 0) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = attach(manager.activity, LayoutInflater.from(dialog.getContext()), null);
        if (view != null) {
            dialog.setContentView(view);
        }
        dialog.show();
    }
}
