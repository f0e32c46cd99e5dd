package popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvozo.app.meitucamera.R;

/**
 * A bubble that points the user at the cute-photo facial features button: shown at an offset from
 * its anchor and closed by itself after a while. Its size is measured up front, so callers can
 * place it above the anchor.
 */
public class PopupTipHelper {
    private final PopupWindow popupWindow;
    private final TextView tipView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PopupTipHelper(Activity activity) {
        tipView = new TextView(activity);
        tipView.setText(R.string.meitu_camera__jalrotro_features_tips);
        tipView.setTextColor(Color.WHITE);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int padding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        tipView.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6FD4965);
        background.setCornerRadius(padding);
        tipView.setBackground(background);
        tipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow = new PopupWindow(tipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        tipView.setOnClickListener(v -> dismiss());
    }

    public int getPopupWidth() {
        return tipView.getMeasuredWidth();
    }

    public int getPopupHeight() {
        return tipView.getMeasuredHeight();
    }

    /** Shows the tip at (x, y) from the anchor's bottom-left corner; it closes after durationMs. */
    public void showAt(View anchor, int x, int y, long durationMs) {
        if (anchor.getWindowToken() == null) {
            return;
        }
        popupWindow.showAsDropDown(anchor, x, y);
        handler.postDelayed(this::dismiss, durationMs);
    }

    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
