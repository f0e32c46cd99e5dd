package events;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

import ha.Observer2;

/**
 * The app's event hub: posted events go through the EventBus to subscribers, and named actions go
 * to the registered observers.
 */
public final class EventCenter {
    private static final EventCenter INSTANCE = new EventCenter();
    private final CopyOnWriteArrayList<Observer2> observers = new CopyOnWriteArrayList<>();

    private EventCenter() {
    }

    public static EventCenter getInstance() {
        return INSTANCE;
    }

    public static EventCenter getDefault() {
        return INSTANCE;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /** An observer joins the named actions; any other subscriber joins the EventBus. */
    public void register(Object subscriber) {
        if (subscriber instanceof Observer2) {
            addObserver((Observer2) subscriber);
        } else if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        if (subscriber instanceof Observer2) {
            removeObserver((Observer2) subscriber);
        } else {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public boolean isRegistered(Object subscriber) {
        return observers.contains(subscriber) || EventBus.getDefault().isRegistered(subscriber);
    }

    public void addObserver(Observer2 observer) {
        if (observer != null) {
            observers.addIfAbsent(observer);
        }
    }

    public void removeObserver(Observer2 observer) {
        observers.remove(observer);
    }

    /** Tells every observer of the action, in each of the forms an observer may take it. */
    public void notifyObservers(String action, Object... args) {
        for (Observer2 observer : observers) {
            observer.notifyAll(action, args);
            observer.onAction(action, args);
            observer.onNotify(action, args);
        }
    }

    public void dispatch(String action, Object... args) {
        notifyObservers(action, args);
    }
}
