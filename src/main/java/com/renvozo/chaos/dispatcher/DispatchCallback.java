package com.renvozo.chaos.dispatcher;

import com.renvozo.chaos.dispatcher.bean.RenewRequest;

/** Renews a video source's address after the CDN refused it (the player's page hands one in). */
public interface DispatchCallback {
    RenewResponse renew(RenewRequest request, int index);
}
