package cn.lorvezo.dingbox;

/**
 * onConnected follows onStart. onDisconnected follows onStatus.
 */
public interface DingBoxService$BoxStatusListener {
    void onDisconnected();

    void onConnected();
}
