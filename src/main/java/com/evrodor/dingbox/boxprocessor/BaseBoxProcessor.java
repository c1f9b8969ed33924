/*
 * Abstract base for box processors. It keeps a context, and if that context implements
 * RxSubInterface, addSub hands subscriptions to it for later unsubscribing; otherwise they are not
 * recorded. Subclasses implement start and the success/failure callbacks.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;

import com.evrodor.dingbox.base.rxbase.RxSubInterface;

import rx.Subscription;

abstract class BaseBoxProcessor {
    protected Subscription subscription;
    public Context ctx;

    public BaseBoxProcessor(Context context) {
        this.ctx = context;
    }


    public void addSub(Subscription subscription){
        if (this.ctx instanceof RxSubInterface){
            ((RxSubInterface)this.ctx).addRxSubscription(subscription);
        }
    }

    public abstract void listenerFail(int failMsg,int dataType);
    public abstract void listenerSuccess();
    public abstract void start();

    public void release() {

    }
}
