/*
 * Stand-in for androidx's FragmentManager (not the real library): knows its activity, shows dialog
 * fragments and adds fragments to a container of the activity's layout.
 */
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentManager {
    final FragmentActivity activity;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction();
    }

    public class FragmentTransaction {
        private int containerId;
        private Fragment fragment;

        public FragmentTransaction add(int containerViewId, Fragment fragment) {
            this.containerId = containerViewId;
            this.fragment = fragment;
            return this;
        }

        public void commitNow() {
            ViewGroup container = activity.findViewById(containerId);
            View view = fragment.attach(activity, LayoutInflater.from(activity), container);
            if (view != null) {
                container.addView(view);
            }
        }
    }
}
