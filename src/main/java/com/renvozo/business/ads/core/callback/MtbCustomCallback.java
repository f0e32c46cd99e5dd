package com.renvozo.business.ads.core.callback;

public class MtbCustomCallback {
}
