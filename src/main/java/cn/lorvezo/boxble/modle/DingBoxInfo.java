/*
 * Holds firmware and hardware version strings, both null until their setters run. With
 * package-private fields and no getters, code outside this package sees them only through
 * toString.
 */
package cn.lorvezo.boxble.modle;

public class DingBoxInfo {
    String firmwareVersion;
    String hardwareVersion;

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public String toString() {
        return "DingBoxInfo{" +
                "firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                '}';
    }
}
