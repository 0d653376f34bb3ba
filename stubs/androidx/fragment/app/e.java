/*
 * Stand-in for androidx's Fragment, under the short name e that the app's files call (not the real
 * library): arguments, host activity, view creation and the hooks the app's fragments override.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class e {
    private Bundle arguments;
    private f host;

    //Sets the arguments (setArguments)
    public void g(Bundle args) {
        arguments = args;
    }

    //Reads the arguments (getArguments)
    public Bundle q() {
        return arguments;
    }

    //The host's context (getContext)
    public Context t() {
        return host;
    }

    //The host activity (getActivity)
    public f v() {
        return host;
    }

    //The fragment manager this fragment is in (getParentFragmentManager)
    public FragmentManager z() {
        return host == null ? null : host.o();
    }

    //Starts an activity from the host (startActivity)
    public void a(Intent intent) {
        host.startActivity(intent);
    }

    //onCreate
    public void b(Bundle savedInstanceState) {
    }

    //onCreateView
    public View b(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    //onActivityResult
    public void a(int requestCode, int resultCode, Intent data) {
    }

    //Attaches to the host and creates the view with the given inflater
    View attach(f activity, LayoutInflater inflater, ViewGroup container) {
        host = activity;
        b((Bundle) null);
        View view = b(inflater, container, null);
        if (view != null) {
            onViewCreated(view, null);
        }
        return view;
    }
}
