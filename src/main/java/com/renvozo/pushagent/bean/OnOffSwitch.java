/*
 * Gson-mapped set of feature switches, each an OnOffBean holding an open flag plus a version and
 * tip fields. The field initializers set the defaults: open is 1 for ibon, download management,
 * audit, watermark, ad SDK, app performance and exif, and 0 for the other switches. Callers test a
 * switch through isOpen or needShowTip rather than reading open directly.
 */
package com.renvozo.pushagent.bean;

import com.google.gson.annotations.SerializedName;

public class OnOffSwitch extends BaseBean {

    public static final String KEY_ONOFF = "on_off";

    @SerializedName("ibon")
    public OnOffBean ibon = new OnOffBean(1);
    @SerializedName("mt_wallet")
    public OnOffBean wallet = new OnOffBean();
    @SerializedName("e_center")
    public OnOffBean eCenter = new OnOffBean();
    @SerializedName("meiyin")
    public OnOffBean meiyin = new OnOffBean();
    @SerializedName("edit_social")
    public OnOffBean edit_social = new OnOffBean();
    @SerializedName("is_show_download_manage")
    public OnOffBean downloadCenter = new OnOffBean(1);
    @SerializedName("audit")
    public OnOffBean audit = new OnOffBean(1);
    @SerializedName("is_watermark")
    public OnOffBean watermarkSwitch = new OnOffBean(1);
    @SerializedName("mt_ad_sdk")
    public OnOffBean mtAdSdk = new OnOffBean(1);
    @SerializedName("mt_log")
    public OnOffBean mtPug = new OnOffBean();
    @SerializedName("camera_time_collect")
    public OnOffBean cameraTimeCollect = new OnOffBean();
    @SerializedName("jwake")
    public OnOffBean jwake = new OnOffBean();
    @SerializedName("huawei_hdr")
    public OnOffBean huawei_hdr = new OnOffBean();
    @SerializedName("app_performance")
    public OnOffBean appPerformance = new OnOffBean(1);
    @SerializedName("exif_switch")
    public OnOffBean exifSwitch = new OnOffBean(1);

    @Override
    public String toString() {
        return "OnOffSwitch{" +
                ", mtAdSdk=" + mtAdSdk +
                ", mtPug=" + mtPug +
                "} " + super.toString();
    }

    public static class OnOffBean extends BaseBean {

        /**
         * Leaves open at 0, so a switch built this way reads as closed.
         */
        OnOffBean(){

        }

        OnOffBean(int open) {
            this.open = open;
        }

        @SerializedName("open")
        public int open;

        public boolean isConnecetToMeTab(){
            // Depends only on tipsIsRedDot being 1, whatever the value of open.
            return tipsIsRedDot == 1;
        }

        @SerializedName("version")
        public String version;
        @SerializedName("is_tips")
        public int isTips;
        @SerializedName("tips_updated_at")
        public long tipsUpdatedAt;
        @SerializedName("tips_is_red_dot")
        public int tipsIsRedDot;
        @SerializedName("tips_content")
        public String tipsContent;

        public boolean isOpen(){
            // Only the exact value 1 counts as open, e.g. open 2 reads as closed.
            return open == 1;
        }
        public boolean needShowTip(){
            // A tip is due only when the switch is open and isTips is 1.
            return open == 1 && isTips == 1;
        }

        @Override
        public String toString() {
            // Ends with BaseBean's listing, so each field name appears twice in the output.
            return "OnOffBean{" +
                    "open=" + open +
                    ", version='" + version + '\'' +
                    ", isTips=" + isTips +
                    ", tipsUpdatedAt=" + tipsUpdatedAt +
                    ", tipsIsRedDot=" + tipsIsRedDot +
                    ", tipsContent='" + tipsContent + '\'' +
                    "} " + super.toString();
        }
    }
}
