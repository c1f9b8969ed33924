package com.evrodor.boxble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.ScanDevicesCommand;
import com.evrodor.dingbox.DingBoxService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.box.StandInBox;
import testing.BoxTest;
import testing.Wait;

/**
 * Job 1 of the BLE library: DingBoxService scans for boxes, then connects to one and turns its
 * notifications on, as the module's processors do.
 */
public class BoxConnectionTest extends BoxTest {

    @Test
    public void scanFindsTheBoxThenConnectAndNotifySucceed() {
        StandInBox box = new StandInBox().powerOn();
        StandInBox phone = new StandInBox("C0:FF:EE:00:00:02", "Phone").powerOn();
        enterBoxHome("13800000001");
        final DingBoxService service = boxService;
        final List<BTDevice> result = new ArrayList<>();
        service.invokeCommand(new ScanDevicesCommand(new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
            @Override
            public void progress(BTDevice device) {
                // Scanning stops at the first device reported, and onSuccess then delivers the
                // list gathered up to that point.
                service.getBleManager().stopScanDevices();
            }

            @Override
            public void onSuccess(List<BTDevice> devices) {
                result.addAll(devices);
            }

            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFail(int errorCode) {
            }
        }));
        // The phone advertises first, yet the scan must end with exactly one device, the box, so
        // the phone is not among the results.
        phone.advertise();
        box.advertise();
        Wait.until("the scan to end", () -> !result.isEmpty());
        assertEquals(1, result.size());
        BTDevice device = result.get(0);
        assertEquals(StandInBox.DEFAULT_MAC, device.getAddress());
        assertEquals("C0FFEE000001", device.getInfo().getHwid());
        assertEquals(27, device.getInfo().getPid());
        assertEquals(10, device.getInfo().getFirmwareVersion());
        assertEquals("02", device.getInfo().getBindingStatus());

        Results<String> connected = new Results<>();
        assertEquals(StandInBox.DEFAULT_MAC,
                Results.run(service, new ConnectCommand(device.getAddress(), device.getName(), connected), connected));
        assertTrue(service.isConnectted());
        assertTrue(box.isConnected());
        Results<Boolean> notifying = new Results<>();
        assertEquals(true, Results.run(service, new NotifyCommand(notifying), notifying));
    }
}
