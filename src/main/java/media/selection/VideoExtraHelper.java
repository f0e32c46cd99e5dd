/*
 * Sets the "NeedShowVideo" flag in an outgoing bundle. When from is 3 the flag is forced to true.
 * Otherwise it is copied from the activity's launching intent, defaulting to false.
 */
package media.selection;

import android.app.Activity;
import android.os.Bundle;

public class VideoExtraHelper {
    public static void putNeedShowVideo(Activity activity, Bundle bundle, int from) {
        if (from != 3) {
            // If the activity or its intent is null, the bundle is left untouched.
            if (activity != null && activity.getIntent() != null) {
                bundle.putBoolean("NeedShowVideo", activity.getIntent().getBooleanExtra("NeedShowVideo", false));
            }
        } else {
            bundle.putBoolean("NeedShowVideo", true);
        }
    }
}
