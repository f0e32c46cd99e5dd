package com.renvozo.business.ads.core.bean;

public abstract class BaseBean {
}
