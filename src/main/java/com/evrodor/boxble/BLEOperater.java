/*
 * Declares what a Bluetooth GATT client for the box offers: connecting to an address, finding
 * services and characteristics, turning on notifications on the command and OTA read channels, and
 * reading or writing characteristics. Most actions return a boolean at once and report later
 * progress through a listener such as ConnectCallBack or OrderCallBack. A caller therefore has to
 * check both the return value and the callbacks. Command traffic and OTA traffic use parallel
 * method pairs with separate callback types.
 */
package com.evrodor.boxble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.evrodor.boxble.listener.CharNotifyCallBack;
import com.evrodor.boxble.listener.ConnectCallBack;
import com.evrodor.boxble.listener.OTANotifyCallBack;
import com.evrodor.boxble.listener.OTAOrderCallBack;
import com.evrodor.boxble.listener.OrderCallBack;

import java.util.List;
import java.util.UUID;

/**
 * Description: 蓝牙操作接口
 */
public interface BLEOperater {

    /**
     * 是否直接连接
     */
    boolean shouldAutoConnect();

    /**
     * 连接蓝牙监听回调
     */
    boolean connect(String address, String connectType, ConnectCallBack connectCallBack);

    /**
     * 设置盒子数据通道的读通道通知
     */
    boolean setCharacteristicNotify(CharNotifyCallBack notifyCallBack);

    /**
     * 发送指令
     *
     * @param order             指令
     * @param connectCallBack 回调
     */
    boolean sendOrder(UUID serviceUUID, byte[] order, OrderCallBack connectCallBack);

    /**
     * OTA counterpart of sendOrder; it reports through OTAOrderCallBack instead of OrderCallBack.
     */
    boolean sendOTAOrder(UUID serviceUUID, byte[] order, OTAOrderCallBack connectCallBack);

    /**
     * 设置盒子OTA数据通道的读通道通知
     */
    boolean setOTACharacteristicNotify(OTANotifyCallBack notifyCallBack);

    /**
     * 获取服务列表
     */
    List<BluetoothGattService> loadServices();

    /**
     * 获取writeCharacteristic，readCharacteristic
     */
    List<BluetoothGattCharacteristic> loadCurServiceCharacteristic();

    /**
     * Takes any service UUID, whereas loadCurServiceCharacteristic takes no parameter.
     */
    List<BluetoothGattCharacteristic> loadServiceCharacteristic(UUID curServiceUUID);

    /**
     * 是否存在这个服务
     */
    boolean isExistService(UUID serviceUuid);

    /**
     * read数据通道读指令
     */
    boolean readCharacteristic(final BluetoothGattCharacteristic bluetoothGattCharacteristic);

    /**
     * write数据通道写指令
     */
    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, OrderCallBack orderCallBack);

    /**
     * write OTA数据通道写指令
     */
    boolean writeOTACharacteristic(BluetoothGattCharacteristic characteristic, OTAOrderCallBack orderCallBack);

    /**
     * 一些常用的UUID常量
     */
    UUID getReadCharacteristicUUID();

    /**
     * OTA uuid
     */
    UUID getOTAReadCharacteristicUUID();

    /**
     * Pairs with getOTAReadCharacteristicUUID as the write side of the OTA data channel.
     */
    UUID getOTAWriteCharacteristicUUID();

    /**
     * 服务UUID
     */
    UUID getServiceUUID();

    /**
     * 写数据通道
     */
    UUID getWriteCharacteristicUUID();

    /**
     * 关闭蓝牙和连接
     */
    void close();

    void recycle();
}
