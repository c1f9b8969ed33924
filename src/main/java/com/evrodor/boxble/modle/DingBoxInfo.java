/*
 * Carries the firmware and hardware versions as strings, both null until set, and prints them in
 * toString.
 */
package com.evrodor.boxble.modle;

public class DingBoxInfo {

	@Override
	public String toString() {
		return "DingBoxInfo{" +
				"firmwareVersion='" + firmwareVersion + '\'' +
				", hardwareVersion='" + hardwareVersion + '\'' +
				'}';
	}

	/**
	 * Stored as text, unlike the int versions in BoxConfigInfo.
	 */
	String firmwareVersion;
	String hardwareVersion;

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
}
