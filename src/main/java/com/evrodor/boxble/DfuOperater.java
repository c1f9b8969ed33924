/*
 * Declares starting a firmware update from a file for one device, registering or removing the
 * update listener, and checking whether the update service is running.
 */
package com.evrodor.boxble;

import android.support.annotation.NonNull;

public interface DfuOperater {
	void startUpdate(@NonNull String mac, @NonNull String name, @NonNull String filePath);

	void registeDfuListener();

	void unRegisteDfuListener();

	boolean isDfuServiceRunning();
}
