/*
 * Turns a Google sign-in activity result into an ID token for a LoginCallback. handleSignInResult
 * takes the result Intent for RC_SIGN_IN and reports either success with the account's ID token or
 * failure. After a success it signs the held GoogleApiClient out, waiting for the connection first
 * if the client is still connecting.
 */
package com.renvozo.mtcommunity.accounts;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.renvozo.library.account.util.AccountSdkLog;

import java.lang.ref.WeakReference;

import auth.GoogleAuth;

public class GoogleSignInHelper {
    /**
     * onActivityResult compares incoming request codes with this value to route Google results
     * here.
     */
    public static final int RC_SIGN_IN = 9001;
    private final String clientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    /**
     * If this is null, disconnectClient returns without doing anything.
     */
    private GoogleApiClient googleApiClient;

    private void disconnectClient() {
        if (googleApiClient == null) {
            return;
        }
        if (googleApiClient.isConnected()) {
            GoogleAuth.signInApi.signOut(googleApiClient);
        } else if (googleApiClient.isConnecting()) {
            // sign out as soon as the pending connection is established
            googleApiClient.registerConnectionCallbacks(new ApiClientConnectionCallbacks(googleApiClient));
        }
    }

    /**
     * Does nothing if the result cannot be read or no callback is given. On success with a null
     * account, neither callback runs, but the client is still signed out.
     */
    public void handleSignInResult(Intent data, LoginCallback loginCallback) {
        GoogleSignInResult result = GoogleAuth.signInApi.getSignInResultFromIntent(data);
        if (result != null && loginCallback != null) {
            AccountSdkLog.d("handleSignInResult:" + result.isSuccess());
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    loginCallback.onSuccess(acct.getIdToken());
                }
                disconnectClient();
            } else {
                // On failure, the status code and message are logged together before onFailure is
                // called.
                AccountSdkLog.d("Sign out or unauthenticated:" + result.getStatus().getStatusCode()
                        + result.getStatus().getStatusMessage());
                loginCallback.onFailure();
            }
        }
    }

    /**
     * Holds the client only through a weak reference, so this pending callback does not keep it
     * alive. If the client has been collected by the time it connects, no sign-out happens.
     */
    private static final class ApiClientConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        private WeakReference<GoogleApiClient> clientRef;

        public ApiClientConnectionCallbacks(GoogleApiClient client) {
            clientRef = new WeakReference<GoogleApiClient>(client);
        }

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (clientRef != null) {
                GoogleApiClient client = clientRef.get();
                if (client != null) {
                    GoogleAuth.signInApi.signOut(client);
                }
            }
        }

        /**
         * A suspended connection needs no handling here.
         */
        @Override
        public void onConnectionSuspended(int cause) {

        }
    }

    public interface LoginCallback {
        void onSuccess(String idToken);

        void onFailure();
    }
}
