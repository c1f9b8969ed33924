package com.evrodor.boxble.order.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrodor.boxble.Results;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.bean.BoxNotifyMsg;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.base.database.bean.ReminderRecord;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.box.StandInBox;
import testing.BoxTest;

/** The reply forms the command parsers tell apart, from the box and as decoded. */
public class ReplyBranchesTest extends BoxTest {

    /**
     * A fresh box for each test, so records can be added to it before anyone connects.
     */
    private StandInBox box = new StandInBox();

    private void connect() {
        box.powerOn();
        enterBoxHome("13800000006");
        Results.connect(boxService, box);
    }

    private Object run(BaseCommand command, Results<?> results) {
        return Results.run(boxService, command, results);
    }

    @Test
    public void recordsComeInSeveralPacketsOrAsNone() {
        box.addRecord(1700000000, 1);  // kept while no one is connected: no event
        box.addRecord(1700000600, 2);
        box.addRecord(1700001200, 3);
        connect();

        Results<ArrayList<String>> three = new Results<>();
        @SuppressWarnings("unchecked")
        List<String> records = (List<String>) run(new SyncBoxRecordOrderCommand(three), three);
        // Three records of 8 bytes make 24 bytes, sent in two packets, and each must come back as
        // a separate string.
        assertEquals(3, records.size());  // 24 bytes: two packets
        ReminderRecord last = ReminderRecord.decode(records.get(2));
        assertEquals(1700001200, last.getOpenTime());
        assertEquals(3, last.getType());

        Results<String> cleared = new Results<>();
        // Clearing returns an empty string, and a second sync then gives an empty list rather than
        // a failure.
        assertEquals("", run(new ClearBoxRecordOrderCommand(cleared), cleared));
        Results<ArrayList<String>> none = new Results<>();
        assertEquals(new ArrayList<String>(), run(new SyncBoxRecordOrderCommand(none), none));
    }

    @Test
    public void eachParserReadsABusyReplyItsOwnWay() {
        connect();
        box.setBusy(true);
        Results<ArrayList<String>> records = new Results<>();
        // The box is equally busy for each command, yet the codes differ: 6 for record sync, 10
        // for clear, 5 for battery and 6 for clear audio.
        assertEquals("fail 6", run(new SyncBoxRecordOrderCommand(records), records));
        Results<String> clear = new Results<>();
        assertEquals("fail 10", run(new ClearBoxRecordOrderCommand(clear), clear));
        Results<BoxBatteryInfo> battery = new Results<>();
        assertEquals("fail 5", run(new ReadBatteryInfoOrderCommand(1, battery), battery));
        Results<Boolean> audio = new Results<>();
        assertEquals("fail 6", run(new ClearAudioOrderCommand(15, audio), audio));
    }

    @Test
    public void batteryLayoutsAndEventsDecode() {
        // old layout: the level itself, time 1700000000 s, not charging
        BoxBatteryInfo old = BoxBatteryInfo.deCode("1109" + "50" + "00F15365" + "02" + "00");
        assertEquals(80, old.getInBatteryLevel());
        assertEquals(1700000000000L, old.getLastChargeTime());
        // 3900 mV: charging, not charging and full read different tables
        assertEquals(23, BoxBatteryInfo.deCode("1109" + "3C0F" + "00F15365" + "01" + "00").getInBatteryLevel());
        assertEquals(75, BoxBatteryInfo.deCode("1109" + "3C0F" + "00F15365" + "02" + "00").getInBatteryLevel());
        assertEquals(100, BoxBatteryInfo.deCode("1109" + "3C0F" + "00F15365" + "03" + "00").getInBatteryLevel());
        // A reply cut short after the status byte decodes to null.
        assertNull(BoxBatteryInfo.deCode("110901"));

        // The event time uses the same little-endian seconds and comes back as 1700000000000 ms.
        BoxNotifyMsg opened = BoxNotifyMsg.deCodeMsg("110603" + "00F15365" + "00");
        assertEquals(BoxNotifyMsg.TYPE_BOXPUSH_OPENBOX, opened.getNotifyType());
        assertEquals(1700000000000L, opened.getTime());
        // With no time bytes the event is stamped with the current time, checked here to within
        // one minute.
        BoxNotifyMsg low = BoxNotifyMsg.deCodeMsg("110608" + "00");  // no time: now
        assertTrue(Math.abs(System.currentTimeMillis() - low.getTime()) < 60000);
        // With 1123 in place of 1106 at the start, the decoder returns null.
        assertNull(BoxNotifyMsg.deCodeMsg("112301" + "00"));
    }
}
