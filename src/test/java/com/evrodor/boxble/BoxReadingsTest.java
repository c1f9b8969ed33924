package com.evrodor.boxble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.GetBoxSoftHardwareVersionCommand;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;

import org.junit.Test;

import standin.box.StandInBox;
import testing.BoxTest;

/**
 * Job 2 of the BLE library: DingBoxService reads the box's battery (three readings, averaged) and
 * its soft and hardware versions.
 */
public class BoxReadingsTest extends BoxTest {

    @Test
    public void batteryAndVersionsAreRead() {
        StandInBox box = new StandInBox().powerOn();
        box.setBattery(3950, BoxBatteryInfo.TYPE_BATTERYCHANGEING_NO, 1700000000);
        box.setVersions(27, 12, 3);
        enterBoxHome("13800000003");
        Results.connect(boxService, box);

        Results<BoxBatteryInfo> battery = new Results<>();
        BoxBatteryInfo info = (BoxBatteryInfo) Results.run(boxService, new ReadBatteryInfoOrderCommand(1, battery), battery);
        assertEquals(80, info.getInBatteryLevel());  // 3950 mV, not charging
        assertEquals(BoxBatteryInfo.TYPE_BATTERYCHANGEING_NO, info.getChargeStatus());
        assertEquals(1700000000000L, info.getLastChargeTime());
        // The read must produce exactly one outcome, not one per reading.
        assertEquals(1, battery.list.size());

        Results<int[]> versions = new Results<>();
        assertArrayEquals(new int[]{12, 3},
                (int[]) Results.run(boxService, new GetBoxSoftHardwareVersionCommand(versions), versions));
    }
}
