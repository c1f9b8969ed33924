/*
 * Checks how the box command queue ends a command that fails. Each test calls enter() to power on
 * a StandInBox and enter the box home. It then runs commands through boxService with Results.run
 * and compares each outcome with "fail " plus a CommandListener error code, or with the success
 * value. After every failure a second command must succeed, which shows the failed one no longer
 * holds its place. A Wait.idle longer than the timeout follows, and each results list must then
 * hold exactly one entry.
 */
package com.evrodor.boxble.order.command.base;

import static org.junit.Assert.assertEquals;

import com.evrodor.boxble.Results;
import com.evrodor.boxble.order.command.ClearAudioOrderCommand;
import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.FindBoxOrderCommand;
import com.evrodor.boxble.order.command.NotifyCommand;

import org.junit.Test;

import standin.box.StandInBox;
import testing.BoxTest;
import testing.Wait;

/**
 * Job 4 of the BLE library: a command the box does not answer times out, a busy box and a write
 * that cannot be made fail the command, and each such end frees the command's place.
 */
public class CommandFailuresTest extends BoxTest {

    private StandInBox box;

    /**
     * Must run first in every test: it replaces the shared box and enters the home for a phone
     * number, but it does not connect the box.
     */
    private void enter() {
        box = new StandInBox().powerOn();
        enterBoxHome("13800000005");
    }

    /**
     * Gives each find-box command a 300 ms timeout, so the unanswered case ends well inside the
     * test's later 500 ms waits.
     */
    private FindBoxOrderCommand findBox(Results<Boolean> results) {
        FindBoxOrderCommand command = new FindBoxOrderCommand(results);
        command.configTimeOutDelay(300);
        return command;
    }

    @Test
    public void anUnansweredCommandTimesOutAndTheNextOneIsAnswered() {
        enter();
        Results<String> connected = new Results<>();
        // Connects without turning notifications on, so the box receives the next command's write
        // but its answer is never delivered.
        Results.run(boxService, new ConnectCommand(StandInBox.DEFAULT_MAC, StandInBox.DEFAULT_NAME, connected), connected);

        // notifications are not on yet, so the box's answer never arrives
        Results<Boolean> first = new Results<>();
        assertEquals("fail " + BaseCommand.CommandListener.ERROR_TIMEOUT, Results.run(boxService, findBox(first), first));
        // One find-box reached the box, so the timeout came from the missing answer and not from a
        // lost write.
        assertEquals(1, box.getFindBoxCount());

        Results<Boolean> notifying = new Results<>();
        // Turning notifications on is what lets the second find-box's answer arrive.
        Results.run(boxService, new NotifyCommand(notifying), notifying);
        Results<Boolean> second = new Results<>();
        assertEquals(true, Results.run(boxService, findBox(second), second));
        // 500 ms is longer than the 300 ms timeout, so a late second callback from either command
        // would have arrived by now. Each list must still hold one entry.
        Wait.idle(500);
        assertEquals(1, first.list.size());
        assertEquals(1, second.list.size());
    }

    @Test
    public void aBusyBoxFailsTheCommandAndALaterOneGoesThrough() {
        enter();
        Results.connect(boxService, box);
        box.setBusy(true);
        Results<Boolean> busy = new Results<>();
        assertEquals("fail " + BaseCommand.CommandListener.ERROR_BOXBUSY, Results.run(boxService, findBox(busy), busy));

        box.setBusy(false);
        Results<Boolean> again = new Results<>();
        assertEquals(true, Results.run(boxService, findBox(again), again));
        // Two commands were sent but one find-box is counted, so the refused command did not add
        // to the box's count.
        assertEquals(1, box.getFindBoxCount());
        Wait.idle(500);
        assertEquals(1, busy.list.size());
    }

    @Test
    public void aBusyClearAudioEndsOnceAndTheNextOneGoesThrough() {
        enter();
        Results.connect(boxService, box);
        box.setBusy(true);
        Results<Boolean> busy = new Results<>();
        ClearAudioOrderCommand command = new ClearAudioOrderCommand(15, busy);
        // Built inline because the find-box helper cannot make a clear-audio command. The
        // follow-up command keeps whatever timeout it is built with.
        command.configTimeOutDelay(300);
        assertEquals("fail " + BaseCommand.CommandListener.ERROR_BOXBUSY, Results.run(boxService, command, busy));

        box.setBusy(false);
        Results<Boolean> again = new Results<>();
        assertEquals(true, Results.run(boxService, new ClearAudioOrderCommand(15, again), again));
        Wait.idle(500);
        assertEquals(1, busy.list.size());
    }

    @Test
    public void aWriteThatCannotBeMadeFailsOnceWithoutATimeout() {
        enter();  // the box is not connected
        Results<Boolean> results = new Results<>();
        assertEquals("fail " + BaseCommand.CommandListener.ERROR_SENDFAIL, Results.run(boxService, findBox(results), results));
        Wait.idle(500);
        assertEquals(1, results.list.size());
        // A count of zero means the write never reached the box. The outcome is ERROR_SENDFAIL,
        // reported once, not a later ERROR_TIMEOUT.
        assertEquals(0, box.getFindBoxCount());
    }
}
