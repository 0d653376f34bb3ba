/*
 * Stand-in for androidx's FragmentActivity, under the short name f that the app's files call (not
 * the real library): an Activity with a fragment manager.
 */
package androidx.fragment.app;

import android.app.Activity;

public class f extends Activity {
    private FragmentManager fragments;

    //getSupportFragmentManager
    public FragmentManager o() {
        if (fragments == null) {
            fragments = new FragmentManager(this);
        }
        return fragments;
    }

    public FragmentManager getSupportFragmentManager() {
        return o();
    }
}
