package com.renvozo.business.ads.core.agent.syncload;

public interface AdIdxFilter {
}
