package com.renvozo.business.ads.meitu.ui.activity;

public class NativeActivity {
}
