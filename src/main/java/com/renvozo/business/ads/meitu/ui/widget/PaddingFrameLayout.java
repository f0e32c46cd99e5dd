package com.renvozo.business.ads.meitu.ui.widget;

public class PaddingFrameLayout {
}
