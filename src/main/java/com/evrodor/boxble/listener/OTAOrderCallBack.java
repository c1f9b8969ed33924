/*
 * Reports one OTA write: its start, a failure, the write status with its characteristic, and later
 * changes to that characteristic.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattCharacteristic;

public interface OTAOrderCallBack {
	public void onFail();

	public void onStart();

	public void onWrite(int status, BluetoothGattCharacteristic characteristic);

	public void onChange(BluetoothGattCharacteristic characteristic);
}
