/*
 * Listener for a GATT connection's life: established, dropped, failed or timed out, plus delivery
 * of the discovered service list.
 */
package cn.lorvezo.boxble.listener;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface ConnectCallBack {
    /**
     * 建立连接
     */
    void onConnected();

    /**
     * 连接断开
     */
    void onDisconnected();

    /**
     * 连接失败
     */
    void onConnectFailed();

    /**
     * 连接超时
     */
    void onConnectTimeout();

    /**
     * GATT服务获取
     *
     * @param gattServices 服务列表
     */
    void onServicesDiscovered(List<BluetoothGattService> gattServices);
}
