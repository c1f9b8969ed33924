/*
 * Subscriber for BaseResponse results that passes each item to handleData and ends both completion
 * and error in finallyHandle; errors are only logged, and no toast is shown.
 */
package com.evrodor.dingbox.base.netbase.rx;

import android.util.Log;

import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;

import rx.Subscriber;

public abstract class NetErrorSubscriber<T extends BaseResponse> extends Subscriber<T> {
  @Override
  public void onCompleted() {
    finallyHandle();
  }

  @Override
  public void onError(Throwable e) {
    //TODO:不同的网络错误日志捕获
    Log.e("BaseSubscriber", String.valueOf(e.getMessage()));
    // String.valueOf above turns a null message into the text "null" instead of passing null to
    // Log.
    finallyHandle();
  }

  @Override

  public void onNext(T t) {
    //错误码拦截，你可以在此处弹出通用的错误提示倌
    handleData(t);
  }

  /**
   * 收尾工作
   */
  public abstract void finallyHandle();

  /**
   * 正常接收数据
   *
   * @param t
   */
  public abstract void handleData(T t);
}
