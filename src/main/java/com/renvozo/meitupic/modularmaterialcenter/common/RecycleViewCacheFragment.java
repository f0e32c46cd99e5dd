/*
 * Base fragment that owns a RecyclerView found by android.R.id.list and a set of Glide image
 * loaders, all of which end in loadImage. Subclasses choose a fetch path through getFetcherType:
 * network, or SD with no disk cache and a fixed thumbnail size. getListType picks the default
 * placeholder and getRoundedCornerRadius turns on rounded corners. onCreate must run before any
 * load, since it builds requestOptions and the thumbnail size. onViewCreated must run before
 * getRecyclerView returns a view. The overloads differ only in which flags they fix before
 * delegating.
 */
package com.renvozo.meitupic.modularmaterialcenter.common;

import androidx.fragment.app.FragmentActivity;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import recycler.FadeItemAnimator;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.meitupic.modularmaterialcenter.R;

import frame.GlideRequestsFactory;
import frame.ImageRequest;

public abstract class RecycleViewCacheFragment extends Fragment {

    protected abstract FetcherType getFetcherType();

    protected abstract ListType getListType();

    /**
     * A shared 150 ms cross-fade, applied only when a load asks for a transition.
     */
    private final DrawableTransitionOptions crossFadeOptions = new DrawableTransitionOptions().crossFade(150);

    private RecyclerView recyclerView;
    /**
     * Built in onCreate; the FitCenter transform applies only when the loaded resource is an
     * animated WebP drawable.
     */
    private RequestOptions requestOptions;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Overwritten on every loadImage call; it is per-call scratch state, not a setting kept per
     * image view.
     */
    private int placeholderRes;

    private void initThumbnailSize() {
        // Width and height come from the same dimension, so thumbnails are square; both are used
        // only by the SD path's override.
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
    }

    private void initRequestOptions() {
        requestOptions = new RequestOptions()
            .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));
    }

    /**
     * Reset to null at the start of each loadImage and rebuilt only when corners are requested and
     * the radius is positive.
     */
    private RoundedCorners roundedCorners;

    /**
     * The default 0 disables corners even when a caller passes isRoundedOrEdge true; subclasses
     * override this to enable them.
     */
    protected int getRoundedCornerRadius() {
        return 0;
    }

    public void loadImageNoTransition(String url, ImageView imageView, boolean rounded) {
        // Fixes material mode and no cross-fade, with the default placeholder.
        loadImageWithTransition(url, imageView, true, false, rounded);
    }

    public void loadImageSimple(String url, ImageView imageView, boolean rounded, boolean isForMaterials) {
        // Always cross-fades, with the default placeholder.
        loadImageWithTransition(url, imageView, isForMaterials, true, rounded);
    }

    public void loadRoundedImage(String url, ImageView imageView, boolean isForMaterials) {
        // Both the transition and rounding are on; rounding takes effect only with a positive
        // radius.
        loadImageForList(url, imageView, isForMaterials, true);
    }

    public void loadRoundedImageWithPlaceholder(String url, ImageView imageView, boolean isForMaterials, int placeholder) {
        loadImageWithPlaceholder(url, imageView, isForMaterials, true, placeholder);
    }

    public void loadImageForList(String url, ImageView imageView, boolean isForMaterials, boolean withTransition) {
        // May be updated in subclass
        loadImageWithTransition(url, imageView, isForMaterials, withTransition, true);
    }

    public void loadImageWithPlaceholder(String url, ImageView imageView, boolean isForMaterials, boolean withTransition, int placeholder) {
        // Rounding is fixed on; only the placeholder is caller-chosen.
        loadImageWithTransitionPlaceholder(url, imageView, true, isForMaterials, withTransition, placeholder);

    }

    public void loadImageWithTransition(String url, ImageView imageView, boolean isForMaterials, boolean withTransition, boolean isRoundedOrEdge) {
        // Passing -1 makes loadImage derive the placeholder from the list type.
        loadImageWithTransitionPlaceholder(url, imageView, isRoundedOrEdge, isForMaterials, withTransition, -1);
    }

    /**
     *
     * @param isRoundedOrEdge 是否是四边为圆角，true为四边是圆角
     * @param isForMaterials 是否显示的是素材
     * @param withTransition 是否显示淡入淡出动画
     * @param placeholder -1默认占位图
     */
    public void loadImageWithTransitionPlaceholder(String url, ImageView imageView, boolean isRoundedOrEdge,
                                                   boolean isForMaterials, boolean withTransition, int placeholder) {
        // A null list type makes loadImage fall back to getListType, or to CATEGORIES when not in
        // material mode.
        loadImage(url, imageView, isRoundedOrEdge, isForMaterials, withTransition, placeholder, null);
    }

    /**
     * isRoundedOrEdge  是否是四边为圆角，true为四边是圆角
     * isForMaterials   是否显示的是素材，为false且未指定listType时使用CATEGORIES类型的占位图
     * withTransition   是否显示淡入淡出动画
     * placeholder      -1时根据listType定义占位图
     * listType         用于定义占位图，为null时根据getListType()定义
     */
    public void loadImage(String url, ImageView imageView, boolean isRoundedOrEdge,
                          boolean isForMaterials, boolean withTransition,
                          int placeholder, ListType listType) {

        // Returns before placeholderRes or roundedCorners are touched, so a null view leaves both
        // fields as the previous call set them.
        if (imageView == null) {
            return;
        }

        FetcherType fetcherType = getFetcherType();

        // Trace: placeholder -1, listType null, isForMaterials false gives CATEGORIES, which
        // yields 0. A subclass returning MATERIALS_4C with isForMaterials true gets the
        // four-column drawable. An explicit listType skips the isForMaterials check.
        if (placeholder != -1) {
            placeholderRes = placeholder;
        } else {
            if (listType == null) {
                listType = getListType();
                if (!isForMaterials) {
                    listType = ListType.CATEGORIES;
                }
            }
            placeholderRes = getPlaceholderRes(listType);
        }

        roundedCorners = null;
        if (isRoundedOrEdge) {
            int roundedCornerRadius = getRoundedCornerRadius();
            // A radius of zero or less adds no corner transform, even when rounding was requested.
            if (roundedCornerRadius > 0) {
                roundedCorners = new RoundedCorners(roundedCornerRadius);
            }
        }

        // A null fetcher type would throw NullPointerException here, as any Java enum switch does.
        switch (fetcherType) {
            case NET_FETCHER:
                if (roundedCorners != null) {
                    ImageRequest<Drawable> tmpRequest = GlideRequestsFactory.with(getContext())
                        .load(url)
                        .placeholder(placeholderRes)
                        .error(placeholderRes)
                        .apply(requestOptions)
                        .transform(roundedCorners);
                    if (withTransition) {
                        tmpRequest = tmpRequest.transition(crossFadeOptions);
                    }
                    tmpRequest.into(imageView);
                } else {
                    ImageRequest<Drawable> tmpRequest = GlideRequestsFactory.with(getContext())
                        .load(url)
                        .placeholder(placeholderRes)
                        .apply(requestOptions)
                        .error(placeholderRes);

                    if (withTransition) {
                        tmpRequest = tmpRequest.transition(crossFadeOptions);
                    }
                    tmpRequest.into(imageView);
                }
                break;
            // The SD path skips the disk cache and scales to the square thumbnail size set in
            // onCreate.
            case SD_FETCHER:
                Debug.debug("wjymaterial", "sd_fetcher");
                if (roundedCorners != null) {
                    ImageRequest<Drawable> tmpRequest1 = GlideRequestsFactory.with(getContext())
                        .load(url)
                        .placeholder(placeholderRes)
                        .error(placeholderRes)
                        .transform(roundedCorners)
                        .apply(requestOptions)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(thumbWidth, thumbHeight);

                    if (withTransition) {
                        tmpRequest1 = tmpRequest1.transition(crossFadeOptions);
                    }
                    tmpRequest1.into(imageView);

                } else {
                    ImageRequest<Drawable> tmpRequest1 = GlideRequestsFactory.with(getContext())
                        .load(url)
                        .apply(requestOptions)
                        .placeholder(placeholderRes)
                        .error(placeholderRes)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(thumbWidth, thumbHeight);
                    if (withTransition) {
                        tmpRequest1 = tmpRequest1.transition(crossFadeOptions);
                    }
                    tmpRequest1.into(imageView);
                }
                break;
            default:
                break;
        }
    }

    /*
    根据列表类型返回占位图
     */
    public int getPlaceholderRes(RecycleViewCacheFragment.ListType listType) {
        int result = 0;
        // A null list type throws NullPointerException here; loadImage always resolves it first
        // unless getListType returns null.
        switch (listType) {
            case MATERIALS_1C:
                result = R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column;
                break;
            case MATERIALS_2C:
                result = R.drawable.meitu_material_center__material_preview_item_bg_transparent_two_column;
                break;
            case MATERIALS_3C:
                result = R.drawable.meitu_material_center__material_preview_item_bg_transparent_three_column;
                break;
            case MATERIALS_4C:
                result = R.drawable.meitu_material_center__material_preview_item_bg_transparent_four_column;
                break;
            case CATEGORIES:
                result = 0;
                break;
            // Gives the four-column placeholder for any constant not handled above.
            default:
                result = R.drawable.meitu_material_center__material_preview_item_bg_transparent_four_column;
        }
        return result;
    }

    public enum ListType {
        CATEGORIES,
        MATERIALS_1C,
        MATERIALS_2C,
        MATERIALS_3C,
        MATERIALS_4C
    }

    public enum FetcherType {
        SD_FETCHER,
        NET_FETCHER
    }

    protected void runOnUi(Runnable r) {
        // The runnable is silently dropped when the activity is gone, finishing or destroyed.
        Activity activity = getActivitySafe();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected Activity getActivitySafe() {
        Activity activity = getActivity();
        // Treats finishing and destroyed activities alike, so callers never post work to a dying
        // activity.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThumbnailSize();
        initRequestOptions();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a view with id android.R.id.list; otherwise the next line throws
        // NullPointerException.
        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setItemAnimator(new FadeItemAnimator());
        recyclerView.setItemViewCacheSize(getCacheSize());
        // Default vertical layout; subclasses may replace it after this returns, as
        // ArtistMelteNorFragment does through its adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                getActivitySafe();
            }
        });
    }

    /** How many off-screen item views the list keeps (RecyclerView's default is 2). */
    protected int getCacheSize() {
        return 2;
    }

    /** The host activity while it is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        return (FragmentActivity) getActivitySafe();
    }
}
