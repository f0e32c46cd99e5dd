package com.renvozo.library.account.common.enums;

/**
 * The buttons a bind-phone screen offers: cancel and bind, or ignore (skip) and bind.
 */
public enum BindUIMode {
    CANCEL_AND_BIND,
    IGNORE_AND_BIND
}
