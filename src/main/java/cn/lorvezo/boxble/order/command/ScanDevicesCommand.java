/*
 * Runs a BLE scan through the manager and reports devices whose advertised name starts with
 * "DingBox". The constructor calls stop(), following its own note that scanning gets no device
 * reply. execute starts a scan only when none is running; otherwise it reports error 0. Matching
 * devices are deduplicated in a list local to each execute call and reported one by one as they
 * arrive, and the whole list is reported when the scan stops. createCallBack returns null, so no
 * characteristic callback is involved.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothDevice;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OnDeviceScanListener;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.modle.BTDevice;
import cn.lorvezo.boxble.order.command.base.BaseCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备搜索
 */
@SuppressWarnings("JavaDoc")
public class ScanDevicesCommand extends BaseCommand {

    public ScanDevicesCommand(final ScanDevicesCommandListenr<BTDevice> listener) {
        super(listener, null);
        // 设备扫描的指令没有设备回应的，需要另外控制停止发送
        stop();
    }

    @Override
    public OrderCallBack createCallBack() {
        return null;
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        if (!getBleManager().isScanning()) {
            // A new list for each execute, so duplicates are filtered only within one scan;
            // contains relies on BTDevice equality.
            final List<BTDevice> foundDevices = new ArrayList<>();
            getBleManager().startScan(new OnDeviceScanListener() {
                @Override
                public void onDeviceFound(BluetoothDevice device, byte[] scanRecord) {
                    BTDevice btDevice = new BTDevice(device, scanRecord);

                    // A device is wrapped in a BTDevice before the name check, but only matching,
                    // unseen devices are stored and reported.
                    if (isDingBoxDevice(device) && !foundDevices.contains(btDevice)) {
                        foundDevices.add(btDevice);
                        getScanListener().onDeviceFound(btDevice);

                    }
                }

                @Override
                public void onScanStart() {
                    // Listeners receive onComplete when the scan starts, before any device is
                    // found.
                    getScanListener().onComplete();
                }

                @Override
                public void onScanStop() {
                    // Hands over the same list that onDeviceFound filled during this scan.
                    getScanListener().onDevicesFound(foundDevices);
                }

                @Override
                public void onScanError() {
                    getScanListener().onError(0);
                }
            });
        } else {
            // onError is declared on the base listener, so no cast is needed here.
            getListener().onError(0);
        }
    }

    public ScanDevicesCommandListenr<BTDevice> getScanListener() {
        // The cast is unchecked and relies on the listener given to the constructor.
        return (ScanDevicesCommandListenr<BTDevice>) getListener();
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isDingBoxDevice(BluetoothDevice device) {
        // A device that advertises no name is skipped.
        if (device.getName() == null) {
            return false;
        }
        return device.getName().startsWith("DingBox");
    }

    /**
     * 设备扫描的命令回调接口
     */
    public interface ScanDevicesCommandListenr<T> extends CommandListener {

        /**
         * 返回找到的设备，这时候还没有停止扫描
         */
        void onDeviceFound(T device);

        /**
         * 扫描设备停止后最后结果回调
         */
        void onDevicesFound(List<T> devices);
    }

}
