package com.renvozo.business.ads.core.cpm.config;

public class ConfigArgs {
}
