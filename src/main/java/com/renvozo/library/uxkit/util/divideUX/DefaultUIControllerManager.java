/*
 * Default manager that is itself a controller for the given Activity, keeps registered controllers
 * in a HashSet and answers tag lookups with a linear scan.
 */
package com.renvozo.library.uxkit.util.divideUX;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link UIControllerManager}的默认实现
 * <p>
 */
@SuppressWarnings({"AlibabaAvoidManuallyCreateThread", "WeakerAccess", "unchecked"})
public class DefaultUIControllerManager extends AbsUIController implements UIControllerManager {

    public DefaultUIControllerManager(@NonNull Activity activity) {
        super(activity);
    }

    // Membership follows the controllers' equals and hashCode, so adding the same instance twice
    // has no effect.
    private final Set<AbsUIController> controllers = new HashSet<>();

    @Override
    public void addController(@NonNull AbsUIController controller) {
        controllers.add(controller);
    }

    @Override
    public void removeController(@NonNull AbsUIController controller) {
        if (controllers.contains(controller)) {
            controllers.remove(controller);
        }
    }

    @Override
    @Nullable
    public AbsUIController findControllerByTag(@NonNull String controllerTag) {
        if (controllers != null) {
            for (AbsUIController controller : controllers) {
                // When several controllers share a tag, which one is returned depends on HashSet
                // iteration order.
                if (controller != null && controllerTag.equals(controller.getUniqueTag())) {
                    return controller;
                }
            }
        }
        return null;
    }
}
