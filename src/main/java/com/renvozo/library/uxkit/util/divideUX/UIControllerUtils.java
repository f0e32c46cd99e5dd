/*
 * Holder for static controller helpers, offering registerController with a manager and a non-null
 * controller.
 */
package com.renvozo.library.uxkit.util.divideUX;

import androidx.annotation.NonNull;

/**
 * UIController相关的静态方法
 * <p>
 */
@SuppressWarnings("unused")
public final class UIControllerUtils {

    public static void registerController(UIControllerManager uiManager,
                                          @NonNull AbsUIController controller) {

    }

}
