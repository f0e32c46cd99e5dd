/*
 * Base dialog for payment screens that lets only one be shown at a time. show() returns early
 * while the static flag is set, and onDismiss clears it. Dismissal and the show commit both allow
 * state loss. postDismissEvent broadcasts the type-259 event that subclasses handle by closing.
 */
package pay.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.pay.event.PayInnerEvent;

import org.greenrobot.eventbus.EventBus;

public class PayDialogFragment extends DialogFragment {
    /**
     * Static and volatile, so it is shared by every instance and subclass and is seen across
     * threads.
     */
    public volatile static boolean showing;

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    public static void postDismissEvent() {
        EventBus.getDefault().post(new PayInnerEvent(259, 0, null));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        showing = false;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A second show while one dialog is up is dropped silently.
        if (showing) {
            return;
        }
        showing = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
