/*
 * Records one scanned device: its address and name from the BluetoothDevice, and a BoxConfigInfo
 * parsed from the scan record bytes. Equality and hashing use only the address and name, so two
 * scans of the same device compare equal even when their records differ.
 */
package com.evrodor.boxble.modle;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BTDevice implements Serializable{
	String address;
	String name;
	BoxConfigInfo info;

	public BTDevice(BluetoothDevice device , byte[] scanRecord) {
		this.address = device.getAddress();
		this.name = device.getName();
		this.info = new BoxConfigInfo(scanRecord);

	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BTDevice device = (BTDevice) o;

		// Compares fields in a null-tolerant way: two null addresses count as equal.
		return (address != null ? address.equals(device.address) : device.address == null)
				&& (name != null ? name.equals(device.name) : device.name == null);

	}

	@Override
	public int hashCode() {
		int result = address != null ? address.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Removes the colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". This gives the same
	 * result as getSimpleMacAddress, and it throws NullPointerException if the address is null.
	 */
	public String getHwid() {
		return address.replace(":", "");
	}

	public BoxConfigInfo getInfo() {
		return info;
	}

	public String getName() {
		return name;
	}

	public String getSimpleMacAddress() {
		return address.replace(":", "");
	}

	public boolean isEnable() {
		return address != null && name != null;
	}
}
