package com.renvozo.pushagent.bean;

/**
 * A pushed operation dialog (OperateAdHelper): its page url, the scheme a tap opens, the push type
 * whose shown-ids it is checked against, and the day number it is reported under.
 */
public class OperateAd extends BaseBean {
    public int id;
    public int pushType;
    public String url;
    public String scheme;
    public int dayNum;
}
