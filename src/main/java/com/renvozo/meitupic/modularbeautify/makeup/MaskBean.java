package com.renvozo.meitupic.modularbeautify.makeup;

/**
 * One mask of the point-adjust page (the page keeps lists of them).
 */
public class MaskBean {
}
