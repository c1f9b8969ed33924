/*
 * Holds one process-wide event stream: getInstance lazily creates a single instance with
 * double-checked locking, and post pushes any object into a serialized publish subject, so posts
 * from several threads reach observers one at a time.
 */
package cn.lorvezo.dingbox.update;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class DingBus {

    private static volatile DingBus instance = null;

    private final Subject<Object, Object> bus;

    private DingBus() {
        // Wrapping the PublishSubject in SerializedSubject makes concurrent onNext calls safe.
        bus = new SerializedSubject<>(PublishSubject.create());
    }

    public static DingBus getInstance() {
        if (null == instance) {
            synchronized (DingBus.class) {
                if (null == instance) {
                    instance = new DingBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

}
