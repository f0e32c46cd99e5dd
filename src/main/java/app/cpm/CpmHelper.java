/*
 * Builds the per-network ad configuration used by the CPM loader and turns it into runnable DSP
 * objects. initConfigArgs2 walks a priority list of ad tags and, for each tag, finds the matching
 * DSP in the config that createAdDsp returns. It builds one ConfigArgs per match through
 * buildConfigArgs, which stamps the object returned by the request's copy().
 * createPrefetchSpecialDsp2 instead sends a single request through ConfigInfo.Builder and
 * instantiates the resulting DSP by reflection in getCpmDsp. The class holds no state besides the
 * debug flag; the list checks and the user-agent lookup are standalone helpers.
 */
package app.cpm;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.cpm.CpmDsp;
import com.renvozo.business.ads.core.cpm.callback.ICpmCallback;
import com.renvozo.business.ads.core.cpm.callback.IExecutable;
import com.renvozo.business.ads.core.cpm.config.ConfigArgs;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.ConfigDspAgent;
import com.renvozo.business.ads.core.dsp.adconfig.DefaultDspAdConfig;
import com.renvozo.business.ads.core.dsp.adconfig.DspAdConfig;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.Dsp;
import com.renvozo.business.ads.core.utils.FeatureSwitch;

import ads.config.AdNetworkLists;
import app.settings.SettingsManager;
import utils.CollectionUtils;
import logging.Logger2;
import callback.DspCallbackAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class CpmHelper
{
    /**
     * Captured once from Logger2 when the class loads; every debug log below is gated on it, so
     * the string concatenation is skipped when it is off.
     */
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * WebSettings.getDefaultUserAgent was added in API level 17, so that call is kept in this
     * nested class under the matching annotation.
     */
    @TargetApi(17)
    static class UserAgentHelper
    {
        static String fetchDefaultUserAgent(Context context)
        {
            String defaultUA = "";
            // Any exception from the WebView lookup is logged, and the empty string set above is
            // returned instead.
            try
            {
                defaultUA = WebSettings.getDefaultUserAgent(context);
            }
            catch (Exception e)
            {
                Logger2.printStackTrace(e);
            }
            return defaultUA;
        }
    }


    /**
     * A null context returns the empty string before any WebView call; otherwise the result is
     * whatever the helper yields, which is also empty when the lookup fails.
     */
    @UiThread
    public static String getUserAgent(Context context)
    {
        String userAgent = "";
        if (context == null)
        {
            return userAgent;
        }

        userAgent = UserAgentHelper.fetchDefaultUserAgent(context);

        return userAgent;
    }

    /**
     * Wraps one request in a single-entry priority list and returns the DSP built from the first
     * resulting config. It returns null when the builder yields no config or when reflection
     * fails. The caller's request object gets adTag as its saved position before anything else
     * runs.
     */
    public static IExecutable createPrefetchSpecialDsp2(final String requestId, final SyncLoadParams syncLoadParams, String adTag, int cacheTime, DspRequest absRequest)
    {
        if (DEBUG)
            Logger2.debug("CpmHelper", "createPrefetchSpecialDsp() called with adPositionId = [" + requestId + "], specialName = [" + adTag + "], absRequest = [" + absRequest + "]");
        IExecutable mIExecutable = null;
        absRequest.setSavedPosition(adTag);
        ConfigInfo.Builder basicDspsBuilder = new ConfigInfo.Builder();
        List<ConfigArgs> corePriorityList = new ArrayList<ConfigArgs>();
        // The sole entry gets full weight, since it has nothing to be weighed against.
        double corePriorityWeight = 1.0;
        ConfigArgs coreConfigArgs = new ConfigArgs(syncLoadParams, corePriorityWeight, cacheTime, absRequest, "com.renvozo.business.ads.dfp.DFP", adTag);
        corePriorityList.add(coreConfigArgs);

        int mMaxScheduleCount = 1;
        List<ConfigInfo.Config> configList = basicDspsBuilder
                .setMaxScheduleCount(mMaxScheduleCount)
                .setAdPositionId(requestId)
                .setPriorityList(corePriorityList, null)
                .setIsPreload(false)
                .setUsePreload()
                .build()
                .getConfigList();
        if (CollectionUtils.isEmpty(configList))
        {
            return null;
        }
        // Only the first config is used; any further configs the builder might produce are
        // ignored.
        ConfigInfo.Config config = configList.get(0);
        // The class name reflected here is the same literal passed to ConfigArgs above, so the two
        // must change together.
        mIExecutable = getCpmDsp(config, new DspCallbackAdapter(), "com.renvozo.business.ads.dfp.DFP");
        return mIExecutable;
    }

    /**
     * A null context throws here, unlike getUserAgent, which guards against it.
     */
    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }

    /**
     * Loads dspClassName by reflection and calls its (ConfigInfo.Config, ICpmCallback)
     * constructor. A null name, or any of the five caught reflection failures, is logged and gives
     * null, so callers must handle a missing DSP.
     */
    @Nullable
    public static CpmDsp getCpmDsp(ConfigInfo.Config config, ICpmCallback cb, String dspClassName)
    {
        if (dspClassName == null)
        {
            return null;
        }
        Class<?> dspClass = null;
        CpmDsp retValue = null;
        try
        {
            dspClass = Class.forName(dspClassName);
            // getConstructor finds only a public constructor whose parameter types are exactly
            // these two.
            Constructor constructor = dspClass.getConstructor(ConfigInfo.Config.class, ICpmCallback.class);
            // If the loaded class is not a CpmDsp, the cast throws ClassCastException, and none of
            // the catches below handles it.
            retValue = (CpmDsp) constructor.newInstance(config, cb);
            if (DEBUG)
            {
                Logger2.debug("CpmHelper", "[CPMTest] getCpmDsp for " + dspClassName + ", config = " + config);
            }
        }
        catch (ClassNotFoundException e)
        {
            Logger2.printStackTrace(e);
        }
        catch (NoSuchMethodException e)
        {
            Logger2.printStackTrace(e);
        }
        catch (IllegalAccessException e)
        {
            Logger2.printStackTrace(e);
        }
        catch (InstantiationException e)
        {
            Logger2.printStackTrace(e);
        }
        catch (InvocationTargetException e)
        {
            // This wraps an exception thrown inside the DSP constructor itself; like the other
            // four failures, it is only logged.
            Logger2.printStackTrace(e);
        }
        return retValue;
    }

    /**
     * 根据 requestId 实例化 Dsp
     * 请保证在 UI 线程
     */
    @NonNull
    @UiThread
    public static DspAdConfig createAdDsp(String requestId)
    {
        DspAdConfig mAdDsp;
        // When FeatureSwitch reports true for this id, a fixed default DSP set is used and the
        // remote config id is never looked up.
        if (FeatureSwitch.isEnabled(requestId))
        {
            mAdDsp = new DefaultDspAdConfig();
            ((DefaultDspAdConfig) mAdDsp).addDefaultDsps();
        }
        else
        {
            ConfigDspAgent dspAgent = new ConfigDspAgent();
            // The config id comes from AdConfigAgent for this request id rather than from the
            // request id directly.
            String configId = AdConfigAgent.getAdConfigId(requestId);
            dspAgent.setAdConfigId(configId);

            // Initialization runs only after the config id has been set on the agent.
            dspAgent.initDspAgent();
            mAdDsp = dspAgent;
        }
        return mAdDsp;
    }

    /**
     * 构建初始化请求 配置信息
     *
     * @param adId            请求id
     * @param syncLoadParams  Sync对象
     * @param initedHistogram 超时时间
     * @param priority        dsp列表
     */
    public static List<ConfigArgs> initConfigArgs2(String adId, SyncLoadParams syncLoadParams, double initedHistogram, List<AdIdxBean.PriorityBean> priority)
    {
        if (DEBUG)
            Logger2.debug("CpmHelper", "initConfigArgs() called with: adPositionId = [" + adId + "], timeout = [" + initedHistogram + "], priority = [" + priority + "]");
        // Every early exit returns this fresh empty list, never null, so callers can iterate the
        // result without a null check.
        ArrayList<ConfigArgs> emptyConfigArgList = new ArrayList<>();

        if (CollectionUtils.isEmpty(priority))
        {
            if (DEBUG)
                Logger2.debug("CpmHelper", "initConfigArgs CollectionUtils.isEmpty(priority)");
            return emptyConfigArgList;
        }
        // The list is sized to the priority list because each bean adds at most one entry.
        int size = priority.size();
        List<ConfigArgs> configArgList = new ArrayList<>(size);
        ConfigArgs mConfigArgs;
        // One factory serves the whole call, and its DSP list is read again for each accepted
        // bean.
        DspAdConfig iDspAdFactory = createAdDsp(adId);
        for (int index = 0; index < size; index++)
        {
            AdIdxBean.PriorityBean bean = priority.get(index);

            // Null beans are skipped, and beans whose tag SettingsManager.isCanInit rejects add
            // nothing.
            if (bean == null) continue;
            if (SettingsManager.isCanInit(bean.ad_tag))
            {
                List<Dsp> iDspList = iDspAdFactory.getDspList();
                if (CollectionUtils.isEmpty(iDspList))
                {
                    if (DEBUG)
                    {
                        Logger2.warn("CpmHelper", "[CPMTest] iDspList is null !");
                    }
                    // An empty DSP list ends the whole call with the empty list, dropping entries
                    // already gathered for earlier beans.
                    return emptyConfigArgList;
                }
                for (Dsp iDsp : iDspList)
                {
                    if (iDsp == null)
                    {
                        if (DEBUG)
                        {
                            Logger2.warn("CpmHelper", "[CPMTest] iDsp is null !");
                        }
                        // A null DSP element likewise ends the call with the empty list.
                        return emptyConfigArgList;
                    }
                    DspRequest absRequest = iDsp.getRequest();
                    // Tags in the secondary list are matched by request type against one fixed
                    // literal rather than by their own name. A DSP with another type falls through
                    // to the next DSP without trying the exact-match branch below.
                    if (absRequest != null && isInSecondaryDspList(bean.ad_tag))
                    {
                        if (DEBUG)
                            Logger2.info("CpmHelper", "[CPMTest] dspName match : " + absRequest.getRequestType());
                        if (absRequest.getRequestType().equals("dfp"))
                        {
                            // With the switch on, the startup request for this tag replaces the
                            // DSP's regular request; with it off, the regular request is used.
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest(bean.ad_tag);
                            }
                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.dfp.DFP", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            // Stopping at the first matching DSP keeps each bean to a single
                            // entry.
                            break;
                        }
                    }
                    else if (absRequest != null && bean.ad_tag.equals(absRequest.getRequestType()))
                    {
                        if (DEBUG)
                            Logger2.info("CpmHelper", "[CPMTest] dspName match : " + absRequest.getRequestType());
                        // Each recognized tag maps to its own adapter class name. If the request
                        // type matches the tag but the tag is not among these names, nothing is
                        // added and the loop moves to the next DSP. For example, take priority
                        // [null, T], where T is a recognized tag, and DSP requests typed "u" then
                        // T: the null bean is skipped, "u" is logged as a mismatch, and T yields
                        // one entry, so the list size is 1.
                        if ("admob".equals(bean.ad_tag))
                        { // Admob对象

                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("admob");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.admob.Admob", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("gdt".equals(bean.ad_tag))
                        { //GDT对象

                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("gdt");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.tencent.Tencent", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("zhangku".equals(bean.ad_tag))
                        { //ZhangKu对象 
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("zhangku");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.zhangku.Zhangku", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("hongtu".equals(bean.ad_tag))
                        { //Hongtu对象 
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("hongtu");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.hongtu.Hongtu", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("inmobi".equals(bean.ad_tag))
                        { //InMobi对象 
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("inmobi");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.inmobi.InMobi", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("toutiao".equals(bean.ad_tag))
                        { //Toutiao对象 
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("toutiao");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.toutiao.Toutiao", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("baidu".equals(bean.ad_tag))
                        { //Baidu对象 
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("baidu");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.baidu.Baidu", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("baiduhw".equals(bean.ad_tag))
                        { //BaiduHW对象 
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("baiduhw");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.baiduhw.BaiduHW", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                        else if ("yeahmobi".equals(bean.ad_tag))
                        { //Yeahmobi对象 
                            if (FeatureSwitch.isEnabled(adId))
                            {
                                absRequest = iDsp.getStartupRequest("yeahmobi");
                            }

                            mConfigArgs = buildConfigArgs(absRequest, syncLoadParams, "com.renvozo.business.ads.yeahmobi.Yeahmobi", bean.ad_tag, initedHistogram, bean.getCache_time());
                            configArgList.add(mConfigArgs);
                            break;

                        }
                    }
                    else
                    {
                        // Reached when the DSP has no request, or when its request type differs
                        // from the tag.
                        if (DEBUG)
                            Logger2.debug("CpmHelper", "initConfigArgs() called with: absRequest != null = [" + (absRequest != null) + "], priority = [" + priority + "], absRequest.getRequestType() = [" + ((absRequest != null) ? absRequest.getRequestType() : null) + "]");
                    }
                }

            }
        }
        if (DEBUG)
        {
            // Entries follow the priority order, because beans are visited by index.
            Logger2.warn("CpmHelper", "[CPMTest] initConfigArgs() success ! configArgList = [" + configArgList + "]");
        }
        return configArgList;
    }


    /**
     * Exact membership test against the first network list; case and spelling must match.
     */
    public static boolean isInPrimaryDspList(final String dspName)
    {
        return AdNetworkLists.adNetworks.contains(dspName);
    }

    public static boolean isInSecondaryDspList(final String dspName)
    {
        // Tags found here take the secondary branch in initConfigArgs2, before any exact-name
        // matching.
        return AdNetworkLists.dfpUnitKeys.contains(dspName);
    }

    public static boolean isInAnyDspList(final String dspName)
    {
        // True when the name is in either list; the primary list is checked first.
        return isInPrimaryDspList(dspName) || isInSecondaryDspList(dspName);
    }


    /**
     * 根据数据, 构建具体的配置信息
     *
     * @param absCpmRequest  dsp请求
     * @param syncLoadParams Sync对象
     * @param dspClassName   dsp类名
     * @param dspName        dsp名
     * @param maxTimeOut     超时时间
     * @param cacheTime      Ad的有效时长
     */
    private static ConfigArgs buildConfigArgs(final DspRequest absCpmRequest, final SyncLoadParams syncLoadParams, final String dspClassName, final String dspName, final double maxTimeOut, final double cacheTime)
    {
        // A missing request gives null rather than an exception.
        if (absCpmRequest == null)
        {
            return null;
        }

        // The setters below act on the object returned by copy(), not on absCpmRequest itself.
        DspRequest dspRequest = absCpmRequest.copy();
        dspRequest.setDspClassName(dspClassName);
        dspRequest.setSavedPosition(dspName);
        // The DSP name serves as both the saved position and the ad tag.
        dspRequest.setAdTag(dspName);
        // Every request built here gets the same fixed source value.
        dspRequest.setSource("share");

        return new ConfigArgs(syncLoadParams, maxTimeOut, cacheTime, dspRequest, dspClassName, dspName);
    }
}
