/*
 * Scans for nearby BLE devices and reports those whose advertised name starts with "DingBox".
 * execute refuses with code 0 when there is no manager or a scan is already running. Otherwise it
 * starts a scan whose listener wraps each hit in a BTDevice and reports every new one through
 * progress. The collected list is delivered when the scan finishes, and a forced stop reports code
 * 0. The scan's own callbacks end it, so the command timeout is disabled.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothDevice;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OnDeviceScanListener;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.order.command.base.BaseCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描 DingBox 设备
 */

public class ScanDevicesCommand extends BaseCommand {

    /**
     * @param commandListener the callback of this command
     */
    public ScanDevicesCommand(ScanDevicesCommandListenr<BTDevice> commandListener) {
        super(commandListener, null);
        // No timeout runs for this command; a scan ends only through onScanFinish or
        // onScanForceStop.
        disableTimeOut();
    }

    @Override
    public void execute(final BLEManager bleManager) {
        super.execute(bleManager);
        if (getBleManager() == null || getBleManager().isScanningDevices()) {
            getCommandListener().onFail(0);
        } else {
            // The result list is local to this run, so each execute starts with an empty list.
            final List<BTDevice> devices = new ArrayList<>();
            getBleManager().startScanDevices(new OnDeviceScanListener() {
                @Override
                public void onDeviceFind(BluetoothDevice device, byte[] record) {
                    BTDevice btDevice = new BTDevice(device, record);
                    if (isDingBox(device)) {
                        // Duplicate detection uses BTDevice equality through contains, so progress
                        // fires once per distinct device as BTDevice defines it.
                        if (!devices.contains(btDevice)) {
                            devices.add(btDevice);
                            getScanDeviceCommandListener().progress(btDevice);
                        }
                    }
                }

                @Override
                public void onScanStart() {
                    getScanDeviceCommandListener().onStart();
                }

                @Override
                public void onScanFinish() {
                    // Delivers every matching device found, which can be an empty list; this calls
                    // the List overload declared in ScanDevicesCommandListenr.
                    getScanDeviceCommandListener().onSuccess(devices);
                }

                @Override
                public void onScanForceStop() {
                    getScanDeviceCommandListener().onFail(0);
                }
            });
        }
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        return null;
    }

    public ScanDevicesCommandListenr<BTDevice> getScanDeviceCommandListener() {
        // The constructor accepts only ScanDevicesCommandListenr, which is what this cast relies
        // on.
        return (ScanDevicesCommandListenr<BTDevice>) getCommandListener();
    }

    public interface ScanDevicesCommandListenr<T> extends CommandListener {
        void progress(T device);

        void onSuccess(List<T> devices);
    }

    public boolean isDingBox(BluetoothDevice device) {
        // Devices with a null name are excluded, and the prefix match is case-sensitive.
        return device.getName() != null && device.getName().startsWith("DingBox");
    }
}
