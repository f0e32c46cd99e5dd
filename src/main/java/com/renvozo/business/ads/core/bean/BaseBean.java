package com.renvozo.business.ads.core.bean;

import java.io.Serializable;

/** Base of the ad server's JSON beans (parsed with Gson, kept in caches and intents). */
public class BaseBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
