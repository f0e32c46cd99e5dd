package com.renvozo.business.ads.core.dsp;

public class d_2 {
}
