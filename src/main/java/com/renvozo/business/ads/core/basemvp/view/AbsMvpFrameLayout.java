package com.renvozo.business.ads.core.basemvp.view;

public abstract class AbsMvpFrameLayout<T0, T1> {
}
