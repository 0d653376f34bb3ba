// Stand-in for Google sign-in's GoogleSignInOptions: only the games sign-in option exists, and
// the stand-in sign-in needs nothing from it.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
