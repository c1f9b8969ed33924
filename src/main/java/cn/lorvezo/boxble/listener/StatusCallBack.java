/*
 * Listener bracketing integer status updates between start and end hooks.
 */
package cn.lorvezo.boxble.listener;

public interface StatusCallBack {

    void onStart();

    void onStatus(int status);

    void onEnd();
}
