package cn.lorvezo.boxble.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙扫描监听
 */
public abstract class OnDeviceScanListener {

    /* 蓝牙扫描结果回调 */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Signal strength is dropped, so subclasses receive only the device and its raw scan
            // record bytes.
            onDeviceFound(device, scanRecord);
        }
    };

    /**
     * Pass this to the adapter's LE scan; it forwards every result to onDeviceFound.
     */
    public BluetoothAdapter.LeScanCallback getScanCallback() {
        return scanCallback;
    }

    //扫描开始
    public abstract void onScanStart();

    //扫描错误
    public abstract void onScanError();

    //扫描停止
    public abstract void onScanStop();

    //发现设备
    public abstract void onDeviceFound(BluetoothDevice device, byte[] scanRecord);
}
