/*
 * Reports an OTA transfer: its start, progress as an integer with the characteristic, and written
 * characteristics.
 */
package cn.lorvezo.boxble.listener;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 数据指令写入回调
 */
public interface OTAOrderCallBack {
    void onOtaStart();

    void onOtaProgress(int progress, BluetoothGattCharacteristic characteristic);

    void onOtaWritten(BluetoothGattCharacteristic characteristic);
}
