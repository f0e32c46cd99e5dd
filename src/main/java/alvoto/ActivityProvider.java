/*
 * Supplies an Activity on demand; DetachWatcher reads it through a weak reference.
 */
package alvoto;

import android.app.Activity;

public interface ActivityProvider {
    public abstract Activity getActivity();
}
