package com.renvozo.business.ads.core.bean;

public class ClipAreaBean {
}
