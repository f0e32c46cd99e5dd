package com.renvozo.mtcpweb.constants;

/**
 * How an ad's deep link is opened: at once, or after a countdown shown in a dialog (optional or
 * not) or a toast (shown or hidden).
 */
public enum ContentType {
    JustJump,
    DialogCountDownOptional,
    DialogCountDown,
    ToastShowCountDown,
    ToastHideCountDown
}
