/*
 * Deprecated provider that does nothing: prepare, clear and fetchToken are empty, and getToken2
 * returns an empty string. The factory returns it for the CUCC operator.
 */
package quicklogin.operator;

import android.content.Context;

import androidx.annotation.NonNull;

@Deprecated
class NoOpQuickLogin implements QuickLoginProvider {

    @Override
    public void prepare(Context context) {

    }

    @NonNull
    @Override
    public String getToken2() {
        return "";
    }

    @Override
    public void clear() {

    }

    @Override
    public void fetchToken(Context context, TokenCallback callback) {

    }
}
