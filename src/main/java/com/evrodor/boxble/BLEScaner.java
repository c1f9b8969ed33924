/*
 * Declares starting a device scan with a result listener, stopping it, and checking whether a scan
 * is running.
 */
package com.evrodor.boxble;

import com.evrodor.boxble.listener.OnDeviceScanListener;

/**
 * 蓝牙扫描类。
 */
public interface BLEScaner {
    void startScanDevices(OnDeviceScanListener onDeviceScanListener);

    void stopScanDevices();

    boolean isScanningDevices();
}
