/*
 * Receives the outcome of handing a saved video to the video app's share helper. A finished share
 * does nothing. A missing app or an error (shown as a toast when it has a message) falls back to
 * sharing the file and text through the system chooser, if the activity is still open.
 */
package share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mt.mtxx.mtxx.share.MeipaiShareHelper;

import java.io.File;
import java.lang.ref.WeakReference;

import toast.ToastUtil;

/**
 * Result of sharing a saved video to the video app: when that share fails, the video and its text
 * go to the system share sheet instead.
 */
public class ShareCallback implements MeipaiShareHelper.MeipaiShareCallback {

    /**
     * Held weakly, so a pending callback does not keep a closed activity alive; the fallback is
     * skipped once the activity is gone.
     */
    private final WeakReference<Activity> activityRef;
    private final String videoPath;
    private final String shareText;

    public ShareCallback(Activity activity, String videoPath, String shareText) {
        this.activityRef = new WeakReference<>(activity);
        this.videoPath = videoPath;
        this.shareText = shareText;
    }

    @Override
    public void onShareFinished() {
    }

    @Override
    public void onMeipaiNotInstalled() {
        shareWithSystem();
    }

    @Override
    public void errorCall(String message) {
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showShortToast(message);
        }
        shareWithSystem();
    }

    private void shareWithSystem() {
        Activity activity = activityRef.get();
        // Starting the chooser from a finishing or collected activity is skipped, so the fallback
        // does nothing in that case.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            // no app can take the video
        }
    }
}
