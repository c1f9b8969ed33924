/*
 * Reports the same four events as CharNotifyCallBack, but for notifications on the OTA read
 * channel.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattDescriptor;

public interface OTANotifyCallBack {
    void onFail();

    void onStart();

    void onWriteDescriptorFail(BluetoothGattDescriptor descriptor);

    void onWriteDescriptorSuccess(BluetoothGattDescriptor descriptor);
}
