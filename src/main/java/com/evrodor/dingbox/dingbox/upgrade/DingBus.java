/*
 * Process-wide event bus. post pushes any object into one serialized publish subject, and
 * toObservable gives each subscriber only the events of the requested class posted after it
 * subscribed. FileResponseBody posts download progress here.
 */
package com.evrodor.dingbox.dingbox.upgrade;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class DingBus {
    private final Subject<Object, Object> bus;
    private static volatile DingBus mInstance;

    private DingBus() {
        bus = new SerializedSubject<>(PublishSubject.create());
    }

    /**
     * Double-checked locking on the volatile field returns the same bus on every call.
     */
    public static DingBus newInstance() {
        if (mInstance == null) {
            synchronized (DingBus.class) {
                if (mInstance == null) {
                    mInstance = new DingBus();
                }
            }
        }
        return mInstance;
    }

    public void post(Object o) {
        bus.onNext(o);
    }

    public <T> Observable<T> toObservable(Class<T> t) {
        return bus.ofType(t);
    }
}
