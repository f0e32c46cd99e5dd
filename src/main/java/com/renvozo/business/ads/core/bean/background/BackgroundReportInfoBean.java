package com.renvozo.business.ads.core.bean.background;

public class BackgroundReportInfoBean {
}
