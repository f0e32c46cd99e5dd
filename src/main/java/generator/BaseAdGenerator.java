/*
 * Drives the rendering of one ad response into an ad container: it wraps the ad in a padded frame,
 * sets the frame's colour and the container's background image, builds the content view, adapts
 * it, then displays it. The methods share state through fields. generatorPaddingFrame2 creates
 * paddingFrame, which initPaddingFrameBackground2, adjustAdView2 and displayAdView2 later use.
 * initAdBackground2 may leave a backgroundCallback that generatorContentView2 passes on, and the
 * contentView it builds is what adjustAdView2 adapts. Each failure step calls onGeneratorFail and
 * onAdLoadFail; success is split between content generation and the adjustment callback.
 */
package generator;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ad.adjustment.AdAdjustmentGenerator;
import com.renvozo.business.ads.core.feature.feedback.model.FeedbackItemModel;
import feedback2.FeedbackDialog;
import ad.adjustment.ContentViewGenerator;
import statistics.ShowStatistics;
import recorder.ShowSuccessRecorder;
import ads.analytics.AdAnalytics;
import ads.analytics.AdReporter;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.MtbDefaultCallback;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.core.utils.SplashImageHelper;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.widget.PaddingFrameLayout;
import display.AdViewDisplayer;
import disk.cache.ImageLoadCallback;
import com.renvozo.util.ActivityUtils;
import logging.Logger2;
import callback.BackgroundCallback;
import leak.LeakData;
import leak.LeakManager;
import parser.PaddingParser;
import parser.SizeParser;
import display.DensityUtils;

/**
 * 广告生成基类
 *
 * @see #getDspName2(KitRequest)
 * @see #showSuccessDefaultUi()
 * @see #onAdLoadFail()
 * @see #generatorBackground()
 * @see #onGeneratorFail()
 * @see #initAdSize2()
 * @see #generatorContentView2()
 * @see #generatorPaddingFrame2()
 * @see #adjustAdView2()
 * @see #displayAdView2()
 * @see #showDefaultUi(MtbDefaultCallback, String)
 * @see #initPaddingFrameBackground2()
 * @see #onAdLoadSuccess()
 */
public abstract class BaseAdGenerator extends BaseGenerator {
    /**
     * Read once when the class loads; all logging in this class and the leak records are guarded
     * by it.
     */
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 显示此次广告的根布局
     */
    protected ViewGroup displayParent;
    /**
     * adjustment_padding处理的布局
     */
    protected PaddingFrameLayout paddingFrame;
    /**
     * 后台请求回来的广告
     */
    protected ViewGroup contentView;
    /**
     * 异步生成背景的回调
     */
    protected BackgroundCallback backgroundCallback;
    /**
     * 容器预设高度，与isWrapContentSize有关
     */
    protected int preHeight;

    /**
     * Supplies the DSP class name, the DSP name and the ad load callback that is told of success
     * or failure.
     */
    protected KitRequest kitRequest;
    /**
     * Source of the sync load params, idea id, ad position id and image cache key used by every
     * stage.
     */
    protected DspRender dspRender;

    /**
     * A new instance is created on each generatorContentView2 call and kept only as a reference.
     */
    private ContentViewGenerator contentGenerator;
    /**
     * Replaced by a new instance on each adjustAdView2 call.
     */
    private AdAdjustmentGenerator adjustGenerator;

    /**
     * Neither argument is checked for null here, although later stages call dspRender methods
     * directly.
     */
    public BaseAdGenerator(KitRequest kitRequest, DspRender dspRender) {
        this.kitRequest = kitRequest;
        this.dspRender = dspRender;
    }

    /**
     * Returns "" for a null request. Two specific DSP class names are mapped to fixed short names;
     * any other request reports its own DSP name.
     */
    public static String getDspName2(KitRequest request) {
        if (DEBUG) {
            Logger2.debug("BaseAdGenerator", "getDspName() called with mKitRequest = [" + request + "]");
        }
        if (request == null) {
            return "";
        }
        if ("com.renvozo.business.ads.core.cpm.custom.Custom".equals(request.getDspClassName())) {
            return "custom_mtdz";
        }
        if ("com.renvozo.business.ads.meitu.Meitu".equals(request.getDspClassName())) {
            return "meitu";
        }
        return request.getDspName();
    }

    /**
     * Makes the container visible before checking for a default callback, so the layout is shown
     * even when there is no callback to notify.
     */
    @SuppressWarnings("unchecked")
    private void showSuccessDefaultUi() {
        MtbBaseLayout layout = mtbBaseLayout;
        // The container's context is cast to Activity, so it must be an Activity or the cast
        // throws.
        MtbDefaultCallback mtbDefaultCallback = layout.getDefaultCallback((Activity) layout.getContext());
        if (layout.getVisibility() != View.VISIBLE) {
            layout.setVisibility(View.VISIBLE);
        }
        if (mtbDefaultCallback == null) {
            return;
        }
        String dspName = getDspName2(kitRequest);
        if (DEBUG) {
            Logger2.debug("BaseAdGenerator", "onGeneratorSuccess, 美图广告渲染回调 showDefaultUi dspName : " + dspName + " mKitRequest = [" + kitRequest + "]");
        }
        // Delegates so that subclasses can override how the success default UI is reported.
        showDefaultUi(mtbDefaultCallback, dspName);
    }

    /**
     * 回调渲染成功
     */
    private void onAdLoadSuccess() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.info("BaseAdGenerator", "[generator] onAdLoadCallbackSuccess 回调");
        }
        // Fires only when both the request and its load callback exist; otherwise the success is
        // only logged in debug builds.
        if (kitRequest != null && kitRequest.getAdLoadCallback() != null) {
            if (isDebug) {
                Logger2.info("BaseAdGenerator", "[generator] onGeneratorSuccess， 回调getAdLoadCallback().adLoadSuccess");
            }
            kitRequest.getAdLoadCallback().adLoadSuccess();
        } else {
            if (isDebug) {
                Logger2.info("BaseAdGenerator", "[generator] onAdLoadCallbackSuccess 回调，但是 mKitRequest is null : " + (kitRequest == null));
            }
        }
    }

    /**
     * 对当前广告进行适配
     */
    @Override
    protected void adjustAdView2() {
        if (DEBUG) {
            Logger2.debug("BaseAdGenerator", "adjustAdView() called");
        }
        // Adjustment needs contentView and paddingFrame from the earlier stages; both are passed
        // to the adjuster together with the container's ad config id.
        adjustGenerator = new AdAdjustmentGenerator(kitRequest, dspRender.getSyncLoadParams());
        adjustGenerator.startAdjustment(adDataBean, paddingFrame, contentView, mtbBaseLayout.getAdConfigId(), new AdAdjustmentGenerator.AdjustmentCallback() {
            @Override
            public void onAdjustmentDone() {
                /*
                 * 适配成功的回调处理
                 */
                if (DEBUG) {
                    Logger2.warn("BaseAdGenerator", "generator adjustment onAdjustSuccess， 适配成功 mMtbBaseLayout.getAdConfigId() + " + mtbBaseLayout.getAdConfigId());
                }
                //加载成功
                if (generatorCallback != null) {
                    // The generator callback only hears of success here, after adjustment, not
                    // when the content view is built.
                    generatorCallback.onGeneratorSuccess();
                }
                // The false argument marks a successful render; the failure branch reports the
                // same event with true.
                ShowStatistics.reportRender(dspRender, false);
                // render_info is read without a null check, so it must be present once adjustment
                // has succeeded.
                final AdDataBean.FeedBackBean fb = adDataBean.render_info.feedback;
                if (fb != null && fb.display) {
                    ImageView imageView = new ImageView(mtbBaseLayout.getContext());
                    imageView.setImageResource(R.drawable.feed_back);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    int[] imageSizes = AdDataBean.FeedBackBean.parseSize(fb.image_size);
                    int[] touchSizes = AdDataBean.FeedBackBean.parseSize(fb.touch_size);
                    // Defaults in dp: a 23x23 touch area around a 17x17 icon, which leaves a 6 dp
                    // offset on each axis.
                    int touchSize_w = 23;
                    int touchSize_h = 23;
                    int imageSize_w = 17;
                    int imageSize_h = 17;
                    int offset_w, offset_h;

                    // parseSize results are used only when non-null, and only their first two
                    // entries; a negative entry falls back to the default. For example, touch [30,
                    // -1] and image [20, 20] give touch 30x23 and image 20x20.
                    if (touchSizes != null) {
                        touchSize_w = touchSizes[0] < 0 ? 23 : touchSizes[0];
                        touchSize_h = touchSizes[1] < 0 ? 23 : touchSizes[1];
                    }
                    if (imageSizes != null) {
                        imageSize_w = imageSizes[0] < 0 ? 17 : imageSizes[0];
                        imageSize_h = imageSizes[1] < 0 ? 17 : imageSizes[1];
                    }
                    // The offset is how much larger the touch area is than the icon; with the
                    // example above it is 10 and 3. If the icon is larger than the touch area the
                    // offset is clamped to 0.
                    offset_w = touchSize_w - imageSize_w;
                    offset_h = touchSize_h - imageSize_h;
                    offset_w = offset_w < 0 ? 0 : offset_w;
                    offset_h = offset_h < 0 ? 0 : offset_h;

                    // The view is sized to the full touch area and pinned to the right edge of the
                    // padding frame.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            DensityUtils.dpToPx(touchSize_w), DensityUtils.dpToPx(touchSize_h));
                    layoutParams.gravity = Gravity.RIGHT;
                    paddingFrame.addView(imageView, layoutParams);
                    // Padding on the left and bottom only pushes the FIT_XY icon into the
                    // top-right corner of its touch area, so the icon shows at image size while
                    // the tap target keeps touch size.
                    imageView.setPadding(DensityUtils.dpToPx(offset_w), 0, 0, DensityUtils.dpToPx(offset_h));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click always logs the close click and opens the feedback dialog;
                            // the close callback and close impression report follow only if the
                            // container has a close callback.
                            SyncLoadParams params = dspRender.getSyncLoadParams();
                            AdAnalytics.logCloseClick(params, fb.event_id, fb.event_type);
                            showFeedbackDialog(mtbBaseLayout.getContext(), fb.getFeedbackItemModels(), dspRender.getSyncLoadParams());
                            if (mtbBaseLayout.getMtbCloseCallback() != null) {
                                mtbBaseLayout.getMtbCloseCallback().onCloseClick(v);
                                if (dspRender != null)
                                    AdReporter.reportViewImpressionClose2(
                                            dspRender.getSyncLoadParams());
                            }
                        }
                    });
                }

            }

            @Override
            public void onAdjustmentFailed() {
                // 适配失败，直接回调渲染失败，视为失败
                if (DEBUG) {
                    Logger2.error("BaseAdGenerator", "generator adjustment onAdjustFailed !!! 回调渲染失败 mMtbBaseLayout.getAdConfigId() + " + mtbBaseLayout.getAdConfigId());
                }
                // When content generation already reported success, this path still sends the
                // failure notices, so the load callback can see adLoadSuccess followed by
                // adLoadFail.
                onGeneratorFail();
                onAdLoadFail();
                ShowStatistics.reportRender(dspRender, true);
            }
        });
    }

    /**
     * 展示渲染
     */
    @Override
    protected void displayAdView2() {
        if (DEBUG) {
            Logger2.debug("BaseAdGenerator", "displayAdView() called");
        }
        // displayParent is not assigned in this class; when nothing sets it, the padding frame
        // itself is what gets displayed.
        if (displayParent != null) {
            AdViewDisplayer.display(mtbBaseLayout, displayParent, dspRender);
        } else {
            AdViewDisplayer.display(mtbBaseLayout, paddingFrame, dspRender);
        }
    }

    /**
     * 生成广告内容view
     *
     * @return 生成是否成功
     */
    @Override
    protected boolean generatorContentView2() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "generatorContentView() called");
        }
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "MtbBaseLayout.getHeight mAnimator after" + mtbBaseLayout.getHeight());
        }
        contentGenerator = new ContentViewGenerator(kitRequest, dspRender.getSyncLoadParams());
        // The background callback is non-null only for ads containing video, letting the content
        // generator trigger the background later.
        contentView = contentGenerator.generateNativeViewDynamic(adDataBean, mtbBaseLayout, backgroundCallback);
        // A null view ends the flow: failure is reported to both the default UI callback and the
        // load callback, and false tells the caller to stop.
        if (contentView == null) {
            onGeneratorFail();
            onAdLoadFail();
            return false;
        }
        if (isDebug) {
            Logger2.warn("BaseAdGenerator", "generator onAdjustSuccess， 回调渲染成功 mMtbBaseLayout.getAdConfigId() + " + mtbBaseLayout.getAdConfigId());
        }
        // Success is reported before adjustment runs; the generator callback is notified only
        // after adjustment completes.
        onGeneratorSuccess();
        onAdLoadSuccess();
        return true;
    }

    /**
     * 生成{@link PaddingFrameLayout}
     */
    @Override
    protected void generatorPaddingFrame2() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "generatorPaddingFrame() called");
        }
        // Starts as match-parent on both axes; it keeps that size unless the adaptive branch below
        // replaces it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (adDataBean != null && adDataBean.render_info != null) {
            AdDataBean.RenderInfoBean initResult = adDataBean.render_info;
            // Left and right margins both take the parser's horizontal value, so the frame is
            // always inset evenly on both sides.
            PaddingParser paddingParser = PaddingParser.parse(initResult.adjustment_padding);
            int paddingTop = paddingParser.getTop();
            int paddingRight = paddingParser.getHorizontal();
            int paddingBottom = paddingParser.getBottom();
            int paddingLeft = paddingParser.getHorizontal();
            if (isDebug) {
                Logger2.debug("BaseAdGenerator", "[BaseAdGenerator] generatorPaddingFrame(): paddingParser = " + paddingParser);
            }
            layoutParams.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);
            // In wrap-content mode the container is emptied and the frame is resized from the ad's
            // preferred size; otherwise preHeight copies the container's own layout height, which
            // may be a MATCH_PARENT or WRAP_CONTENT constant.
            if (mtbBaseLayout != null && mtbBaseLayout.isWrapContentSize()) {
                //SDK容器已经设置adaptive为true，重新布局
                mtbBaseLayout.removeAllViews();
                String adaptiveSize = adDataBean.render_info.preferred_ad_size;
                String containerSize = (ActivityUtils.getScreenSize(mtbBaseLayout.getContext()));
                SizeParser adSizeParser = SizeParser.parse(adaptiveSize);
                if (isDebug) {
                    Logger2.debug("BaseAdGenerator", "adDataBean.render_info.preferred_ad_size " + adDataBean.render_info.preferred_ad_size + adSizeParser);
                }
                SizeParser parent = SizeParser.parse(containerSize);
                if (isDebug) {
                    Logger2.debug("BaseAdGenerator", "[BaseAdGenerator] generatorPaddingFrame(): screenSizeParser = " + parent);
                }
                // Only the preferred size's aspect ratio is used, so its units do not matter; a
                // non-positive width or height keeps match-parent and leaves preHeight unchanged.
                if (adSizeParser.getWidth() > 0 && adSizeParser.getHeight() > 0) {
                    int initAdWidthDp = adSizeParser.getWidth();
                    float initAdRatio = (float) adSizeParser.getHeight() / (float) initAdWidthDp;
                    // 宽度为屏幕宽度减去左右margin，高度按广告宽高比例计算
                    layoutParams.width = parent.getWidth() - layoutParams.leftMargin - layoutParams.rightMargin;
                    // Example: a 320x50 ad has ratio 0.15625; on a 1080-wide screen with 20 px
                    // margins the width is 1040 and the height is round(162.5) = 163.
                    layoutParams.height = Math.round(layoutParams.width * initAdRatio);
                    // 容器高度按屏幕宽度和广告宽高比例计算
                    preHeight = Math.round(parent.getWidth() * initAdRatio);
                }
            } else if (mtbBaseLayout != null && mtbBaseLayout.getLayoutParams() != null) {
                preHeight = mtbBaseLayout.getLayoutParams().height;
                if (isDebug) {
                    Logger2.debug("BaseAdGenerator", "not adaptive preHeight:" + preHeight);
                }
            }
        }

        // Created after the size logic so the frame always exists, even when render_info is
        // missing and only match-parent params apply.
        paddingFrame = new PaddingFrameLayout(mtbBaseLayout.getContext());
        paddingFrame.setLayoutParams(layoutParams);
    }

    /**
     * 初始化广告背景
     *
     * @return true：表示初始化广告背景成功；false：表示初始化广告背景失败
     */
    @Override
    protected boolean initAdBackground2() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "initAdBackground() called");
        }
        // Video ads defer the background to a callback handed to the content generator, and this
        // method returns true without building it yet; other ads build it now and abort on
        // failure.
        if (AdDataBean.isContainsVideo(adDataBean)) {
            backgroundCallback = new BackgroundCallback() {
                @Override
                public void generateBackground() {
                    if (DEBUG) {
                        Logger2.info("BaseAdGenerator", "asyn generatorBackground");
                    }
                    // The result of the deferred call is not checked, so it cannot report a
                    // failure through this path.
                    generatorBackground();
                }
            };
        } else {
            if (isDebug) {
                Logger2.info("BaseAdGenerator", "generatorBackground");
            }
            if (!generatorBackground()) {
                onGeneratorFail();
                onAdLoadFail();
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化广告尺寸
     */
    @Override
    protected boolean initAdSize2() {
        if (DEBUG) {
            Logger2.debug("BaseAdGenerator", "initAdSize() called");
        }
        // Performs no sizing and never fails, so the flow always continues past this stage.
        return true;
    }

    @Override
    protected void initPaddingFrameBackground2() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "initPaddingFrameBackground() called");
        }
        if (adDataBean != null && adDataBean.render_info != null) {
            AdDataBean.RenderInfoBean initResult = adDataBean.render_info;
            // Requires paddingFrame to exist already. If render_info is missing, the frame keeps
            // whatever background it already has.
            int backgroundColor = ActivityUtils.parseColor(initResult.background_color);
            if (isDebug) {
                Logger2.info("BaseAdGenerator", "backgroundColor : " + backgroundColor);
            }
            // -4352 表示没有设置背景色
            if (backgroundColor != -4352) {
                if (isDebug) {
                    Logger2.info("BaseAdGenerator", "adDataBean.render_info.background_color not empty backgroundColor : " + backgroundColor);
                }
                paddingFrame.setBackgroundColor(backgroundColor);
            } else {
                if (isDebug) {
                    Logger2.info("BaseAdGenerator", "adDataBean.render_info.background_color is empty Color.TRANSPARENT backgroundColor : " + backgroundColor);
                }
                // Setting transparent explicitly lets the container's background show through the
                // padded frame.
                paddingFrame.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * 生成广告背景
     *
     * @return 返回背景生成是否成功
     */
    protected boolean generatorBackground() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "generatorBackground");
        }
        // No background URL is not an error: the method falls through and returns true without
        // touching the container.
        if (adDataBean != null && adDataBean.render_info != null &&
                !TextUtils.isEmpty(adDataBean.render_info.background)) {
            if (isDebug) {
                Logger2.debug("BaseAdGenerator", "start to set background");
            }
            String backgroundUrl = adDataBean.render_info.background;
            // A drawable kept in the splash helper is used once and then removed, so the same URL
            // will not be reused from it.
            Drawable drawable = SplashImageHelper.getInstance().get(backgroundUrl);
            //如果SplashImageHelper中有背景图，直接取出设置到容器中
            if (drawable != null) {
                mtbBaseLayout.setBackgroundDrawable(drawable);
                SplashImageHelper.getInstance().remove(backgroundUrl);
                return true;
            }
            // Only cached images are used; an uncached URL is logged as a failure with code 41003
            // and false is returned without loading it.
            if (!ImageLoader.isCached(backgroundUrl, dspRender.getCacheKey())) {
                AdAnalytics.logAdFailed2(dspRender.getSyncLoadParams(), 41003);
                if (isDebug) {
                    Logger2.debug("BaseAdGenerator", "generatorBackground error，resource was not cached :" + backgroundUrl);
                }
                return false;
            }
            if (isDebug) {
                Logger2.debug("BaseAdGenerator", "generatorBackground 加载图片渲染背景");
            }
            // The returned flag comes straight from the loader; a failure reported later through
            // the callback is only logged with the same code and does not change this return
            // value.
            boolean isSuccess = ImageLoader.loadImage(
                    mtbBaseLayout, backgroundUrl, dspRender.getCacheKey(), false, true,
                    new ImageLoadCallback() {
                        @Override
                        public void onLoadFailed(Throwable exception,
                                                 String notice) {// 加载失败
                            AdAnalytics.logAdFailed2(dspRender.getSyncLoadParams(), 41003);
                        }

                    });
            if (isDebug) {
                Logger2.debug("BaseAdGenerator", "generatorBackground isSuccess:" + isSuccess + ",backgroundUrl:" + backgroundUrl);
            }
            return isSuccess;

        }
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "generatorBackground 没有background信息, 不设置容器背景");
        }
        return true;
    }

    /** Opens the creative's feedback list (the close button's dialog). */
    private static void showFeedbackDialog(android.content.Context context, java.util.List<FeedbackItemModel> items,
                                           SyncLoadParams params) {
        // Builds a new dialog on every click using the items from the ad's feedback data and the
        // current load params.
        new FeedbackDialog.FeedbackDialogBuilder(context).setItems(items).setSyncLoadParams(params).build().show();
    }

    /**
     * DSP没有成功渲染，流程异常，回调失败消息
     */
    protected void onAdLoadFail() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.warn("BaseAdGenerator", "[generator] onAdLoadCallbackFail 回调");
        }
        if (kitRequest != null && kitRequest.getAdLoadCallback() != null) {
            if (isDebug) {
                Logger2.warn("BaseAdGenerator", "[generator] onGeneratorFail， 回调getAdLoadCallback().adLoadFail");
            }
            // The message stays null when there is no container to resolve the string resource
            // from; the error code is always 0.
            String msg = null;
            if (mtbBaseLayout != null) {
                msg = ActivityUtils.getString(mtbBaseLayout.getContext(), R.string.mtb_request_fail);
            }
            kitRequest.getAdLoadCallback().adLoadFail(0, msg);
        } else {
            if (isDebug) {
                Logger2.warn("BaseAdGenerator", "[generator] onAdLoadCallbackFail 回调，但是 mKitRequest is null : " + (kitRequest == null));
            }
        }
    }

    /**
     * 生成流程异常处理,通知外部渲染回调
     */
    @SuppressWarnings("unchecked")
    protected void onGeneratorFail() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "onGeneratorFail");
        }
        MtbBaseLayout layout = mtbBaseLayout;
        // Assumes a non-null container whose context is an Activity, as in showSuccessDefaultUi.
        MtbDefaultCallback mtbDefaultCallback = layout.getDefaultCallback((Activity) layout.getContext());
        if (mtbDefaultCallback != null) {
            String dspName = getDspName2(kitRequest);
            // Without a render, the idea id falls back to "" and the position id to "-1".
            String ideaId = dspRender != null ? dspRender.getIdeaId() : "";
            String adPositionId = dspRender != null ? dspRender.getAdPositionId() : "-1";
            if (isDebug) {
                Logger2.debug("BaseAdGenerator", "onGeneratorFailure adPositionId = [" + adPositionId + "] ideaId = [" + ideaId + "] dspName = [" + dspName + "]");
            }
            if (isDebug) {
                LeakData leakData = new LeakData(System.currentTimeMillis(), adPositionId, "render_end", GlobalAdConfig.getApplication().getString(R.string.mtb_render_end));
                LeakManager.records.add(leakData);
            }
            // Reports failure with the flag set to true and both size values 0, unlike
            // showDefaultUi, which passes false and preHeight.
            mtbDefaultCallback.showDefaultUi(adPositionId, true, dspName, ideaId, 0, 0);
        }
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "onGeneratorFail, 美图广告渲染回调， mMtbDspRender : " + dspRender + "\n params : " + (dspRender == null ? null : dspRender.getSyncLoadParams()));
        }
        // A failed show is recorded only when the feature switch is on for this ad position.
        if (dspRender != null && dspRender.getSyncLoadParams() != null && FeatureSwitch.isEnabled(dspRender.getSyncLoadParams().getAdPositionId())) {
            // 业务回调失败，说明渲染失败，记录一次渲染失败
            if (isDebug) {
                Logger2.debug("BaseAdGenerator", "onGeneratorFail, 美图广告渲染回调， 开屏展示失败，记录 recordShowSuccess(false)");
            }
            ShowSuccessRecorder.getInstance().recordShowSuccess(false);
        }
        // Runs last, after the default UI and the recorder have been updated.
        if (generatorCallback != null) {
            generatorCallback.onGeneratorFail();
        }
    }

    /**
     * 生成流程正常处理,通知外部渲染回调
     */
    protected void onGeneratorSuccess() {
        boolean isDebug = DEBUG;
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "onGeneratorSuccess");
        }
        // Does not notify generatorCallback; that call is made only when adjustment finishes.
        showSuccessDefaultUi();
        if (isDebug) {
            Logger2.debug("BaseAdGenerator", "onGeneratorSuccess, 美图广告渲染回调， mMtbDspRender : " + dspRender + "\n params : " + (dspRender == null ? null : dspRender.getSyncLoadParams()));
        }

        // Mirrors the failure path: a successful show is recorded only when the feature switch is
        // on for the ad position.
        if (dspRender != null && dspRender.getSyncLoadParams() != null && FeatureSwitch.isEnabled(dspRender.getSyncLoadParams().getAdPositionId())) {
            // 业务回调成功，说明渲染成功，记录一次渲染成功
            if (isDebug) {
                Logger2.debug("BaseAdGenerator", "onGeneratorSuccess, 美图广告渲染回调， 开屏展示成功，记录 recordShowSuccess(true)");
            }
            ShowSuccessRecorder.getInstance().recordShowSuccess(true);
        }
    }

    protected void showDefaultUi(MtbDefaultCallback mtbDefaultCallback, String dspName) {
        // Uses the same fallbacks as onGeneratorFail: "" for the idea id and "-1" for the position
        // when there is no render.
        String ideaId = dspRender != null ? dspRender.getIdeaId() : "";
        String adPositionId = dspRender != null ? dspRender.getAdPositionId() : "-1";
        if (DEBUG) {
            LeakData leakData = new LeakData(System.currentTimeMillis(), adPositionId, "render_end", GlobalAdConfig.getApplication().getString(R.string.mtb_render_end));
            LeakManager.records.add(leakData);
        }
        // preHeight is passed for both size values, so it must already be set by
        // generatorPaddingFrame2; otherwise its default of 0 is reported.
        mtbDefaultCallback.showDefaultUi(adPositionId, false, dspName, ideaId, preHeight, preHeight);
    }

}
