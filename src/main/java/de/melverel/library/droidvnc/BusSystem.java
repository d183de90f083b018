/*
 * Process-wide event bus: send pushes any object into one static Rx subject, wrapped so calls from
 * several threads are serialized, and subscribers from toObservable see only events sent after
 * they subscribe.
 */
package de.melverel.library.droidvnc;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event-Bus-System
 */
class BusSystem {

    // Rx-System:
    private static final Subject<Object, Object> sBus = new SerializedSubject<>(PublishSubject.create());

    private BusSystem() {
        //not called
    }

    public static void send(Object event) {
        sBus.onNext(event);
    }

    public static Observable<Object> toObservable() {
        return sBus;
    }

    public static boolean hasObservers() {
        return sBus.hasObservers();
    }

}
