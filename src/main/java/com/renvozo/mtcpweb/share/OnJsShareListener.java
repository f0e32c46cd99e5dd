package com.renvozo.mtcpweb.share;

/** Told how a share that a page asked for ended. */
public interface OnJsShareListener {
    void onShareResult(boolean success);
}
