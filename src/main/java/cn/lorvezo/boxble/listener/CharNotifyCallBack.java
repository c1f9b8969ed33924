/*
 * Reports characteristic notifications turned on or off, with paired variants that also pass the
 * descriptor involved.
 */
package cn.lorvezo.boxble.listener;

import android.bluetooth.BluetoothGattDescriptor;

public interface CharNotifyCallBack {

    void onNotifyEnabled();

    void onNotifyEnabledDescriptor(BluetoothGattDescriptor descriptor);

    void onNotifyDisabled();

    void onNotifyDisabledDescriptor(BluetoothGattDescriptor descriptor);

}
