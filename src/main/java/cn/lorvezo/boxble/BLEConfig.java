/*
 * Holds the UUIDs of one GATT service and its characteristics, plus scan settings. BLEManager
 * reads the service, notify and OTA UUIDs to find characteristics. It reads the timeout to
 * schedule the end of a scan and the prefix to classify incoming data.
 */
package cn.lorvezo.boxble;

import java.util.UUID;

public class BLEConfig {
    private UUID serviceUuid;
    private UUID writeCharUuid;
    private UUID notifyCharUuid;
    private UUID readCharUuid;
    private UUID otaCharUuid;
    /**
     * Milliseconds; startScan passes it as the Timer delay after which the scan is stopped.
     */
    private int scanTimeout = 5000;
    /**
     * Compared with the start of the hex form of received notification data, not with device
     * names.
     */
    private String namePrefix = "1106";


    private BLEConfig() {
    }

    public BLEConfig(UUID serviceUuid, UUID writeCharUuid, UUID notifyCharUuid, UUID readCharUuid, UUID otaCharUuid) {
        this.serviceUuid = serviceUuid;
        this.writeCharUuid = writeCharUuid;
        this.notifyCharUuid = notifyCharUuid;
        this.readCharUuid = readCharUuid;
        this.otaCharUuid = otaCharUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }


    public void setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public UUID getNotifyCharUuid() {
        return notifyCharUuid;
    }


    public UUID getOtaCharUuid() {
        return otaCharUuid;
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    public String getNamePrefix() {
        return namePrefix;
    }
}
