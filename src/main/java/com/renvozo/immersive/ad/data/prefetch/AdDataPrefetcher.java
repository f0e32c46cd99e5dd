package com.renvozo.immersive.ad.data.prefetch;

public class AdDataPrefetcher {
}
