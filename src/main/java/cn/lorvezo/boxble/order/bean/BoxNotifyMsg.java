/*
 * Parses a notification hex string starting with 1106 into a type and a time in milliseconds,
 * formatting the time once at construction with a shared yyyy-MM-dd HH:mm formatter.
 */
package cn.lorvezo.boxble.order.bean;

import cn.lorvezo.boxble.utils.BLETools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Box通知消息
 */
public class BoxNotifyMsg {

    private int notifyType;
    private long time;
    private String formatTime;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public BoxNotifyMsg(int notifyType, long time) {
        this.time = time;
        this.formatTime = dateFormat.format(new Date(time));
        this.notifyType = notifyType;
    }

    public static BoxNotifyMsg parse(String order) {
        BoxNotifyMsg notify = null;
        // Any other prefix returns null, so callers must check the result.
        if (order.startsWith("1106")) {
            String notifyTypeHex = order.substring(4, 6);
            // Characters 4 to 6 hold the type as hex, e.g. a string starting 110603 gives type 3.
            int notifyType = Integer.valueOf(notifyTypeHex, 16);
            // 类型08不带时间，取当前时间
            if (notifyTypeHex.equals("08")) {
                // So 110608 alone is enough: the time is the local clock at parse time, not one
                // sent by the box.
                return new BoxNotifyMsg(notifyType, System.currentTimeMillis());
            }
            // Every other type needs at least 14 characters, or substring throws; the four bytes
            // at 6 to 14 are seconds, scaled to milliseconds in long arithmetic.
            String timeHex = order.substring(6, 14);
            long time = BLETools.hexToInt(timeHex) * 1000L;
            return new BoxNotifyMsg(notifyType, time);
        }
        return notify;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "BoxNotifyMsg{" +
                "notifyType=" + notifyType +
                ", time=" + time +
                ", formatTime='" + formatTime + '\'' +
                '}';
    }
}
