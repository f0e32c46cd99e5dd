package com.renvozo.business.ads.utils.asyn;

public class ThreadPoolManager {
}
