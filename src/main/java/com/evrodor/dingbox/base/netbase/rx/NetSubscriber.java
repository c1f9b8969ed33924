/*
 * Subscriber of BaseResponse<D> with BaseSubscriber's toast error handling and an empty onFinally,
 * so subclasses need implement only onNext.
 */
package com.evrodor.dingbox.base.netbase.rx;

import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.fernandocejas.frodo.annotation.RxLogSubscriber;

@RxLogSubscriber
public abstract class NetSubscriber<D> extends BaseSubscriber<BaseResponse<D>> {

  public NetSubscriber() {
    super();
  }

  @Override
  public void onFinally() {

  }

  @Override
  public void onError(Throwable e) {
    super.onError(e);

  }
}
