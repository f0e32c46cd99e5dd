/*
 * Base presenter that keeps the real view privately and exposes mView as a dynamic proxy over the
 * interfaces declared directly on the view's class. Each call through the proxy first checks that
 * a view is attached and its context is valid; if not, the call is dropped instead of reaching the
 * view. detach clears the real view, so every later call through mView is dropped.
 */
package mvp;

import android.content.Context;

import androidx.annotation.CallSuper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import mvpview.IMvpView;

/**
 * 此{@link BasePresenter#mView} 采用代理的方式获取 view 的回调 此方式能避免 view 已经被销毁，但 presenter 仍然在进行操作，比如弹toast
 */
public abstract class BasePresenter<V extends IMvpView> {

    public V mView;
    private V mMvpView;

    @CallSuper
    public void attach(V v) {
        mMvpView = v;
        // The cast is unchecked, and the proxy implements only interfaces declared directly on the
        // view's class.
        mView = (V) Proxy
                .newProxyInstance(mMvpView.getClass().getClassLoader(),
                        mMvpView.getClass().getInterfaces(), (proxy, method, args) -> {
                            //context 无效则不再继续分发事件
                            boolean result = checkContextEnable();
                            if (!result) {
                                // Dropped calls return null or a primitive default, so callers must
                                // not rely on a return value from mView once the view is gone.
                                Class<?> type = method.getReturnType();
                                if (type.isPrimitive() && type != void.class) {
                                    // A one-element array of the primitive type holds that type's
                                    // default, such as 0 or false.
                                    return Array.get(Array.newInstance(type, 1), 0);
                                }
                                return null;
                            } else {
                                try {
                                    return method.invoke(mMvpView, args);
                                } catch (InvocationTargetException e) {
                                    // Unwraps the view's own exception so callers see it rather
                                    // than the reflection wrapper.
                                    throw e.getCause();
                                }
                            }
                        });
    }

    public boolean checkContextEnable() {
        return mMvpView != null && mMvpView.isContextValid();
    }

    @CallSuper
    public void detach() {
        mMvpView = null;
    }

    public Context getContext() {
        if (mMvpView == null) {
            return null;
        }
        return mMvpView.getContext();
    }

}
