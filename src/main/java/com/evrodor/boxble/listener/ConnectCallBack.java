/*
 * Reports connection progress and, once connected, whether GATT service discovery worked; on
 * success it passes the services that were found.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Description: 蓝牙连接成功后，查找服务是否ｏｋ回调
 */
public interface ConnectCallBack {
    void onConnectSuccess();

    void onConnectFail();

    void onConnectting();

    void onFindServices(List<BluetoothGattService> services);

    void onFindServicesError();
}
