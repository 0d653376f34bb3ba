/*
 * Stand-in for androidx's FragmentManager (not the real library): knows its activity, shows dialog
 * fragments and adds fragments to a container of the activity's layout.
 */
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentManager {
    final f activity;

    FragmentManager(f activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction();
    }

    public class FragmentTransaction {
        private int containerId;
        private e fragment;

        public FragmentTransaction add(int containerViewId, e fragment) {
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
