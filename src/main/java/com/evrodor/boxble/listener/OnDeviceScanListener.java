package com.evrodor.boxble.listener;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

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
            onDeviceFind(device, scanRecord);
        }
    };

    /* API 21 scanner callback, built on first use: the class is absent below Lollipop. */
    private ScanCallback scanCallback_NewVersion;

    /**
     * Pass this to the adapter's LE scan; it forwards every result to onDeviceFind.
     */
    public BluetoothAdapter.LeScanCallback getCallback_LowVersion() {
        return scanCallback;
    }

    /**
     * Pass this to BluetoothLeScanner; it forwards every result to onDeviceFind and a scan
     * failure to onScanForceStop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScanCallback getCallback_NewVersion() {
        if (scanCallback_NewVersion == null) {
            scanCallback_NewVersion = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    onDeviceFind(result.getDevice(),
                            result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    onScanForceStop();
                }
            };
        }
        return scanCallback_NewVersion;
    }

    //扫描开始
    public abstract void onScanStart();

    //扫描被迫停止
    public abstract void onScanForceStop();

    //扫描结束
    public abstract void onScanFinish();

    //发现设备
    public abstract void onDeviceFind(BluetoothDevice device, byte[] scanRecord);
}
