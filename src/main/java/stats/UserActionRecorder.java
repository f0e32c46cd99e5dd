/*
 * Process-wide recorder that keeps user actions in memory and skips any action marked dirty.
 */
package stats;

import com.renvozo.library.cloudbeautify.bean.ActionBean;

import java.util.ArrayList;

class UserActionRecorder extends ActionRecorder {
    private static volatile UserActionRecorder instance;
    private volatile ArrayList<ActionBean> actions = new ArrayList<>();

    /**
     * Lazily created with double-checked locking; the volatile field makes other threads see a
     * fully built instance.
     */
    public static UserActionRecorder getInstance() {
        if (instance == null) {
            synchronized (UserActionRecorder.class) {
                if (instance == null) {
                    instance = new UserActionRecorder();
                }
            }
        }
        return instance;
    }

    @Override
    public void record(ActionBean action) {
        // The action must not be null, since isDirty is called on it first.
        if (action.isDirty()) {
            return;
        }
        actions.add(action);
    }
}
