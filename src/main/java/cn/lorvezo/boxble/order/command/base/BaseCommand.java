/*
 * Shared lifecycle for BLE commands: a subclass supplies the reply callback, and this base holds
 * the listener, the order, a one-shot timeout and the finished flag. execute stores the manager
 * and arms the timer; a subclass or the timer then calls finishCommand, which stops the timer and
 * unregisters the callback.
 */
package cn.lorvezo.boxble.order.command.base;

import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 命令执行基类，封装命令的基本操作：
 * 1.每个命令必须设置超时。
 * 2.只需处理本命令操作，统一返回本地状态码。
 * 3.多包写入，组包，校验，交给子类实现。
 * 4.命令超时由定时任务实现
 */
public abstract class BaseCommand {
    public  String          tag              = getClass().getSimpleName();
    private CommandListener listener;
    private Timer           timer;
    private BLEManager      bleManager;
    private long            timeout          = 10000;
    /**
     * Set by stop or the timeout task; once true, execute arms no timer and a pending timeout does
     * nothing.
     */
    private volatile boolean finished;
    public DingOrderSupport.Order order;
    public OrderCallBack callBack;

    public BaseCommand(CommandListener commandListener, DingOrderSupport.Order order) {
        this.listener = commandListener;
        this.timer = new Timer();
        this.order = order;
        // Runs inside this constructor, before subclass field initializers, so the returned
        // callback may read subclass fields only when it is invoked later.
        callBack = createCallBack();
        Log.d(tag, "execute: 当前线程：" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
    }

    public abstract OrderCallBack createCallBack();

    /**
     * Only affects a later execute call; the delay is in milliseconds, 10000 by default.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void execute(final BLEManager bleManager) {
        this.bleManager = bleManager;
        // Skipping when finished also avoids scheduling on a cancelled Timer, which would throw
        // IllegalStateException.
        if (!finished) {
            Log.d(tag, "execute: 开始超时倒计时");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Locks the same monitor as stop, so the flag is tested and set atomically
                    // against a concurrent finish.
                    synchronized (BaseCommand.this) {
                        if (finished) {
                            return;
                        }
                        finished = true;
                    }
                    Log.d(tag, "execute: 命令超时");
                    getListener().onError(9);
                    finishCommand();
                }
            }, timeout);
        }
    }

    public boolean validateResponse(String cmd, String response) {
        Log.d(tag, "validateCMD cmd is: " + cmd + "--response:　" + response);
        // Compares hex characters 2 and 3, the second byte, to cmd ignoring case; e.g. a reply
        // starting 2207 matches a cmd of 07. An empty response gives false; a non-empty one needs
        // at least 4 characters.
        return (!TextUtils.isEmpty(response) && TextUtils.equals(cmd.toLowerCase(), response.substring(2, 4).toLowerCase()));
    }


    public void finishCommand() {
        stop();
        // The manager is null until execute runs, so finishing earlier only stops the timer.
        if (getBleManager() != null) {
            getBleManager().removeCallBack(callBack);
        }
    }

    public CommandListener getListener() {
        return listener;
    }

    public BLEManager getBleManager() {
        return bleManager;
    }

    public synchronized void stop() {
        finished = true;
        timer.cancel();
    }

    /**
     * Cancels the timeout without marking the command finished.
     */
    public void cancelTimer() {
        timer.cancel();
    }

    public interface CommandListener<T> {

        void onSuccess(T data);

        void onError(int status);

        void onComplete();

    }
}
