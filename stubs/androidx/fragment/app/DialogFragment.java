/*
 * Stand-in for androidx's DialogFragment under its full name (not the real library); the short
 * name d holds the work.
 */
package androidx.fragment.app;

public class DialogFragment extends d {
    public void setStyle(int style, int theme) {
        a(style, theme);
    }

    public void show(FragmentManager manager, String tag) {
        a(manager, tag);
    }
}
