/*
 * Forwards each result code to a wrapped DingCareCallBack on the main thread, whatever thread the
 * caller is on. Each method creates a Handler on the main looper and posts a Runnable that calls
 * the matching callback method with the code. When the callback is null the call is dropped. The
 * callback always runs later from the main queue, never before the method returns, and posts made
 * from one thread arrive in the order they were made.
 */
package com.evrodor.dingbox.outInterface;

import android.os.Handler;
import android.os.Looper;

import com.evrodor.dingbox.DingCareCallBack;

public class DingCareSafeCallBackDelegate {
  /**
   * May be null, in which case every result passed to this delegate is ignored.
   */
  private DingCareCallBack dingCareCallBack;

  public DingCareSafeCallBackDelegate(DingCareCallBack dingCareCallBack) {
    this.dingCareCallBack = dingCareCallBack;
  }

  /**
   * code is final so the posted Runnable can capture it. For example, initResult(0) later invokes
   * dingCareCallBack.initResult(0) on the main thread.
   */
  public void initResult(final int code) {
    if (dingCareCallBack != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          dingCareCallBack.initResult(code);
        }
      });
    }
  }

  public void updateResult(final int code) {
    if (dingCareCallBack != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          dingCareCallBack.updateResult(code);
        }
      });
    }
  }

  public void bindResult(final int code) {
    if (dingCareCallBack != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          dingCareCallBack.bindResult(code);
        }
      });
    }
  }

  public void unBindResult(final int code) {
    if (dingCareCallBack != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          dingCareCallBack.unBindResult(code);
        }
      });
    }
  }

  public void makePlanResult(final int code) {
    if (dingCareCallBack != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          dingCareCallBack.makePlanResult(code);
        }
      });
    }
  }

  public void stopPlanResult(final int code) {
    if (dingCareCallBack != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          dingCareCallBack.stopPlanResult(code);
        }
      });
    }
  }

  public void webViewJumpResult(final int code) {
    if (dingCareCallBack != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override public void run() {
          dingCareCallBack.webViewJumpResult(code);
        }
      });
    }
  }

}
