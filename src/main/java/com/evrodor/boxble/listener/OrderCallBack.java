/*
 * Has the same four events as OTAOrderCallBack, but as an abstract class that also carries the
 * command string it was created for, which getCmd returns.
 */
package com.evrodor.boxble.listener;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class OrderCallBack {
	/**
	 * Set only in the constructor; there is no setter.
	 */
	private String cmd;

	public OrderCallBack(String cmd) {
		this.cmd = cmd;
	}

	public abstract void onFail();

	public abstract void onStart();

	public abstract void onWrite(int status, BluetoothGattCharacteristic characteristic);

	public abstract void onChange(BluetoothGattCharacteristic characteristic);

	public String getCmd() {
		return cmd;
	}
}
