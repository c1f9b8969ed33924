package com.evrodor.dingbox.outInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrodor.dingbox.outInterface.outhelper.BoxHelper;

import org.junit.Test;

import java.util.Arrays;

import testing.Wait;

/** Job: init (InitHelper.start) behind the licence check: the box list and the firmware state. */
public class SdkInitTest extends SdkTest {

    @Test
    public void initGetsTheBoxListAndTheFirmwareState() {
        behindInit("13800000001");
        bindBox();
        app.deleteDatabase("DingBoxDB");        // the host app on a new phone: no box kept here
        assertFalse(director.hasBindBox());
        server.setFirmware(12, "firmware 1.2".getBytes(), false);
        results.clear();

        initBehindTheCheck();
        Wait.idle(500);
        assertEquals(Arrays.asList("init 2001", "init 1000"), results);
        assertTrue(director.hasBindBox());
        assertFalse(BoxHelper.isLasted());
        assertFalse(BoxHelper.isMustUpdate());
    }
}
