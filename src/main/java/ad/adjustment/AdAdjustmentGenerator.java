/*
 * Waits until an ad's padding container has a usable size, then runs a layout adjustment once that
 * places the element view into it, and reports the result through a callback. startAdjustment
 * checks its inputs, stores the callback and calls addCallback. addCallback arms three triggers on
 * the container: a posted runnable, a pre-draw listener and a scroll-changed listener. The first
 * trigger to find a usable size sets isAdjustmentDone, runs doAdjustment and then
 * notifyAdjustmentDone, and any later trigger sees the flag and does nothing. doAdjustment picks
 * an adjustment from AdjustmentManager by number, or simply attaches the element view when no
 * numbered style applies.
 */
package ad.adjustment;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.ClipAreaBean;
import com.renvozo.business.ads.core.view.PlayerBaseView;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.widget.PaddingFrameLayout;

import ads.analytics.AdAnalytics;

import logging.Logger2;

import adjuster.AdjustmentManager;

public final class AdAdjustmentGenerator {
    /**
     * Mirrors Logger2.DEBUG once at class load, so every log call in this class is skipped when
     * debug logging is off.
     */
    private static final boolean enableLog = Logger2.DEBUG;
    /**
     * Supplies the page type and UI type that doAdjustment passes on to AdjustmentManager.
     */
    private KitRequest adController;
    /**
     * Used only as the context for failure analytics when no size can be found.
     */
    private SyncLoadParams loadParams;
    /**
     * Replaced on each startAdjustment call and may be null, which is why both notify methods
     * check it.
     */
    private AdjustmentCallback callback;

    /**
     * Shared by the posted runnable and both listeners, so only the first of them that finds a
     * size performs the adjustment. addCallback resets it to false.
     */
    private boolean isAdjustmentDone;


    /**
     * Only stores its collaborators. Nothing happens until startAdjustment is called.
     */
    public AdAdjustmentGenerator(@NonNull KitRequest adController, SyncLoadParams params) {
        this.adController = adController;
        this.loadParams = params;
    }

    /**
     * Arms the size-waiting triggers for one adjustment. It returns at once, and the adjustment
     * and the done callback happen later on the view's thread. A container that is not a
     * PaddingFrameLayout fails at once and gets no listeners.
     */
    private void addCallback(AdDataBean adDataBean, ViewGroup paddingGroup, ViewGroup elementGroup, String configId) {
        if (enableLog) {
            Logger2.debug("MtbAdAdjustmentSingleGenerator", "waiting adjustment");
        }
        isAdjustmentDone = false;
        // A GONE view takes no space in layout and keeps a zero size. Switching it to INVISIBLE
        // lets it be measured while it stays hidden; without this step every size check below
        // would keep seeing zero.
        if (paddingGroup.getVisibility() == View.GONE) {
            if (enableLog) {
                Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback paddingGroup.getVisibility() == View.GONE，设置为INVISIBLE configId = " + configId);
            }
            paddingGroup.setVisibility(View.INVISIBLE);
        }
        // The listener helpers used below exist only on PaddingFrameLayout, so any other container
        // type goes to the failure branch at the end.
        if (paddingGroup instanceof PaddingFrameLayout) {
            // The posted runnable runs on a later turn of the view's message queue. By then a
            // layout pass has usually assigned a size, which makes it the earliest of the three
            // checks.
            paddingGroup.post(new Runnable() {
                @Override
                public void run() {
                    if (enableLog) {
                        Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest]addCallback getHeight : " + paddingGroup.getHeight() + " , getWidth : " + paddingGroup.getWidth() + " , configId = " + configId);
                    }

                    //有时候存在height=0, width = 0 的情况
                    if (paddingGroup.getHeight() <= 0 && paddingGroup.getWidth() <= 0) {
                        // The layout params are read only when both measured dimensions are zero.
                        // A positive param means an explicit size was requested, so the adjustment
                        // goes ahead. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative and do
                        // not count. For example, width MATCH_PARENT and height 300 gives
                        // heightParam 300 > 0, so the adjustment runs.
                        int heightParam = paddingGroup.getLayoutParams().height;
                        int widthParam = paddingGroup.getLayoutParams().width;
                        if (enableLog) {
                            Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback getHeight is 0, use params height : " + heightParam + ", width : " + widthParam + " configId = " + configId);
                        }
                        if (heightParam > 0 || widthParam > 0) {
                            if (isAdjustmentDone == false) {
                                isAdjustmentDone = true;
                                if (enableLog) {
                                    Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] run post do adjustment configId = " + configId);
                                }
                                doAdjustment(adDataBean, paddingGroup, elementGroup);
                                notifyAdjustmentDone();
                            } else {
                                if (enableLog) {
                                    Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback isDoneAdjustment == true paddingGroup.width and height == 0 configId = " + configId);
                                }
                            }
                        } else {
                            if (enableLog) {
                                Logger2.warning("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback paddingGroup post接口中获取高度为0，什么都不操作，  configId = " + configId);
                            }
                            // Neither the measured size nor the params are positive. Failure code
                            // 41005 goes to analytics, but the callback is not told, so the
                            // pre-draw or scroll trigger can still succeed later.
                            AdAnalytics.logAdFailed2(loadParams, 41005);
                        }
                    } else {
                        if (isAdjustmentDone == false) {
                            isAdjustmentDone = true;
                            if (enableLog) {
                                Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] run post do adjustment configId = " + configId);
                            }
                            doAdjustment(adDataBean, paddingGroup, elementGroup);
                            notifyAdjustmentDone();
                        } else {
                            if (enableLog) {
                                Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback isDoneAdjustment == true, configId = " + configId);
                            }
                        }
                    }
                }
            });

            PaddingFrameLayout paddingFrameLayout = (PaddingFrameLayout) paddingGroup;

            // Runs before every frame while it stays registered, and calls updatePadding each
            // time. Unlike the other two paths, it has no fallback to the layout params.
            paddingFrameLayout.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (enableLog) {
                        Logger2.debug("MtbAdAdjustmentSingleGenerator", "[onPreDraw]onPreDraw, getHeight : " + paddingGroup.getHeight() + " , getWidth : " + paddingGroup.getWidth() + " configId = " + configId);
                    }
                    PaddingFrameLayout paddingLayout = (PaddingFrameLayout) paddingGroup;
                    paddingLayout.updatePadding();
                    // While the size stays zero the listener stays registered, so the 41005
                    // failure can be logged once per frame.
                    if (paddingGroup.getHeight() <= 0 && paddingGroup.getWidth() <= 0) {
                        if (enableLog) {
                            Logger2.warning("MtbAdAdjustmentSingleGenerator", "[onPreDraw] addCallback paddingGroup 获取不到高度， configId = " + configId);
                        }
                        AdAnalytics.logAdFailed2(loadParams, 41005);
                    } else {
                        // The listener removes itself as soon as a size exists, even if another
                        // trigger has already done the adjustment. After that it never fires
                        // again.
                        ViewTreeObserver viewTreeObserver = paddingGroup.getViewTreeObserver();
                        viewTreeObserver.removeOnPreDrawListener(this);
                        if (isAdjustmentDone == false) {
                            if (enableLog) {
                                Logger2.info("MtbAdAdjustmentSingleGenerator", "[onPreDraw] onPreDraw do adjustment configId = " + configId);
                            }
                            isAdjustmentDone = true;
                            doAdjustment(adDataBean, paddingGroup, elementGroup);
                            notifyAdjustmentDone();
                        } else {
                            if (enableLog) {
                                Logger2.debug("MtbAdAdjustmentSingleGenerator", "[onPreDraw] addCallback onPreDraw isDoneAdjustment == true paddingGroup.getHeight() != 0 configId = " + configId);
                            }
                        }
                    }
                    // Returning true lets the current frame draw. Returning false would cancel it.
                    return true;
                }
            });
            // Padding is applied here right away, as well as before each draw and again at the
            // start of doAdjustment.
            paddingFrameLayout.applyPadding();
            // Covers containers that get their size only once they are scrolled. The logic matches
            // the posted runnable, including the layout-param fallback, except that this listener
            // removes itself once a size exists.
            paddingFrameLayout.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {


                    if (enableLog) {
                        Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest]onScrollChanged, getHeight : " + paddingGroup.getHeight() + " , getWidth : " + paddingGroup.getWidth() + " configId = " + configId);
                    }

                    //有时候存在height=0, width = 0 的情况
                    if (paddingGroup.getHeight() <= 0 && paddingGroup.getWidth() <= 0) {
                        int heightParam = paddingGroup.getLayoutParams().height;
                        int widthParam = paddingGroup.getLayoutParams().width;
                        if (enableLog) {
                            Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback getHeight is 0, use params height : " + heightParam + ", width : " + widthParam + " configId = " + configId);
                        }

                        if (heightParam > 0 || widthParam > 0) {
                            if (isAdjustmentDone == false) {
                                isAdjustmentDone = true;

                                if (enableLog) {
                                    Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] run post do adjustment configId = " + configId);
                                }
                                doAdjustment(adDataBean, paddingGroup, elementGroup);
                                notifyAdjustmentDone();
                            } else {
                                if (enableLog) {
                                    Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback onScrollChanged isDoneAdjustment == true paddingGroup.width and height == 0 configId = " + configId);
                                }
                            }
                        } else {
                            if (enableLog) {
                                Logger2.warning("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback paddingGroup 滚动监听中获取高度为0，什么都不操作， configId = " + configId);
                            }
                            // While the size stays zero this can be logged on every scroll event.
                            AdAnalytics.logAdFailed2(loadParams, 41005);
                        }
                    } else {
                        // Removed once a real size is seen, so later scrolls cost nothing.
                        ViewTreeObserver viewTreeObserver1 = paddingGroup.getViewTreeObserver();
                        viewTreeObserver1.removeOnScrollChangedListener(this);
                        if (isAdjustmentDone == false) {
                            if (enableLog) {
                                Logger2.info("MtbAdAdjustmentSingleGenerator", "[oomtest] onScrollChanged do adjustment configId = " + configId);
                            }
                            isAdjustmentDone = true;
                            doAdjustment(adDataBean, paddingGroup, elementGroup);
                            notifyAdjustmentDone();
                        } else {
                            if (enableLog) {
                                Logger2.debug("MtbAdAdjustmentSingleGenerator", "[oomtest] addCallback onScrollChanged isDoneAdjustment == true paddingGroup.getHeight() != 0 configId = " + configId);
                            }
                        }
                    }
                }
            });
        } else {
            if (enableLog) {
                Logger2.debug("MtbAdAdjustmentSingleGenerator", "view group type must instanceof MtbPaddingFrameLayout configId = " + configId);
            }
            // No listeners are registered in this branch, so failure is the only outcome.
            notifyAdjustmentFailed();
        }
    }


    /**
     * Applies padding, works out the position id, then chooses one of three paths: adjustment 6 or
     * 7 when the element group holds only a player view, adjustment 1, 2, 4 or 5 as
     * render_info.adjustment_style says, or a plain addView otherwise.
     */
    private void doAdjustment(AdDataBean adDataBean, ViewGroup paddingGroup, ViewGroup elementGroup) {
        if (paddingGroup != null && paddingGroup instanceof PaddingFrameLayout) {
            ((PaddingFrameLayout) paddingGroup).applyPadding();
        }
        // The fallback id is kept when report_info is missing or its position id is empty.
        String adPositionId = "-1";

        // Any exception while reading report_info is logged and swallowed, so the adjustment still
        // runs with the fallback id.
        try {
            if (adDataBean.report_info != null && !TextUtils.isEmpty(adDataBean.report_info.ad_position_id)) {
                adPositionId = adDataBean.report_info.ad_position_id;
            }
        } catch (Exception e) {
            if (enableLog) {
                Logger2.debug("MtbAdAdjustmentSingleGenerator", "adjustmentCallback Exception " + e.toString());
            }
            Logger2.printStackTrace(e);
        }

        // render_info is known to be non-null here, because startAdjustment rejects a bean without
        // it.
        ClipAreaBean clipAreaBean = adDataBean.render_info.clipAreaBean;
        if (elementGroup.getChildCount() == 1 && elementGroup.getChildAt(0) instanceof PlayerBaseView) {
            // key 2: element group, key 1: padding group
            SparseArray<View> mapArray = new SparseArray<>();
            mapArray.put(2, elementGroup);
            mapArray.put(1, paddingGroup);

            // The page type string selects the player adjustment: "2" uses adjustment 6, and any
            // other value, including null, uses 7.
            if ("2".equals(adController.getPageType())) {
                if (enableLog) {
                    Logger2.debug("MtbAdAdjustmentSingleGenerator", "current activity is custom page, and element view only has a PlayerView");
                }
                AdjustmentManager.getInstance().getAdjustment(6).adjust(adController.getUiType(), adPositionId, mapArray, clipAreaBean);
            } else {
                if (enableLog) {
                    Logger2.debug("MtbAdAdjustmentSingleGenerator", "current activity is not custom page, and element view only has a PlayerView");
                }
                AdjustmentManager.getInstance().getAdjustment(7).adjust(adController.getUiType(), adPositionId, mapArray,
                        clipAreaBean);
            }
        } else {
            // The style is read only when the element group is not a single player view.
            int adjustmentStyle = adDataBean.render_info.adjustment_style;
            if (enableLog) {
                Logger2.debug("MtbAdAdjustmentSingleGenerator", "adjustmentStyle: " + adjustmentStyle);
            }

            // Only these four style values go to AdjustmentManager, by their own number. For
            // example, style 3 or 0 falls through to the addView branch.
            if (adjustmentStyle == 1 || adjustmentStyle == 2 || adjustmentStyle == 4 || adjustmentStyle == 5) {
                SparseArray<View> mapArray = new SparseArray<>();
                mapArray.put(2, elementGroup);
                mapArray.put(1, paddingGroup);
                AdjustmentManager.getInstance().getAdjustment(adjustmentStyle).adjust(adController.getUiType(), adPositionId,
                        mapArray, clipAreaBean);
            } else if (elementGroup.getParent() == null) {
                paddingGroup.addView(elementGroup);
            }
        }
    }

    /**
     * Reached only for invalid input or a container of the wrong type. Zero-size cases go to
     * analytics instead.
     */
    private void notifyAdjustmentFailed() {
        if (callback != null) {
            callback.onAdjustmentFailed();
        }
    }

    /**
     * Called right after doAdjustment, on the thread that ran the winning trigger.
     */
    private void notifyAdjustmentDone() {
        if (callback != null) {
            callback.onAdjustmentDone();
        }
    }

    /**
     * Public entry point. A null bean, container or element group, or a missing render_info, fails
     * synchronously through the callback. Otherwise the result arrives later from one of the
     * triggers, and if no usable size ever appears, neither callback method is called.
     */
    public void startAdjustment(AdDataBean adDataBean, ViewGroup templateGroup, ViewGroup elementGroup, String configId, AdjustmentCallback callback) {
        if (enableLog) {
            Logger2.debug("MtbAdAdjustmentSingleGenerator", "adjustment begin configId + " + configId);
        }
        // Stored before the checks so that even the early failures reach this caller's callback.
        this.callback = callback;

        if (adDataBean == null || templateGroup == null || elementGroup == null) {
            notifyAdjustmentFailed();
            return;
        }

        if (adDataBean.render_info == null) {
            if (enableLog) {
                Logger2.debug("MtbAdAdjustmentSingleGenerator", "adjustment render_info null, do nothing configId = " + configId);
            }
            notifyAdjustmentFailed();
            return;
        }

        if (enableLog) {
            Logger2.debug("MtbAdAdjustmentSingleGenerator", "adjustment adDataBean = " + adDataBean);
        }

        // Returns right after the triggers are registered, before any adjustment has run.
        AdAdjustmentGenerator.this.addCallback(adDataBean, templateGroup, elementGroup, configId);
        if (enableLog) {
            Logger2.debug("MtbAdAdjustmentSingleGenerator", "add adjustment listener end");
        }
    }

    /**
     * onAdjustmentDone follows a completed doAdjustment. onAdjustmentFailed covers only bad input
     * and a container that is not a PaddingFrameLayout.
     */
    public interface AdjustmentCallback {
        void onAdjustmentDone();

        void onAdjustmentFailed();
    }
}
