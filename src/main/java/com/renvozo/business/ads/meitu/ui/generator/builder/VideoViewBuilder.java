/*
 * Builds the player view for a video ad element. It rejects the element when its video file is not
 * in the local cache. Otherwise it creates an AdVideoPlayerView from the builder arguments, points
 * the player at the cached file, and registers it with the surrounding layout and the media
 * container. Registering with the container lets MtbAdSingleMediaViewGroup pause this player when
 * its share dialog opens.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.core.view.VideoBaseLayout;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;

import logging.Logger2;
import video.player.AdVideoPlayerView;

/**
 * 视频素材的视图构建器
 */
public class VideoViewBuilder extends BaseBuilder<AdVideoPlayerView> {

    private static final boolean DEBUG = Logger2.ENABLED;

    private static final String TAG = "VideoViewBuilder";

    @Override
    protected boolean validateArgs(BuilderArgs args) {
        if (DEBUG) {
            Logger2.debug(TAG, "validateArgs() called with: args = [" + args + "]");
        }
        AdDataBean.ElementsBean element = args.getElement();
        // The element's resource URL is the cache key. A miss reports the resource as broken and
        // returns false, so no player is built for a video that is not stored locally.
        if (!ImageLoader.isFileCached(element.resource, args.getLruType())) {
            reportBrokenResources(args.getKitRequest(), args.getAdData(), args.getLoadParams());
            if (DEBUG) {
                Logger2.debug(TAG, "setRenderIsFailed resource :" + element.resource);
            }
            return false;
        }
        return true;
    }

    @Override
    protected AdVideoPlayerView createView(BuilderArgs args) {
        if (DEBUG) {
            Logger2.debug(TAG, "createView() called with: args = [" + args + "]");
        }
        String path = args.getElement().resource;
        String imagePath = args.getElement().video_first_img;
        AdVideoPlayerView playerView;
        // The two constructions differ only in the boolean argument: an ad_imp_type of 3 passes
        // false, and any other value, such as 1, passes true.
        if (args.getAdData().ad_imp_type == 3) {
            playerView = new AdVideoPlayerView(GlobalAdConfig.getApplication(),
                    args.getAdData(), args.getKitRequest(),
                    args.getCallback(), path,
                    imagePath, false, args.getLoadParams());
        } else {
            playerView = new AdVideoPlayerView(GlobalAdConfig.getApplication(),
                    args.getAdData(), args.getKitRequest(),
                    args.getCallback(), path,
                    imagePath, true, args.getLoadParams());
        }
        return playerView;
    }

    @Override
    protected void initData(AdVideoPlayerView view, BuilderArgs args) {
        if (DEBUG) {
            Logger2.debug(TAG, "initData() called with: playerView = [" + view + "], args = [" + args + "]");
        }
        AdDataBean.ElementsBean element = args.getElement();
        // The player gets both the local cached file path to play from and the original resource
        // URL. validateArgs checked this cache entry with the same key and LRU type.
        view.setDataSourcePath(ImageLoader.getCachedFilePath(element.resource, args.getLruType()));
        view.setDateSourceUrl(element.resource);

        if (args.getLayout() instanceof VideoBaseLayout) {
            VideoBaseLayout videoBaseLayout = (VideoBaseLayout) args.getLayout();
            videoBaseLayout.setMtbPlayerView(view);
        }
        // The container is cast without a check, so it must be an MtbAdSingleMediaViewGroup, or
        // this throws ClassCastException.
        MtbAdSingleMediaViewGroup adSingleMediaViewGroup = (MtbAdSingleMediaViewGroup) args.getContainer();
        adSingleMediaViewGroup.setAdMediaView(view);
    }

}
