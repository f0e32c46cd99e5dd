package com.renvozo.business.ads.core.bean;

/** Base of an ad API response: the server's error code and the fields every response carries. */
public class ApiBaseBean extends BaseBean {
    public int error_code;
    public String local_ip;
    public String setting_uptime;

    /** True when the server answered with an error code instead of data. */
    public boolean isContainErrorCode() {
        return error_code != 0;
    }
}
