package callback;

import android.content.Context;

/** The app's say over a deeplink an ad opens: true keeps the SDK from opening it. */
public interface DeeplinkInterceptor {
    boolean intercept(Context context, String url);
}
