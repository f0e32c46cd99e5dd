package com.renvozo.business.ads.core.cpm.handler;

public class DispatchPayload {
}
