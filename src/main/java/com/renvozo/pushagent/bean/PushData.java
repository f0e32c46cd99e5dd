package com.renvozo.pushagent.bean;

/** One pushed item that PushDataCache keeps for the process. */
public class PushData extends BaseBean {
}
