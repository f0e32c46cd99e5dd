package com.renvozo.immersive.ad.download.cache;

public class MaterialCache {
}
