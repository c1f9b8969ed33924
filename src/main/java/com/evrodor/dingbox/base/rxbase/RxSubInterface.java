/*
 * Contract for collecting Rx subscriptions and cancelling them all together.
 */
package com.evrodor.dingbox.base.rxbase;

import rx.Subscription;

public interface RxSubInterface {
  /**
   * 解除订阅
   */
  public void unRxSubscribe();

  /**
   * 添加订阅
   */
  public void addRxSubscription(Subscription subscription);
}
