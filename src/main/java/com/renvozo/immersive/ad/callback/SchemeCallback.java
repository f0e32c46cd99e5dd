package com.renvozo.immersive.ad.callback;

/** The host's hook for the links met inside an immersive ad page, handed in through the SDK. */
public interface SchemeCallback {
}
