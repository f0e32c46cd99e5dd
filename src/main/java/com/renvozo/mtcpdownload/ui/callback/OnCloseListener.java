package com.renvozo.mtcpdownload.ui.callback;

/** Told when the user closes (removes) a download view. */
public interface OnCloseListener {
    void onClose();
}
