/*
 * Builds an ImageView for an element whose resource must already be cached. createView picks the
 * view type: AdImageView for asset_type 6, a rounded-corner layout when the request's uiType is 1
 * and the element is nearly as wide as the container, and a plain ImageView otherwise. initData
 * then sets the image from SplashImageHelper's one-time drawable or through ImageLoader, reporting
 * load errors.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.core.utils.SplashImageHelper;
import com.renvozo.business.ads.core.view.AdImageView;
import com.renvozo.business.ads.meitu.KitRequest;

import disk.cache.ImageLoadCallback;
import logging.Logger2;

/**
 * Image View 构建类
 */
public class ImageViewBuilder extends BaseBuilder<ImageView> {
    private static final boolean DEBUG = Logger2.DEBUG;
    
    @Override
    protected boolean validateArgs(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("ImageViewBuilder", "validateArgs() called with: args = [" + args + "]");
        }
        AdDataBean.ElementsBean elementsBean = args.getElement();
        boolean resourceExist = true;
        if (!ImageLoader.isCached(elementsBean.resource,
                args.getLruType())) {
            resourceExist = false;
        }
        if (!resourceExist) {
            reportBrokenResources(args.getKitRequest(), args.getAdData(), args.getLoadParams());
            if (DEBUG) {
                Logger2.d("ImageViewBuilder", "setRenderIsFailed resource :" + elementsBean.resource);
            }
            return false;
        }
        return true;
    }

    @Override
    protected ImageView createView(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("ImageViewBuilder", "createView() called with: args = [" + args + "]");
        }
        final AdDataBean.ElementsBean elementsBean = args.getElement();
        if (DEBUG) {
            Logger2.d("ImageViewBuilder", "resource has cache,path: :" + elementsBean.resource);
        }
        ImageView imageView;
        if (elementsBean.asset_type == 6) {
            imageView = new AdImageView(args.getContainer()
                    .getContext());
        } else {
            KitRequest kitRequest = args.getKitRequest();

            ViewGroup viewGroup = args.getContainer();
            // The layout params are parsed here only to compare widths; addView parses them again
            // when adding the view.
            ViewGroup.LayoutParams layoutParams = getLayoutParams(args.getAdData(), args.getElement());
            int uiType = kitRequest.getUiType();
            int r = 10;// 能够容错的最大像素大小
            // Widths within 10px count as matching. Example: container width 720 and element width
            // 712 differ by 8, so the rounded layout is used; 700 differs by 20, so a plain
            // ImageView is created.
            if (1 == uiType && Math.abs(layoutParams.width - viewGroup.getLayoutParams().width) < r) {
                // With attachToRoot false the inflated view is not added yet; addView later adds
                // it with the element's own layout params. The cast requires the layout's root to
                // be an ImageView.
                imageView = (ImageView) LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.mtb_kit_mt_image_round_corner, viewGroup, false);
            } else {
                imageView = new ImageView(args.getContainer()
                        .getContext());
            }
        }
        return imageView;
    }

    @Override
    protected void initData(ImageView imageView, final BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("ImageViewBuilder", "initData() called with: imageView = [" + imageView +
                    "], args = [" + args + "]");
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setClickable(true);
        final String path = args.getElement().resource;
        Drawable drawable = SplashImageHelper.getInstance().get(path);
        if (drawable != null) {
            if (DEBUG) {
                Logger2.d("ImageViewBuilder", "[ImageViewBuilder] initData(): resource = " + path + " found in cache");
            }
            imageView.setImageDrawable(drawable);
            // 移除drawable缓存
            SplashImageHelper.getInstance()
                    .remove(path);
        } else {
            // Reached only when no drawable was cached under the path; a load error is reported
            // but the view stays added.
            ImageLoader.displayImage(imageView, path,
                    args.getLruType(), false, true, new ImageLoadCallback() {
                        @Override
                        public void onError(Throwable throwable, String resurl) {
                            reportBrokenResources(args.getKitRequest(), args.getAdData(), args.getLoadParams());
                        }
                    });
        }
    }

    @Override
    protected void initActions(ImageView imageView, BuilderArgs args) {
        // Base actions run first, so the log follows any touch-listener setup.
        super.initActions(imageView, args);
        if (DEBUG) {
            Logger2.d("ImageViewBuilder", "initActions() called with: imageView = [" + imageView +
                    "], args = [" + args + "]");
        }
    }

}
