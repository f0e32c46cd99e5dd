/*
 * Hides a debug gesture in an ad image view: ten clicks within two seconds of the first one open a
 * dialog on an Activity, and confirming that dialog enables log upload. Click timing and count
 * live in two fields that every slow click, cancel button or failure resets.
 */
package com.renvozo.business.ads.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.utils.LogUploadUtils;

import common.Debug;

import java.util.concurrent.TimeUnit;

public class AdImageView extends ImageView implements View.OnClickListener {
    protected static final boolean DEBUG = Debug.LOG;

    private int clickCount = 0;

    private long lastClickTime = 0;
    public AdImageView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (DEBUG) {
            Debug.log("AdImageView", "onClick.");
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
            // toSeconds truncates, so gaps up to 1999 ms still count. The gap is measured from the
            // first click because lastClickTime is not moved on later clicks.
            if (TimeUnit.MILLISECONDS.toSeconds(quick) < 2) {  //2s内点击
                clickCount++;
            } else {  //2s外点击
                // The slow click itself is not counted; the next click starts a new run at 1.
                clickCount = 0;
                lastClickTime = 0; //状态恢复
            }
        }
        if (DEBUG) {
            Debug.log("AdImageView", "mCount = " + clickCount + " curr " + current + " - mLastClick " + lastClickTime + " = " + (current - lastClickTime));
        }
        // Only exactly 10 triggers. Confirming does not reset the count, so clicks 11, 12 and so
        // on do not reopen the dialog until a slow click resets it.
        if (clickCount == 10) {
            try {
                // The dialog needs an Activity context; otherwise the state is reset and the click
                // proceeds normally.
                if (!(getContext() instanceof Activity)) {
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
                if (DEBUG) Debug.log("AdImageView", "Exception e = " + e.toString());
                Debug.printStackTrace(e);
                lastClickTime = 0; //状态恢复
                clickCount = 0;
            }
        }
        // Every path ends in super.performClick, so the registered OnClickListener still runs.
        return super.performClick();
    }
}
