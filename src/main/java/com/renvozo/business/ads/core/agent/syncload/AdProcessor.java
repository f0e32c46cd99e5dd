package com.renvozo.business.ads.core.agent.syncload;

/** One way of getting a position's ad in a load session (online, offline, fallback). */
interface AdProcessor {
    void process();
}
