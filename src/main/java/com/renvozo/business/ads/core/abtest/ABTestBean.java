/*
 * Holds one A/B test strategy: which variant is in effect and since when. It serializes to
 * "test;time" through toString and parses back through fromString.
 */
package com.renvozo.business.ads.core.abtest;

import android.text.TextUtils;

import com.renvozo.business.ads.core.bean.BaseBean;

import ads.config.AdNetworkLists;

/**
 * AB测试策略实体类，记载当前生效的策略和生效时间
 */
public class ABTestBean extends BaseBean {

    private static final long serialVersionUID = 5989733754287231149L;

    //当前策略值
    private String mEffectTest;

    //生效时间
    private long mEffectTime;

    /**
     * Separates the strategy name from its time in the text form that toString writes and
     * fromString reads.
     */
    private static final String FIELD_DELIMITER = ";";

    private final static int FIELDS_SIZE = 2;

    /**
     * Stamps the effect time with the current clock, as used by getDefaultABTestBean.
     */
    private ABTestBean(String effectTest) {
        mEffectTest = effectTest;
        mEffectTime = System.currentTimeMillis();
    }

    private ABTestBean() {
    }

    /**
     * Parses "name;time"; for example "abtest_second;12345" gives test abtest_second and time
     * 12345. Empty text, text without ';', more than two fields, a non-numeric time, or a name not
     * in AdNetworkLists.abTestStrategies all return null.
     */
    public static ABTestBean fromString(String strategy) {
        if (TextUtils.isEmpty(strategy) || !strategy.contains(FIELD_DELIMITER)) {
            return null;
        }
        // split drops trailing empty strings, so "abtest_first;" yields one field and is rejected
        // by the length check.
        String[] strategies = strategy.split(FIELD_DELIMITER);
        if (strategies == null || strategies.length != FIELDS_SIZE) {
            return null;
        }
        long strategyTime = 0L;
        try {
            strategyTime = Long.parseLong(strategies[1]);
        } catch (Exception e) {
            return null;
        }
        if (!AdNetworkLists.abTestStrategies.contains(strategies[0])) {
            return null;
        }
        ABTestBean abTestBean = new ABTestBean();
        abTestBean.mEffectTime = strategyTime;
        abTestBean.mEffectTest = strategies[0];
        return abTestBean;
    }

    /**
     * The default uses the FIRST variant's tag with the current time.
     */
    public static ABTestBean getDefaultABTestBean() {
        return new ABTestBean("abtest_first");
    }

    public String getEffectTest() {
        return mEffectTest;
    }

    public long getEffectTime() {
        return mEffectTime;
    }

    public void setEffectTest(String effectTest) {
        mEffectTest = effectTest;
    }

    public void setEffectTime(long effectTime) {
        mEffectTime = effectTime;
    }

    @Override
    public String toString() {
        // Produces the exact form fromString accepts; a null effect test is written as "null",
        // which fromString then rejects unless that name is in the strategy list.
        return mEffectTest + FIELD_DELIMITER + mEffectTime;
    }
}
