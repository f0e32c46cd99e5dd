package com.renvozo.mtcpweb.share;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/** Makes the share worker of a web fragment (WebConfig.setWebShareWorkerGenerator). */
public interface IWebShareWorkerGenerator {
    IWebShareWorker generate(@NonNull Fragment fragment);
}
