/*
 * Decodes push notifications from the box. deCodeMsg accepts only strings starting with "1106" and
 * reads a two character hex event code that matches the TYPE_BOXPUSH constants. It attaches a
 * millisecond time, taken from the message or, for low battery, from the phone clock. The
 * constructor formats that time once for display.
 */
package com.evrodor.boxble.order.bean;

import com.evrodor.boxble.utils.BLETools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *药盒通知数据实体
 */

public class BoxNotifyMsg {
    /**
     * 药盒推送动作
     */
    public final static String BOXPUSHACTION = "dingboxmsg_push";

    /**
     * Shared across instances and formats to the minute in the default time zone; only the
     * constructor uses it.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * 按时服药
     */
    public static final int TYPE_BOXPUSH_MEDONTIME = 1;

    /**
     * 服药误点
     */
    public static final int TYPE_BOXPUSH_MEDERROR = 2;

    /**
     * 开仓
     */
    public static final int TYPE_BOXPUSH_OPENBOX = 3;

    /**
     * 关仓
     */
    public static final int TYPE_BOXPUSH_CLOSEBOX = 4;

    /**
     * 忘记关仓提示
     */
    public static final int TYPE_BOXPUSH_FORGETCLOSEBOX = 5;

    /**
     * 补给药品提示
     */
    public static final int TYPE_BOXPUSH_SUPPLYDRUG = 6;

    /**
     * 新的服药信息
     */
    public static final int TYPE_BOXPUSH_NEWMEDRECORD = 7;

    /**
     * 电池电量低
     */
    public static final int TYPE_BOXPUSH_BATTERYLOW = 8;

    /**
     * 正在充电
     */
    public static final int TYPE_BOXPUSH_CHARGESTART = 9;

    /**
     * 换电池完成
     */
    public static final int TYPE_BOXPUSH_CHANGECOMPLETE = 10;

    /**
     * 响应时间
     */
    private long time;

    /**
     * 通知类型
     */
    private int notifyType;


    /**
     * Set only by the constructor and read only by toString; no getter returns it.
     */
    private String formatTime;

    public BoxNotifyMsg(int notifyType, long time) {
        this.time = time;
        this.formatTime = dateFormat.format(new Date(time));
        this.notifyType = notifyType;
    }


    public static BoxNotifyMsg deCodeMsg(String res) {
        BoxNotifyMsg notifyMsg = null;
        // Any other prefix returns null, and a null res throws NullPointerException here.
        if(res.startsWith("1106")){
            String type = res.substring(4, 6);
            BoxNotifyMsg tempNotifyMsg;
            // Parsed in base 16, so "0A" gives 10, which is TYPE_BOXPUSH_CHANGECOMPLETE; non-hex
            // characters throw NumberFormatException, and a string shorter than six characters has
            // already thrown StringIndexOutOfBoundsException at the substring above.
            int notifyType = Integer.valueOf(type, 16);
            // 电量低的通知不带时间，使用当前时间
            if(type.equals("08")){
                // Low battery never reads the time slice, so its message can be just six
                // characters long.
                tempNotifyMsg = new BoxNotifyMsg(notifyType, System.currentTimeMillis());
            } else {
                String time = res.substring(6, 14);
                // Multiplied by 1000L in long arithmetic, giving the millisecond time the
                // constructor formats.
                long lastChargeTemp = BLETools.fromData(time) * 1000L;
                tempNotifyMsg = new BoxNotifyMsg(notifyType, lastChargeTemp);
            }
            notifyMsg = tempNotifyMsg;
        }
        return notifyMsg;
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
