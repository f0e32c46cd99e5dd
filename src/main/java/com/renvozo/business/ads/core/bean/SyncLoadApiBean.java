package com.renvozo.business.ads.core.bean;

public interface SyncLoadApiBean {
}
