/*
 * Serializable record of a scanned box: the platform device's address and name, plus a
 * BoxConfigInfo decoded from the raw scan record bytes. Equality and hash use only address and
 * name, so two scans of the same box with different records compare equal.
 */
package cn.lorvezo.boxble.modle;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BTDevice implements Serializable {
    String address;
    String name;
    BoxConfigInfo configInfo;

    /**
     * The scan record must not be null, because BoxConfigInfo iterates over its bytes.
     */
    public BTDevice(BluetoothDevice device, byte[] data) {
        this.address = device.getAddress();
        this.name = device.getName();
        this.configInfo = new BoxConfigInfo(data);
    }

    public String getAddress() {
        return address;
    }

    /**
     * Drops the colons, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; getSimpleAddress returns the
     * same.
     */
    public String getCompactAddress() {
        return address.replace(":", "");
    }

    public String getSimpleAddress() {
        return address.replace(":", "");
    }

    public String getName() {
        return name;
    }

    public BoxConfigInfo getConfigInfo() {
        return configInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BTDevice btDevice = (BTDevice) o;
        return address.equals(btDevice.address)
                && (name != null ? name.equals(btDevice.name) : btDevice.name == null);
    }

    @Override
    public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
