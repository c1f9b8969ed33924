/*
 * Base for BLE commands that holds the order, the listener and a per-command timeout. execute
 * stores the manager and starts a one-shot Timer. Subclasses send packets and, when they finish,
 * call removeOrderCallBack, which sets the disable flag and unregisters the callback. The flag is
 * read and set under the instance lock, so a timeout that fires after completion does nothing.
 */
package com.evrodor.boxble.order.command.base;

import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseCommand {

  public interface CommandListener<T> {

    int ERROR_TIMEOUT = 9;
    int ERROR_SENDFAIL = 8;
    int ERROR_GATTDISCONNECT = 7;
    int ERROR_BOXBUSY = 6;
    int ERROR_DATAERROR = 5;
    int ERROR_UNKNOW = 10;

    void onSuccess(T result);

    void onStart();

    void onFail(int errorCode);
  }

  public String TAG = getClass().getSimpleName();
  /**
   * Milliseconds despite the name; the default 10 * 1000 is 10 seconds.
   */
  private long TIMEOUT_SECOND = 10 * 1000;

  public DingOrderSupport.Order order;
  public OrderCallBack orderCallBack;
  private CommandListener commandListener;
  private Timer timeoutTimer;
  private boolean timeOutDisable;

  private BLEManager bleManager;

  public BaseCommand(CommandListener commandListener, DingOrderSupport.Order order) {
    this.commandListener = commandListener;
    timeoutTimer = new Timer();
    this.order = order;
    // The abstract hook runs before subclass field initializers, so the returned callback must
    // read subclass fields only when its methods are invoked.
    this.orderCallBack = getOrderCallBack();
    Log.d(TAG, "execute: 当前线程：" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
  }

  public void cancelTimeOut() {
    timeoutTimer.cancel();
  }

  //在执行命令前调用 可更改超时的时长
  public void configTimeOutDelay(long milliseconds) {
    TIMEOUT_SECOND = milliseconds;
  }

  public void disableTimeOut() {
    synchronized (this) {
      timeOutDisable = true;
    }
    timeoutTimer.cancel();
  }

  public void execute(BLEManager bleManager) {
    this.bleManager = bleManager;
    // If disableTimeOut was called before execute, no task is scheduled, so nothing is scheduled
    // on its already cancelled Timer.
    if (!timeOutDisable) {
      //开启超时倒计时
      Log.d(TAG, "execute: 开始超时倒计时");
      timeoutTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs on the Timer's own thread, so the timeout onFail reaches the listener off the
          // caller's thread.
          synchronized (BaseCommand.this) {
            if (timeOutDisable) {
              return;
            }
            timeOutDisable = true;
          }
          Log.d(TAG, "execute: 命令超时");
          removeOrderCallBack();
          getCommandListener().onFail(CommandListener.ERROR_TIMEOUT);
        }
      }, TIMEOUT_SECOND);
    }
  }

  public BLEManager getBleManager() {
    return this.bleManager;
  }

  public CommandListener getCommandListener() {
    return commandListener;
  }

  public abstract OrderCallBack getOrderCallBack();

  public void removeOrderCallBack() {
    //把超时的定时器移除
    disableTimeOut();
    //把回调移除
    if (getBleManager() != null) {
      getBleManager().removeOrderCallBack(orderCallBack);
    }
  }

  public boolean validateCMD(String orderCMD, String response) {
    Log.d(TAG, "validateCMD cmd is: " + orderCMD + "--response:\u3000" + response);
    //没有判断失败这个字段
    return !TextUtils.isEmpty(response) && TextUtils.equals(orderCMD.toLowerCase(), response.substring(2, 4).toLowerCase());
  }
}
