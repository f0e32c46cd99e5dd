/*
 * Picks a recorder by command name. Only "user_action" is known and maps to the shared
 * UserActionRecorder; any other name yields null, and a null name throws from the string switch.
 */
package stats;

import com.renvozo.library.cloudbeautify.bean.ActionBean;

public abstract class ActionRecorder {
    public static ActionRecorder getRecorder(String cmd) {
        switch (cmd) {
            case "user_action":
                return UserActionRecorder.getInstance();
        }
        return null;
    }

    /**
     * 记录用户操作
     */
    public abstract void record(ActionBean action);
}
