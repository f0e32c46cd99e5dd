/*
 * Wraps an object in a dynamic proxy of one interface that holds it only weakly, so callers can
 * keep the proxy without keeping the object alive. Each interface call is resolved when it is
 * made. If the object is gone, or the Activity it belongs to is finishing or destroyed, the call
 * is skipped and null is returned. Otherwise the call is forwarded reflectively, and the target's
 * own exceptions are rethrown unwrapped.
 */
package alvoto;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import logging.Logger2;

public class WeakProxy {
    /**
     * clazz must be an interface, since Proxy only implements interfaces.
     */
    public static <T> T createWeakProxy(final Class<T> clazz, final T instance) {
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, new WeakInvocationHandler<>(instance));
    }

    private static class WeakInvocationHandler<T> implements InvocationHandler {
        private final WeakReference<T> reference;

        WeakInvocationHandler(final T instance) {
            reference = new WeakReference<>(instance);
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // equals, hashCode and toString run on the handler itself, so they still work after
            // the target is collected.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            } else {
                final T instance = reference.get();

                if (instance != null) {
                    Activity activity = null;
                    // The checks run in order and a later match overwrites an earlier one; a View
                    // whose context is not an Activity leaves activity null, and the call goes
                    // through.
                    if (instance instanceof Activity){
                        activity = (Activity)instance;
                    }

                    if (instance instanceof Fragment){
                        activity = ((Fragment) instance).getActivity();
                    }

                    if (instance instanceof androidx.fragment.app.Fragment){
                        activity = ((androidx.fragment.app.Fragment)instance).getActivity();
                    }

                    if (instance instanceof View){
                        Context context = ((View)instance).getContext();
                        if (context instanceof Activity){
                            activity = (Activity)context;
                        }
                    }

                    if (activity != null && (activity.isDestroyed() || activity.isFinishing())){
                        return null;
                    }

                    try {
                        return method.invoke(instance, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapped so callers see the exception the target threw rather than the
                        // reflection wrapper.
                        throw e.getCause();
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger2.logFormat("View instance == null for method: %s", method.getName());
                }
            }

            return null;
        }
    }
}
