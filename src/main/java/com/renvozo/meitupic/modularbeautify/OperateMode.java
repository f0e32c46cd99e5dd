package com.renvozo.meitupic.modularbeautify;

/** How a beauty tool is applied: by the automatic whole-face pass or by hand with the pen. */
public enum OperateMode {
    AUTO,
    MANUAL
}
