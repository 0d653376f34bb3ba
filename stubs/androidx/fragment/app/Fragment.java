/*
 * Stand-in for androidx's Fragment (not the real library): arguments, host activity, view creation
 * and the hooks the app's fragments override.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private Bundle arguments;
    private FragmentActivity host;

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Context getContext() {
        return host;
    }

    public FragmentActivity getActivity() {
        return host;
    }

    //The fragment manager this fragment is in
    public FragmentManager getParentFragmentManager() {
        return host == null ? null : host.getSupportFragmentManager();
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    //Attaches to the host and creates the view with the given inflater
    View attach(FragmentActivity activity, LayoutInflater inflater, ViewGroup container) {
        host = activity;
        onCreate(null);
        View view = onCreateView(inflater, container, null);
        if (view != null) {
            onViewCreated(view, null);
        }
        return view;
    }
}
