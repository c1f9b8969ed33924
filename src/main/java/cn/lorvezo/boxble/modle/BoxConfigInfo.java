/*
 * Holds what is known about a box in two groups. Identity fields (ids, hwid, versions, binding)
 * come from a scan record through the byte-array constructor or from the string setters. Settings
 * fields keep their defaults until applySettings copies them from a BoxSettingInfo or their own
 * setters run. getKey joins vid, pid and hardware version into one lookup string.
 */
package cn.lorvezo.boxble.modle;

import cn.lorvezo.boxble.order.bean.BoxSettingInfo;

import java.io.Serializable;
import java.util.Locale;

public class BoxConfigInfo implements Serializable {

    /**
     * Decoding one byte yields 0 to 255, never -1, so -1 marks a version or id that was never
     * read.
     */
    private int pid = -1;
    private int vid = -1;
    private int firmwareVersion = -1;
    private int protocolVersion = -1;
    private int hardwareVersion = -1;
    private String hwid = "0";

    private int audioSwitcher = -1;
    private int normalInterval = 10;
    private int earlyTime = 20;
    private int delayTime = 20;
    private int extraDelay = 10;

    private String binding;

    public BoxConfigInfo() {

    }

    /**
     * record must be non-null; toHex turns each byte into two characters, so character offset 2n
     * is byte n.
     */
    public BoxConfigInfo(byte[] record) {

        String info = toHex(record);
        // More than 34 characters means at least 18 bytes, since the length is always even;
        // shorter records, including an empty one, leave every identity field at its default.
        if (info.length() > 34) {
            // Bytes 0 to 4 are skipped; byte 5 is parsed as hex, e.g. characters 1A give pid 26,
            // and byte 6 gives vid the same way.
            pid = Integer.parseInt(info.substring(10, 12), 16);
            vid = Integer.parseInt(info.substring(12, 14), 16);
            // Bytes 7 to 12 are kept as a 12-character upper-case hex string rather than a number.
            hwid = info.substring(14, 26);
            firmwareVersion = Integer.parseInt(info.substring(26, 28), 16);
            protocolVersion = Integer.parseInt(info.substring(28, 30), 16);
            hardwareVersion = Integer.parseInt(info.substring(30, 32), 16);
            //Binding
            binding = info.substring(32, 34);
        }
    }

    // 字节数组转大写十六进制字符串
    private String toHex(byte[] dataFromVoid) {
        String hexString = "";
        for (byte adByte : dataFromVoid) {
            // Masking with 0xFF reads the byte as unsigned, so -1 becomes ff rather than ffffffff;
            // single digits are then padded, so 0x05 becomes 05.
            String hex = Integer.toHexString(adByte & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            hexString += hex.toUpperCase(Locale.CHINA);
        }
        return hexString;

    }

    public int getAudioSwitcher() {
        return audioSwitcher;
    }

    public void setAudioSwitcher(int audioSwitcher) {
        this.audioSwitcher = audioSwitcher;
    }

    /**
     * Copies only the five settings values; identity fields are untouched, and a null argument
     * throws.
     */
    public void applySettings(BoxSettingInfo boxSettingInfo) {
        audioSwitcher = boxSettingInfo.getAudioSwitcher();
        normalInterval = boxSettingInfo.getNormalInterval();
        earlyTime = boxSettingInfo.getEarlyTime();
        delayTime = boxSettingInfo.getDelayTime();
        extraDelay = boxSettingInfo.getExtraDelay();
    }

    /**
     * These string setters parse decimal, not hex like the constructor, so setPid("10") stores 10;
     * non-numeric text throws NumberFormatException.
     */
    public void setPid(String pid) {
        this.pid = Integer.parseInt(pid);
    }

    public int getNormalInterval() {
        return normalInterval;
    }

    public void setNormalInterval(int normalInterval) {
        this.normalInterval = normalInterval;
    }

    public void setVid(String vid) {
        this.vid = Integer.parseInt(vid);
    }

    public int getEarlyTime() {
        return earlyTime;
    }

    public void setEarlyTime(int earlyTime) {
        this.earlyTime = earlyTime;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = Integer.parseInt(firmwareVersion);
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = Integer.parseInt(protocolVersion);
    }

    public int getExtraDelay() {
        return extraDelay;
    }

    public void setExtraDelay(int extraDelay) {
        this.extraDelay = extraDelay;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = Integer.parseInt(hardwareVersion);
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getHwid() {
        return hwid;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public String getBinding() {
        return binding;
    }

    /**
     * E.g. vid 2, pid 26 and hardware version 1 give 2_26_1; an undecoded box gives -1_-1_-1.
     */
    public String getKey() {
        return getVid() + "_" + getPid() + "_" + getHardwareVersion();
    }

    @Override
    public String toString() {
        return "BoxConfigInfo{" +
                "pid='" + pid + '\'' +
                ", vid='" + vid + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", protocalVersion='" + protocolVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", hwid='" + hwid + '\'' +
                ", isBinding='" + binding + '\'' +
                ", audioSwitcher=" + audioSwitcher +
                ", normalInterval=" + normalInterval +
                ", earlyTime=" + earlyTime +
                ", delayTime=" + delayTime +
                '}';
    }
}
