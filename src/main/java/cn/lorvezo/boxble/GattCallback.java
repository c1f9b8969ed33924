/*
 * Receives Android's GATT events for one BLEManager and routes them to that manager's callbacks,
 * reading and updating its package-private state. Incoming notification data is turned into hex
 * and sent to one of three places. Data starting with the configured prefix goes to the box notify
 * callback. Other data goes to the order callback whose tag matches, or else to the OTA callback.
 * A successful connect schedules service discovery, and any other connection change resets the
 * manager's connection.
 */
package cn.lorvezo.boxble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.Timer;
import java.util.TimerTask;

class GattCallback extends BluetoothGattCallback {
    final BLEManager parent;

    GattCallback(BLEManager parent) {
        this.parent = parent;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String value = null;
        if (characteristic.getValue() != null) {
            value = BLETools.bytesToHex(characteristic.getValue());
        }

        // data starting with the configured prefix is a box notification
        if (TextUtils.isEmpty(value) || !parent.matchesNamePrefix(value)) {
            // An order callback takes priority over the OTA callback. For value "A10A05" the tag
            // "0A" (characters 2–3) is looked up, and otaOrderCallBack receives the data only if
            // no callback has that tag. Null or empty data skips the tag lookup.
            if (!parent.orderCallBacks.isEmpty()) {
                OrderCallBack callBack = parent.findOrderCallBack(value);
                if (callBack != null) {
                    callBack.onCharacteristicWritten(characteristic);
                    return;
                }
            }
            if (parent.otaOrderCallBack != null) {
                parent.otaOrderCallBack.onOtaWritten(characteristic);
                return;
            }
            // Data that no callback claimed is only logged.
            Log.d(BLEManager.TAG, "onCharacteristicChanged——错过的信息：" + value);

        } else {
            if (parent.boxNotifyCallBack != null) {
                parent.boxNotifyCallBack.onNotify(value);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        String value = null;
        if (characteristic.getValue() != null) {
            value = BLETools.bytesToHex(characteristic.getValue());
        }


        // The written value's hex picks the order callback the same way as for notifications, so
        // command bytes must carry the tag in their second byte. When set, the OTA callback
        // receives every write result, including ones already sent to an order callback.
        if (!parent.orderCallBacks.isEmpty()) {
            OrderCallBack callBack = parent.findOrderCallBack(value);
            if (callBack != null) {
                callBack.onCharacteristicResult(status, characteristic);
            }
        }
        if (parent.otaOrderCallBack != null) {
            parent.otaOrderCallBack.onOtaProgress(status, characteristic);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(BLEManager.TAG, "onConnectionStateChange--status:" + status + "--newState:" + newState);
        // Only a successful transition to CONNECTED counts; any other status or state takes the
        // reset branch.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            parent.connectionState = BluetoothProfile.STATE_CONNECTED;

            if (parent.connectCallBack != null) {
                parent.connectCallBack.onConnected();
            }

            // discover services shortly after connecting, unless bonding is in progress
            final Timer timer = new Timer();
            TimerTask discoverService = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // Skips discovery when the gatt was reset during the delay or the device is
                    // bonding. A false return from discoverServices is reported as a failed
                    // connect.
                    if (parent.gatt != null
                            && parent.gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                        if (!parent.gatt.discoverServices()) {
                            if (parent.connectCallBack != null) {
                                parent.connectCallBack.onConnectFailed();
                            }
                        }
                    }
                }
            };
            // Discovery is delayed 500 ms after connecting. The Timer is cancelled once the task runs.
            timer.schedule(discoverService, 500);


        } else {
            // onConnectFailed fires only for a drop that happened while still connecting; a drop
            // after CONNECTED reaches only statusCallBack.
            if (parent.connectionState == BluetoothProfile.STATE_CONNECTING
                    && newState == BluetoothProfile.STATE_DISCONNECTED
                    && parent.connectCallBack != null) {
                parent.connectCallBack.onConnectFailed();
            }
            if (parent.statusCallBack != null) {
                parent.statusCallBack.onStatus(status);
            }
            // The state is set to DISCONNECTED before the reset so that writeData and writeOtaData
            // refuse to write from here on.
            parent.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            parent.resetConnection();
        }

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Both notify callbacks get every descriptor result, because nothing checks which
        // descriptor was written.
        if (parent.charNotifyCallBack != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                parent.charNotifyCallBack.onNotifyEnabledDescriptor(descriptor);
            } else {
                parent.charNotifyCallBack.onNotifyDisabledDescriptor(descriptor);
            }
        }

        if (parent.otaNotifyCallBack != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                parent.otaNotifyCallBack.onOtaNotifyEnabledDescriptor(descriptor);
            } else {
                parent.otaNotifyCallBack.onOtaNotifyDisabledDescriptor(descriptor);
            }
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On success the discovered services go to connectCallBack and statusCallBack hears
        // onStart; on failure connectCallBack hears onConnectTimeout.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (parent.connectCallBack != null) {
                parent.connectCallBack.onServicesDiscovered(gatt.getServices());
            }
            if (parent.statusCallBack != null) {
                parent.statusCallBack.onStart();
            }
        } else {
            if (parent.connectCallBack != null) {
                parent.connectCallBack.onConnectTimeout();
            }
        }
    }
}
