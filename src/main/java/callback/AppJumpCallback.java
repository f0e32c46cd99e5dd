package callback;

import android.content.Context;
import android.net.Uri;

/** The app's handler of a jump from an ad to one of its own pages. */
public interface AppJumpCallback {
    void onJump(Context context, String url, Uri uri);
}
