/*
 * Builds the view tree for one ad from its render data. A media group is created on the
 * container's activity and sized from the base size string, then filled element by element, with
 * each element type handed to a matching Director builder through per-element BuilderArgs. A null
 * element list, a null element or any builder returning false empties both the new group and the
 * host container, flags the container as failed and reports a load failure through the request's
 * callback. On success the container's failure flag is cleared and any media view starts auto-play
 * before the group is returned. The request and load params given to the constructor are shared by
 * every build.
 */
package ad.adjustment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.ClipAreaBean;
import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.core.view.PlayerBaseView;
import com.renvozo.business.ads.core.view.ShareDialog;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.generator.builder.BuilderArgs;
import com.renvozo.business.ads.meitu.ui.generator.builder.Director;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;

import callback.BackgroundCallback;
import parser.SizeParser;
import com.renvozo.util.ActivityUtils;
import com.renvozo.debug.Logger;

import java.util.List;

/**
 * 广告页面渲染管理员
 */
public final class ContentViewGenerator {
    private static final String TAG = "MtbAdContentViewSingleGenerator";
    private static final boolean DEBUG = Logger.DEBUG;
    /**
     * Load parameters handed unchanged to the media group and to every element builder.
     */
    private final SyncLoadParams loadParams;

    /**
     * Source of the load callback used to report render failure; also passed to the media group
     * and to every builder.
     */
    private KitRequest adCallbackHolder;

    public ContentViewGenerator(final KitRequest adLoadListenerHolder, final SyncLoadParams loadParams) {
        this.adCallbackHolder = adLoadListenerHolder;
        this.loadParams = loadParams;
    }

    /**
     * Returns the filled media group, or null when the container's context is not an Activity or
     * any element fails. adDataBean and its render_info must be non-null, since both are read
     * without checks. The background callback is only forwarded to the builders.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ViewGroup generateNativeViewDynamic(final AdDataBean adDataBean, final MtbBaseLayout adContainer
            , BackgroundCallback asynGeneratorBgCallback) {
        if (DEBUG) {
            Logger.debug(TAG,
                    "generateNativeViewDynamic() called with: adDataBean = [" + adDataBean + "], " +
                            "adContainer = [" + adContainer + "], asynGeneratorBgCallback = ["
                            + asynGeneratorBgCallback + "]");
        }
        Activity activity;
        try {
            // A non-Activity context makes the cast throw ClassCastException, and a null container
            // throws NullPointerException; both are caught and turn into a null result without
            // touching the container or calling the failure callback.
            activity = (Activity) adContainer.getContext();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            if (DEBUG) {
                Logger.error(TAG, "context null or context is not an activity");
            }
            return null;
        }

        //创建基础的容器，开始添加样式的子view
        MtbAdSingleMediaViewGroup adMediaViewGroup = new MtbAdSingleMediaViewGroup(activity);
        // The share dialog and ad parameters are attached before any builder receives this group
        // as its container.
        adMediaViewGroup.setMtbShareDialogUtil(new ShareDialog(activity));
        adMediaViewGroup.setAdParams(adCallbackHolder,adDataBean,loadParams);
        // 设置点击回调
        adMediaViewGroup.setClickCallback(adContainer.getClickCallback());

        // 设置元素容器大小
        boolean setElementContentBaseSizeRes = b(adDataBean, adMediaViewGroup);

        // 添加子元素
        boolean renderFlag = true;
        // A null list always skips rendering. A failed size does not
        // stop elements from being built.
        List<AdDataBean.ElementsBean> elementBeans = adDataBean.render_info.elements;
        if (elementBeans == null) {
            if (DEBUG) {
                Logger.debug(TAG, "ad view generation error,did not begin to render");
            }
            renderFlag = false;
        } else {
            // The start time feeds only the debug timing log below.
            long start = System.currentTimeMillis();
            // The loop stops at the first element whose builder returns false, so later elements
            // are never built; views already added are then removed in the failure branch.
            for (int i = 0; i < elementBeans.size() && renderFlag; i++) {
                AdDataBean.ElementsBean elementBean = elementBeans.get(i);
                // A null entry counts as a render failure, the same as a builder returning false.
                if (elementBean == null) {
                    if (DEBUG) {
                        Logger.debug(TAG, "generateNativeViewDynamic() called with elementBean == null break");
                    }
                    renderFlag = false;
                    break;
                }

                // A fresh BuilderArgs per element pairs the current element with the shared group,
                // layout, request, params and callback.
                BuilderArgs builderArgs = new BuilderArgs.Builder()
                		.setContainer(adMediaViewGroup)
                		.setElement(elementBean)
                		.setAdData(adDataBean)
                		.setLayout(adContainer)
                		.setKitRequest(adCallbackHolder)
                		.setLoadParams(loadParams)
                		.setCallback(asynGeneratorBgCallback)
                		.build()
                		;
                // Each element type goes to one Director; the log text names 1 video, 2 image, 3
                // text, 4 button and 5 hotspot, and 6 goes to the progress bar shade builder.
                switch (elementBean.element_type) {
                    case 1:
                        if (DEBUG) {
                            Logger.debug(TAG, "element_type is ELEMENT_RES_TYPE_VIDEO");
                        }
                        renderFlag = Director.VideoDirector.direct(builderArgs);
                        break;
                    case 2:
                        if (DEBUG) {
                            Logger.debug(TAG, "element_type is ELEMENT_RES_TYPE_IMAGE, elementBean：" + elementBean.toString());
                        }
                        // A resource whose path contains .gif in any letter case goes to the GIF
                        // builder; for example "Banner.GIF?x=1" matches after lower-casing. The
                        // resource must be non-null here.
                        if (elementBean.resource.toLowerCase().contains(".gif")){
                            renderFlag = Director.GifImageDirector.direct(builderArgs);
                        } else {
                            renderFlag = Director.ImageDirector.direct(builderArgs);
                        }
                        break;
                    case 3:
                        if (DEBUG) {
                            Logger.debug(TAG, "element_type is ELEMENT_RES_TYPE_TEXT");
                        }
                        renderFlag = Director.TextDirector.direct(builderArgs);
                        break;
                    case 4:
                        if (DEBUG) {
                            Logger.debug(TAG, "element_type is ELEMENT_RES_TYPE_BUTTON, is_download = [" + elementBean.is_download + "]");
                        }
                        // Download buttons are built as progress bars; all other buttons use the
                        // plain button builder.
                        if(elementBean.is_download) {
                            renderFlag = Director.ProgressBarDirector.direct(builderArgs);
                        } else {
                            renderFlag = Director.ButtonDirector.direct(builderArgs);
                        }
                        break;
                    case 5:
                        if (DEBUG) {
                            Logger.debug(TAG, "element_type is ELEMENT_RES_TYPE_HOTSPOT");
                        }
                        renderFlag = Director.HotspotDirector.direct(builderArgs);
                        break;
                    case 6:
                        renderFlag = Director.ProgressBarShadeDirector.direct(builderArgs);
                        break;
                    // An unknown type leaves renderFlag true, so that element is skipped without
                    // failing the render.
                    default:
                        if (DEBUG) {
                            Logger.debug(TAG, "Unknown element type");
                        }
                }
            }

            if (DEBUG) {
                Logger.debug(TAG, "create child view total time = " + (System.currentTimeMillis() - start));
            }
        }
        if (DEBUG) {
            Logger.debug(TAG, "element view create :" + renderFlag);
        }

        // May be null, in which case the failure branch reports nothing and only the null return
        // and the container flag show the failure.
        AdLoadCallback adLoadListener = adCallbackHolder.getAdLoadCallback();
        if (!renderFlag) {
            if (DEBUG) {
                Logger.debug(TAG, "one element load fail,remove all view,and render fail");
            }

            // 出现异常，view 需要被清除
            adMediaViewGroup.removeAllViews();
            // Both the new group and the host container are emptied so that no partial ad stays
            // visible, and the container's flag records the failed outcome.
            adContainer.removeAllViews();
            adContainer.setRecentRenderFailed(true);
            Application app = GlobalAdConfig.getApplication();
            // The message string is looked up through the global Application, so the callback
            // fires only when both the listener and the Application exist; 204 is passed through
            // as the failure code.
            if(adLoadListener!= null && app != null){
                if(DEBUG){
                    Logger.debug(TAG, "generateNativeViewDynamic onAdLoadFail");
                }
                adLoadListener.adLoadFail(204, ActivityUtils.getString(app, R.string.mtb_request_fail));
            }
            return null;
        }

        // Reset so that an earlier failed render does not leave the flag set after this success.
        adContainer.setRecentRenderFailed(false);

        // Auto-play starts only when the group reports a media view, for example after a video
        // element was built.
        if (adMediaViewGroup.getAdMediaView() != null) {
            PlayerBaseView mediaPlayerView = adMediaViewGroup.getAdMediaView();
            if (DEBUG) {
                Logger.debug(TAG, "[PlayerTest] Start the video when created!");
            }
            // 开始播放
            mediaPlayerView.startAutoPlay();
        }

        if (DEBUG) {
            Logger.debug(TAG, "generateNativeViewDynamic end render");
        }
        return adMediaViewGroup;
    }

    /**
     * 设置广告容器大小
     *
     * @param dataBean             广告数据
     * @param mtbAdContentViewGroup 基础的广告单元样式
     */
    private boolean b(AdDataBean dataBean, ViewGroup mtbAdContentViewGroup) {
        // Parses content_base_size into a width and height. When clip_area holds exactly four
        // comma-separated values, it stores the insets on render_info and subtracts the top and
        // bottom insets from the height. It then applies the size as FrameLayout params on the
        // group. Returns true only when params were set; an empty or non-positive size leaves the
        // group's params unchanged and returns false.
        if (DEBUG) {
            Logger.debug(TAG, "set element content size");
        }
        boolean setElementContentSizeSuccess = false;
        if (!TextUtils.isEmpty(dataBean.render_info.content_base_size)) {
            int contentBaseWPx = 0;
            int contentBaseHPx = 0;
            SizeParser contentParser = SizeParser.parse(dataBean.render_info.content_base_size);
            // Both dimensions must be positive; the parsed values are used as-is for the layout
            // size, with no conversion in this method.
            if (contentParser.getWidth() > 0 && contentParser.getHeight() > 0) {
                if (DEBUG) {
                    Logger.debug(TAG, "content_base_size dp size(w*h):" + dataBean.render_info.content_base_size);
                }
                contentBaseWPx = contentParser.getWidth();
                contentBaseHPx = contentParser.getHeight();
                if (DEBUG) {
                    Logger.debug(TAG, "content_base_size px size(w*h):" + contentBaseWPx + "x" + contentBaseHPx);
                }
                // 素材像素大小
                int contentWidth = contentBaseWPx;
                int contentHeight = contentBaseHPx;

                if (DEBUG) {
                    Logger.debug(TAG, "content_base_size px , \nwidth : " +
                            contentWidth + "\nheight : " + contentHeight);
                }

                // 以下是进行裁剪区域的计算
                if (!TextUtils.isEmpty(dataBean.render_info.clip_area)) {
                    //指定裁剪区域
                    String[] clipAreas = dataBean.render_info.clip_area.split(",");
                    // Any other count, for example "10,0,10", skips clipping and keeps the full
                    // height, but the params are still applied below.
                    if (clipAreas.length == 4) {
                        if (DEBUG) {
                            Logger.debug(TAG,
                                    "setElementContentBaseSize clipAreaArr数组正确 ，裁剪不为空" + "，render_info.clip_area : " + dataBean.render_info.clip_area
                                            + "\nlength : " + dataBean.render_info.clip_area.length());
                        }
                        // The string order is top, left, bottom, right, and each value is
                        // converted from dp to px against the group's context.
                        int top = ActivityUtils.parseDpToPx(mtbAdContentViewGroup.getContext(), clipAreas[0]);
                        int left = ActivityUtils.parseDpToPx(mtbAdContentViewGroup.getContext(), clipAreas[1]);
                        int bottom = ActivityUtils.parseDpToPx(mtbAdContentViewGroup.getContext(), clipAreas[2]);
                        int right = ActivityUtils.parseDpToPx(mtbAdContentViewGroup.getContext(), clipAreas[3]);
                        if (DEBUG) {
                            Logger.debug(TAG, "setElementContentBaseSize clipAreaArr数组正确 "
                                    + "\nclipTop : " + top
                                    + "\nclipLeft : " + left
                                    + "\nclipBottom : " + bottom
                                    + "\nclipRight : " + right);
                        }

                        //保存裁剪区域对象
                        dataBean.render_info.clipAreaBean = new ClipAreaBean(top, left, bottom, right);

                        // 宽度不变，高度根据裁剪区域进行更新
                        contentHeight -= top;
                        // Only top and bottom change the height, and the width stays the base
                        // width. Example: base 1080x1920 with a top of 100px and a bottom of 200px
                        // gives 1080x1620.
                        contentHeight -= bottom;
                        if (DEBUG) {
                            Logger.debug(TAG, "setElementContentBaseSize clipAreaArr数组正确 " +
                                    "裁剪后的 content_base_Size height : " + contentHeight);
                        }
                    }

                } else {

                    //未指定裁剪区域
                    if (DEBUG) {
                        Logger.debug(TAG, "setElementContentBaseSize clipAreaArr裁剪对象为空");
                    }

                }
                // Reached with or without a valid clip_area, so a missing or malformed clip area
                // still sizes the group at the unclipped base size.
                FrameLayout.LayoutParams adContainerLp = new FrameLayout.LayoutParams(contentWidth, contentHeight);
                mtbAdContentViewGroup.setLayoutParams(adContainerLp);
                setElementContentSizeSuccess = true;

            } else {
                if (DEBUG) {
                    Logger.debug(TAG, "content_base_size format error!");
                }
                return setElementContentSizeSuccess;
            }
        } else {
            // An empty content_base_size returns false without touching the group's layout params.
            return setElementContentSizeSuccess;

        }
        return setElementContentSizeSuccess;
    }

}
