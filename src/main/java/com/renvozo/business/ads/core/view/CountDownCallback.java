package com.renvozo.business.ads.core.view;

public interface CountDownCallback {
}
