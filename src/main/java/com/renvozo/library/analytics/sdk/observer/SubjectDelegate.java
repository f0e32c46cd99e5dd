/*
 * Observer subject that keeps a list of observers of one interface type and exposes a single
 * dynamic proxy of that type as the delegate. Calling a method on the delegate replays it on each
 * registered observer, so callers notify everyone through one object. The interface is read from
 * the generic superclass, which means this class has to be subclassed with a concrete type
 * argument. Adding, removing and dispatching all synchronize on the subject.
 */
package com.renvozo.library.analytics.sdk.observer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class SubjectDelegate<Observer> implements ObserverSubject<Observer> {
    private volatile Observer mDelegate;
    protected final List<Observer> mObservers = new ArrayList();

    // Forwards every call on the delegate proxy to all registered observers.
    private class ObserverHandler implements InvocationHandler {
        private ObserverHandler() {
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            synchronized (SubjectDelegate.this) {
                // Iterating over a copy lets an observer add or remove observers during dispatch
                // without a ConcurrentModificationException. The monitor is reentrant, so such
                // calls from the same thread do not block.
                for (Observer observer : new ArrayList<Observer>(SubjectDelegate.this.mObservers)) {
                    method.invoke(observer, args);
                }
            }
            return null;
        }
    }

    public void addObserver(Observer observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            // An observer equal to one already registered is ignored, so each observer is notified
            // once per call.
            if (!this.mObservers.contains(observer)) {
                this.mObservers.add(observer);
            }
        }
    }

    public int getObserverCount() {
        return this.mObservers.size();
    }

    public Observer getObserverDelegate() {
        // The proxy is built once and lazily. The volatile field and the recheck under the lock
        // give concurrent callers the same instance.
        if (this.mDelegate == null) {
            synchronized (this) {
                if (this.mDelegate == null) {
                    ObserverHandler handler = new ObserverHandler();
                    // For a subclass declared as extending SubjectDelegate<Listener>, type
                    // argument 0 is Listener, so the proxy implements Listener and forwards its
                    // methods.
                    this.mDelegate = (Observer) Proxy.newProxyInstance(ObserverHandler.class.getClassLoader(), new Class[]{(Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]}, handler);
                }
            }
        }
        return this.mDelegate;
    }

    public void removeObserver(Observer observer) {
        synchronized (this) {
            this.mObservers.remove(observer);
        }
    }
}
