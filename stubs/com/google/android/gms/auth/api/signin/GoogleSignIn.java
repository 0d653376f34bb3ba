// Stand-in for Google sign-in's GoogleSignIn: no account service is behind it. The account comes
// from the stand-in SignInScreen's result intent; the last account read successfully is kept for
// this process so that silentSignIn can succeed afterwards.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleSignIn {
    /** Status code of a failed silent sign-in: nobody has signed in yet. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** Status code of a sign-in result without an account (cancelled or missing intent). */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(SignInScreen.EXTRA_DISPLAY_NAME);
        if (name == null || name.trim().isEmpty()) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED,
                    data == null ? "No sign-in result" : "The sign-in result carries no account"));
        }
        String id = data.getStringExtra(SignInScreen.EXTRA_ACCOUNT_ID);
        if (id == null || id.trim().isEmpty()) id = idFor(name);
        GoogleSignInAccount account = new GoogleSignInAccount(id, name.trim());
        lastAccount = account;
        return Tasks.forResult(account);
    }

    static GoogleSignInAccount lastAccount() {
        return lastAccount;
    }

    static String idFor(String displayName) {
        return UUID.nameUUIDFromBytes(displayName.trim().getBytes(StandardCharsets.UTF_8)).toString();
    }
}
