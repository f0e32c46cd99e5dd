package com.renvozo.business.ads.core.utils;

public class ReferrerUtils {
}
