package com.renvozo.business.ads.core.dsp;

public class DspFactory {
}
