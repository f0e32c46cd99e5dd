/*
 * Turns touches on an ad element into ad clicks. The constructor parses the content base size and
 * the element's position into pixel arrays. On press and release, onTouch swaps in the highlight
 * or background image when that image is already cached. A release within the touch slop of the
 * press, more than a second after the previous such release, fills macros into the element's link
 * and hands the resulting Uri, the view and the statistics map to the optional OnAdClickListener.
 * It then falls back to AdEventReporter.handleClick when the listener did not take the click, and
 * reports the click tracking URLs. Press data kept in fields and in map is reused at release.
 */
package com.renvozo.business.ads.meitu.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ads.analytics.AdAnalytics;
import ads.analytics.MacroReplaceManager;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.meitu.KitRequest;

import disk.cache.ImageLoadCallback;

import report.AdEventReporter;

import tools.DimensionUtils;
import com.renvozo.debug.Logger;


import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 广告请求入口点击事件的处理监听
 *
 */

public final class EntranceAdViewTouchListener implements View.OnTouchListener {

    private static final String TAG = "EntranceAdViewTouchListener";
    private static final boolean DEBUG = Logger.DEBUG;

    //广告点击监听后，进行点击连接处理和上报逻辑
    private OnAdClickListener mOnAdClickListener;

    // 内容尺寸，以及按下、抬起的坐标
    private int[] locationBase = new int[8];

    //mtb广告位的坐标
    private int[] mAdPosition = new int[2];

    //按下的坐标
    private float mDownX;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, truncated to whole pixels; MOVE and UP
     * measure drift from them.
     */
    private float mDownY;

    // OnAdClickListener.onAdClick 返回 true，广告后续流程交由该监听处理，返回 false，则走本地逻辑
    private boolean mHandled = false;

    /**
     * Supplies link_instructions, position, highlight_img, bg_img and click_tracking_url.
     */
    private AdDataBean.ElementsBean mElementsBean;
    /**
     * Set on every release within the slop, counted or not; a later release within 1000 ms of it
     * is not counted.
     */
    private long mLastClickTime = 0;

    private AdDataBean mMtbAdDataBean;
    private KitRequest mMtbAdRequest;
    private Context mContext;
    private View mAdChildView;
    //广告位需要统计的参数
    private Map<String, String> map = new HashMap<>();
    /**
     * May be null; every use of its cache type falls back to "default".
     */
    private final SyncLoadParams mAdLoadParams;
    /**
     * True only when the load params' DSP name equals "mt_gdt"; it selects location-macro filling
     * with press and release coordinates instead of system-info filling.
     */
    private boolean mIsGdt;
    /**
     * Platform touch slop in px, scaled for the display; a release this far or farther from the
     * press is not counted as a click.
     */
    private final int mTouchSlop;

    /**
     * 加载入口View的点击时间监听
     *
     * @param adChildView    添加的广告View
     * @param mtbAdDataBean  广告数据实体
     * @param mtbAdRequest   广告请求实体
     * @param elementsBean   广告元素数据
     * @param mtbAdLoadParam 广告请求的参数载体
     */
    public EntranceAdViewTouchListener(View adChildView,
                                       final AdDataBean mtbAdDataBean, final KitRequest mtbAdRequest,
                                       final AdDataBean.ElementsBean elementsBean, final SyncLoadParams mtbAdLoadParam) {
        if (DEBUG)
            Logger.d(TAG, "EntranceAdViewTouchListener() called with adChildView = [" + adChildView + "], adDataBean = [" + mtbAdDataBean + "], mtbAdRequest = [" + mtbAdRequest + "], elementsBean = [" + elementsBean + "], adLoadParams = [" + mtbAdLoadParam + "]");
        mContext = adChildView.getContext();
        ViewConfiguration conf = ViewConfiguration.get(mContext);
        mTouchSlop = conf.getScaledTouchSlop();
        mMtbAdDataBean = mtbAdDataBean;
        mMtbAdRequest = mtbAdRequest;
        mElementsBean = elementsBean;
        mAdChildView = adChildView;
        mAdLoadParams = mtbAdLoadParam;
        // elementsBean is dereferenced here, so it must not be null; a null link leaves
        // mInstructionsUri null, and onTouch then consumes every event without acting.
        setInstructionsUri(elementsBean.link_instructions);
        if (mtbAdLoadParam != null && "mt_gdt".equals(mtbAdLoadParam.getDspName())) {
            mIsGdt = true;
        }
        // Relies on mMtbAdDataBean and mElementsBean having been assigned above.
        initBaseLocations();
    }

    /**
     * Fills locationBase slots 0-1 with content_base_size parsed as "WxH", e.g. "320x50" gives 320
     * and 50, and slots 2-3 with the same values converted by dpToPx. Slots 4-7 are filled later
     * by onTouch with press and release points.
     */
    private void initBaseLocations() {
        try {
            String[] contentSize = mMtbAdDataBean.render_info.content_base_size.split("x");
            locationBase[0] = Integer.parseInt(contentSize[0]);
            locationBase[1] = Integer.parseInt(contentSize[1]);
            locationBase[2] = DimensionUtils.dpToPx(GlobalAdConfig.getApplication(),
                    Integer.parseInt(contentSize[0]));
            locationBase[3] = DimensionUtils.dpToPx(GlobalAdConfig.getApplication(),
                    Integer.parseInt(contentSize[1]));
        } catch (Exception e) {
            if (DEBUG)
                Logger.d(TAG, "initMtbBaseLocation contentSize Exception " + e.toString());
            Logger.printStackTrace(e);
            // Any failure, such as a null size or a missing "x" part, sets all four slots to -1.
            locationBase[0] = -1;
            locationBase[1] = -1;
            locationBase[2] = -1;
            locationBase[3] = -1;
        }
        // position is read as "x,y" in dp, e.g. "10,20", and both parts are converted to px.
        try {
            String adPositionId = mElementsBean.position;
            String[] adPositionSplit = adPositionId.split(",");
            if (DEBUG)
                Logger.d(TAG, "initMtbBaseLocation adPositionId.length = " + adPositionSplit.length + " adPositionId = " + Arrays.toString(adPositionSplit));
            mAdPosition[0] = DimensionUtils.dpToPx(GlobalAdConfig.getApplication(), Integer.parseInt(adPositionSplit[0]));
            mAdPosition[1] = DimensionUtils.dpToPx(GlobalAdConfig.getApplication(), Integer.parseInt(adPositionSplit[1]));
        } catch (Exception e) {
            if (DEBUG)
                Logger.d(TAG, "initMtbBaseLocation ERROR Exception " + e.toString());
            Logger.printStackTrace(e);
            // On a null value or a bad part both become -1, which the GDT branches of onTouch
            // check before building coordinates.
            mAdPosition[0] = -1;
            mAdPosition[1] = -1;
        }
    }

    private Uri mInstructionsUri;

    private void setInstructionsUri(String instructions) {
        mInstructionsUri = instructions == null ? null : Uri.parse(instructions);
    }

    /**
     * 设置自定点击回调接口
     *
     * @param onAdClickListener 点击事件监听
     */
    public void setOnAdClickListener(OnAdClickListener onAdClickListener) {
        mOnAdClickListener = onAdClickListener;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // Without a link nothing is done, but returning true still consumes the gesture, so the
        // view's own touch handling does not run.
        if (mInstructionsUri == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // getRaw* values are screen-relative; the int cast drops the fraction before storing
            // in the float fields.
            mDownX = (int) event.getRawX();
            mDownY = (int) event.getRawY();
            // click_coordinate is the press point in dp, formatted "x*y".
            map.put("click_coordinate", DimensionUtils.pxToDp(GlobalAdConfig.getApplication(), mDownX) + "*" + DimensionUtils.pxToDp(GlobalAdConfig.getApplication(), mDownY));
            Integer mInstructionsWidth = locationBase[0];
            Integer mInstructionsHeight = locationBase[1];
            // Raw minus local coordinate gives the view's screen origin, and subtracting the ad
            // position yields the area origin. E.g. raw 500, local 100 and position 200 px leave
            // 200 px, which is then reported in dp.
            int instrucX = DimensionUtils.pxToDp(GlobalAdConfig.getApplication(), mDownX - event.getX() - mAdPosition[0]);//广告内坐标
            int instrucY = DimensionUtils.pxToDp(GlobalAdConfig.getApplication(), mDownY - event.getY() - mAdPosition[1]);
            // ad_area is "x*y*width*height", where width and height are the parsed base size and
            // are -1 if parsing failed.
            map.put("ad_area", instrucX + "*" + instrucY + "*" + mInstructionsWidth + "*" + mInstructionsHeight);
            if (mIsGdt) {
                // Press point offset by the ad position in px, or -1 when the position could not
                // be parsed.
                locationBase[4] = mAdPosition[0] == -1 ? -1 : (int) (event.getX() + mAdPosition[0]);
                locationBase[5] = mAdPosition[1] == -1 ? -1 : (int) (event.getY() + mAdPosition[1]);
                if (DEBUG)
                    Logger.d(TAG, "onTouch mtbBaseDownX " + locationBase[0] + " mtbBaseDownY " + locationBase[1]);
            }
            if (DEBUG)
                Logger.debug(TAG, "MotionEvent.ACTION_DOWN mIsGdt = [" + mIsGdt + "]");
            // The highlight is swapped in only when hasCache reports it cached; a failed load is
            // logged with code 41003.
            if (mElementsBean != null && ImageLoader.hasCache(mElementsBean.highlight_img, mAdLoadParams != null ? mAdLoadParams.getLruType() : "default")) {//有高亮才 触发高亮 点击效果
                if (DEBUG)
                    Logger.debug(TAG, "onTouch MotionEvent.ACTION_DOWN highlight_url : " + mElementsBean.highlight_img);
                ImageLoader.loadImage(mAdChildView,
                        mElementsBean.highlight_img,
                        mAdLoadParams != null ? mAdLoadParams.getLruType() : "default",
                        false,
                        true,
                        new ImageLoadCallback() {
                            @Override
                            public void onLoadFailed(Throwable e, String url) {
                                AdAnalytics.logAdFailed2(mAdLoadParams, 41003);
                            }
                        }
                );
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            //判断是否超出点击范围
            double distance = Math.sqrt(Math.abs((event.getRawX() - mDownX) * (event.getRawX() - mDownX) +
                    (event.getRawY() - mDownY) * (event.getRawY() - mDownY)));
            // Returning false leaves this event unconsumed; mDownX and mDownY are unchanged, so UP
            // still measures from the press.
            if (distance > mTouchSlop) {
                return false;
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (DEBUG)
                Logger.debug(TAG, "MotionEvent.ACTION_UP");
            // 抬起时若背景图已缓存，则恢复背景图
            if (mElementsBean != null && ImageLoader.hasCache(mElementsBean.bg_img, mAdLoadParams != null ? mAdLoadParams.getLruType() : "default")) {
                if (DEBUG)
                    Logger.debug(TAG, "onTouch MotionEvent.ACTION_DOWN bgImg_url : " + mElementsBean.bg_img);
                // Restores the background image on release when it is cached; a failed load logs
                // code 41003.
                ImageLoader.loadImage(mAdChildView,
                        mElementsBean.bg_img,
                        mAdLoadParams != null ? mAdLoadParams.getLruType() : "default",
                        false,
                        true,
                        new ImageLoadCallback() {
                            @Override
                            public void onLoadFailed(Throwable e, String url) {
                                AdAnalytics.logAdFailed2(mAdLoadParams, 41003);
                            }
                        }
                );

            }
            //判断是否超出点击范围
            double distance = Math.sqrt(Math.abs((event.getRawX() - mDownX) * (event.getRawX() - mDownX) +
                    (event.getRawY() - mDownY) * (event.getRawY() - mDownY)));


            // Only a release closer than the slop counts. E.g. with a 16 px slop, a 10 px drift
            // passes and a 20 px drift does not.
            if (distance < mTouchSlop) {
                long currentTimeMillis = System.currentTimeMillis();
                // Releases within 1000 ms of the previous qualifying release are skipped.
                // mLastClickTime is reset either way below, so rapid taps keep pushing the window
                // forward.
                if (currentTimeMillis - mLastClickTime > 1000) {

                    if (DEBUG)
                        Logger.d(TAG, "click event validate mIsGdt = [" + mIsGdt + "], mOnAdClickListener = [" + mOnAdClickListener + "]");
                    if (mOnAdClickListener != null) {
                        if (mIsGdt) {
                            // Completes slots 6-7 with the release point, so replaceLocationMacros
                            // gets size, press and release together.
                            locationBase[6] = mAdPosition[0] == -1 ? -1 : (int) (event.getX() + mAdPosition[0]);
                            locationBase[7] = mAdPosition[1] == -1 ? -1 : (int) (event.getY() + mAdPosition[1]);

                            // Rebuilt from the unmodified link_instructions on each click rather
                            // than from the previous Uri, so macros are filled fresh every time.
                            mInstructionsUri = Uri.parse(MacroReplaceManager.replaceLocationMacros(mElementsBean.link_instructions,
                                    locationBase));
                        } else {
                            long start = System.currentTimeMillis();
                            if (DEBUG)
                                Logger.d(TAG, "is not gdt need replace system info" +
                                        " mInstructionsUri = [" + mInstructionsUri + "]" +
                                        " system time = " + start);
                            // Non-GDT links get system-info macros filled instead of coordinates.
                            mInstructionsUri = Uri.parse(MacroReplaceManager.replaceSystemInfo2(mElementsBean.link_instructions));
                            if (DEBUG)
                                Logger.logElapsed(TAG, "is not gdt need replace system info" +
                                        " replaced mInstructionsUri = [" + mInstructionsUri + "]" +
                                        "  use time =    ", start);
                        }

                        // The listener's answer stays in mHandled for later clicks. With no
                        // listener, mHandled keeps its last value, which starts as false.
                        mHandled = mOnAdClickListener.onAdClick(mContext, mInstructionsUri, view, map);
                    }

                    // 监听未处理时，走本地逻辑处理
                    if (!"2".equals(mMtbAdRequest.getRequestType()) && !mHandled) {
                        // Local handling runs only when the request type is not "2" and the
                        // listener did not claim the click; it gets the same Uri and map.
                        AdEventReporter.handleClick(mInstructionsUri, mMtbAdDataBean, mMtbAdRequest, mAdLoadParams, map);
                    }
                    // Tracking URLs are reported on every counted click, whether or not the
                    // listener handled it.
                    if (mElementsBean != null) {
                        if (DEBUG)
                            Logger.d(TAG, "onTouch 点击上报");
                        // 上报点击监测链接
                        AdEventReporter.reportUrls(mElementsBean.click_tracking_url, mAdLoadParams, 1);
                    }
                } else {
                    if (DEBUG)
                        Logger.d(TAG, "PlayerView 点击事件未生效，点击间隔太短");
                }
                // Updated for throttled releases too, so a steady stream of taps under a second
                // apart never counts again.
                mLastClickTime = currentTimeMillis;
            }
        }

        // DOWN, UP and moves within the slop are all consumed.
        return true;
    }


    /**
     * Return true to take over the click, or false to let the local handleClick path run; the map
     * holds click_coordinate and ad_area.
     */
    public interface OnAdClickListener {
        boolean onAdClick(Context context, Uri uri, View view, Map<String, String> hashMap);
    }


}
