package com.renvozo.business.ads.utils.asyn;

public class AsyncExecutor {
}
