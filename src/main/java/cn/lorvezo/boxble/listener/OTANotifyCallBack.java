/*
 * Same on/off notification callbacks as for characteristics, but for the OTA channel, again with
 * variants that carry the descriptor.
 */
package cn.lorvezo.boxble.listener;

import android.bluetooth.BluetoothGattDescriptor;

public interface OTANotifyCallBack {
    void onOtaNotifyEnabled();

    void onOtaNotifyEnabledDescriptor(BluetoothGattDescriptor descriptor);

    void onOtaNotifyDisabled();

    void onOtaNotifyDisabledDescriptor(BluetoothGattDescriptor descriptor);
}
