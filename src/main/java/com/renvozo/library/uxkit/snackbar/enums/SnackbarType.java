package com.renvozo.library.uxkit.snackbar.enums;

/**
 * Whether a snackbar's text keeps to one line or may wrap over several.
 */
public enum SnackbarType {
    SINGLE_LINE, MULTI_LINE
}
