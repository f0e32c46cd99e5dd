package com.renvozo.business.ads.core.dsp.adconfig;

import com.renvozo.business.ads.core.dsp.Dsp;

import java.util.List;

/**
 * dsp请求相关数据和方法的封装
 */
public interface DspAdConfig {
    /**
     * @return dsp请求列表
     */
    List<Dsp> getDspList();

    /**
     * 获取广告位ID
     */
    String getRequestId();

    /**
     * 找到Dsp
     *
     * @param dspName dsp名称
     * @return 找到的Dsp；没找到返回null
     */
    Dsp findDsp(String dspName);

    /**
     * 执行清理工作
     */
    void destroy();
}
