/*
 * Sets the save button's label: a saved message once the flag is set, otherwise OK or Save
 * depending on the constructor flag.
 */
package com.renvozo.app.meitucamera.controller.postprocess.picture;

import android.app.Activity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

public class PictureSaveTextController extends AbsUIController {
    private boolean useOkLabel;
    private TextView saveTextView;
    /**
     * volatile, so a value set on another thread is seen when refreshSaveText reads it.
     */
    private volatile boolean saved;

    public PictureSaveTextController(@NonNull Activity activity, WrappedUi wrappedUi, boolean useOkLabel) {
        super(activity, wrappedUi);
        this.useOkLabel = useOkLabel;
        // Views are bound during construction; if tv_save is missing, refreshSaveText does
        // nothing.
        bindViews();
    }

    private void bindViews() {
        saveTextView = (TextView) findViewById(R.id.tv_save);
    }

    public void refreshSaveText() {
        if (saveTextView == null) {
            return;
        }
        if (saved) {
            saveTextView.setText(R.string.meitu_camera__saved);
        } else {
            saveTextView.setText(useOkLabel ? R.string.ok : R.string.meitu_camera__save);
        }
    }

    /**
     * Only stores the flag; the label changes on the next refreshSaveText call.
     */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
