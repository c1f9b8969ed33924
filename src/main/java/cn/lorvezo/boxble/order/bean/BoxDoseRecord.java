/*
 * Holds one dose record: an id, planned and actual times both as raw longs and as strings, a
 * status and a sync status, all rendered by toString.
 */
package cn.lorvezo.boxble.order.bean;

import java.text.SimpleDateFormat;

/**
 * 服药记录
 */
public class BoxDoseRecord {
    private int id;
    // 计划服药时间
    private long planTime;
    // 实际服药时间
    private long actualTime;
    //计划服药时间
    private String planTimeString;
    //实际服药时间
    private String actualTimeString;
    // 状态
    private int status;
    // 同步状态
    private int syncStatus;

    /**
     * Public static formatter with pattern yyyy/MM/dd HH:mm, one instance shared by every user; it
     * formats in the default time zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    @Override
    public String toString() {
        return "BoxDoseRecord{" +
                "id=" + id +
                ", planTime=" + planTime +
                ", actualTime=" + actualTime +
                ", planTimeString='" + planTimeString + '\'' +
                ", actualTimeString='" + actualTimeString + '\'' +
                ", status=" + status +
                ", syncStatus=" + syncStatus +
                '}';
    }
}
