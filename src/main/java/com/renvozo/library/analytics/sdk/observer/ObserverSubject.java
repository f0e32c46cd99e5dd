package com.renvozo.library.analytics.sdk.observer;

/** A subject that observers register with. */
public interface ObserverSubject<Observer> {
    void addObserver(Observer observer);

    void removeObserver(Observer observer);
}
