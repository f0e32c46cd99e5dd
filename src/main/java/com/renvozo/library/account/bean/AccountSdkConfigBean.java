package com.renvozo.library.account.bean;

import java.io.Serializable;

/**
 * The account server's client configuration: which login icons each page shows, in English and
 * Chinese lists of icon names separated by commas, and which login platforms are on (1) or off (0).
 */
public class AccountSdkConfigBean implements Serializable {

    public IconInfo icon_info;
    public PlatformsInfo platforms_info;

    public static class EnAndZh implements Serializable {
        public String en = "";
        public String zh = "";
    }

    public static class IconInfo implements Serializable {
        public EnAndZh page_login;
        public EnAndZh page_sms;
        public EnAndZh page_phone;
        public EnAndZh page_email;
        public EnAndZh page_safety;
        public EnAndZh page_ex_login_history;
    }

    public static class PlatformsInfo implements Serializable {
        public int cmcc;
        public int ctcc;
        public int cucc;
        public int jiguang;
        public int qq;
        public int weixin;
        public int weibo;
        public int google;
        public int facebook;
    }
}
