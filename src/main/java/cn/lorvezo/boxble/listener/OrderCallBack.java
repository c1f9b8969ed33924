/*
 * Abstract listener for one command, labelled by a tag fixed in the constructor; subclasses handle
 * the write being accepted, a result tagged with a request id, and a timeout.
 */
package cn.lorvezo.boxble.listener;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 数据指令写入回调
 */
public abstract class OrderCallBack {

    private String tag;

    public OrderCallBack(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    // 指令写入成功
    public abstract void onCharacteristicWritten(BluetoothGattCharacteristic characteristic);

    // 指令执行回调
    public abstract void onCharacteristicResult(int requestId, BluetoothGattCharacteristic characteristic);

    // 指令执行超时
    public abstract void onTimeout();
}
