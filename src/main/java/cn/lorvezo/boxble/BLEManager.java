/*
 * Drives one BLE link on Android: startScan runs a timed LE scan, connect opens a GATT connection
 * whose events arrive in GattCallback, and the write and enable-notify methods act on
 * characteristics of the service set in BLEConfig. GattCallback shares state through
 * package-private fields: it reads the callbacks, orderCallBacks and gatt, and writes
 * connectionState, which writeData and writeOtaData require to be STATE_CONNECTED. The expected
 * order is connect, wait for onServicesDiscovered, enable notifications, then write. Replies are
 * matched to pending order callbacks by a two-character tag taken from the reply's hex.
 */
package cn.lorvezo.boxble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.text.TextUtils;

import cn.lorvezo.boxble.listener.BoxNotifyCallBack;
import cn.lorvezo.boxble.listener.CharNotifyCallBack;
import cn.lorvezo.boxble.listener.ConnectCallBack;
import cn.lorvezo.boxble.listener.OTANotifyCallBack;
import cn.lorvezo.boxble.listener.OTAOrderCallBack;
import cn.lorvezo.boxble.listener.OnDeviceScanListener;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.listener.StatusCallBack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLEManager implements BLEOperater, BLEScaner {
    final static String TAG = BLEManager.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration Descriptor (0x2902); writing it asks the
     * peripheral to send notifications or indications.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    OnDeviceScanListener scanListener;

    ConnectCallBack connectCallBack;
    StatusCallBack statusCallBack;
    BoxNotifyCallBack boxNotifyCallBack;
    CharNotifyCallBack charNotifyCallBack;
    OTAOrderCallBack otaOrderCallBack;
    OTANotifyCallBack otaNotifyCallBack;

    /**
     * beginConnect sets this to CONNECTING, and GattCallback sets it to CONNECTED or DISCONNECTED;
     * writeData and writeOtaData proceed only when it is CONNECTED.
     */
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    boolean scanning = false;

    private int connectAttempts = 0;
    private BLEConfig config;
    private Context context;
    private BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    BluetoothGatt gatt;

    /**
     * Pending command callbacks; addOrderCallBack keeps at most one per tag ignoring case, and
     * GattCallback looks them up through findOrderCallBack.
     */
    List<OrderCallBack> orderCallBacks = new ArrayList<>();
    /**
     * Replaced on each startScan so that only the latest scan's timer is kept.
     */
    private Timer scanTimer;
    private Timer timeoutTimer;

    public BLEManager(Context context, BLEConfig config) {
        this.context = context;
        this.config = config;
        initBluetooth();
    }


    /**
     * Marks the link CONNECTING before connectGatt so that GattCallback reports a drop during the
     * attempt as onConnectFailed; if no BluetoothGatt is obtained the state falls back to
     * DISCONNECTED.
     */
    private void beginConnect(BluetoothDevice device) {
        connectionState = BluetoothProfile.STATE_CONNECTING;
        connectAttempts = 0;
        if (!connectGatt(device)) {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * A callback whose tag equals an existing one ignoring case is dropped. For example, if "0a"
     * is registered, a new callback tagged "0A" is not added, and replies tagged "0a" still reach
     * the first one.
     */
    private void addOrderCallBack(OrderCallBack callBack) {
        boolean isExist = false;
        for (OrderCallBack orderCallBack : orderCallBacks) {
            if (TextUtils.equals(orderCallBack.getTag().toLowerCase(), callBack.getTag().toLowerCase())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            orderCallBacks.add(callBack);
        }
    }

    /**
     * One instance serves every connectGatt call; it holds this manager so events can reach its
     * fields.
     */
    private final BluetoothGattCallback gattCallback = new GattCallback(this);

    /**
     * Connects to the device's GATT server. On API 21 and above the connectGatt
     * overload that takes a transport is called by reflection with the LE transport.
     */
    private boolean connectGatt(BluetoothDevice device) {
        boolean result = false;
        // isAutoConnect always returns false, so connectGatt makes a direct connection rather than
        // a background auto-connect.
        boolean autoConnect = isAutoConnect();

        if (isLollipopOrAbove()) {
            Method connectGattLMethod = null;
            try {
                connectGattLMethod = device.getClass().getMethod("connectGatt",
                        Context.class, boolean.class, BluetoothGattCallback.class, int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            // A missing overload ends the attempt with false; the pre-Lollipop connectGatt is not
            // tried instead.
            if (connectGattLMethod == null) return result;

            try {
                gatt = (BluetoothGatt) connectGattLMethod.invoke(device, context, autoConnect,
                        gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        }
        // Also reached when invoke threw, in which case gatt stays null and false is returned.
        result = gatt != null;
        return result;
    }

    /**
     * Returns null when there is no gatt, the service is absent, or the characteristic is absent;
     * the write paths treat null as nothing to write.
     */
    public BluetoothGattCharacteristic findCharacteristic(UUID uuidService,
                                                          UUID uuidCharacteristic) {
        if (gatt == null) return null;
        BluetoothGattService service = gatt.getService(uuidService);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service
                    .getCharacteristic(uuidCharacteristic);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Called from the constructor; connect fetches the adapter again before it is used.
     */
    public void initBluetooth() {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void setBoxNotifyCallBack(BoxNotifyCallBack callBack) {
        boxNotifyCallBack = callBack;
    }

    /**
     * Cancels any earlier scan timer, then schedules a one-shot task that ends this scan after
     * config.getScanTimeout() ms. With the default 5000, a scan started at t=0 gets onScanStop at
     * about t=5000. The task first checks that scanListener is still the listener it was made for.
     * That way, a stopScan or a newer startScan in between makes it return without acting. Both
     * sides lock on this manager.
     */
    public synchronized void startScan(final OnDeviceScanListener listener) {
        scanListener = listener;
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        final Timer timer = new Timer();
        // stops the scan once the configured timeout has passed
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs once, so cancelling here ends the timer's background thread.
                timer.cancel();
                synchronized (BLEManager.this) {
                    if (scanListener != listener) return;
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanListener.getScanCallback());
                    scanListener.onScanStop();
                    scanListener = null;
                }
            }
        };
        scanTimer = timer;
        scanTimer.schedule(timerTask, config.getScanTimeout());
        scanning = true;
        bluetoothAdapter.startLeScan(scanListener.getScanCallback());
        scanListener.onScanStart();
    }


    public void setStatusCallBack(StatusCallBack callBack) {
        statusCallBack = callBack;
    }

    /**
     * Uses write-without-response and stores the callback so GattCallback can report onOtaProgress
     * and onOtaWritten. onOtaStart is called before the write is queued, and the return value is
     * that of gatt.writeCharacteristic.
     */
    public boolean writeOtaCharacteristic(BluetoothGattCharacteristic characteristic, OTAOrderCallBack callBack) {
        boolean result = false;
        if (gatt != null) {
            if (characteristic == null) return result;
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            otaOrderCallBack = callBack;
            otaOrderCallBack.onOtaStart();
            result = gatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Writes only when the characteristic has a write or write-without-response property. The
     * callback is registered before the write so that the reply, matched by tag, can find it.
     */
    public final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                             OrderCallBack callBack) {
        boolean result = false;

        if (gatt != null && characteristic != null) {
            final int charaProp = characteristic.getProperties();
            if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                addOrderCallBack(callBack);
                callBack.onTimeout();
                result = gatt.writeCharacteristic(characteristic);
            }
        }

        return result;
    }

    /**
     * Enables local notification delivery for the notify characteristic, then writes the
     * indication value to its 0x2902 descriptor. When the descriptor exists, the result reflects
     * only that descriptor write request. The callback is stored only on success, so
     * onDescriptorWrite can reach it. If the characteristic is absent, false is returned and no
     * callback method runs.
     */
    public boolean enableCharNotify(CharNotifyCallBack callBack) {
        boolean result = false;

        if (gatt == null) return false;
        BluetoothGattService gattService = gatt.getService(getServiceUuid());
        if (gattService == null) return false;

        BluetoothGattCharacteristic characteristic
                = gattService.getCharacteristic(getNotifyCharUuid());

        if (characteristic != null) {
            result = gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                result = gatt.writeDescriptor(descriptor);
            }
            if (result) {
                charNotifyCallBack = callBack;
                charNotifyCallBack.onNotifyEnabled();
            } else {
                callBack.onNotifyDisabled();
            }
        }
        return result;
    }


    /**
     * Writes the notification value to the descriptor first and ignores that call's result; the
     * returned value comes only from setCharacteristicNotification. onDescriptorWrite later
     * reports the descriptor outcome to the stored callback.
     */
    public boolean enableOtaNotify(OTANotifyCallBack callBack) {
        boolean result = false;

        if (gatt == null) return false;
        BluetoothGattService gattService = gatt.getService(getServiceUuid());
        if (gattService == null) return false;

        BluetoothGattCharacteristic characteristic
                = gattService.getCharacteristic(getOtaCharUuid());

        if (characteristic != null) {
            final BluetoothGattDescriptor clientConfig = characteristic
                    .getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(clientConfig);
            }
            result = gatt.setCharacteristicNotification(characteristic, true);
            if (result) {
                otaNotifyCallBack = callBack;
                otaNotifyCallBack.onOtaNotifyEnabled();
            } else {
                callBack.onOtaNotifyDisabled();
            }
        }
        return result;
    }

    /**
     * Tries removal by equals first. Failing that, it removes the first entry whose tag matches
     * ignoring case, so a different object with the same tag still clears the registered callback.
     * Returns false on an empty list.
     */
    public boolean removeOrderCallBack(OrderCallBack callBack) {
        boolean result = false;
        if (!orderCallBacks.isEmpty()) {
            if (orderCallBacks.remove(callBack)) {
                return true;
            }
            int position = -1;
            for (int i = 0; i < orderCallBacks.size(); i++) {
                OrderCallBack orderCallBack = orderCallBacks.get(i);
                if (TextUtils.equals(callBack.getTag().toLowerCase(), orderCallBack.getTag().toLowerCase())) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                OrderCallBack remove = orderCallBacks.remove(position);
                if (remove != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * GattCallback passes the hex string of received data and checks for an empty value first,
     * since a null argument would throw here.
     */
    public boolean matchesNamePrefix(String name) {
        return name.startsWith(config.getNamePrefix());
    }

    /**
     * Closes any previous gatt so that only one connection object is held, then refreshes the
     * adapter and starts connecting to the device at this address. True only means a BluetoothGatt
     * was obtained; onConnected arrives later through GattCallback. getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    @CheckResult
    public boolean connect(String serviceName, final String address, ConnectCallBack callBack) {
        if (bluetoothAdapter == null) return false;

        boolean result = false;
        if (TextUtils.isEmpty(address)) return false;

        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) return false;
        beginConnect(device);
        if (gatt == null) return false;
        connectCallBack = callBack;

        if (connectCallBack != null) {
            connectCallBack.onDisconnected();
        }

        if (statusCallBack != null) {
            statusCallBack.onEnd();
        }
        result = true;
        return result;
    }

    @CheckResult
    public boolean hasService(UUID uuid) {
        if (gatt == null) return false;
        BluetoothGattService service = gatt.getService(uuid);
        if (service == null) return false;
        return true;
    }

    /**
     * Puts cmd into the characteristic of the configured service and hands it to
     * writeOtaCharacteristic. Returns false when the link is not CONNECTED, gatt is null, or the
     * characteristic is missing.
     */
    public boolean writeOtaData(UUID uuid, byte[] cmd, OTAOrderCallBack callBack) {
        boolean result = false;
        BluetoothGatt gatt = this.gatt;
        if (connectionState == BluetoothProfile.STATE_CONNECTED && gatt != null) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(config.getServiceUuid(), uuid);
            if (characteristic != null) {
                characteristic.setValue(cmd);
                result = writeOtaCharacteristic(characteristic, callBack);
            }
        }
        return result;
    }

    /**
     * Despite its name, uuidService is used as the characteristic UUID inside the service from
     * BLEConfig. Returns false when the link is not CONNECTED, gatt is null, or the characteristic
     * is missing.
     */
    public boolean writeData(UUID uuidService, byte[] cmd, OrderCallBack callBack) {
        boolean result = false;
        BluetoothGatt gatt = this.gatt;
        if (connectionState == BluetoothProfile.STATE_CONNECTED && gatt != null) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(config.getServiceUuid(), uuidService);
            if (characteristic != null) {
                characteristic.setValue(cmd);
                result = writeCharacteristic(characteristic, callBack);
            }
        }

        return result;
    }

    /**
     * A null key or one shorter than four characters matches no callback. For example,
     * "A1B2C3" gives "B2", which is compared with tags ignoring case.
     */
    public OrderCallBack findOrderCallBack(String key) {
        OrderCallBack callBack = null;
        if (key == null || key.length() < 4) return callBack;
        // the order tag is the second byte of the hex string
        String id = key.substring(2, 4);
        for (int i = 0; i < orderCallBacks.size(); i++) {
            OrderCallBack orderCallBack = orderCallBacks.get(i);
            if (TextUtils.equals(id.toLowerCase(), orderCallBack.getTag().toLowerCase())) {
                callBack = orderCallBack;
                break;
            }
        }
        return callBack;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Reports onScanError rather than onScanStop, cancels the timer and clears the listener, so a
     * pending timeout task sees a different listener and returns. scanning ends up false in every
     * case.
     */
    public synchronized void stopScan() {
        if (scanning && scanListener != null) {
            bluetoothAdapter.stopLeScan(scanListener.getScanCallback());
            scanListener.onScanError();
            scanTimer.cancel();
            scanListener = null;
        }
        scanning = false;
    }

    public void clearConnectCallBack() {
        connectCallBack = null;
    }

    public boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    public boolean isAutoConnect() {
        return false;
    }

    /**
     * Requests a disconnect but keeps gatt; the resulting state change in GattCallback calls
     * resetConnection, which closes it. Returns false when there is no gatt.
     */
    public boolean disconnect() {
        boolean result = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (gatt != null) {
            gatt.disconnect();
            result = true;
        }
        return result;
    }

    public void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Disconnects, then closes and drops the gatt; GattCallback calls it on every state change
     * other than a successful connect.
     */
    public void resetConnection() {
        disconnect();
        closeGatt();
        gatt = null;
    }

    public void clearOtaOrderCallBack() {
        otaOrderCallBack = null;
    }

    public void clearCharNotifyCallBack() {
        charNotifyCallBack = null;
    }

    public void clearOtaNotifyCallBack() {
        otaNotifyCallBack = null;
    }

    public UUID getServiceUuid() {
        return  config.getServiceUuid();
    }

    public UUID getNotifyCharUuid() {
        return  config.getNotifyCharUuid();
    }

    public UUID getOtaCharUuid() {
        return  config.getOtaCharUuid();
    }

}
