/*
 * Receives one notification from the box as a string.
 */
package com.evrodor.boxble.listener;

public interface BoxNotifyCallBack {
    void onReceiveNotify(String data);
}
