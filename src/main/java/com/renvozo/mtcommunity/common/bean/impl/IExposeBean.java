package com.renvozo.mtcommunity.common.bean.impl;

/**
 * An item of a list as the exposure statistics report it: its spm line and, for the
 * reports keyed by event, the event id and the keys of its list and its size.
 */
public interface IExposeBean {
    String toSpmString();

    String genEventId();

    String genListKey();

    String genSizeKey();
}
