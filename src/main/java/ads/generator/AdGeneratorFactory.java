/*
 * Routes an ad render to a generator that builds its view. generate2 takes the base layout from
 * the render and reports failure through the callback if it is missing. If the layout's activity
 * is already destroyed, it records a failure metric and still carries on. It then picks a
 * generator by ad type and, for types 1 and 5, by the request's UI type. A new generator is
 * created on each call and given the data, container and callback, and the container is asked to
 * lay out again afterwards.
 */
package ads.generator;

import ads.analytics.AdAnalytics;

import android.app.Activity;

import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.meitu.KitRequest;

import logging.Logger2;

import generator.DirectAdGenerator;
import generator.PagingAdGenerator;
import generator.StandardAdGenerator;
import generator.StartupAdGenerator;

/**
 * 广告承载者的工厂类，用于广告视图创建
 *
 */
public final class AdGeneratorFactory {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 创建广告Generator
     *
     * @param adsType          广告类型
     * @param adDataBean       广告数据
     * @param generatorCallback generate回调

     */
    public static void generate2(int adsType, AdDataBean adDataBean, DspRender dspRender, GeneratorCallback generatorCallback) {
        if ( DEBUG) {
            Logger2.log("AdGen", "generate() called with: adsType = [" + adsType + "], adDataBean = [" + adDataBean + "], dspRender = [" + dspRender + "], generatorCallback = [" + generatorCallback + "]");
        }

        // dspRender itself must be non-null; a missing base layout is the only early exit that
        // reports failure through the callback.
        MtbBaseLayout adContainer = dspRender.getMtbBaseLayout();
        if (adContainer == null) {
            if (DEBUG) {
                Logger2.log("AdGen", "adContainer is null");
            }

            if (generatorCallback != null) {
                generatorCallback.onGeneratorFail();
            }
            return;
        }

        // A destroyed activity only logs failure code 61001 against the load params; generation
        // below still proceeds.
        if (adContainer.getContext() instanceof Activity) {
            Activity activity = (Activity) adContainer.getContext();
            if (activity.isDestroyed()) {
                AdAnalytics.logAdFailed2(dspRender.getAdLoadParams(), 61001);
            }
        }

        // Types 1 and 5 share the general path and type 3 uses the startup path; type 4 and any
        // other value create nothing and call no callback, yet requestLayout below still runs.
        switch (adsType) {
            case 1:
                createAdGenerator(adDataBean, dspRender, adContainer, generatorCallback);
                break;
            case 3:
                createStartupGenerator(adDataBean, dspRender, adContainer, generatorCallback);
                break;
            case 4:
                if (DEBUG) {
                    Logger2.log("AdGen", "don't support AD_TYPE_PAGING_ADS in the version");
                }
                break;
            case 5:
                createAdGenerator(adDataBean, dspRender, adContainer, generatorCallback);
                break;
            default:
                break;
        }

        adContainer.requestLayout();
    }

    /**
     * 创建默认广告Generator
     *
     * @param adDataBean       广告数据
     * @param container        广告容器
     * @param generatorCallback Generate请求回调
     */
    private static void createAdGenerator(AdDataBean adDataBean, DspRender dspRender, MtbBaseLayout container, GeneratorCallback generatorCallback) {
        if (DEBUG) {
            Logger2.log("AdGen", "onCreateAdGenerator " + container);
        }

        // The request is cast to KitRequest, so another request type throws here; a null request
        // creates nothing and calls no callback. UI type 1 selects the direct generator, 2 the
        // paging one, and any other value the standard one.
        KitRequest builderSet = (KitRequest) dspRender.getRequest();
        if (container != null && builderSet != null) {
            if (builderSet.getUiType() == 1) {
                new DirectAdGenerator(builderSet, dspRender).generate(adDataBean, container, generatorCallback);
            } else if (builderSet.getUiType() == 2) {
                new PagingAdGenerator(builderSet, dspRender).generate(adDataBean, container, generatorCallback);
            } else {
                new StandardAdGenerator(builderSet, dspRender).generate(adDataBean, container, generatorCallback);
            }
        }
    }

    /**
     * 创建开机屏广告Generator
     *
     * @param adDataBean       广告数据
     * @param container        广告容器
     * @param generatorCallback Generate请求回调
     */
    private static void createStartupGenerator(AdDataBean adDataBean, DspRender dspRender, MtbBaseLayout container, GeneratorCallback generatorCallback) {
        if (DEBUG) {
            Logger2.log("AdGen", "onCreateAdStartupGenerator " + container);
        }
        // generate2 has already rejected a null container, so this check only matters for other
        // callers.
        if (container == null) {
            if (generatorCallback != null) {
                generatorCallback.onGeneratorFail();
            }
            return;
        }

        // Unlike the general path, the request is not null-checked, so the startup generator
        // receives whatever the render holds.
        KitRequest builderSet = (KitRequest) dspRender.getRequest();
        StartupAdGenerator startupAdGenerator = new StartupAdGenerator(builderSet, dspRender);
        startupAdGenerator.generate(adDataBean, container, generatorCallback);
    }

}
