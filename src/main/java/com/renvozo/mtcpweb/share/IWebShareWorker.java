package com.renvozo.mtcpweb.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Opens the host app's share dialog for a web page. */
public interface IWebShareWorker {
    void openShareDialog(int shareType, @NonNull ShareParams params, @Nullable OnJsShareListener listener);
}
