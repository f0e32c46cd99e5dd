/*
 * Decides whether an image or video may join the current selection and reports a boolean to a
 * ResultCallback, true when a blocking message was shown. check runs the checks only for source
 * codes 3 and 5. With an AlbumActivity host, it shows a waiting indicator, copies the selector
 * fragment's selection, and waits for ImageInfo.checkWid before judging. Other hosts are judged at
 * once against an empty list. A preset status replaces the computed one, and showStatusToast turns
 * the status into a message and the boolean.
 */
package com.renvozo.album2.util;

import android.app.Activity;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.bean.ImageStatus;
import com.renvozo.framework.R;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.util.ListUtils;

import app.bridge.ModuleBridge;
import app.utils.VipChecker;
import toast.ToastUtil;
import files.FileUtils;

import java.util.ArrayList;

public class ImageSelectChecker {
    private Activity activity;

    public ImageSelectChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The rules run in order and the first match wins. With five videos selected, a non-VIP user
     * outside the GDPR region who adds another video gets NEED_LOGIN rather than VIDEO_MAX. Inside
     * the region, the same user gets VIDEO_MAX.
     */
    private ImageStatus checkStatus(ArrayList<ImageInfo> selected, ImageInfo imageInfo) {
        if (imageInfo == null) {
            return ImageStatus.Normal;
        }

        int page2Max = 9;
        // Only a selection of exactly nine triggers this.
        if (selected != null && selected.size() == page2Max) {
            return ImageStatus.PIN_9_LIMIT;
        }

        // needLogin holds once three videos are selected and a non-VIP user adds another video.
        // This rule is skipped in the GDPR region.
        if (selected != null && needLogin(selected, imageInfo) && !GdprUtils.isInGdprRegion()) {
            return ImageStatus.NEED_LOGIN;
        }

        if (selected != null && countVideos(selected) >= 5) {
            if (imageInfo.isVideo()) {
                return ImageStatus.VIDEO_MAX;
            }
        }

        // Pixel limit for videos. A 2000 × 1100 video has 2,200,000 pixels, which exceeds it and
        // gives TOO_BIG.
        long videoMaxPixels = 2092800L;
        if (imageInfo.isVideo() && imageInfo.getWidth()*imageInfo.getHeight() > videoMaxPixels) {
            return ImageStatus.TOO_BIG;
        }

        int videoMinSize = 1000;
        // A video whose duration is below 1000 gives TOO_SHORT.
        if (imageInfo.isVideo() && imageInfo.getDuration() < videoMinSize) {
            return ImageStatus.TOO_SHORT;
        }

        // Videos always pass this step. Images pass only if ImageUtils accepts the file.
        if (ImageUtils.isSupportedImage(imageInfo)) {
            return ImageStatus.Normal;
        } else {
            return ImageStatus.NOT_SUPPORT;
        }
    }

    private int countVideos(ArrayList<ImageInfo> selected) {
        int count = 0;
        if (ListUtils.isNotEmpty(selected)) {
            for (ImageInfo info : selected) {
                if (info.isVideo()) {
                    ++count;
                }
            }
        }
        return count;
    }

    private void checkAndNotify(ImageInfo imageInfo, ImageStatus imageStatus, ResultCallback listener, int from) {
        // This list stays empty for non-AlbumActivity hosts, so the nine-item, login and
        // video-count rules cannot fire there.
        ArrayList<ImageInfo> imageInfos = new ArrayList<>();
        if (activity instanceof AlbumActivity) {
            AlbumActivity act = (AlbumActivity)activity;
            act.setWaitingVisible(true);
            if (act.selectorFragment!= null) {
                // The selection is copied into a new list before the asynchronous checkWid, so
                // later additions or removals do not change this judgement.
                imageInfos.addAll(act.selectorFragment.getSelectedImages());
            }
            // Once checkWid calls back, onActivityCheckDone hides the waiting indicator and
            // reports the result.
            imageInfo.checkWid(activity, () -> onActivityCheckDone(act, imageStatus, listener, imageInfo, imageInfos));
        } else {
            // A null status means the status is computed from the rules. Any other status is shown
            // as given.
            if (imageStatus == null) {
                listener.onResult(showStatusToast(imageInfo, checkStatus(imageInfos, imageInfo)));
            } else {
                listener.onResult(showStatusToast(imageInfo, imageStatus));
            }
        }
    }

    /**
     * Returns true when a message was shown (for NEED_LOGIN, after also opening the member
     * centre). Statuses that apply only to videos return false for images, as do Normal and any
     * status not listed.
     */
    private boolean showStatusToast(ImageInfo imageInfo, ImageStatus imageStatus) {

        switch (imageStatus) {
            case NOT_SUPPORT://暂不支持的图片格式
                if (imageInfo != null) {
                    int resId = R.string.choosen_pic_del_retry;
                    // When FileUtils reports an unsupported ratio, a ratio-specific message
                    // replaces the generic retry message.
                    if (FileUtils.isUnsupportedRatio(imageInfo.getImagePath())) {
                        resId = R.string.unsurport_pic_ratio;
                    }
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(resId));
                    return true;
                }
                break;
            case PIN_NOT_SUPPORT://暂不支持这张图片进行拼图
                if (imageInfo.isVideo()) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(),activity. getString(R.string.meitu_album__pintu_pinjie_no_video));
                    return true;
                }
                break;
            case PIN_9_LIMIT:
                ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.has_choosen_9));
                return true;
            case TEMPLATE_9_NO_VIDEO:
                if (imageInfo.isVideo()) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), activity.getString(R.string.meitu_album__pintu_9_temple_no_video));
                    return true;
                }
                break;
            case TOO_BIG:
                if (imageInfo.isVideo()) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), activity.getString(R.string.meitu_video_too_large));
                    return true;
                }
                break;
            case TOO_SHORT:
                if (imageInfo.isVideo()) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), String.format(activity.getString(R.string.meitu_album__pintu_video_too_short), 1));
                    return true;
                }
                break;
            case VIDEO_MAX:
                if (imageInfo.isVideo()) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), activity.getString(R.string.meitu_album__pintu_video_max));
                    return true;
                }
                break;
            case NEED_LOGIN:
                if (imageInfo.isVideo()) {
                    // The member centre is opened before the toast is shown.
                    ModuleBridge.startMemberCenterActivity(activity);
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(),"Subscribe to make a collage with 3 or more videos.");
                    return true;
                }
                break;
            default:
                return false;

        }
        return false;
    }

    private void onActivityCheckDone(AlbumActivity activity, ImageStatus imageStatus, ResultCallback listener, ImageInfo imageInfo, ArrayList<ImageInfo> imageInfos) {
        activity.setWaitingVisible(false);
        if (imageStatus == null) {
            listener.onResult(showStatusToast(imageInfo, checkStatus(imageInfos, imageInfo)));
        } else {
            listener.onResult(showStatusToast(imageInfo, imageStatus));
        }
    }

    private boolean needLogin(ArrayList<ImageInfo> selected, ImageInfo imageInfo) {
        int maxVideos = 3;
        // With three videos already selected, a non-VIP user adding a video needs login. Adding a
        // picture never does.
        return countVideos(selected) >= maxVideos && imageInfo.isVideo() && !VipChecker.isVip();
    }

    public void check(ImageInfo imageInfo, ImageStatus imageStatus, ResultCallback listener, int from) {
        // An unaccepted from reports false straight away, without running any check or showing any
        // message.
        if (!isValidFrom(from)) {
            listener.onResult(false);
        } else {
            checkAndNotify(imageInfo, imageStatus, listener, from);
        }
    }

    private boolean isValidFrom(int from) {
        return from == 3 || from == 5;
    }
}
