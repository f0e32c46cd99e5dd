/*
 * Data holder for a community update entry with a target link and a version name. @Keep stops code
 * shrinking from renaming its field and accessor names.
 */
package com.renvozo.meitupic.community.bean;

import androidx.annotation.Keep;

@Keep
public class CommunityUpdateBean {
    private String update_url; 	//	更新跳转链接
    private String version_name; 	//	版本号

    public String getUpdate_url() {
        return update_url;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    @Override
    public String toString() {
        // version_name is listed before update_url, so the string reads in the reverse of the
        // field order.
        return "CommunityUpdateBean{" +
                "version_name='" + version_name + '\'' +
                ", update_url='" + update_url + '\'' +
                '}';
    }
}
