package com.renvozo.business.ads.core.cpm;

public class CpmAgentManager {
}
