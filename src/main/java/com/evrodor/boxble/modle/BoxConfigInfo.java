/*
 * Holds a box's identity and settings. The byte constructor fills the product and vendor ids, the
 * firmware, protocol and hardware versions, the hardware id and the binding status from scan
 * record bytes. The audio switch, interval and time values come from their defaults or from
 * setters, and setSettingInfo later copies three of them from a BoxSettingInfo. Fields that were
 * never parsed stay at -1, hwid stays at "0" and the binding status stays null.
 */
package com.evrodor.boxble.modle;

import android.text.TextUtils;

import com.evrodor.boxble.order.bean.BoxSettingInfo;

import java.io.Serializable;
import java.util.Locale;

public class BoxConfigInfo implements Serializable{

	private int pid = -1;
	private int vid = -1;
	private int firmwareVersion = -1;
	private int protocalVersion = -1;
	private int hardwareVersion =  -1;
	private String hwid = "0";

	private String isBinding;
	private int audioSwitcher = -1;
	private int normalInterval = 10 ;
	private int earlyTime = 20;
	private int delayTime = 20;
	private int lastRemindertime = 0;
	private int lastBoxSetTime = 0;

	@Override
	public String toString() {
		return "BoxConfigInfo{" +
				"pid='" + pid + '\'' +
				", vid='" + vid + '\'' +
				", firmwareVersion='" + firmwareVersion + '\'' +
				", protocalVersion='" + protocalVersion + '\'' +
				", hardwareVersion='" + hardwareVersion + '\'' +
				", hwid='" + hwid + '\'' +
				", isBinding='" + isBinding + '\'' +
				", audioSwitcher=" + audioSwitcher +
				", normalInterval=" + normalInterval +
				", earlyTime=" + earlyTime +
				", delayTime=" + delayTime +
				", lastRemindertime=" + lastRemindertime +
				", lastBoxSetTime=" + lastBoxSetTime +
				'}';
	}

	public BoxConfigInfo() {
	}

	public BoxConfigInfo(byte[] value) {
		String data = bytes2HexString(value);

		// 从广播数据的十六进制串中按固定偏移解析设备信息
		if (data.length()>34) {

			// The record must be longer than 34 hex characters, that is, at least 18 bytes; a
			// shorter record leaves every field at its default. The offsets count hex characters,
			// two per byte. Characters 10–12 are byte 5 (pid) and 12–14 are byte 6 (vid).
			// Characters 14–26 are bytes 7–12, kept as 12 hex characters (hwid). Bytes 13, 14 and
			// 15 are the versions, and byte 16 is kept as the binding string. For example, if byte
			// 5 is 0x1A, pid is 26.
			pid = Integer.parseInt(data.substring(10,12) , 16);
			vid = Integer.parseInt(data.substring(12,14) , 16);
			hwid = data.substring(14,26);
			firmwareVersion = Integer.parseInt(data.substring(26,28) , 16);
			protocalVersion = Integer.parseInt(data.substring(28,30) , 16);
			hardwareVersion = Integer.parseInt(data.substring(30,32) , 16);
			isBinding = data.substring(32,34);

		}

	}

	private String bytes2HexString(byte[] b) {
		String ret = "";
		for (byte aB : b) {
			// Masking with 0xFF turns a negative byte into 0–255, so -1 gives "ff". A single digit
			// such as "5" is padded to "05" before it is uppercased.
			String hex = Integer.toHexString(aB & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase(Locale.CHINA);
		}
		return ret;
	}


	public int getAudioSwitcher() {
		return audioSwitcher;
	}

	public String getBindingStatus() {
		return isBinding;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public int getEarlyTime() {
		return earlyTime;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public int getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Joins vid, pid and the hardware version with underscores, so 2, 3 and 1 give "2_3_1";
	 * unparsed values give "-1_-1_-1".
	 */
	public String getHwProdId() {
		return getVid() + "" + "_" + getPid() + "_" + getHardwareVersion();
	}

	public String getHwid() {
		return hwid;
	}

	/**
	 * Returns true for any status other than "02", including null when nothing was parsed.
	 */
	public boolean getIsBinding() {
		return !TextUtils.equals(isBinding, "02");
	}

	public int getLastBoxSetTime() {
		return lastBoxSetTime;
	}

	public int getLastRemindertime() {
		return lastRemindertime;
	}

	public int getNormalInterval() {
		return normalInterval;
	}

	public int getPid() {
		return pid;
	}

	public int getProtocalVersion() {
		return protocalVersion;
	}

	public int getVid() {
		return vid;
	}

	public void setAudioSwitcher(int audioSwitcher) {
		this.audioSwitcher = audioSwitcher;
	}

	public void setBindingStatus(String bindingStatus) {
		isBinding = bindingStatus;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public void setEarlyTime(int earlyTime) {
		this.earlyTime = earlyTime;
	}

	/**
	 * Parses decimal text, unlike the byte constructor, which parses hex: "16" stores 16, whereas
	 * byte 0x16 would store 22. Non-numeric text throws NumberFormatException.
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = Integer.parseInt(firmwareVersion);
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = Integer.parseInt(hardwareVersion);
	}

	public void setHwid(String hwid) {
		this.hwid = hwid;
	}

	public void setLastBoxSetTime(int lastBoxSetTime) {
		this.lastBoxSetTime = lastBoxSetTime;
	}

	public void setLastRemindertime(int lastRemindertime) {
		this.lastRemindertime = lastRemindertime;
	}

	public void setNormalInterval(int normalInterval) {
		this.normalInterval = normalInterval;
	}

	public void setPid(String pid) {
		this.pid = Integer.parseInt(pid);
	}

	public void setProtocalVersion(String protocalVersion) {
		this.protocalVersion = Integer.parseInt(protocalVersion);
	}

	/**
	 * Copies only the audio switch and the two last-time values; the normal interval, early time
	 * and delay time keep their current values.
	 */
	public void setSettingInfo(BoxSettingInfo boxSettingInfo) {
		audioSwitcher= boxSettingInfo.getAudioSwitcher();
		lastRemindertime= boxSettingInfo.getLastRemindertime();
		lastBoxSetTime = boxSettingInfo.getLastBoxSetTime();
	}

	public void setVid(String vid) {
		this.vid = Integer.parseInt(vid);
	}
}
