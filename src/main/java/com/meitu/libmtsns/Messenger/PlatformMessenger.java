/*
 * Sends one local image or video file to the package com.facebook.orca through an ACTION_SEND
 * intent restricted to that package. processShare does nothing unless isReady() is true, and
 * dispatches on the concrete params class; params of any other class get no result. Both paths run
 * the same checks in order: non-empty path, package flag, file present, then intent launch.
 * Failures become a toast or a sendResult call depending on toastOnFailure, and the message field
 * is filled in place with a default. Results are reported at launch time, since the response,
 * completion and cancel callbacks are empty.
 */
package main.java.com.meitu.libmtsns.Messenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.renvozo.libmtsns.Messenger.R;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;

import java.io.File;

import app.util5.PackageUtil;
import share.ShareResult;

/**
 * Messenger 分享平台接口
 */
public class PlatformMessenger extends SharePlatform2 {
    public PlatformMessenger(Activity activity) {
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
        // Empty or null videoPath is rejected with -1004 without touching the package manager.
        if (TextUtils.isEmpty(shareParams.videoPath)) {
            sendResult(shareParams.getShareType(), ShareResult.fromErrorCode(getActivity(), -1004), shareParams.feedBean);
            return;
        }
        // 判断是否安装messenger
        if (PackageUtil.getPackageFlag(getActivity(), "com.facebook.orca") != 1) {
            //messenger未安装
            if (TextUtils.isEmpty(shareParams.message))
                shareParams.message = getActivity().getString(R.string.share_uninstalled_messenger);
            // Reached for any package flag other than 1. If no message was given, the default
            // uninstalled string is stored into shareParams and used here. The default
            // toastOnFailure of true shows a toast and skips sendResult, so no result reaches the
            // caller.
            if (shareParams.toastOnFailure) {
                Toast.makeText(getActivity(), shareParams.message, Toast.LENGTH_SHORT).show();
            } else {
                sendResult(shareParams.getShareType(), new ShareResult(-1006, shareParams.message), shareParams.feedBean);
            }
            return;
        } else {
            File file = new File(shareParams.videoPath);
            // A missing file is reported with the same -1004 code as an empty path.
            if (file.exists()) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.setPackage("com.facebook.orca");
                    // The read grant lets the target package open the content Uri attached below.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The returned Uri is set as the data and EXTRA_STREAM of the intent.
                    Uri uri = PackageUtil.getFileUri(getActivity(), shareIntent, file);
                    shareIntent.setDataAndType(uri, "video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // If startActivity throws, for example when no activity in the package
                    // matches, the -1001 result below is skipped and the catch reports the
                    // failure.
                    getActivity().startActivity(shareIntent);
                    sendResult(shareParams.getShareType(), new ShareResult(-1001, ""), shareParams.feedBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Launch errors are shown with the uninstalled text unless the caller supplied
                    // a message.
                    if (TextUtils.isEmpty(shareParams.message))
                        shareParams.message = getActivity().getString(R.string.share_uninstalled_messenger);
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
        Log.d("MLogd","shareMessengerProcess: 11");
        if (TextUtils.isEmpty(shareParams.filePath)) {
            sendResult(shareParams.getShareType(), ShareResult.fromErrorCode(getActivity(), -1004), shareParams.feedBean);
            return;
        }
        // 判断是否安装messenger
        if (PackageUtil.getPackageFlag(getActivity(), "com.facebook.orca") == 0) {
            //messenger未安装
            if (TextUtils.isEmpty(shareParams.message))
                shareParams.message = getActivity().getString(R.string.share_uninstalled_messenger);
            // Only flag 0 counts as not installed here; any other value proceeds to build the
            // intent.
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
                    shareIntent.setPackage("com.facebook.orca");
                    Log.d("MLogd","shareMessengerProcess: 22");
                    Uri uri = PackageUtil.getFileUri(getActivity(), shareIntent, file);
                    shareIntent.setDataAndType(uri, "image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Caption text is attached only when non-empty.
                    if (!TextUtils.isEmpty(shareParams.text)) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareParams.text);
                    }
                    getActivity().startActivity(shareIntent);
                    sendResult(shareParams.getShareType(), new ShareResult(-1001, ""), shareParams.feedBean);
                } catch (Exception e) {
                    // Same recovery as the not-installed branch: default message if blank, then
                    // toast or -1006.
                    Log.d("MLogd","shareMessengerProcess: 33  " + e.getMessage());
                    e.printStackTrace();
                    if (TextUtils.isEmpty(shareParams.message))
                        shareParams.message = getActivity().getString(R.string.share_uninstalled_messenger);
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
     * The intent is fired with startActivity, so none of these callbacks receives the share
     * outcome; they are left empty.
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
        // Always true; installation is checked only when a share is processed.
        return true;
    }
    @Override
    public void destroy() {
        super.destroy();
    }

    public static class ImageShareParams extends ShareParams {
        /**
         * Failure text for the toast or -1006 result; a blank value is overwritten with the
         * uninstalled string on first failure.
         */
        public String message;
        public boolean toastOnFailure = true;

        @Override
        protected int getShareType() {
            // Sent with every result so image shares, 6001, can be told apart from video shares,
            // 6002.
            return 6001;
        }
    }

    public static class VideoShareParams extends ShareParams {
        public String message;
        /**
         * Video reads this field instead of the inherited filePath used by ImageShareParams.
         */
        public String videoPath;
        public boolean toastOnFailure = true;

        @Override
        protected int getShareType() {
            return 6002;
        }
    }
}
