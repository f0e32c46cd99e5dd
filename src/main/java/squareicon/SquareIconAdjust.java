/*
 * Fits an ad's icon ImageView into its MtbBaseLayout by scaling it until it covers the container,
 * centring it, and then mounting it. render takes the cached icon view from the holder and passes
 * it to adjustIconView, which waits for a layout pass through post before it reads the container's
 * size. applyAdjustedIcon then sizes the image, wraps the holder's parent view in a FrameLayout
 * (adding a logo when asked) and attaches it, ending with onBindEnd. When there is no cached view
 * or sizing fails, the listener gets onBindStart instead. render sets the context, holder and
 * listener fields, which the posted runnable and notifyFail read later.
 */
package squareicon;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.view.DfpIconLogo;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import ads.analytics.AdAnalytics;
import display.AdViewDisplayer;
import logging.Logger2;
import presenter.AdInfo2;
import presenter.AdRenderer;
import presenter.PresenterListener;
import presenter.PresenterViewHolder;

public class SquareIconAdjust implements AdRenderer {
    private static final boolean debug = Logger2.DEBUG;

    private  AdDataBean adData;
    private  AdInfo2 adContext;
    /**
     * Reset on each adjustIconView call and set by the first runnable that applies the icon, so
     * runnables queued by back-to-back calls apply it only once.
     */
    private  boolean adjustmentDone = false;
    private  PresenterListener callback;
    private PresenterViewHolder viewHolder;


    @Override
    public void render(AdInfo2 adContext, PresenterViewHolder holder, PresenterListener listener) {
        this.adContext = adContext;
        this.viewHolder = holder;
        this.callback = listener;
        // A missing or unrenderable parent ad ends the call without any listener callback.
        DspRender dspRender=adContext.getParentAd();
        if (dspRender != null && dspRender.getAdDataBean()!= null ) {
            adData = dspRender.getAdDataBean();
        }
        if(dspRender == null || !dspRender.isRenderable()){
            return;
        }

        SparseArray<View> viewCache=holder.getViewCache();
        if(viewCache==null){
            listener.onBindStart(holder, adContext.getParentAd());
            return;
        }
        // The view at index 0 of the cache is taken as the icon; the posted runnable casts it to
        // ImageView.
        View resultView=viewCache.get(0);
        if(resultView!=null){
            adjustIconView(dspRender.getMtbBaseLayout(),resultView);
        }else{
            listener.onBindStart(holder, adContext.getParentAd());
        }

    }


    private void adjustIconView(final MtbBaseLayout layout, final View view) {
        adjustmentDone = false;
        //解决view的visibility=GONE(8)，则Runnable获取不到width和height的问题。
        if (layout.getVisibility() == View.GONE) {
            if (debug) {
                Logger2.info("SquareIconAdjust", "[adjustmentIconView] base is GONE, set INVISIBLE.");
            }
            // INVISIBLE views still take part in layout, so the runnable can read a real size; the
            // layout becomes VISIBLE only when the icon is applied.
            layout.setVisibility(View.INVISIBLE);
        }

        layout.post(new Runnable() {
            @Override
            public void run() {
                if (debug) {
                    Logger2.debug("SquareIconAdjust", "[adjustmentIconView] post Runnable, baseLayout getHeight:"
                            + layout.getHeight() + ",  getWidth:"
                            + layout.getWidth());
                }

                // A 0×0 measured size falls back to the layout params. If either param is non-zero
                // the icon is still applied; if both are zero, failure code 41005 is logged and
                // the listener is told.
                if ((layout.getHeight() == 0) && (layout.getWidth() == 0)) {
                    int height = layout.getLayoutParams().height;
                    int width = layout.getLayoutParams().width;
                    if (debug) {
                        Logger2.warn("SquareIconAdjust", "[adjustmentIconView] post Runnable, use params :\n"
                                + "params height : " + height + "\n"
                                + "params width  : " + width);
                    }
                    if ((height != 0) || (width != 0)) {
                        if (debug) {
                            Logger2.debug("SquareIconAdjust", "[adjustmentIconView] run post, isDoneAdjustment : " + adjustmentDone);
                        }
                        if (!adjustmentDone) {
                            adjustmentDone = true;
                            applyAdjustedIcon(layout, (ImageView) view);
                        }
                    } else {
                        if (debug) {
                            Logger2.warn("SquareIconAdjust", "[adjustmentIconView] params width height is 0, call onGeneratorFail().");
                        }
                        if (adContext!=null && adContext.getParentAd() != null) {
                            AdAnalytics.logAdFailed2(adContext.getParentAd().getAdLoadParams(), 41005);
                        }
                        notifyFail();
                    }
                } else {
                    if (debug) {
                        Logger2.debug("SquareIconAdjust", "[adjustmentIconView] run post, isDoneAdjustment : " + adjustmentDone);
                    }
                    // Normal path: the container has a measured size.
                    if (!adjustmentDone) {
                        adjustmentDone = true;
                        applyAdjustedIcon(layout, (ImageView) view);
                    }

                }
            }
        });
    }


    private  void applyAdjustedIcon(MtbBaseLayout mtbBaseLayout, ImageView iconImageView) {
        Context context = mtbBaseLayout.getContext();
        // Sizing happens before anything is mounted, and a false result skips mounting and reports
        // failure.
        boolean isAdjustmentSuccess = adjustForCenterCrop(mtbBaseLayout, iconImageView);

        if(debug) {
            Logger2.info("SquareIconAdjust", "[adjustmentCallback] SquareIconAdjust isAdjustmentSuccess : "
                    + isAdjustmentSuccess);
        }
        if (isAdjustmentSuccess) {

            FrameLayout frameLayout = new FrameLayout(context);
            // The holder's parent view goes in first, so the logo added next is drawn on top of it
            // in the FrameLayout.
            frameLayout.addView(viewHolder.getParentView());
            //显示广告标识
            if ((mtbBaseLayout.isIconShowAdLogo() )) {
                if (debug) {
                    Logger2.verbose("SquareIconAdjust", "[SquareIconAdjust][adjustmentCallback] mtbBaseLayout.isDfpIconShowAdLogo()");
                }
                frameLayout.addView(new DfpIconLogo().createLogoView(mtbBaseLayout, frameLayout));
            }
            mtbBaseLayout.setVisibility(View.VISIBLE);
            if (debug) {
                Logger2.info("SquareIconAdjust", "[SquareIconAdjust][adjustmentCallback] mtbBaseLayout.isNeedRenderNew : " + mtbBaseLayout.isAdRendered());
            }
            // A rendered layout hands the wrapper to AdViewDisplayer; otherwise the layout's
            // children are replaced by the wrapper.
            if(mtbBaseLayout.isAdRendered()) {
                AdViewDisplayer.display(mtbBaseLayout, frameLayout, adContext.getParentAd());
            } else {
                mtbBaseLayout.removeAllViews();
                ViewParent parent = frameLayout.getParent();
                if(parent!=null){
                    ((ViewGroup)parent).removeAllViews();
                }
                mtbBaseLayout.addView(frameLayout);
            }



            // Reached only after the wrapper is mounted; it is the success signal to the listener.
            callback.onBindEnd(viewHolder, adContext.getParentAd());
        } else {
            notifyFail();
        }
    }

    /**
     * 广告图片中心点对齐
     */
    private  boolean adjustForCenterCrop(MtbBaseLayout mtbBaseLayout, ImageView iconImageView) {
        // Either view missing means no sizing and a failure reported by the caller.
        if (iconImageView == null || mtbBaseLayout == null) {
            if (debug) {
                Logger2.warn("SquareIconAdjust", "adjustmentForCenterCrop iconImageView or mtbBaseLayout is null! return !");
            }
            return false;
        }
        int outHeight = mtbBaseLayout.getHeight();
        int outWidth = mtbBaseLayout.getWidth();
        if (debug) {
            Logger2.debug("SquareIconAdjust", "adjustment style 4: outWidth:" + outWidth + " outHeight:" + outHeight);
        }

        ViewGroup.LayoutParams adLayoutParams = resolveLayoutParams(mtbBaseLayout, iconImageView);
        ////开始动态拉伸图片
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adLayoutParams);
        // Each ratio is container size over current size; taking the larger one makes the image
        // cover both sides. Example: a 200×100 container and a 50×50 image give widthRatio 4 and
        // heightRatio 2, so ratio 4 scales it to 200×200.
        float heightRatio = (float) outHeight / layoutParams.height;
        float widthRatio = (float) outWidth / layoutParams.width;
        float ratio = heightRatio > widthRatio ? heightRatio : widthRatio;
        if (debug) {
            Logger2.debug("SquareIconAdjust", "elementContent pre adjustment scale : " + ratio + ", width : " + layoutParams.width + ", height : " + layoutParams.height);
        }
        layoutParams.height = Math.round(layoutParams.height * ratio);
        layoutParams.width = Math.round(layoutParams.width * ratio);
        if (debug) {
            Logger2.debug("SquareIconAdjust", "elementContent scaled width:" + layoutParams.width + " height:" + layoutParams.height);
        }

        // A side that ends exactly equal to the container becomes MATCH_PARENT. In the 200×100
        // example the width becomes MATCH_PARENT, while the 200-pixel height exceeds the container
        // and is centred by the CENTER gravity.
        if (outHeight == layoutParams.height) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (outWidth == layoutParams.width) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        layoutParams.gravity = Gravity.CENTER;
        iconImageView.setLayoutParams(layoutParams);
        return true;
    }


    /**
     * 查找 ImageView 的布局参数
     */
    private static ViewGroup.LayoutParams resolveLayoutParams(ViewGroup parent, ImageView view) {
        if (parent == null || view == null) {
            return null;
        }

        // The ImageView's own params are preferred, with the parent's params used when it has
        // none. The result is null when either argument is null.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = parent.getLayoutParams();
        }
        return lp;
    }


    public void notifyFail() {
        // Failure is reported through onBindStart, the same callback used when no cached icon view
        // exists.
        callback.onBindStart(viewHolder, adContext.getParentAd());
    }
}
