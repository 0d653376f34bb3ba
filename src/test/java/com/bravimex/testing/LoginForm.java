package com.bravimex.testing;

import android.app.Dialog;
import android.widget.TextView;

import com.bravimex.apps.library.R;

import org.robolectric.shadows.ShadowDialog;

/**
 * Fills in and submits the library's sign-in dialog (LoginFragment), the latest dialog shown.
 */
public final class LoginForm {
    public static void submit(String user, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.username_input)).setText(user);
        ((TextView) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
    }
}
