/*
 * Holds a public pending badge count; clearing it shows the count in a toast when positive, then
 * resets it to zero.
 */
package push.notify;

import android.content.Context;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import toast.ToastUtil;

public class BadgeHelper {

    public static int pendingBadgeCount = 0;

    public static void clearBadge() {
        if (pendingBadgeCount > 0) {
            Context context = BaseApplication.getApplication();
            String toastString = context.getString(R.string.meitu_push__red_badge_toast_msg, pendingBadgeCount);
            ToastUtil.showToastWithContext(context, toastString);
        }
        // The reset runs even when no toast was shown, so a negative count also returns to zero.
        pendingBadgeCount = 0;
    }
}
