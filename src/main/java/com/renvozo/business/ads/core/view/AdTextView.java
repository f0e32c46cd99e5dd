/*
 * Text-view variant of the same hidden debug gesture: ten clicks within two seconds of the first
 * open an AlertDialog whose confirm button enables log upload. AppCompat may wrap the view's
 * context in a TintContextWrapper, so the Activity check looks through that wrapper. The count and
 * timestamp fields are reset on a slow click, on cancel, on a non-Activity context, or when
 * building the dialog throws.
 */
package com.renvozo.business.ads.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TintContextWrapper;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.utils.LogUploadUtils;

import common.Debug;

import java.util.concurrent.TimeUnit;

public class AdTextView extends AppCompatTextView implements View.OnClickListener {
    private static final boolean DEBUG = Debug.LOG;
    private int clickCount = 0;
    private long lastClickTime = 0;
    private boolean clickedAfterTouch = false;

    public AdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public AdTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final boolean handled = super.dispatchTouchEvent(event);
        clickedAfterTouch = event.getAction() == MotionEvent.ACTION_UP && handled;
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (DEBUG) {
            Debug.log("AdTextView", "onClick.");
        }
    }

    @Override
    public boolean performClick() {
        long current = System.currentTimeMillis();
        if (lastClickTime == 0) {  //第一次按键
            lastClickTime = current;
            clickCount++;
        } else {
            long quick = current - lastClickTime;
            // Truncation to whole seconds lets gaps up to 1999 ms through, timed from the first
            // click of the run, since lastClickTime stays fixed until a reset.
            if (TimeUnit.MILLISECONDS.toSeconds(quick) < 2) {  //2s内点击
                clickCount++;
            } else {  //2s外点击
                // A click after the window only clears state and is not counted toward the next
                // run.
                clickCount = 0;
                lastClickTime = 0; //状态恢复
            }
        }
        if (DEBUG) {
            Debug.log("AdTextView", "count = " + clickCount + " curr " + current + " - lastClick " + lastClickTime + " = " + (current - lastClickTime));
        }

        // The dialog opens only at exactly the tenth click; after confirming, the count keeps
        // rising and no further dialog appears until a reset.
        if (clickCount == 10) {
            try {
                Context context = getContext();
                // Unwrapping reaches the real Activity behind AppCompat's tint wrapper; the dialog
                // below is still built with the wrapped context.
                if (context instanceof TintContextWrapper) {
                    context = ((TintContextWrapper) context).getBaseContext();
                }
                // Without an Activity a dialog cannot be shown, so the gesture is abandoned and
                // the click handled normally.
                if (!(context instanceof Activity)) {
                    lastClickTime = 0; //状态恢复
                    clickCount = 0;
                    return super.performClick();
                }

                Dialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.mtb_core_enable_debug_log_upload)
                        .setPositiveButton(R.string.mtb_core_dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                LogUploadUtils.INSTANCE.enableLogUpload(getContext().getApplicationContext());
                            }
                        })
                        .setNegativeButton(R.string.mtb_core_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                lastClickTime = 0; //状态恢复
                                clickCount = 0;
                            }
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } catch (Exception e) {
                if (DEBUG) Debug.log("AdTextView", "Exception e = " + e.toString());
                lastClickTime = 0; //状态恢复
                clickCount = 0;
            }
        }
        // Ends in the normal click path on every route, so onClick and accessibility handling
        // still happen.
        return super.performClick();
    }
}
