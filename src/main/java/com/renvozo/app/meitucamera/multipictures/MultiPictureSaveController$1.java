/*
 * A progress-dialog task run when the multi-picture save ends: runTask tells the controller the
 * save is complete and marks it saved, shows a "saved to album" tip on the UI thread, then
 * finishes the activity with RESULT_OK one second later. runTask dereferences both fields, so they
 * must be assigned before it runs.
 */
package com.renvozo.app.meitucamera.multipictures;

import com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess;
import com.renvozo.app.meitucamera.R;
import com.renvozo.library.uxkit.widget.MtprogressDialog;

class MultiPictureSaveController$1 extends MtprogressDialog {
    ActivityMultiPicturesPostProcess activity;
    MultiPictureSaveController controller;

    protected MultiPictureSaveController$1() {
        super(null, false);
    }

    private void showSavedTip() {
        if (this.controller.tipBar != null) {
            this.controller.tipBar.showResource(R.string.meitu_camera__pic_saved_to_album, 900L);
        }
    }

    private static void finishWithResult(ActivityMultiPicturesPostProcess activityMultiPicturesPostProcess) {
        activityMultiPicturesPostProcess.setResult(-1);
        activityMultiPicturesPostProcess.finish();
    }

    @Override
    public void runTask() {
        this.controller.onSaveComplete();
        this.controller.setSaved(true);
        this.activity.runOnUiThread(() -> showSavedTip());
        // the activity is captured now, before the delayed finish runs
        final ActivityMultiPicturesPostProcess target = this.activity;
        // The 1000 ms delay outlasts the 900 ms tip, so the tip can finish showing before the
        // activity closes.
        this.controller.getUiHandler().postDelayed(() -> finishWithResult(target), 1000L);
    }
}
