package com.renvozo.library.account.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The account server's client configuration: which login icons each page shows, in English and
 * Chinese lists of icon names separated by commas, and which login platforms are on (1) or off (0).
 */
public class AccountSdkConfigBean implements Serializable {

    public IconInfo icon_info;
    public PlatformsInfo platforms_info;

    /** One page's icon names, as comma-separated lists for English and Chinese. */
    public static class EnAndZh implements Serializable {
        public String en = "";
        public String zh = "";

        private static List<String> split(String text) {
            List<String> list = new ArrayList<>();
            if (text != null) {
                for (String item : text.split(",")) {
                    if (!item.trim().isEmpty()) {
                        list.add(item.trim());
                    }
                }
            }
            return list;
        }

        private static String join(List<String> list) {
            return list == null ? "" : TextUtils.join(",", list);
        }

        public List<String> getEn() {
            return split(en);
        }

        public void setEn(List<String> list) {
            en = join(list);
        }

        public List<String> getZh() {
            return split(zh);
        }

        public void setZh(List<String> list) {
            zh = join(list);
        }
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
