package com.renvozo.business.ads.meitu.data;

public class AdParams {
}
