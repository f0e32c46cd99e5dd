package com.renvozo.app.meitucamera.bean;

/**
 * Posted on the event bus when the big-picture page asks the picture editor to close.
 */
public class ResultPageEditNotifyBean {
}
