package auth;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in entry point (sign-in services are not rebuilt):
 * every sign-in result reads as cancelled (code 12501), and signing out has nothing to do.
 */
public final class GoogleAuth {

    public static final SignInApi signInApi = new SignInApi();

    private GoogleAuth() {
    }

    public static final class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null, new Status(12501, "sign-in cancelled"));
        }

        public void signOut(GoogleApiClient client) {
        }
    }
}
