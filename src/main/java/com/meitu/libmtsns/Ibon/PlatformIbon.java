/*
 * Shares one local image or video file to the package tw.net.pic.mobi by firing an ACTION_SEND
 * intent bound to that package. processShare returns early unless isReady() holds, then routes by
 * params type to shareImage or shareVideo; any other params type is ignored with no result sent.
 * Each path checks for an empty path, then the package flag, then that the file exists, and only
 * then launches the intent. Every failure either shows a toast or reports through sendResult,
 * depending on toastOnFailure. No reply from the target app is handled: its callbacks are empty
 * and isAvailable is fixed.
 */
package main.java.com.meitu.libmtsns.Ibon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.renvozo.libmtsns.Ibon.R;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;

import java.io.File;

import app.util5.PackageUtil;
import share.ShareResult;

/**
 * Ibon 分享平台接口
 */
public class PlatformIbon extends SharePlatform2 {
    public PlatformIbon(Activity activity) {
        super(activity);
    }

    @Override
    protected void processShare(@NonNull ShareParams shareParams) {
        if (!isReady()) {
            return;
        }
        if (shareParams instanceof ImageShareParams) {
            shareImage((ImageShareParams) shareParams);
        } else if (shareParams instanceof VideoShareParams) {
            shareVideo((VideoShareParams) shareParams);
        }
    }

    private void shareVideo(VideoShareParams shareParams) {
        // An empty or null videoPath is reported as code -1004 before any package lookup.
        if (TextUtils.isEmpty(shareParams.videoPath)) {
            sendResult(shareParams.getShareType(), ShareResult.fromErrorCode(getActivity(), -1004), shareParams.feedBean);
            return;
        }
        // 判断是否安装ibon
        if (PackageUtil.getPackageFlag(getActivity(), "tw.net.pic.mobi") != 1) {
            //ibon未安装
            if (TextUtils.isEmpty(shareParams.message)) shareParams.message = getActivity().getString(R.string.share_uninstalled_ibon);
            // Any package flag other than 1 reaches this branch. A blank message was just replaced
            // by the uninstalled string, and that value stays in shareParams. With toastOnFailure
            // true, the default, only a toast appears and sendResult is never called, so the
            // caller gets no result for this failure.
            if (shareParams.toastOnFailure) {
                Toast.makeText(getActivity(), shareParams.message, Toast.LENGTH_SHORT).show();
            } else {
                sendResult(shareParams.getShareType(), new ShareResult(-1006, shareParams.message), shareParams.feedBean);
            }
            return;
        } else {
            File file = new File(shareParams.videoPath);
            // A path to a file that does not exist is reported as -1004, the same code as an empty
            // path.
            if (file.exists()) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.setPackage("tw.net.pic.mobi");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    PackageUtil.getFileUri(getActivity(), shareIntent, file);
                    getActivity().startActivity(shareIntent);
                    // -1001 is sent only after startActivity returns; any exception while building
                    // or launching the intent, such as no activity matching the package, goes to
                    // the catch instead.
                    sendResult(shareParams.getShareType(), new ShareResult(-1001, ""), shareParams.feedBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A launch error reuses the not-installed handling, so it shows the
                    // uninstalled text unless a message was supplied.
                    if (TextUtils.isEmpty(shareParams.message))
                        shareParams.message = getActivity().getString(R.string.share_uninstalled_ibon);
                    if (shareParams.toastOnFailure) {
                        Toast.makeText(getActivity(), shareParams.message, Toast.LENGTH_SHORT).show();
                    } else {
                        sendResult(shareParams.getShareType(), new ShareResult(-1006, shareParams.message), shareParams.feedBean);
                    }
                }
            } else {
                sendResult(shareParams.getShareType(), ShareResult.fromErrorCode(getActivity(), -1004), shareParams.feedBean);
            }
        }
    }

    private void shareImage(ImageShareParams shareParams) {
        Log.d("MLogd","shareIBonProcess: 11");
        if (TextUtils.isEmpty(shareParams.filePath)) {
            sendResult(shareParams.getShareType(), ShareResult.fromErrorCode(getActivity(), -1004), shareParams.feedBean);
            return;
        }
        // 判断是否安装ibon
        if (PackageUtil.getPackageFlag(getActivity(), "tw.net.pic.mobi") == 0) {
            //ibon未安装
            if (TextUtils.isEmpty(shareParams.message))
                shareParams.message = getActivity().getString(R.string.share_uninstalled_ibon);
            // Only a package flag of 0 takes this branch; any other value goes on to the share
            // attempt.
            if (shareParams.toastOnFailure) {
                Toast.makeText(getActivity(), shareParams.message, Toast.LENGTH_SHORT).show();
            } else {
                sendResult(shareParams.getShareType(), new ShareResult(-1006, shareParams.message), shareParams.feedBean);
            }
            return;
        } else {
            File file = new File(shareParams.filePath);
            if (file.exists()) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.setPackage("tw.net.pic.mobi");
                    Log.d("MLogd","shareIBonProcess: 22");
                    // getFileUri is called with a null intent; its returned Uri is attached below
                    // as both the data and EXTRA_STREAM.
                    Uri uri = PackageUtil.getFileUri(getActivity(), null, file);
                    // setDataAndType is used because setData alone would clear the type set above.
                    shareIntent.setDataAndType(uri, "image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Caption text is added only when non-empty.
                    if (!TextUtils.isEmpty(shareParams.text)) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareParams.text);
                    }
                    getActivity().startActivity(shareIntent);
                    sendResult(shareParams.getShareType(), new ShareResult(-1001, ""), shareParams.feedBean);
                } catch (Exception e) {
                    Log.d("MLogd","shareIBonProcess: 33  " + e.getMessage());
                    e.printStackTrace();
                    if (TextUtils.isEmpty(shareParams.message))
                        shareParams.message = getActivity().getString(R.string.share_uninstalled_ibon);
                    if (shareParams.toastOnFailure) {
                        Toast.makeText(getActivity(), shareParams.message, Toast.LENGTH_SHORT).show();
                    } else {
                        sendResult(shareParams.getShareType(), new ShareResult(-1006, shareParams.message), shareParams.feedBean);
                    }
                }
            } else {
                sendResult(shareParams.getShareType(), ShareResult.fromErrorCode(getActivity(), -1004), shareParams.feedBean);
            }
        }
    }

    /**
     * The share is started with startActivity, not startActivityForResult, and these callbacks do
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onResult(ShareResponse response) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onCancel(int platformId) {

    }

    @Override
    public boolean isAvailable() {
        // Always true, so whether sharing can happen is decided later by the package flag inside
        // shareImage and shareVideo.
        return true;
    }
    @Override
    public void destroy() {
        super.destroy();
    }

    public static class ImageShareParams extends ShareParams {
        /**
         * Failure text for the toast or the -1006 result; if left empty it is filled with the
         * uninstalled string on the first failure.
         */
        public String message;
        public boolean toastOnFailure = true;

        @Override
        protected int getShareType() {
            // Passed to every sendResult call so the receiver can tell image shares, 6001, from
            // video shares, 6002.
            return 6001;
        }
    }

    public static class VideoShareParams extends ShareParams {
        public String message;
        /**
         * Video reads this field, while ImageShareParams reads filePath inherited from
         * ShareParams.
         */
        public String videoPath;
        public boolean toastOnFailure = true;

        @Override
        protected int getShareType() {
            return 6002;
        }
    }
}
