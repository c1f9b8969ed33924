/*
 * Rx subscriber base that turns any error into a toast for the user and runs onFinally after both
 * completion and error, so subclasses can close loading state in one place; onNext is left to
 * subclasses.
 */
package com.evrodor.dingbox.base.netbase.rx;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.util.dingbox.NetUtil;
import com.fernandocejas.frodo.annotation.RxLogSubscriber;
import com.google.gson.JsonParseException;

import java.text.ParseException;

import org.json.JSONException;

import rx.Subscriber;

@RxLogSubscriber public abstract class BaseSubscriber<T> extends Subscriber<T> {
  /**
   * 可以在此做异常处理及loading关闭
   */
  public abstract void onFinally();

  @Override public void onCompleted() {
    onFinally();
  }

  @Override public void onError(Throwable e) {
    e.printStackTrace();
    handleError(e);
    onFinally();
  }

  /**
   * Network state is checked first, so with no connection the no-network toast wins whatever the
   * exception. With a connection, a RuntimeException or parse error gives the data-error toast,
   * and anything else, such as an IOException, gives the server-error toast.
   */
  public static void handleError(Throwable e) {
    if (!NetUtil.netAvailable(DingApplication.getInstance())) {
      noNetworkTips();
    } else if (e instanceof RuntimeException
            || e instanceof JsonParseException
            || e instanceof JSONException
            || e instanceof ParseException) {
      serverDataErrorTips();
    } else {
      apiInvalidError();
    }
  }

  public static void serverDataErrorTips() {
    DingToast.show("数据异常");
  }

  public static void noNetworkTips() {
    DingToast.show("网络不可用，请检查网络");
  }

  public static void apiInvalidError() {
    DingToast.show("服务器异常");
  }
}
