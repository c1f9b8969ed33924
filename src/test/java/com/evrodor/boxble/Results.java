package com.evrodor.boxble;

import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.DingBoxService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.box.StandInBox;
import testing.Wait;

/**
 * A command listener for tests: keeps each outcome, the result or "fail <code>", in order (the
 * timeout reports from the timer's thread).
 */
public class Results<T> implements BaseCommand.CommandListener<T> {

    public final List<Object> list = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onSuccess(T result) {
        list.add(result);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFail(int errorCode) {
        list.add("fail " + errorCode);
    }

    /** Runs the command through the service and waits for its first outcome. */
    public static Object run(DingBoxService service, BaseCommand command, Results<?> results) {
        service.invokeCommand(command);
        Wait.until("an outcome of " + command.getClass().getSimpleName(), () -> !results.list.isEmpty());
        return results.list.get(0);
    }

    /** Connects the service to the box and turns the box's notifications on, as the processors do. */
    public static void connect(DingBoxService service, StandInBox box) {
        Results<String> connected = new Results<>();
        Object mac = run(service, new ConnectCommand(StandInBox.DEFAULT_MAC, StandInBox.DEFAULT_NAME, connected), connected);
        Results<Boolean> notifying = new Results<>();
        Object on = run(service, new NotifyCommand(notifying), notifying);
        if (!StandInBox.DEFAULT_MAC.equals(mac) || !Boolean.TRUE.equals(on) || !box.isConnected()) {
            throw new AssertionError("connect: " + mac + ", notify: " + on);
        }
    }
}
