/*
 * A fragment that shows the media of one album bucket in a grid that can hold header cells, and
 * turns taps into selection, preview, edit, face-detection or import actions. Factory methods pack
 * entry options into arguments, and onCreate copies them, or saved state, into fields.
 * onCreateView then builds the grid, the optional banner ad, the toolbar and the operate area, and
 * onStart loads the ad and the images. Image lists come from LoadImageDataTask, which re-resolves
 * the default and current buckets off the UI thread and hands the result to the adapter, so the
 * two bucket fields are shared with that thread. Host actions go out through
 * ImageFragmentCallback, and the grid's scroll position outlives an instance through static fields
 * in SelectedImageStore.
 */
package com.renvozo.album2.ui;

import media.selection.VideoExtraHelper;
import media.selection.SelectedImageStore;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.album2.util.ImageSelectChecker;
import com.renvozo.album2.util.ImageInfoUtils;
import com.renvozo.album2.util.ResultCallback;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.album2.util.CameraHelper;
import com.renvozo.album2.widget.GridViewWithHeaderAndFooter;
import com.renvozo.album2.widget.ImageOperateAreaView;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.VideoNotClickBean;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.framework.R;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.image_process.ExifHelper2;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.framework.pushagent.helper.MatrixPushDataHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.SharedElementUtils;
import com.renvozo.util.ListUtils;
import com.renvozo.util.AiCloudAgreementDialog;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.util.ActivityStateUtils;

import app.ads.AdManager;
import app.bridge.MediaLauncher;
import app.bridge.JalroTroLauncher;
import postprocess.FaceDataHolder;
import app.async.BackgroundExecutor;
import app.album.adapter2.ImageGridAdapter;
import app.gallery.ImageListManager;
import app.prefs.PreferenceUtils;
import toast.ToastUtil;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexAnalytics;
import cloud.evvelor.PhotoRatioChecker;
import display.DensityUtils;
import beauty.BeautyEntranceHelper;
import app.image2.ImageUtils;

import java.io.File;
import java.util.List;

import notch.NotchUtil;

/**
 * Acts as its own grid item-click listener, adapter action listener and view click listener; view
 * clicks are dispatched by id in onClick.
 */
public class ImageFragment extends BaseFragment implements AdapterView.OnItemClickListener, ImageGridAdapter.ItemActionListener, View.OnClickListener {

    /**
     * Guide overlay with a hollow rectangle over the first grid cell; the rect is computed in
     * showHollowGuide and again in layoutAd when the banner height changes.
     */
    private FrameLayoutWithHollow hollowLayout;
    private GridViewWithHeaderAndFooter gridView;
    private TextView titleView;
    private ImageOperateAreaView operateArea;
    /**
     * Made visible only once an ad impression arrives; taps on it are forwarded to the ad
     * container by onClickAreaTap.
     */
    private View clickArea;
    private AdView adView;
    private ViewGroup adContainer;
    /**
     * Built alongside the AdView in createAdBanner and reused for every loadAd call in onStart.
     */
    private AdRequest adRequest;
    private TimeInterpolator decelerateInterpolator;

    /**
     * Written only by updateGuideTips, and only on the Google channel outside China; elsewhere it
     * keeps its initial false.
     */
    private boolean showAlbumGuide = false;
    /**
     * Suppresses the loading dialog for the first load only: showLoadingDialog skips while it is
     * set, and dismissLoading clears it.
     */
    private boolean hideLoadingViewOnce;
    private boolean showCameraEntrance = true;
    private boolean needLimitImageSize;
    private boolean adDataReady = false;
    /**
     * Entry code taken from the arguments; branches compare it with 0, 1, 2, 7, 10, 12, 13, 15 and
     * 18, and 0 counts as the default entry in isDefaultFrom.
     */
    private int fromTo;

    /**
     * Volatile because LoadImageDataTask replaces both buckets on a background thread while UI
     * callbacks read them.
     */
    private volatile BucketInfo currentBucket;
    private volatile BucketInfo defaultBucket;

    /**
     * Holds only the most recently started task, since loadImageData overwrites it on each call.
     */
    private LoadImageDataTask loadTask;
    /**
     * Read only in onStart, where it forces a load even for the default entry.
     */
    private boolean needReload;
    /**
     * Modification time of the current bucket's directory at the last load. The initial -1 never
     * matches a real File.lastModified value, so the first loadData comparison always differs.
     */
    private long lastModified = -1;
    private ImageGridAdapter imageAdapter;
    /**
     * Handed to the adapter as its selection listener only in onCreateView, so setImageFilter must
     * run before the view is created to reach the adapter.
     */
    private ImageListManager imageFilter;
    private ImageFragmentCallback callback;
    private WaitingDialog waitingDialog;
    /**
     * Set only when the host is AlbumActivity; onImageClicked and setAdUri use it to track the
     * chosen URIs.
     */
    private SelectedImageStore albumListener = null;
    private View cancelButton = null;
    /**
     * Raised when the bucket changes and cleared by scrollToTop after the next non-empty load, so
     * the grid jumps to its first item only once per change.
     */
    private boolean scrollToTopPending = false;
    /**
     * Chooses between a banner pinned to the bottom of the root (true) and a banner placed as a
     * grid header (false); onCreateView clears it before calling setupAdBanner.
     */
    private boolean adBannerShown = false;
    private boolean needShowVideo = false;
    private boolean needFitStatusBar = false;
    /**
     * When set, no loading dialog is shown; most factories set it from NotchUtil.hasNotch().
     */
    private boolean keepWindowFocus = false;

    private boolean cameraAlbumTipsEnter = false;
    private boolean videoNotClickable = false;
    /**
     * Last target state passed to animateOperateArea, used to skip repeated show or hide requests.
     */
    private boolean toolbarVisible = true;
    private int trigger;

    /**
     * Returns true when markVideoNotClickable was called, when the host intent carries no
     * VideoNotClickBean, or when that bean's videoNotClick is false. It gives false only for a
     * bean with videoNotClick set and no mark. Read once in onCreateView to set the adapter's
     * select mode.
     */
    private boolean isVideoClickable() {
        VideoNotClickBean videoNotClick = null;
        if (getActivity() != null && getActivity().getIntent() != null) {
            videoNotClick = (VideoNotClickBean) getActivity().getIntent().getSerializableExtra("VideoNotClickBean");
        }
        return videoNotClickable || videoNotClick == null || !videoNotClick.videoNotClick;
    }

    /**
     * Fixes fromTo at 0, hides the camera entrance, marks ad data ready and disables the cancel
     * button; both status-bar fitting and window focus follow whether the device has a notch.
     */
    public static ImageFragment newInstanceWithVideo(BucketInfo bucketInfo, boolean needShowVideo,
                                                     boolean needLimitImageSize, boolean hideLoadingViewOnce,
                                                     int trigger) {
        Bundle args = new Bundle();
        args.putParcelable("DefaultImageBucket", bucketInfo);
        args.putInt("FromTo", 0);
        args.putBoolean("key_show_camera_entrance", false);
        args.putBoolean("key_ad_data_ready", true);
        args.putBoolean("NeedShowVideo", needShowVideo);
        args.putBoolean("key_need_limit_image_size", needLimitImageSize);
        args.putBoolean("key_not_show_loading_view_once", hideLoadingViewOnce);
        args.putBoolean("NeedFitStatusBar", NotchUtil.hasNotch());
        args.putBoolean("KeepWindowFocus", NotchUtil.hasNotch());
        args.putBoolean("enable_cancel_button", false);
        args.putInt("trigger", trigger);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves enable_cancel_button unset, so onCreateView falls back to true and shows the cancel
     * button. It is also the only factory that sets isCameraAblumTipsEnter, which changes the
     * route taken in onImageClicked.
     */
    public static ImageFragment newInstanceWithCameraTips(BucketInfo bucketInfo, int fromTo, boolean showCameraEntrance,
                                                          boolean adDataReady, boolean isCameraAblumTipsEnter, boolean needShowVideo) {
        Bundle args = new Bundle();
        args.putParcelable("DefaultImageBucket", bucketInfo);
        args.putInt("FromTo", fromTo);
        args.putBoolean("key_show_camera_entrance", showCameraEntrance);
        args.putBoolean("key_ad_data_ready", adDataReady);
        args.putBoolean("NeedShowVideo", needShowVideo);
        args.putBoolean("isCameraAblumTipsEnter", isCameraAblumTipsEnter);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * NeedShowVideo is written by VideoExtraHelper from the activity and fromTo rather than passed
     * in; the cancel button falls back to shown.
     */
    public static ImageFragment newInstanceFromActivity(Activity activity, BucketInfo bucketInfo, int fromTo, boolean showCameraEntrance,
                                                        boolean adDataReady) {
        Bundle args = new Bundle();
        args.putParcelable("DefaultImageBucket", bucketInfo);
        args.putInt("FromTo", fromTo);
        args.putBoolean("key_show_camera_entrance", showCameraEntrance);
        args.putBoolean("key_ad_data_ready", adDataReady);
        VideoExtraHelper.putNeedShowVideo(activity, args, fromTo);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstanceFromActivity, except that the caller decides the cancel button through
     * enable_cancel_button.
     */
    public static ImageFragment newInstanceFromActivityWithCancel(Activity activity, BucketInfo bucketInfo, int fromTo,
                                                                  boolean showCameraEntrance,
                                                                  boolean adDataReady, boolean enableCancelButton) {
        Bundle args = new Bundle();
        args.putParcelable("DefaultImageBucket", bucketInfo);
        args.putInt("FromTo", fromTo);
        args.putBoolean("key_show_camera_entrance", showCameraEntrance);
        args.putBoolean("key_ad_data_ready", adDataReady);
        args.putBoolean("enable_cancel_button", enableCancelButton);
        VideoExtraHelper.putNeedShowVideo(activity, args, fromTo);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when AdManager refuses ads. Otherwise it builds a banner-sized AdView one pixel
     * high and stores a fresh AdRequest for onStart. Its listener grows the banner on impression
     * and hides the container on failure or close.
     */
    private AdView createAdBanner(Activity activity) {
        if (!AdManager.getInstance().canShowAd()) {
            Log.d("AlbumController", "getNewAdBanner: adConfig can not show Ad");
            return null;
        }

        AdView adView = new AdView(activity);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {

            // Measures the banner, sets its height to the measured value and, for a bottom banner,
            // reserves that height as bottom padding on the grid. With the album guide active, the
            // hollow rect moves down by the banner height: spacing 8, row height 100 and banner 50
            // give left 8, top 66, right 92, bottom 166.
            private void layoutAd(AdView adView) {
                adView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ViewAnimUtils.setHeight(adView, adView.getMeasuredHeight());
                int height = adView.getMeasuredHeight();
                if (adBannerShown) {
                    setListPaddingWithAd(height);
                }
                if (imageAdapter != null) {
                    // Refreshes the cells so the grid redraws them against the new banner height.
                    imageAdapter.notifyDataSetChanged();
                }

                if (showAlbumGuide) {
                    // update hollow rect
                    Rect hollowRect = new Rect();
                    int rowHeight = gridView.getRowHeight();
                    int spacing = gridView.getVerticalSpacing();
                    // Without a measured row height and spacing the rect cannot be placed, so the
                    // guide is hidden instead.
                    if (rowHeight > 0 && spacing > 0) {
                        hollowRect.left = spacing;
                        hollowRect.top = spacing * 2 + height;
                        hollowRect.right = hollowRect.left + rowHeight - spacing * 2;
                        hollowRect.bottom = spacing * 2 + rowHeight + height;
                        hollowLayout.setHollowRect(hollowRect);
                        hollowLayout.setVisibility(View.VISIBLE);
                    } else {
                        hollowLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                // Hiding the container also hides clickArea, so taps stop reaching the banner.
                hideView(adContainer);
                clickArea.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {
                hideView(adContainer);
                clickArea.setVisibility(View.GONE);
            }

            @Override
            public void onAdImpression() {
                // The container is shown at once with the banner 1 pixel high, and layoutAd grows
                // it to its measured height 200 ms later; clickArea becomes tappable right away.
                adView.postDelayed(() -> layoutAd(adView), 200);
                ViewAnimUtils.setHeight(adView, 1);
                showView(adContainer, true);
                clickArea.setVisibility(View.VISIBLE);
            }
        });
        // Starts 1 pixel high, so the header takes almost no space until an impression arrives.
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return adView;
    }

    /**
     * Matches newInstanceWithVideo except that NeedFitStatusBar is left unset and so reads false
     * in onCreate.
     */
    public static ImageFragment newInstanceWithTrigger(BucketInfo bucketInfo, boolean needShowVideo,
                                                       boolean needLimitImageSize, boolean hideLoadingViewOnce,
                                                       int trigger) {
        Bundle args = new Bundle();
        args.putParcelable("DefaultImageBucket", bucketInfo);
        args.putInt("FromTo", 0);
        args.putInt("trigger", trigger);
        args.putBoolean("key_show_camera_entrance", false);
        args.putBoolean("key_ad_data_ready", true);
        args.putBoolean("NeedShowVideo", needShowVideo);
        args.putBoolean("key_need_limit_image_size", needLimitImageSize);
        args.putBoolean("key_not_show_loading_view_once", hideLoadingViewOnce);
        args.putBoolean("KeepWindowFocus", NotchUtil.hasNotch());
        args.putBoolean("enable_cancel_button", false);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fixes fromTo at 15 and trigger at 11, without video. fromTo 15 keeps the select_photos
     * title, turns on the size checks in onImageClicked and joins the testing-mode edit path.
     */
    @NonNull
    public static ImageFragment newInstanceForCrop(BucketInfo bucketInfo) {
        Bundle args = new Bundle();
        args.putParcelable("DefaultImageBucket", bucketInfo);
        args.putInt("FromTo", 15);
        args.putBoolean("key_show_camera_entrance", false);
        args.putBoolean("NeedShowVideo", false);
        args.putBoolean("key_need_limit_image_size", true);
        args.putBoolean("key_not_show_loading_view_once", false);
        args.putBoolean("KeepWindowFocus", NotchUtil.hasNotch());
        args.putBoolean("enable_cancel_button", false);
        args.putInt("trigger", 11);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True starts a new load. False empties the grid at once without touching the buckets. Unlike
     * setReloadFlag, both act immediately.
     */
    public void setNeedReload(boolean need) {
        if (need) {
            loadImageData();
        } else if (imageAdapter != null) {
            imageAdapter.replaceAllVarargs(new ImageInfo[0]);
        }
    }

    /**
     * Resets the current bucket to the default one and reloads from the top; does nothing when
     * there is no default bucket. Synchronized with setCurrentBucket so the two bucket swaps do
     * not interleave.
     */
    public synchronized void refreshDefaultBucket() {
        if (null != defaultBucket) {
            currentBucket = defaultBucket;
            scrollToTopPending = true;
            loadImageData();
        }
    }

    /**
     * Acts only on a non-null, visible view, so repeated calls do not restore padding or refresh
     * the adapter again.
     */
    private void hideView(View v) {
        if (v != null && v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
            if (adBannerShown) {
                restoreListPadding();
            }
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    private void clearAdBannerFlag() {
        adBannerShown = false;
    }

    /**
     * Builds the banner container only when the camera entrance is shown, ad data is ready and
     * fromTo is not 7. It returns that decision even when createAdBanner gave null and the
     * container stays empty, and returns false when there is no activity.
     */
    private boolean setupAdBanner(ViewGroup rootView) {
        Activity activity = getSafeActivity();
        if (activity == null) {
            return false;
        }
        boolean showAdBanner = showCameraEntrance && adDataReady && fromTo != 7;
        if (showAdBanner) {
            adContainer = new FrameLayout(activity);
            adView = createAdBanner(activity);
            if (adView != null) {
                adContainer.addView(adView);
            }

            // The container starts hidden until onAdImpression shows it. Because onCreateView has
            // just cleared adBannerShown, this call adds it as a grid header.
            hideView(adContainer);
            if (adBannerShown) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                rootView.addView(adContainer, lp);
            } else {
                // add to list header
                gridView.addHeaderView(adContainer, null, false);
            }
        }
        return showAdBanner;
    }

    private boolean isDefaultFrom() {
        return fromTo == 0;
    }

    /**
     * The right navigation button starts INVISIBLE, which keeps its layout space. fromTo 7 shows
     * only that button. Other entries with the camera entrance show the operate area and hide its
     * entrance unless fromTo is 1. When MatrixPushDataHelper allows guide tips, fromTo 1 and 2
     * enable the super-camera background and report a show event with a source label. operateArea
     * stays null when the camera entrance is off or fromTo is 7, and later padding and scroll code
     * checks for that.
     */
    private void setupToolbar(View root) {
        View rightNavi = root.findViewById(R.id.btn_toolbar_right_navi);
        View superCameraBackground = root.findViewById(R.id.super_camera_bg);
        rightNavi.setVisibility(View.INVISIBLE);
        if (showCameraEntrance) {
            if (fromTo == 7) {
                rightNavi.setVisibility(View.VISIBLE);
                rightNavi.setOnClickListener(this);
            } else {
                operateArea = root.findViewById(R.id.img_operate_area);
                if (fromTo != 1) {
                    operateArea.hideEntrance();
                }
                // A bottom banner takes the bottom edge, so the operate area moves to the top.
                if (adBannerShown) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) operateArea.getLayoutParams();
                    params.gravity = Gravity.TOP;
                    operateArea.setLayoutParams(params);
                }
                operateArea.setItemOnClickListener(this);
                operateArea.setVisibility(View.VISIBLE);
                boolean showGuideTips = MatrixPushDataHelper.isChinaAndMrMh();
                if (showGuideTips) {
                    if (fromTo == 1) {
                        rightNavi.setVisibility(View.VISIBLE);
                        rightNavi.setOnClickListener(this);
                        operateArea.updateEntrance();
                        operateArea.showSuperCamera();
                        superCameraBackground.setOnClickListener(this);
                        EventReporter.onEvent("beautycam_button_show", "来源", "美化", EventType.AUTO);
                    }
                    if (fromTo == 2) {
                        operateArea.showSuperCamera();
                        superCameraBackground.setOnClickListener(this);
                        EventReporter.onEvent("beautycam_button_show", "来源", "美容", EventType.AUTO);
                    }
                }
            }
        }
    }

    /**
     * Decides whether the album guide is shown and sets its tips for the current entrance.
     */
    private void updateGuideTips() {
        // On the Google channel outside China the guide flag is recomputed on each load: it is
        // true only for fromTo 1 or 2 while the preference still holds its default true. Elsewhere
        // the flag is left as it was.
        boolean isGGNewAlbum = AppConfig.isGoogleChannel();
        RegionUtils.COUNTRY country = RegionUtils.INSTANCE.countryCode();
        if (isGGNewAlbum && country != RegionUtils.COUNTRY.China) {
            showAlbumGuide = (fromTo == 1 || fromTo == 2)
                    && PreferenceUtils.getBoolean4(BaseApplication.getBaseApplication(), "sp_need_show_album_guide", true);
        }

        // The tip text is set for fromTo 1 and 2 whether or not the guide will show.
        if (fromTo == 1) {
            hollowLayout.setTips(getString(R.string.meitu_app_album_tips_meihua));
        } else if (fromTo == 2) {
            hollowLayout.setTips(getString(R.string.meitu_app_album_tips_beauty));
        }
    }

    /**
     * Accepts width-to-height ratios from 0.2 to 5 inclusive and shows a size toast otherwise;
     * null bounds fail without a toast. For 1000 by 6000 the ratio is about 0.167, so it fails. A
     * height of 0 gives an infinite ratio and fails, unless the width is also 0, when the NaN
     * ratio passes both comparisons.
     */
    public static boolean isValidPictureSize(BitmapFactory.Options imageSize) {
        if (imageSize == null) {
            return false;
        }
        float ratio = (float) imageSize.outWidth / (float) imageSize.outHeight;
        if (ratio > 5f || ratio < 0.2f) {
            ToastUtil.showResToast(R.string.community_publish_picture_size_limit);
            return false;
        } else {
            return true;
        }
    }

    private boolean isNeedVideo() {
        return needShowVideo;
    }

    /**
     * Runs on BackgroundExecutor's executor. onPreExecute shows a loading dialog, doInBackground
     * resolves the buckets and lists the media, and onPostExecute hands the list to the adapter
     * and updates the title and guide. Each instance owns its own dialog, so dismissLoading closes
     * only the dialog that this task opened.
     */
    private class LoadImageDataTask extends AsyncTask<Void, Void, List<ImageInfo>> {

        private WaitingDialog dialog;
        private boolean loading;

        @Override
        protected List<ImageInfo> doInBackground(Void... voids) {
            try {
                // The media flag is read once, so both bucket lookups and the final listing agree
                // on it.
                boolean isNeedVideo = isNeedVideo();
                PugLog.recordLevel1("AlbumController", "ImageFragment.LoadImageDataTask isNeedVideo = " + isNeedVideo);
                // The default bucket is re-resolved by id; when the id no longer matches, a
                // non-empty bucket with the same path is taken instead, which may be null.
                if (null != defaultBucket) {
                    PugLog.recordLevel1("AlbumController", "ImageFragment.LoadImageDataTask mDefaultBucket = " + defaultBucket.toString());
                    BucketInfo tempBucket = MediaUtil.findBucketById(getActivity(), defaultBucket.getBucketId(), isNeedVideo);

                    if (null == tempBucket) {
                        defaultBucket = MediaUtil.findNonEmptyBucketByPath(getActivity(), defaultBucket.getBucketPath(), isNeedVideo);
                    } else {
                        defaultBucket = tempBucket;
                    }
                }

                // Special bucket ids are skipped here and handled just below.
                if (currentBucket != null && !MediaUtil.isSpecialBucketId(currentBucket.getBucketId())) {
                    PugLog.recordLevel1("AlbumController", "ImageFragment.LoadImageDataTask mCurrentBucket = " + currentBucket.toString());
                    BucketInfo tempBucket = MediaUtil.findBucketById(getActivity(), currentBucket.getBucketId(), isNeedVideo);
                    if (null == tempBucket) {
                        currentBucket = MediaUtil.findNonEmptyBucketByPath(getActivity(), currentBucket.getBucketPath(), isNeedVideo);
                    } else {
                        currentBucket = tempBucket;
                    }
                }

                // A special current bucket is replaced by the first bucket of the full list; with
                // an empty list it stays special.
                if (MediaUtil.isSpecialBucketId(currentBucket.getBucketId())) {
                    List<BucketInfo> bucketInfos = MediaUtil.getImageBuckets(BaseApplication.getApplication(), isNeedVideo, isNeedVideo);
                    if (ListUtils.isNotEmpty(bucketInfos)) {
                        currentBucket = bucketInfos.get(0);
                    }
                }

                // Records the directory time so that loadData can skip reloading while it is
                // unchanged.
                lastModified = new File(currentBucket.getBucketPath()).lastModified();
                final FragmentActivity activity = getActivity();
                if (currentBucket == null || activity == null) {
                    // Null tells onPostExecute to leave the adapter as it is; any exception below
                    // also ends in null.
                    return null;
                }
                return MediaUtil.getImagesInBucket(activity,
                        currentBucket.getBucketId(), isNeedVideo, shouldLoadImages());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissLoading();
        }

        @Override
        protected void onPostExecute(List<ImageInfo> allImages) {
            try {
                dismissLoading();
                // With a callback and a visible fragment, a missing bucket or bucket id 0 sends
                // the host back and skips the list update.
                if (null != callback && !isHidden() &&
                        (currentBucket == null || currentBucket.getBucketId() == 0)) {
                    callback.onBack(true);
                    return;
                }

                if (imageAdapter != null && allImages != null) {
                    imageAdapter.replaceAll(allImages);
                    if (null != gridView && imageAdapter.getCount() > 0 && scrollToTopPending) {
                        // The scroll waits for a post so it runs after the grid has laid out the
                        // new data; an empty result leaves the pending flag set for a later load.
                        gridView.post(() -> scrollToTop());
                    }
                }

                if (null != titleView && fromTo != 15 && currentBucket != null) {
                    setTitle(currentBucket.getBucketName());
                }

                // The same entry set that disables fast scroll and sends taps to onImageEdit;
                // missing images are removed only when testing is enabled and a filter is present.
                boolean isValid = (isDefaultFrom() || fromTo == 10 || fromTo == 15 || fromTo == 18);
                if (isValid && AppConfig.isTestingEnabled() &&
                        null != imageFilter) {
                    imageFilter.removeMissingImages();
                }

                updateGuideTips();
                if (showAlbumGuide) {
                    // Posted so the grid has a row height by the time the hollow rect is computed.
                    hollowLayout.post(this::showHollowGuide);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void scrollToTop() {
            gridView.setSelection(0);
            scrollToTopPending = false;
        }

        /**
         * With row height 100 and spacing 8 the rect is left 8, top 16, right 92, bottom 116. The
         * preference is cleared only when the rect can be placed, so the next updateGuideTips
         * turns the guide off.
         */
        private void showHollowGuide() {
            Rect hollowRect = new Rect();
            int rowHeight = gridView.getRowHeight();
            int spacing = gridView.getVerticalSpacing();
            if (rowHeight > 0 && spacing > 0) {
                PreferenceUtils.putBoolean3(BaseApplication.getBaseApplication(), "sp_need_show_album_guide", false);
                hollowRect.left = spacing;
                hollowRect.top = spacing * 2;
                hollowRect.right = spacing + rowHeight - spacing * 2;
                hollowRect.bottom = spacing * 2 + rowHeight;
                hollowLayout.setHollowRect(hollowRect);
                hollowLayout.setVisibility(View.VISIBLE);
            } else {
                hollowLayout.setVisibility(View.GONE);
            }
        }

        /**
         * The first call while hideLoadingViewOnce is set only clears that flag, since no dialog
         * was opened for that load; later calls close this task's dialog if it is showing.
         */
        public void dismissLoading() {
            this.loading = false;
            if (hideLoadingViewOnce) {
                hideLoadingViewOnce = false;
                return;
            }
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            this.loading = true;
            showLoadingDialog();
        }

        /**
         * Skips the dialog for an inactive activity, the one suppressed load, keepWindowFocus, a
         * task that has already finished, or a running shared-element transition. The dialog
         * ignores back and outside taps, so only dismissLoading closes it, and a failure to show
         * it is logged rather than thrown.
         */
        public void showLoadingDialog() {
            if (!ActivityStateUtils.isActivityActive(getActivity())) {
                return;
            }
            if (hideLoadingViewOnce) {
                return;
            }
            if (keepWindowFocus) {
                return;
            }
            if (!loading) {
                return;
            }
            if (SharedElementUtils.isTransitioning()) {
                return;
            }
            try {
                dialog = new WaitingDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } catch (Throwable e) {
                PugLog.recordLevel4("AlbumController", "showLoadingDialog ERROR");
            }
        }
    }

    /**
     * Every call starts a fresh task on the shared executor and stores it in loadTask.
     */
    private void loadImageData() {
        PugLog.recordLevel1("AlbumController", "ImageFragment.loadData");
        loadTask = new LoadImageDataTask();
        loadTask.executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    /**
     * Top padding is the operate-area height when that area exists, and the thumbnail spacing
     * otherwise. The bottom reserves the banner height, and restoreListPadding undoes only that
     * bottom part.
     */
    private void setListPaddingWithAd(int height) {
        int imageThumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int topPadding = operateArea != null
                ? getResources().getDimensionPixelSize(R.dimen.image_operate_area_view_height)
                : imageThumbnailSpacing;
        gridView.setPadding(0, topPadding, 0, height);
    }

    private void restoreListPadding() {
        int imageThumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int topPadding = operateArea != null
                ? getResources().getDimensionPixelSize(R.dimen.image_operate_area_view_height)
                : imageThumbnailSpacing;
        gridView.setPadding(0, topPadding, 0, 0);
    }

    /**
     * Bucket names go through MediaUtil.localizeBucketName before display.
     */
    private void setTitle(String bucketName) {
        if (null != titleView) {
            titleView.setText(MediaUtil.localizeBucketName(bucketName));
        }
    }

    /**
     * Unlike hideView, v must not be null; the adapter is refreshed only when asked and only when
     * visibility actually changes.
     */
    private void showView(View v, boolean refreshList) {
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            if (refreshList && imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Wraps the base listener only when an operate area exists and no bottom banner is used. The
     * wrapper forwards every event first, hides the area while the finger drags, shows it again
     * when scrolling stops and leaves flings unchanged.
     */
    @Override
    protected AbsListView.OnScrollListener getScrollListener() {
        AbsListView.OnScrollListener listener = super.getScrollListener();
        if (operateArea != null && !adBannerShown) {
            return new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (null != listener) {
                        listener.onScrollStateChanged(view, scrollState);
                    }
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            animateOperateArea(false);
                            break;
                        case SCROLL_STATE_IDLE:
                            animateOperateArea(true);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (null != listener) {
                        listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            };
        }
        return listener;
    }

    /**
     * Hiding slides the area down by its own height over 200 ms without changing its visibility.
     * Showing makes it visible and slides it back to 0 over 300 ms. The interpolator is created
     * once and reused.
     */
    private void animateOperateArea(boolean show) {
        if (show == toolbarVisible) {
            return;
        }
        toolbarVisible = show;
        if (decelerateInterpolator == null) {
            decelerateInterpolator = new DecelerateInterpolator();
        }
        if (show) {
            operateArea.setVisibility(View.VISIBLE);
            operateArea.animate()
                    .translationY(0)
                    .setDuration(300L)
                    .setInterpolator(decelerateInterpolator);
        } else {
            operateArea.animate()
                    .translationY(operateArea.getHeight())
                    .setDuration(200L)
                    .setInterpolator(decelerateInterpolator);
        }
    }

    /**
     * Ignores null and buckets equal to the current one, so picking the same bucket again neither
     * reloads nor scrolls to the top.
     */
    public synchronized void setCurrentBucket(BucketInfo bucketInfo) {
        if (null != bucketInfo) {
            if (!bucketInfo.equals(currentBucket)) {
                currentBucket = bucketInfo;
                scrollToTopPending = true;
                loadImageData();
            }
        }
    }

    /**
     * Special buckets reload on every call. Other buckets reload only when their directory's
     * modification time differs from the one last recorded. A missing directory reports 0, which
     * still differs from the initial -1, so it loads once.
     */
    @Override
    protected void loadData() {
        if (null != currentBucket) {
            try {
                if (MediaUtil.isSpecialBucketId(currentBucket.getBucketId())) {
                    loadImageData();
                } else {
                    long newLastModified = new File(currentBucket.getBucketPath()).lastModified();
                    if (lastModified != newLastModified) {
                        lastModified = newLastModified;
                        loadImageData();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only onStart consults this flag; setting it does not load anything by itself.
     */
    public void setReloadFlag(boolean reload) {
        this.needReload = reload;
    }

    /**
     * Ignored until onCreateView has created the adapter, where the initial mode comes from
     * isVideoClickable.
     */
    public void setAdapterFlag(boolean flag) {
        if (imageAdapter != null) {
            imageAdapter.setSelectMode(flag);
        }
    }

    public void setImageFilter(@Nullable ImageListManager filter) {
        this.imageFilter = filter;
    }

    // Forwards the tap to the ad banner while the list is scrolled to the top.
    private void onClickAreaTap(View view) {
        if (adContainer != null) {
            // A tap counts only when the grid is at its very top and the first child has not
            // scrolled above the top padding; the touch is simulated one pixel in from the
            // container's top-right corner.
            if (gridView.getCount() != 0 && gridView.getFirstVisiblePosition() == 0 &&
                    (gridView.getChildAt(0) != null && gridView.getChildAt(0).getTop() >= gridView.getPaddingTop())) {
                ViewAnimUtils.simulateTouch(adContainer, adContainer.getWidth() - 1, 1);
            }
        }
    }

    /**
     * Any tap on the guide overlay dismisses it.
     */
    private void onEmptyAreaTap(View view) {
        hollowLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // Runs after onCreateView, so for an AlbumActivity host the intent extra
        // enable_cancel_button, defaulting to true, overrides the choice made from arguments
        // there; a disabled button becomes GONE here rather than INVISIBLE.
        if (activity instanceof AlbumActivity) {
            albumListener = ((AlbumActivity) activity).getPuzzleSelector();
            Intent intent = getActivity().getIntent();
            boolean enableCancelButton = intent.getBooleanExtra("enable_cancel_button", true);
            if (!enableCancelButton) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the callback only if it implements the interface; setCallback can
        // replace it, and onDetach clears it.
        if (context instanceof ImageFragmentCallback) {
            callback = (ImageFragmentCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right navigation button, the empty view and the camera background all lead to
        // onRightNaviClick; every branch does nothing without a callback.
        if (id == R.id.btn_toolbar_right_navi || id == R.id.album_empty_view || id == R.id.camera_bg) {
            if (callback != null) {
                callback.onRightNaviClick();
            }
        } else if (id == R.id.btn_back) {
            if (null != callback) {
                callback.onBack(false);
            }
        } else if (id == R.id.btn_cancel) {
            if (null != callback) {
                callback.onCancelClick();
            }
        } else if (id == R.id.view_pure_color) {
            if (null != callback) {
                callback.onPureColorClick();
            }
        } else if (id == R.id.super_camera_bg) {
            if (null != callback) {
                callback.onCameraBackgroundClick();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments for every field except isCameraAblumTipsEnter, which is
        // always read from the arguments. key_not_show_loading_view_once is not written by
        // onSaveInstanceState, so after a restore it reads false. A missing fromTo defaults to 1.
        if (savedInstanceState != null) {
            currentBucket = savedInstanceState.getParcelable("SaveImageBucket");
            defaultBucket = savedInstanceState.getParcelable("SaveDefaultBucket");
            fromTo = savedInstanceState.getInt("SaveFromTo", 1);
            showCameraEntrance = savedInstanceState.getBoolean("key_show_camera_entrance", true);
            adDataReady = savedInstanceState.getBoolean("key_ad_data_ready", false);
            needShowVideo = savedInstanceState.getBoolean("NeedShowVideo", false);
            needLimitImageSize = savedInstanceState.getBoolean("key_need_limit_image_size", false);
            hideLoadingViewOnce = savedInstanceState.getBoolean("key_not_show_loading_view_once", false);
            needFitStatusBar = savedInstanceState.getBoolean("NeedFitStatusBar", false);
            keepWindowFocus = savedInstanceState.getBoolean("KeepWindowFocus", false);
            trigger = savedInstanceState.getInt("trigger", -1);
            cameraAlbumTipsEnter = getArguments().getBoolean("isCameraAblumTipsEnter");
        } else {
            currentBucket = getArguments().getParcelable("DefaultImageBucket");
            defaultBucket = getArguments().getParcelable("DefaultImageBucket");
            fromTo = getArguments().getInt("FromTo", 1);
            showCameraEntrance = getArguments().getBoolean("key_show_camera_entrance", true);
            adDataReady = getArguments().getBoolean("key_ad_data_ready", false);
            needShowVideo = getArguments().getBoolean("NeedShowVideo", false);
            needLimitImageSize = getArguments().getBoolean("key_need_limit_image_size", false);
            hideLoadingViewOnce = getArguments().getBoolean("key_not_show_loading_view_once", false);
            needFitStatusBar = getArguments().getBoolean("NeedFitStatusBar", false);
            keepWindowFocus = getArguments().getBoolean("KeepWindowFocus", false);
            trigger = getArguments().getInt("trigger", -1);
            cameraAlbumTipsEnter = getArguments().getBoolean("isCameraAblumTipsEnter");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thumb, container, false);
        ViewCompat.setBackground(view, null);

        hollowLayout = view.findViewById(R.id.frame_layout_hollow);
        ViewGroup rootView = view.findViewById(R.id.frame_layout_root);
        gridView = view.findViewById(R.id.grid_thumbs);

        // add ad banner to list header
        clearAdBannerFlag();
        // When no banner is built, the grid gets equal spacing at top and bottom; later padding
        // calls for fromTo 7 or an operate area override this.
        boolean showAdBanner = setupAdBanner(rootView);
        if (!showAdBanner) {
            int imageThumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
            gridView.setPadding(0, imageThumbnailSpacing, 0, imageThumbnailSpacing);
        }

        setupToolbar(view);
        // fromTo 7 reserves the cloud_evvelor_bottom_fragment_height dimension as bottom padding.
        if (fromTo == 7) {
            int topPadding = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.cloud_evvelor_bottom_fragment_height);
            gridView.setPadding(0, topPadding, 0, bottomPadding);
        }
        // With an operate area this padding is set last and therefore wins: the area's height goes
        // at the bottom, or at the top when a bottom banner has moved the area up.
        if (operateArea != null) {
            int topPadding = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.image_operate_area_view_height);
            if (adBannerShown) {
                topPadding = getResources().getDimensionPixelSize(R.dimen.image_operate_area_view_height);
                bottomPadding = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
            }
            gridView.setPadding(0, topPadding, 0, bottomPadding);
        }
        ImageView emptyView = view.findViewById(R.id.album_empty_view);
        emptyView.setOnClickListener(this);
        // The empty view is clickable and reaches onRightNaviClick through onClick.
        gridView.setEmptyView(emptyView);

        // Fast scroll is disabled only for entries 0, 10, 15 and 18 with testing enabled, the same
        // case that sends still-image taps to onImageEdit.
        boolean isTestingVersion =
                (isDefaultFrom() || fromTo == 10 || fromTo == 15 || fromTo == 18) &&
                        AppConfig.isTestingEnabled();

        if (isTestingVersion) {
            gridView.setFastScrollEnabled(false);
        } else {
            gridView.setFastScrollEnabled(true);
        }

        imageAdapter = new ImageGridAdapter(fromTo, trigger);
        imageAdapter.setSelectionListener(imageFilter);
        imageAdapter.setSelectMode(isVideoClickable());
        imageAdapter.setActionListener(this);
        // One header slot is counted when the camera entrance shows, fromTo is not 7 and no bottom
        // banner is used.
        boolean needWaterfallSpace = showCameraEntrance && fromTo != 7 && (!adBannerShown);
        if (needWaterfallSpace) {
            imageAdapter.setHeaderCount(1);
        } else {
            imageAdapter.setHeaderCount(0);
        }
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(getScrollListener());
        // The scroll state saved by saveScrollState is reused only when it was saved for this same
        // bucket path.
        boolean restorePosition =
                !TextUtils.isEmpty(SelectedImageStore.pendingSelectionTag) &&
                        currentBucket != null && SelectedImageStore.pendingSelectionTag.equals(currentBucket.getBucketPath());
        if (restorePosition) {
            postRestoreScroll();
        }

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        // The arguments default to showing the cancel button; a disabled button is made INVISIBLE,
        // which keeps its space.
        boolean enableCancelButton = getArguments().getBoolean("enable_cancel_button", true);
        cancelButton = view.findViewById(R.id.btn_cancel);
        if (enableCancelButton) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(this);
        } else {
            cancelButton.setVisibility(View.INVISIBLE);
        }

        titleView = view.findViewById(R.id.tv_toolbar_title);
        // This fixed title stays for fromTo 15 because onPostExecute skips setTitle for that
        // entry.
        if (fromTo == 15) {
            titleView.setText(R.string.select_photos);
        }

        clickArea = view.findViewById(R.id.view_click_area);
        // clickArea and the guide overlay use method references instead of going through onClick.
        clickArea.setOnClickListener(this::onClickAreaTap);
        hollowLayout.setOnClickListener(this::onEmptyAreaTap);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves the scroll state and bucket path into SelectedImageStore, so the next fragment
        // that shows the same bucket can restore its position.
        saveScrollState();
        final AdView adView = this.adView;
        if (null != adView) {
            adView.destroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getSafeActivity();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rapid repeated taps are dropped.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        // Positions at or beyond the adapter count are ignored.
        if (position >= imageAdapter.getCount()) {
            return;
        }
        ImageInfo imageInfo = (ImageInfo) imageAdapter.getItem(position);

        // Only the bounds are decoded, without loading pixels. A null result skips the GIF check;
        // for fromTo 12 it then fails isValidPictureSize, and onImageClicked skips its size check.
        BitmapFactory.Options imageSize = ImageUtils.decodeBounds(imageInfo.getImagePath());
        if (imageSize != null) {
            boolean isUnsupportedImage = "image/gif".equalsIgnoreCase(imageSize.outMimeType);
            if (isUnsupportedImage) {
                ToastUtil.showResToast(R.string.meitu_album__toast_gif_not_supported);
                return;
            }
        }

        // For entries 0, 10, 15 and 18 with testing enabled, a still image (type 0) goes straight
        // to onImageEdit; every other tap goes through ImageSelectChecker.
        boolean isValid = (isDefaultFrom() || fromTo == 10 || fromTo == 15 || fromTo == 18) &&
                (imageInfo.getType() == 0);
        if (isValid && AppConfig.isTestingEnabled()) {
            if ((null != callback && imageAdapter != null) && imageAdapter.getCount() > 0 && position < imageAdapter.getCount()) {
                callback.onImageEdit(currentBucket, (ImageInfo) imageAdapter.getItem(position), position);
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (fromTo == 12 && !isValidPictureSize(imageSize)) {
                return;
            }

            // The intent's VideoNotClickBean supplies the image status passed to the checker, or
            // null when the bean is absent; the checker's result goes to onImageChosen.
            VideoNotClickBean videoNotClickable = (VideoNotClickBean) activity.getIntent().getSerializableExtra("VideoNotClickBean");
            ImageSelectChecker checker = new ImageSelectChecker(getActivity());
            ResultCallback imageChosen = success -> onImageChosen(imageInfo, view, position, imageSize, success);

            if (videoNotClickable != null) {
                checker.check(imageInfo, videoNotClickable.imageStatus, imageChosen, fromTo);
            } else {
                checker.check(imageInfo, null, imageChosen, fromTo);
            }
        }
    }

    /**
     * A true result from the checker stops here; only false continues to onImageClicked.
     */
    private void onImageChosen(ImageInfo imageInfo, View view, int position,
                               BitmapFactory.Options imageSize, boolean needUnlockTipShow) {
        if (needUnlockTipShow) {
            return;
        }

        onImageClicked(imageInfo, view, position, imageSize);
    }

    /**
     * Runs its checks, then takes the first matching route in this order. A camera configuration
     * with FACE_Q_TAKE_PHOTO leads to face detection. Camera-tips entries import video or open
     * picture edit. Without an album listener the image goes to onAddToPuzzle. Otherwise the URI
     * is added while the listener still has room.
     */
    public void onImageClicked(ImageInfo imageInfo, View view, int position, BitmapFactory.Options imageSize) {
        if (getActivity() == null) {
            return;
        }
        CameraConfiguration cameraConfiguration = getActivity().getIntent()
                .getParcelableExtra("extra_camera_configuration");
        boolean needCheckSize = (cameraConfiguration != null && cameraConfiguration.isFeatureOn(CameraFeature.FACE_Q_TAKE_PHOTO))
                || needLimitImageSize || fromTo == 10 || fromTo == 15 || fromTo == 18 || fromTo == 13;
        // Size checks apply only to still images with decoded bounds. GIFs are rejected unless
        // fromTo is 13, and ratios outside 0.2 to 5 are rejected, the same bounds as
        // isValidPictureSize.
        if (needCheckSize && imageInfo.getType() == 0 && imageSize != null) {
            if ("image/gif".equalsIgnoreCase(imageSize.outMimeType) && fromTo != 13) {
                ToastUtil.showResToast(R.string.meitu_album__toast_gif_not_supported);
                return;
            }
            float ratio = (float) imageSize.outWidth / imageSize.outHeight;
            if (ratio > 5f || ratio < 0.2f) {
                ToastUtil.showResToast(R.string.community_publish_picture_size_limit);
                return;
            }
        }
        // fromTo 1 and 2 mark the beauty entrance as started from the album before any route is
        // taken.
        if (fromTo == 1 || fromTo == 2) {
            BeautyEntranceHelper.setFromAlbum(true);
        }
        if (cameraConfiguration != null && cameraConfiguration.isFeatureOn(CameraFeature.FACE_Q_TAKE_PHOTO)) {
            // Rejecting the agreement finishes the activity; accepting it continues to face
            // detection.
            if (AiCloudAgreementDialog.shouldShowCloudAgreement(getActivity())) {
                AiCloudAgreementDialog.showCloudAgreementDialog(getActivity(),
                        (dialogInterface, which) -> onAgreementRejected(dialogInterface, which),
                        (dialogInterface, which) -> onAgreementAccepted(imageInfo, view, dialogInterface, which));
            } else {
                startFaceDetect(imageInfo, view);
            }
            return;
        }
        if (cameraAlbumTipsEnter) {
            // Type 1 media is imported on a background thread behind a cancelable waiting dialog;
            // other media opens picture edit with the current bucket and position.
            if (imageInfo.getType() == 1) {
                WaitingDialog dialog = new WaitingDialog(getActivity());
                dialog.setCancelable(true);
                dialog.show();
                BackgroundExecutor.execute(() -> openVideo(cameraConfiguration, imageInfo, dialog));
            } else {
                MediaLauncher.openPictureEdit(getActivity(), currentBucket, position, imageInfo);
            }
            return;
        }
        if (albumListener == null) {
            if (callback != null) {
                callback.onAddToPuzzle(currentBucket, imageInfo, position);
            }
            return;
        }
        Uri imageUri = imageInfo.getImageUri();
        if (albumListener.canAddMore()) {
            if (callback != null) {
                boolean added = callback.onAddToPuzzle(currentBucket, imageInfo, position);
                // The URI is added only when the host accepted the image and ImageInfoUtils
                // considers it valid.
                if (ImageInfoUtils.isValid(imageInfo) && added) {
                    albumListener.addUri(imageUri, view);
                }
                return;
            }
        }
        // Reached when the listener cannot take more or no callback is set; both cases show the
        // has_choosen_9 toast.
        ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.has_choosen_9));
    }

    private void onAgreementRejected(DialogInterface dialogInterface, int which) {
        getActivity().finish();
    }

    private void onAgreementAccepted(ImageInfo imageInfo, View view, DialogInterface dialogInterface, int which) {
        startFaceDetect(imageInfo, view);
    }

    private static void showVideoTooLargeToast() {
        ToastUtil.showResToast(R.string.meitu_video_too_large);
    }

    /**
     * Runs on a background thread. Result 1 reports the import, result 2 posts the too-large toast
     * to the main looper, and the dialog is dismissed for every result.
     */
    private void openVideo(CameraConfiguration cameraConfiguration, ImageInfo imageInfo, WaitingDialog dialog) {
        int result = MediaLauncher.openMediaImport(getActivity(), cameraConfiguration, imageInfo);
        if (result == 1) {
            reportPictureImport();
        } else if (result == 2) {
            new Handler(getActivity().getMainLooper()).post(() -> showVideoTooLargeToast());
        }
        dialog.dismiss();
    }

    /**
     * Runs on the UI thread after detection and closes the dialog opened by startFaceDetect before
     * launching analysis.
     */
    private void openSingleFace(String imagePath) {
        waitingDialog.dismiss();
        JalroTroLauncher.openJalroTroAnalyze(getActivity(), imagePath);
    }

    /**
     * Leaves the detection result in FaceDataHolder's static field for the next screen and passes
     * along the tapped cell's thumbnail view.
     */
    private void openMultiFace(MTFaceData faceData, String imagePath, View view) {
        waitingDialog.dismiss();
        FaceDataHolder.faceData = faceData;
        JalroTroLauncher.openJalroTroMultiFacesChoose(getActivity(), imagePath, view.findViewById(R.id.album_thumb));
    }

    /**
     * Runs on a background thread and reports back only through runOnUiThread, so nothing is
     * posted once the activity is gone. It writes the exif data and a face limit of 3 into
     * ZaldeMexConfig's shared state. The image is loaded with a size limit of twice the screen
     * width but at least 1280: a 1080-wide screen gives 2160, and a 540-wide screen gives 1280.
     */
    private void detectFaces(String imagePath, View view) {
        EventReporter.onEvent("album_picenter", "云特效", "点击照片导入");
        ZaldeMexConfig.FaceState.exifInfo = ExifHelper2.createExifInterface(imagePath);
        ZaldeMexConfig.FaceState.faceLimit = 3;
        NativeBitmap bitmap = MteImageLoader.loadImageFromFileToNativeBitmap(imagePath,
                Math.max(DensityUtils.getScreenWidth() << 1, 1280), true, false);
        // Disallowed ratios end in the size error; a null bitmap skips this check and is passed to
        // detection as it is.
        if (bitmap != null && !PhotoRatioChecker.isRatioAllowed(bitmap.getWidth(), bitmap.getHeight())) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> onPictureSizeError());
            }
            return;
        }
        MTFaceData faceData = FaceManagerReflector.detectFace(bitmap, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
        // One face opens the single-face screen and more than one opens the multi-face chooser;
        // null data or zero faces fall through to onNoFace.
        if (faceData != null && faceData.getFaceCounts() >= 1) {
            if (faceData.getFaceCounts() == 1) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> openSingleFace(imagePath));
                }
                return;
            }
            if (faceData.getFaceCounts() > 1) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> openMultiFace(faceData, imagePath, view));
                }
                return;
            }
            waitingDialog.dismiss();
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> onNoFace());
        }
    }

    /**
     * Logs the failure reason to analytics, closes the detection dialog and shows the size error
     * toast.
     */
    private void onPictureSizeError() {
        ZaldeMexAnalytics.logPicCenterFail("图片尺寸");
        waitingDialog.dismiss();
        ToastUtil.showResToast(R.string.cloud_evvelor_error_pic_size);
    }

    /**
     * Logs the no-face reason, closes the detection dialog and tells the user.
     */
    private void onNoFace() {
        ZaldeMexAnalytics.logPicCenterFail("无人脸");
        waitingDialog.dismiss();
        ToastUtil.showResToast(R.string.no_face);
    }

    /**
     * The dialog is kept in waitingDialog so the UI-thread handlers that follow detection can
     * close it; the user can also cancel it.
     */
    private void startFaceDetect(ImageInfo imageInfo, View view) {
        if (getActivity() == null) {
            return;
        }
        String imagePath = imageInfo.getImagePath();
        waitingDialog = new WaitingDialog(getActivity());
        waitingDialog.setCancelable(true);
        waitingDialog.show();
        BackgroundExecutor.execute(() -> detectFaces(imagePath, view));
    }

    private void reportPictureImport() {
        // The event's source label depends on whether trigger is 2.
        EventReporter.onEvent("album_picenter", trigger == 2 ? "分享到社区" : "相机", "点击照片导入");
    }

    @Override
    public void onPause() {
        super.onPause();
        final AdView adView = this.adView;
        if (null != adView) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getSafeActivity();
        final AdView adView = this.adView;
        // On resume the adapter is also refreshed, but only when a banner exists.
        if (activity != null && null != adView) {
            adView.resume();
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes under the keys that onCreate reads back; the buckets and fromTo use Save-prefixed
        // keys, while the other values reuse the argument keys.
        super.onSaveInstanceState(outState);
        outState.putParcelable("SaveImageBucket", currentBucket);
        outState.putParcelable("SaveDefaultBucket", defaultBucket);
        outState.putInt("SaveFromTo", fromTo);
        outState.putBoolean("key_show_camera_entrance", showCameraEntrance);
        outState.putBoolean("key_ad_data_ready", adDataReady);
        outState.putBoolean("NeedShowVideo", needShowVideo);
        outState.putBoolean("key_need_limit_image_size", needLimitImageSize);
        outState.putBoolean("NeedFitStatusBar", needFitStatusBar);
        outState.putBoolean("KeepWindowFocus", keepWindowFocus);
        outState.putInt("trigger", trigger);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start requests a new ad with the stored request, unless the fragment is hidden.
        if (adView != null && !isHidden()) {
            adView.loadAd(adRequest);
        }

        // Non-default entries reload on every start; the default entry reloads only after
        // setReloadFlag(true).
        if (!isDefaultFrom() || needReload) {
            loadImageData();
        }
    }

    @Override
    public void onStop() {
        Activity activity = getSafeActivity();
        // The banner container is hidden on stop unless MtbDataManager reports the stop as caused
        // by a hot startup of this activity class; this runs before super.onStop.
        if (activity != null && !MtbDataManager.HotStartupState.isHotStartupCausedStop(activity.getClass().getSimpleName())) {
            if (adView != null) {
                hideView(adContainer);
            }
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchUtil.applyNotchMargin(view.findViewById(R.id.top_view));
        CameraHelper.release();
    }

    /**
     * Overrides the callback taken from the host; null silences all callbacks until it is set
     * again.
     */
    public void setCallback(@Nullable ImageFragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns true only when it hid an overlay that was not already GONE, so the caller can tell
     * whether anything changed.
     */
    public boolean hideHollowGuide() {
        if (null != hollowLayout && hollowLayout.getVisibility() != View.GONE) {
            hollowLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Only position is used, and it must be below the grid's item count.
     */
    public void scrollToPosition(ImageInfo imageInfo, int position, int index) {
        if (gridView != null && position < gridView.getCount()) {
            gridView.smoothScrollToPosition(position);
        }
    }

    /**
     * Requires albumListener, which only an AlbumActivity host sets.
     */
    public void setAdUri(Uri selectedUri) {
        albumListener.removeUri(selectedUri);
    }

    /**
     * Posting defers the restore until the grid has handled its pending layout; nothing happens
     * without a saved state.
     */
    public void postRestoreScroll() {
        if (null != gridView && null != SelectedImageStore.gridStateParcelable) {
            try {
                gridView.post(() -> restoreScrollState());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void restoreScrollState() {
        if (null != gridView && null != SelectedImageStore.gridStateParcelable) {
            gridView.onRestoreInstanceState(SelectedImageStore.gridStateParcelable);
        }
    }

    @Override
    public void onItemChecked(BaseAdapter adapter, boolean checked, int position) {

    }

    @Override
    public void onItemClicked(int position) {
        // Adapter action for a preview; positions outside the current list are ignored.
        if ((null != callback && imageAdapter != null) && imageAdapter.getCount() > 0 && position < imageAdapter.getCount()) {
            callback.onImagePreview(currentBucket, (ImageInfo) imageAdapter.getItem(position), position);
        }
    }

    /**
     * Both values live in static fields of SelectedImageStore and so outlive this fragment; an
     * empty bucket path leaves the previous tag in place.
     */
    public void saveScrollState() {
        if (null != gridView) {
            try {
                SelectedImageStore.gridStateParcelable = gridView.onSaveInstanceState();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (null != currentBucket && !TextUtils.isEmpty(currentBucket.getBucketPath())) {
            SelectedImageStore.pendingSelectionTag = currentBucket.getBucketPath();
        }
    }

    /**
     * Affects the select mode only if called before onCreateView, where isVideoClickable is read.
     */
    public void markVideoNotClickable() {
        videoNotClickable = true;
    }

    /**
     * Host hooks for the fragment's actions; onAttach takes them from a host that implements this
     * interface.
     */
    public interface ImageFragmentCallback {

        /**
         * Returns whether the host accepted the image; onImageClicked adds the URI to the album
         * listener only on true.
         */
        boolean onAddToPuzzle(BucketInfo currentBucket, ImageInfo imageInfo, int position);

        void onImagePreview(BucketInfo currentBucket, ImageInfo imageInfo, int position);

        void onImageEdit(BucketInfo currentBucket, ImageInfo imageInfo, int position);

        void onPureColorClick();

        void onRightNaviClick();

        void onCameraBackgroundClick();

        /**
         * Called with true from onPostExecute when the bucket cannot be resolved, and with false
         * from the back button.
         */
        void onBack(boolean exitWholeActivity);

        /**
         * Called when the cancel button is tapped.
         */
        void onCancelClick();
    }

}
