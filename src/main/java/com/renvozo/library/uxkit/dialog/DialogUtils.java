package com.renvozo.library.uxkit.dialog;

/**
 * 对话框的工具
 */
public final class DialogUtils {
}
