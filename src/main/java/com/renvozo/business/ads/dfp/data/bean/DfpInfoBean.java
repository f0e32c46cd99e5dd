package com.renvozo.business.ads.dfp.data.bean;

public class DfpInfoBean {
}
