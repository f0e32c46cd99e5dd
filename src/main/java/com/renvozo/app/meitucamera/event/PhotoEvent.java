/*
 * Event wrapping one photo info bean. The bean is stored at construction and returned by getPhoto
 * exactly as passed, including null.
 */
package com.renvozo.app.meitucamera.event;

import com.renvozo.album2.multiPic.PhotoInfoBean;

public class PhotoEvent {

    private PhotoInfoBean photoInfoBean;

    public PhotoEvent(PhotoInfoBean photoInfoBean) {
        this.photoInfoBean = photoInfoBean;
    }

    public PhotoInfoBean getPhoto() {
        return photoInfoBean;
    }

}
