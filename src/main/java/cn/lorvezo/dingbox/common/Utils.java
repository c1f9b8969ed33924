/*
 * Groups static helpers for the UI and the device: a date label, showing and hiding the soft
 * keyboard, JSON list parsing, MAC address formatting, a 500 ms double-click guard, and a device
 * id built from the first identifier that can be read. The click guard keeps its one timestamp in
 * a static field shared by all callers. The device id helpers run in a fixed fallback order, and
 * each private reader returns null when its source is empty or fails.
 */
package cn.lorvezo.dingbox.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.lorvezo.dingbox.ui.plan.PickDateDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Utils {

	/**
	 * Time of the last click accepted by isFastClick; 0 means no click has been accepted yet.
	 */
	private static long lastClickTime = 0;

	public static String getDateLabel()
	{
		Date date=new Date();
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);
		int calDate=calendar.get(Calendar.DATE);
		date.setTime(new Date().getTime());
		calendar.setTime(date);
		int month=calendar.get(Calendar.MONTH)+1;
		int day=calendar.get(Calendar.DATE);
		int weekday=calendar.get(Calendar.DAY_OF_WEEK);
		// Both dates come from the current time, so the label is 今天 unless the date changes
		// between the two reads. In that case DAY_OF_WEEK minus 1 indexes weekNames, with Sunday
		// being 1. Days below 10 get a leading space, e.g. 5 March gives 3月 5日 今天.
		String dayLabel=calDate==day?"今天":PickDateDialog.weekNames[weekday-1];
		return month+"月"+(day<10?" "+day:day+"")+"日 "+dayLabel;
	}

	public static synchronized String getDeviceId2(Context context) {
		String deviceId = null;

		try {
			deviceId = buildDeviceId(context);
		} catch (Exception e) {
			Log.d("Utils", "getDeviceId() Exception :" + e);
		}
		return deviceId;
	}

	public static String formatMacAddress(String macAddress) {
		// Needs at least 12 characters or substring throws. For example, 001a2b3c4d5e becomes
		// 00:1a:2b:3c:4d:5e, and any characters past 12 are dropped.
		String result = macAddress.substring(0, 2) + ":"
				+ macAddress.substring(2, 4) + ":" + macAddress.substring(4, 6)
				+ ":" + macAddress.substring(6, 8) + ":"
				+ macAddress.substring(8, 10) + ":"
				+ macAddress.substring(10, 12);

		return result;
	}

	public static <T> ArrayList<T> fromJsonList(String json, Class<T> clazz) {

		// Parsing first into JsonObject items and then each item into clazz avoids needing a
		// runtime type for ArrayList<T>, which erasure would lose; json must be a JSON array.
		Type type = new TypeToken<ArrayList<JsonObject>>() {}.getType();
		ArrayList<JsonObject> jsonObjs = new Gson().fromJson(json, type);

		ArrayList<T> arrayList = new ArrayList<T>();
		for (JsonObject jsonObj : jsonObjs) {
			arrayList.add(new Gson().fromJson(jsonObj, clazz));
		}
		return arrayList;
	}

	public static void hideKeyboard(Activity activity) {


		if(activity==null)return;
		// The decor view shares the window's token, so it can hide the keyboard without finding
		// the focused view. peekDecorView gives null before the window has a decor, and then
		// nothing is done.
		View focusedView = activity.getWindow().peekDecorView();

		if(focusedView != null){
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm.isActive()) {
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
			}
		}
	}

    public static void hideSoftInput(Context context, EditText editText) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

	/**
	 * 依次尝试IMEI、CPU序列号、硬件串号、Android ID、IMSI拼凑设备号，都取不到时用随机UUID
	 *
	 * @return 设备号，出错时可能为null
	 */
	public static String buildDeviceId(Context context) {
		String deviceId = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// A null tm or a missing phone-state permission lands in this catch, leaving
				// deviceId null so the fallbacks run.
				deviceId = tm.getDeviceId();
			} catch (Exception e) {
				Log.e("Utils", "getDeviceId Exception = " + e);
			}
			Log.d("Utils", "imei=" + deviceId);

			if (TextUtils.isEmpty(deviceId)) {
				deviceId = readCpuSerial();
				if (deviceId != null) {
					deviceId = deviceId.toLowerCase();
				}

				if (TextUtils.isEmpty(deviceId)) {
					deviceId = getSerialNumber();

					if (TextUtils.isEmpty(deviceId)) {
						deviceId = getAndroidId(context);

						if (TextUtils.isEmpty(deviceId)) {
							try {
								deviceId = tm.getSubscriberId();
							} catch (Exception e) {
								deviceId = null;
							}

							if (TextUtils.isEmpty(deviceId)) {
								deviceId = "U" + generateUuid();
							} else {
								deviceId = "I" + deviceId;
							}
						} else {
							deviceId = "A" + deviceId;
						}
					} else {
						deviceId = "S" + deviceId;
					}
				} else {
					deviceId = "C" + deviceId;
				}
			}

			deviceId = "a" + deviceId;
			Log.e("Utils", "create deviceId = " + deviceId);
		} catch (Exception e) {
			Log.e("Utils", "onError Exception = " + e);
		}

		return deviceId;
	}

    public static void showSoftInput2(Context context, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // The view must be focusable and focused for showSoftInput to take effect.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

	public static synchronized boolean isFastClick() {
		long time = System.currentTimeMillis();
		// A click within 500 ms of the last accepted one returns true without moving the
		// timestamp. For example, clicks at 1000, 1300 and 1600 give false, true, false.
		if (lastClickTime != 0 && (time - lastClickTime) < 500) {
			return true;
		}

		lastClickTime = time;

		return false;
	}

	/**
	 * 读CPU序列号
	 *
	 * @return CPU序列号，读不到时为null
	 */
	private static String readCpuSerial() {
		String serial = null;
		Process process = null;
		LineNumberReader lineReader = null;
		try {
			process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader inputReader = new InputStreamReader(process.getInputStream());
			lineReader = new LineNumberReader(inputReader);
			// Scans at most 99 lines and takes the text after the first colon on the first line
			// that contains serial. For example, Serial : 0000ABCD gives 0000abcd, because the
			// line is lowercased first.
			for (int i = 1; i < 100; i++) {
				String line = lineReader.readLine();
				if (line == null) {
					break;
				}

				line = line.toLowerCase();
				int idx = line.indexOf("serial");
				int idx2 = line.indexOf(":");
				if (idx > -1 && idx2 > 0) {
					serial = line.substring(idx2 + 1);
					serial = serial.trim();
					break;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (lineReader != null) {
				try {
					lineReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Destroying the process in finally releases it whether reading ended early, failed or
			// finished.
			if (process != null) {
				process.destroy();
			}
		}
		return serial;
	}

	/**
	 * @return 硬件串号
	 */
	@SuppressLint("NewApi")
	private static String getSerialNumber() {
		String serial = null;
		// Build.SERIAL exists from API 9; on earlier versions the result stays null.
		if (Build.VERSION.SDK_INT >= 9) {
			serial = Build.SERIAL;
		}

		Log.d("Utils", "serial=" + serial);

		return serial;
	}

	/**
	 * android系统ID号
	 *
	 * @return 小写的Android ID，取不到时为null
	 */
	private static String getAndroidId(Context context) {
		String android_id = null;

		if (Build.VERSION.SDK_INT >= 8) {
			try {
				android_id = Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (android_id != null) {
					android_id = android_id.toLowerCase();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("Utils", "android_id=" + android_id);

		return android_id;
	}

	/**
	 * 生成伪码
	 *
	 * @return 去掉分隔符的小写UUID
	 */
	private static String generateUuid() {
		String number = null;
		try {
			UUID uuid = UUID.randomUUID();
			number = uuid.toString();
			// Removing the hyphens leaves 32 lowercase hex characters.
			number = number.replaceAll("-", "").replace(":", "").toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return number;
	}
}
