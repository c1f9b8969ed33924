package com.evrodor.boxble.listener;

public interface StatusCallBack {
	void onConnectSuccess();

	/**
	 * errorCode is a plain int; DingError defines codes 1001 to 1004.
	 */
	void onDisconnect(int errorCode);

	void onConnectting();
}
