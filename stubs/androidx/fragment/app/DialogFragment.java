/*
 * Stand-in for androidx's DialogFragment (not the real library): shows the fragment's view in a
 * real dialog and dismisses it.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class DialogFragment extends Fragment {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_FRAME = 2;

    private int style = STYLE_NORMAL;
    private int theme = 0;
    private Dialog dialog;

    public void setStyle(int style, int theme) {
        this.style = style;
        this.theme = theme;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the dialog at once without onCreateDialog. androidx's show commits a transaction that
     * shows it later.
     */
    public void show(FragmentManager manager, String tag) {
        dialog = new Dialog(manager.activity, theme);
        if (style != STYLE_NORMAL) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = attach(manager.activity, LayoutInflater.from(dialog.getContext()), null);
        if (view != null) {
            dialog.setContentView(view);
        }
        dialog.show();
    }
}
