package com.renvozo.bean;

/**
 * The beauty-profile response: the user's beauty file under "info", absent when there is none.
 */
public class BeautyFileWrapperBean {
    private BeautyFileBean info;

    public BeautyFileBean getInfo() {
        return info;
    }

    public void setInfo(BeautyFileBean info) {
        this.info = info;
    }
}
