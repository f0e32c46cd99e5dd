package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' signed-in account (sign-in services are not rebuilt): the
 * stand-in never signs anyone in, so no account is ever made.
 */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
