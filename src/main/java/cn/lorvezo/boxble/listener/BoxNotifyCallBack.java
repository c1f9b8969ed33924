/*
 * Receives one box notification, passed as a single string.
 */
package cn.lorvezo.boxble.listener;

/**
 * 盒子通知回调
 */
public interface BoxNotifyCallBack {
    void onNotify(String notifyMsg);
}
