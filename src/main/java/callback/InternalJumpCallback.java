package callback;

import android.content.Context;

/** The app's own handling of a scheme an ad opens inside the app; true when handled. */
public interface InternalJumpCallback {
    boolean onInternalJump(Context context, String adPositionId, String scheme);
}
