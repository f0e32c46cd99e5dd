package com.renvozo.business.ads.core.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Makes the presenter an MVP view names as the first type argument of its base class. */
public final class PresenterFactory {
    private PresenterFactory() {
    }

    /** A new presenter of the view's declared presenter class, or null when none can be made. */
    public static Object create(Object view) {
        Class<?> type = view.getClass();
        while (type != null && type != Object.class) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                if (args.length > 0 && args[0] instanceof Class) {
                    try {
                        return ((Class<?>) args[0]).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        return null;
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }
}
