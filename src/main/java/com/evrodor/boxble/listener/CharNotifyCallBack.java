/*
 * Reports the steps of turning on notifications on the command read channel: start, failure, and
 * whether the descriptor write succeeded.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattDescriptor;

public interface CharNotifyCallBack {
	void onFail();

	void onStart();

	void onWriteDescriptorFail(BluetoothGattDescriptor descriptor);

	void onWriteDescriptorSuccess(BluetoothGattDescriptor descriptor);
}
