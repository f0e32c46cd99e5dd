/*
 * Holds one interest option in public fields. obtainLocal builds one from an id and a string
 * resource resolved through ResourceUtils, leaving url null, isSelected false and position 0.
 */
package com.renvozo.mtcommunity.common.bean;

import androidx.annotation.StringRes;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import app.system.android.ResourceUtils;

public class InterestBean extends BaseBean {

    public String id;
    public String name;
    public String url;

    public boolean isSelected;

    public int position;//添加一个标记

    public static InterestBean obtainLocal(String id, @StringRes int resId) {
        InterestBean interestBean = new InterestBean();
        interestBean.id = id;
        interestBean.name = ResourceUtils.getString(resId);
        return interestBean;
    }
}
