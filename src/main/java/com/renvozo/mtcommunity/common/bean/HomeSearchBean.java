/*
 * Holds one home search item in private fields, exposing only its title and its report data.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.business.ads.core.bean.AllReportInfoBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class HomeSearchBean extends BaseBean {

    private String item_type;

    private int item_source;

    private String title;

    private AllReportInfoBean report;


    public AllReportInfoBean getReport() {
        return report;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Lists item_type, item_source and title but not report, then appends the parent's string.
     */
    @Override
    public String toString() {
        return "HomeSearchBean{" +
                "item_type='" + item_type + '\'' +
                ", item_source=" + item_source +
                ", title='" + title + '\'' +
                "} " + super.toString();
    }
}
