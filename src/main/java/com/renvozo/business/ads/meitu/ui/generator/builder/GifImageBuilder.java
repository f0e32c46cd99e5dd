/*
 * Builds an ImageView for an element's resource, requiring the resource to be in the image cache
 * before any view is created. initData first tries a drawable SplashImageHelper holds under the
 * resource key, using it once and removing it; otherwise it loads the resource through ImageLoader
 * and reports a load error. Touch actions come from the base class, with only a debug log added.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.core.utils.SplashImageHelper;

import disk.cache.ImageLoadCallback;
import logging.Logger2;

/**
 * Gif View 构建类
 */
public class GifImageBuilder extends BaseBuilder<ImageView> {
    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    protected boolean validateArgs(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("GifImageBuilder", "validateArgs() called with: args = [" + args + "]");
        }
        AdDataBean.ElementsBean elementsBean = args.getElement();
        boolean resourceExist = true;
        // Unlike ButtonBuilder, the check is not skipped for an empty resource; the cache lookup
        // alone decides.
        if (!ImageLoader.isCached(elementsBean.resource,
                args.getLruType())) {
            resourceExist = false;
        }
        if (!resourceExist) {
            reportBrokenResources(args.getKitRequest(), args.getAdData(), args.getLoadParams());
            if (DEBUG) {
                Logger2.d("GifImageBuilder", "setRenderIsFailed resource :" + elementsBean.resource);
            }
            return false;
        }
        return true;
    }

    @Override
    protected ImageView createView(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("GifImageBuilder", "createView() called with: args = [" + args + "]");
        }
        ImageView imageView = new ImageView(args.getContainer()
                .getContext());
        return imageView;
    }

    @Override
    protected void initData(ImageView imageView, final BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("GifImageBuilder", "initData() called with: imageView = [" + imageView +
                    "], args = [" + args + "]");
        }
        AdDataBean.ElementsBean elementsBean = args.getElement();
        // FIT_XY stretches the image to the bounds parsed from the element's position, ignoring
        // its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setClickable(true);
        if (DEBUG) {
            Logger2.d("GifImageBuilder", "syncDisplayCachedImageAsGif resource :" + elementsBean.resource);
        }

        Drawable drawable = SplashImageHelper.getInstance()
                .get(elementsBean.resource);
        if (drawable != null) {
            if (DEBUG) {
                Logger2.d("GifImageBuilder",
                        "[GifImageBuilder] initData(): resource" + elementsBean.resource + " found in cache");
            }
            // The cached drawable is used once and then removed, so a later build for the same
            // resource falls through to ImageLoader.
            imageView.setImageDrawable(drawable);
            // 移除drawable缓存
            SplashImageHelper.getInstance()
                    .remove(elementsBean.resource);
        } else {
            ImageLoader.displayImage(imageView, elementsBean.resource, args.getLruType(),
                    false, true, new ImageLoadCallback() {
                        @Override
                        public void onError(Throwable throwable, String resurl) {
                            reportBrokenResources(args.getKitRequest(), args.getAdData(), args.getLoadParams());
                        }
                    });
        }
    }

    @Override
    protected void initActions(ImageView imageView, BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("GifImageBuilder", "initActions() called with: imageView = [" + imageView +
                    "], args = [" + args + "]");
        }
        // Delegating keeps the base rule: a touch listener is attached only when link_instructions
        // is set.
        super.initActions(imageView, args);
    }
}
