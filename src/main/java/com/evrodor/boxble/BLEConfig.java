/*
 * Holds the Bluetooth settings a caller supplies for one box: the service UUID, the notify (read)
 * and write characteristic UUIDs for ordinary commands, the read and write UUIDs of the OTA
 * channel, the scan duration and the prefix for ordinary notify data. Every value can be changed
 * through its setter. The scan duration starts at 5000 ms and the prefix at "1106" until a setter
 * changes them. DEBUG is a compile-time constant, not an instance setting.
 */
package com.evrodor.boxble;

import java.util.UUID;

/**
 * 蓝牙配置操作类
 * 开发者可以根据实际的蓝牙UUID自行设定，使操作蓝牙更便捷
 */
public class BLEConfig {
    /**
     * SDK调试开关
     */
    public static final boolean DEBUG = true;

    /**
     * 蓝牙扫描时长（毫秒）
     */
    private int SCAN_PERIOD = 5000;
    /**
     * 蓝牙标准服务Service UUID
     */
    private UUID curServiceUUID;
    /**
     * 蓝牙标准服务notify Char UUID。notify接收响应通知处理方法.
     */
    private UUID readUUID;

    /**
     * 蓝牙标准服务write Char UUID。写入指令case.
     */
    private UUID writeUUID;

    /**
     * 盒子OTA升级数据通道服务的写通道UUID
     */
    private UUID writeOTAUUID;

    /**
     * 盒子OTA升级数据通道服务的读通道UUID
     */
    private UUID readOTAUUID;

    /**
     * 普通通知数据的前缀
     */
    private String normalNotifyPrefix = "1106";

    /**
     * Kept private so that outside callers must use the five-UUID constructor.
     */
    private BLEConfig() {
    }

    /**
     * @param curServiceUUID 盒子的服务UUID
     * @param writeUUID      写数据的UUID
     * @param readUUID       读取指令的UUID
     * @param writeOTAUUID   OTA写数据的UUID
     * @param readOTAUUID    OTA读数据的UUID
     */
    public BLEConfig(UUID curServiceUUID, UUID writeUUID, UUID readUUID, UUID writeOTAUUID, UUID readOTAUUID) {
        // The UUIDs are stored as given, with no null check; the scan period and notify prefix
        // keep their field defaults.
        this.curServiceUUID = curServiceUUID;
        this.writeUUID = writeUUID;
        this.readUUID = readUUID;
        this.writeOTAUUID = writeOTAUUID;
        this.readOTAUUID = readOTAUUID;
    }

    public UUID getCurServiceUUID() {
        return curServiceUUID;
    }

    public String getNormalNotifyPrefix() {
        return normalNotifyPrefix;
    }

    public UUID getReadOTAUUID() {
        return readOTAUUID;
    }

    public UUID getReadUUID() {
        return readUUID;
    }

    public int getSCAN_PERIOD() {
        return SCAN_PERIOD;
    }

    public UUID getWriteOTAUUID() {
        return writeOTAUUID;
    }

    public UUID getWriteUUID() {
        return writeUUID;
    }

    public void setCurServiceUUID(UUID curServiceUUID) {
        this.curServiceUUID = curServiceUUID;
    }

    public void setNormalNotifyPrefix(String normalNotifyPrefix) {
        this.normalNotifyPrefix = normalNotifyPrefix;
    }

    public void setReadOTAUUID(UUID readOTAUUID) {
        this.readOTAUUID = readOTAUUID;
    }

    public void setReadUUID(UUID readUUID) {
        this.readUUID = readUUID;
    }

    /**
     * The period is in milliseconds, the same unit as the 5000 default.
     */
    public void setSCAN_PERIOD(int period) {
        this.SCAN_PERIOD = period;
    }

    public void setWriteOTAUUID(UUID writeOTAUUID) {
        this.writeOTAUUID = writeOTAUUID;
    }

    public void setWriteUUID(UUID writeUUID) {
        this.writeUUID = writeUUID;
    }
}
