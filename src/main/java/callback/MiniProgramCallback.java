package callback;

import android.content.Context;
import android.net.Uri;

/** Opens a mini program an ad links to. */
public interface MiniProgramCallback {
    void launch(Context context, Uri uri);
}
