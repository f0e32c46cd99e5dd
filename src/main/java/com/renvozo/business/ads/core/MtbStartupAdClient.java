package com.renvozo.business.ads.core;

public class MtbStartupAdClient {
}
