/*
 * Registry contract for UI controllers: implementations add and remove controllers and look one up
 * by its unique tag, returning null when none matches.
 */
package com.renvozo.library.uxkit.util.divideUX;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * UI控制器管理接口
 * <p>
 */
@SuppressWarnings({"AlibabaAvoidManuallyCreateThread", "unused", "unchecked"})
public interface UIControllerManager {

    void addController(@NonNull AbsUIController controller);

    void removeController(@NonNull AbsUIController controller);

    @Nullable
    AbsUIController findControllerByTag(@NonNull String tag);
}
