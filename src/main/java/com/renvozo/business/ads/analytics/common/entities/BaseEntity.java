/*
 * Base class for serializable analytics records. Field initializers fill in the app key, SDK
 * version and channel from MtbAnalyticConstants and device facts from DeviceInfo and the Android
 * build, once, when an instance is created. Callers then overwrite fields by name through
 * setString and setInteger, whose case labels match the field names exactly. Equality and hashing
 * cover only the app key, app version, root flag and ad action, while toString prints every field
 * and size delegates to EntitySizeCalculator.
 */
package com.renvozo.business.ads.analytics.common.entities;

import ads.analytics.StatisticsImpl;

import com.renvozo.business.ads.analytics.common.MtbAnalyticConstants;

import java.util.Locale;

import app.analytics2.DeviceInfo;
import app.analytics2.EntityUtils;

import sizing.EntitySizeCalculator;

abstract public class BaseEntity implements java.io.Serializable {

    private static final long serialVersionUID = 4734217966893782277L;
    // app's app_key
    public String app_key = MtbAnalyticConstants.getAppKey();
    // app's version string
    public String app_version = DeviceInfo.getAppVersion2();
    // whether app is root
    public int is_root = 1;
    // launch app type
    public int launch_type = -1;
    // types of ad_action
    public String ad_action;
    // network type
    public String network = DeviceInfo.getNetworkType2(StatisticsImpl.getAppContext(), "");
    // channel
    public String channel = MtbAnalyticConstants.getDefaultChannel();
    // language is the current device's language, like en,zh,ja
    public String language = Locale.getDefault().getLanguage();
    // carrier name
    public String carrier = DeviceInfo.getCarrier2(StatisticsImpl.getAppContext(), "");
    // SDK version
    public String sdk_version = MtbAnalyticConstants.getSdkVersion();
    // device identifier
    public String imei = DeviceInfo.getDeviceId4(StatisticsImpl.getAppContext(), "");
    // device's resolution
    public String resolution = DeviceInfo.getResolution2(StatisticsImpl.getAppContext());
    // device's mac address
    public String mac_addr = DeviceInfo.getMacAddress4(StatisticsImpl.getAppContext(), "");
    // device's model
    public String device_model = android.os.Build.MODEL;
    // sdk type, eg. android
    public String sdk_type = "android";
    // os type, eg. android
    public String os_type = "android";
    // os version name, like "4.4.2"
    public String os_version = android.os.Build.VERSION.RELEASE;
    /**
     * country, city and province have no default and stay null until they are set through
     * setString.
     */
    public String country;
    public String city;
    public String province;
    // timezone
    public String timezone = DeviceInfo.getTimeZone();
    // local ip
    public String local_ip = EntityUtils.getSessionId();
    // tracing ad position id
    public String ad_position_id;
    // sale type
    public String sale_type;
    // tracing ad network id
    public String ad_network_id;
    /**
     * is_privacy has no by-name setter and defaults to 0. oaid starts null and is set with
     * setString("oaid", ...).
     */
    public int is_privacy;
    public String oaid;

    /**
     * A no-op here. It stays public and overridable, so subclasses can give it a body.
     */
    @Deprecated
    public void end() {
        // a default implement
    }

    /**
     * Only is_root and launch_type are recognised, and any other name is ignored silently. A null
     * name throws NullPointerException from the string switch.
     */
    public void setInteger(String name, int value) {
        switch (name) {
            case "is_root":
                is_root = value;
                break;
            case "launch_type":
                launch_type = value;
                break;
        }
    }

    /**
     * Does nothing in this class, which has no float field.
     */
    public void setFloat(String name, float value) {
        // a default implement
    }

    /**
     * Each case label equals its field name, so a new String field needs a new case here. Unknown
     * names are ignored, null values are stored as null, and a null name throws
     * NullPointerException. is_root, launch_type and is_privacy can't be reached through this
     * method.
     */
    public void setString(String name, String value) {
        switch (name) {
            case "app_key":
                app_key = value;
                break;
            case "app_version":
                app_version = value;
                break;
            case "ad_action":
                ad_action = value;
                break;
            case "network":
                network = value;
                break;
            case "channel":
                channel = value;
                break;
            case "language":
                language = value;
                break;
            case "carrier":
                carrier = value;
                break;
            case "sdk_version":
                sdk_version = value;
                break;
            case "imei":
                imei = value;
                break;
            case "resolution":
                resolution = value;
                break;
            case "mac_addr":
                mac_addr = value;
                break;
            case "device_model":
                device_model = value;
                break;
            case "sdk_type":
                sdk_type = value;
                break;
            case "os_type":
                os_type = value;
                break;
            case "os_version":
                os_version = value;
                break;
            case "country":
                country = value;
                break;
            case "city":
                city = value;
                break;
            case "province":
                province = value;
                break;
            case "timezone":
                timezone = value;
                break;
            case "local_ip":
                local_ip = value;
                break;
            case "ad_position_id":
                ad_position_id = value;
                break;
            case "sale_type":
                sale_type = value;
                break;

            case "ad_network_id":
                ad_network_id = value;
                break;

            case "oaid":
                oaid = value;
                break;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at app_key, app_version, is_root and ad_action. Anything that is
        // not a BaseEntity is unequal, and this side's app_key, app_version and ad_action must be
        // non-null, or the call throws.
        if (!(obj instanceof BaseEntity)) {
            return false;
        }
        BaseEntity baseEntity = (BaseEntity) obj;
        return app_key.equals(baseEntity.app_key) &&
                app_version.equals(baseEntity.app_version) &&
                is_root == baseEntity.is_root &&
                ad_action.equals(baseEntity.ad_action);
    }

    /**
     * Hashes the same four fields that equals compares, so equal entities always hash alike.
     * Objects.hash accepts null fields, where equals would throw on a null.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(app_key, app_version, is_root, ad_action);
    }

    /**
     * A short summary of five fields. Null fields print as the text null.
     */
    public String string() {
        return ad_action + " ad_network_id:" + imei + " app_key:" + app_key
                + " launch_type:" + launch_type + " city:" + city;
    }

    /**
     * The size comes from EntitySizeCalculator applied to the whole object, so subclasses get a
     * value without overriding this method.
     */
    public int size() {
        // a default implement
        return EntitySizeCalculator.calculate(this);
    }

    @Override
    public String toString() {
        // The label is the literal BaseEntity even for subclasses, and subclass fields are not
        // printed. Every field declared in this class is included.
        return "BaseEntity{" +
                "app_key='" + app_key + '\'' +
                ", app_version='" + app_version + '\'' +
                ", is_root=" + is_root +
                ", launch_type=" + launch_type +
                ", ad_action='" + ad_action + '\'' +
                ", network='" + network + '\'' +
                ", channel='" + channel + '\'' +
                ", language='" + language + '\'' +
                ", carrier='" + carrier + '\'' +
                ", sdk_version='" + sdk_version + '\'' +
                ", imei='" + imei + '\'' +
                ", resolution='" + resolution + '\'' +
                ", mac_addr='" + mac_addr + '\'' +
                ", device_model='" + device_model + '\'' +
                ", sdk_type='" + sdk_type + '\'' +
                ", os_type='" + os_type + '\'' +
                ", os_version='" + os_version + '\'' +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", province='" + province + '\'' +
                ", timezone='" + timezone + '\'' +
                ", ad_position_id='" + ad_position_id + '\'' +
                ", sale_type='" + sale_type + '\'' +
                ", ad_network_id='" + ad_network_id + '\'' +
                ", local_ip='" + local_ip + '\'' +
                ", is_privacy=" + is_privacy +
                ", oaid=" + oaid +
                '}';
    }
}
