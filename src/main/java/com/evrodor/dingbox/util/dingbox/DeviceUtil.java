/*
 * Device and UI helpers. createDeviceId builds a stable identifier by trying device sources in
 * turn, tags it with a letter for its source, and caches it through BoxInfoUtil. getDeviceId
 * returns the cached value when there is one. The rest parse and format dates with one shared
 * pattern, reformat box addresses, show or hide the soft keyboard, debounce taps and turn a JSON
 * array into a typed list with Gson.
 */
package com.evrodor.dingbox.util.dingbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class DeviceUtil {

    public static final boolean DEBUG = true;

    private static final String TAG = "Utils";

    /**
     * Time of the last click that was let through; only isFastClick updates it, under the class
     * lock.
     */
    private static long lastClickTime = 0;

    /** 频繁点击间隔 设置*/
    public static synchronized boolean isFastClick(){
        boolean isFastClick;
        long currentTime = System.currentTimeMillis();
        // A click within 500 ms after the last accepted one is reported as fast and does not move
        // the reference time. A gap of 0 or less, such as a second call in the same millisecond or
        // a clock set back, counts as a new accepted click.
        if (currentTime - lastClickTime > 0 && currentTime - lastClickTime < 500){
            isFastClick = true;
        } else {
            lastClickTime = currentTime;
            isFastClick = false;
        }

        return isFastClick;
    }

    /**
     * 创建UUID
     * @return
     */
    private static String getUUID() {
        String uuid = null;
        try {
            uuid = UUID.randomUUID().toString();

            // Removing the dashes leaves 32 lowercase hex characters.
            uuid = uuid.replaceAll("-", "");
            uuid = uuid.replace( ":", "").toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uuid;
    }

    @SuppressLint("NewApi")
    private static String getSerial() {
        String serial = null;
        // Build.SERIAL only exists from API 9 on, so older devices return null and createDeviceId
        // moves on to the Android ID.
        if (Build.VERSION.SDK_INT >= 9) {
            serial = android.os.Build.SERIAL;
        }
        Log.d(TAG, "serial=" + serial);
        return serial;
    }

    private static String getAndroidId(Context context) {
        String androidId = null;
        // ANDROID_ID is only read from API 8 on. The value is lowercased so the same device always
        // yields the same id.
        if (Build.VERSION.SDK_INT >= 8) {
            try {
                androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null)
                    androidId = androidId.toLowerCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (DEBUG) {
            Log.d(TAG, "android_id=" + androidId);
        }
        return androidId;
    }

    private static String getCPUSerial() {
        String serial = null;
        Process process = null;
        LineNumberReader input = null;

        try {
            // Reads /proc/cpuinfo through a shell process. The stream and the process are released
            // in finally on every path.
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(ir);

            // Scans at most 99 lines and stops at the first line that contains "serial" and has a
            // colon after its first character. The value is the text after the first colon.
            for (int i = 1; i < 100; i++) {
                String line = input.readLine();
                if (line == null) {
                    break;
                }

                line = line.toLowerCase();
                int index = line.indexOf("serial");
                int index2 = line.indexOf(":");
                if (index > -1 && index2 > 0) {
                    serial = line.substring(index2 + 1);
                    break;
                }
            }
            // The value is trimmed because cpuinfo pads around the colon; when no line matches,
            // null is returned.
            return serial != null ? serial.trim() : serial;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Reached only after an IOException, so the CPU serial counts as unavailable.
        return serial;
    }

    /**
     * 创建deviceId
     * @param context
     * @return
     */
    public static String createDeviceId(Context context) {
        // Stays null if anything before the final assignment throws; in that case nothing is
        // cached.
        String deviceId = null;
        TelephonyManager  tm = null;
        try {
            Context appContext = context.getApplicationContext();

            tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                deviceId = tm.getDeviceId();
            } catch (Exception e) {
                Log.e(TAG, "getDeviceId Exception = " + e);
            }

            if (DEBUG) {
                Log.d(TAG, "imei=" + deviceId);
            }

            // Fallback order when IMEI is empty: CPU serial ("C"), Build serial ("S"), Android ID
            // ("A"), IMSI ("I"), then a random UUID ("U"). The letter records which source won.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getCPUSerial();

                if (null != deviceId) {
                    deviceId = deviceId.toLowerCase();
                }

                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getSerial();

                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = getAndroidId(context);

                        if (TextUtils.isEmpty(deviceId)) {
                            try {
                                deviceId = tm.getSubscriberId();
                            } catch (Exception e) {
                                deviceId = null;
                            }

                            if (TextUtils.isEmpty(deviceId)) {
                                // The UUID is the last resort and differs on each call, so caching
                                // the result is what keeps the id stable afterwards.
                                deviceId = "U" + getUUID();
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

            // Every id gets a leading "a". An IMEI has no source letter, so IMEI 35... becomes
            // "a35..." while a CPU serial 00ab becomes "aC00ab".
            deviceId = "a" + deviceId;

            Log.e(TAG, "create deviceId = " + deviceId);

            // Caching here makes getDeviceId return this same value on later calls instead of
            // building a new one.
            BoxInfoUtil.cacheBoxDeviceid(deviceId);
        } catch (Exception e) {
            Log.e(TAG, "onError Exception = " + e);
        }

        return deviceId;
    }

    /**
     * 获取deviceId
     * @param context
     * @return
     */
    public static synchronized String getDeviceId(Context context) {
        String deviceId = null;
        try {
            if (!TextUtils.isEmpty(BoxInfoUtil.getBoxDeviceid())) {
                deviceId = BoxInfoUtil.getBoxDeviceid();
            } else {
                deviceId = createDeviceId(context);
            }
        } catch (Exception e) {
            Log.d(TAG, "getDeviceId() Exception :" + e);
        }

        return deviceId;
    }

    /**
     * 获取IMSI
     * @param context
     * @return
     */
    public static String getIMSI(Context context) {
        // Returns null when the telephony lookup fails, since the exception is swallowed.
        String imsi = null;
        try {
            Context appContext = context.getApplicationContext();

            TelephonyManager  tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            imsi = tm.getSubscriberId();
        } catch (Exception e) {

        }

        return imsi;
    }

    /**
     * 获取版本名
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        // Stays empty if the package lookup throws NameNotFoundException.
        String name = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        return name;
    }

    /**
     * 格式化成 yyyy-MM-dd HH:mm
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * string转long
     * @param dateStr
     * @return
     */
    public static long getFormateDateTimeLong(String dateStr) {
        // Returns 0 (the epoch) when the text does not match the pattern.
        long dateTime = 0;

        try {
            Date mDate = dateFormat.parse(dateStr);
            dateTime = mDate.getTime();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return dateTime;
    }

    /**
     * long转string
     * @param dateTime
     * @return
     */
    public static String getFormateDateTimeString(long dateTime){
        String formateDate = "";
        try {
            Date date = new Date(dateTime);
            formateDate = dateFormat.format(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return formateDate;
    }

    /**
     * 获取当前日期字符串
     * @return
     */
    public static String getNowDateStr(){
        Date date = new Date();
        Calendar calendar = Calendar .getInstance();
        calendar.setTime(date);
        // Both nowDay and day come from the current time, so they differ only if midnight passes
        // between the two reads; normally "今天" is appended.
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        date.setTime(new Date().getTime());
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String today = nowDay == day ? "今天": "";

        // A day below 10 gets a leading space instead of a zero, so 7 shows as " 7".
        return month + "月" + (day < 10 ? " " + day : day + "") + "日 " + today;
    }

    /** 格式化 mac 地址 由于传过来的数据没有冒号*/
    public static String getMacAddress(String address) {
        // Expects at least 12 characters with no separators and joins six pairs with colons.
        // Characters after the twelfth are dropped, and shorter input throws
        // StringIndexOutOfBoundsException.
        return address.substring(0, 2) + ":"
                + address.substring(2, 4) + ":"
                + address.substring(4, 6) + ":"
                + address.substring(6, 8) + ":"
                + address.substring(8, 10) + ":"
                + address.substring(10, 12);
    }

    /** 获取简单 地址*/
    public static String getSimpleAddress(String address){
        // The reverse of getMacAddress: removes every colon.
        return address.replace(":", "");
    }

    /** 显示 软键盘*/
    public static void showSoftInput( Context context, EditText mEditText) {
        // The view must be focusable and focused before the input method will attach to it.
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, 0);
    }

    /** 隐藏 软键盘*/
    public static void hideSoftInput(Context context, EditText mEditText ) {
        // The window token comes from the EditText, so the view must still be attached to its
        // window.
        mEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /** 获取解析Gson */
    public static <T> ArrayList<T> jsonToArrayList(String json, Class<T> clazz) {
        // Gson cannot recover the erased type T from ArrayList<T>, so the array is first parsed
        // into JsonObjects and each element is then converted with the concrete class.
        Type type = new TypeToken<ArrayList<JsonObject>>() {
        }.getType();
        ArrayList<JsonObject> jsonObjects = new Gson().fromJson(json, type);
        ArrayList<T> arrayList = new ArrayList<>();
        for (JsonObject jsonObject : jsonObjects) {
            arrayList.add(new Gson().fromJson(jsonObject, clazz));
        }
        return arrayList;
    }

    /** 关闭软键盘*/
    public static void closeSoftInput(Activity mActivity) {
        if (mActivity != null) {
            // peekDecorView does not create the decor view, so nothing happens before the window
            // has content.
            View peekDecorView = mActivity.getWindow().peekDecorView();
            if (null != peekDecorView) {
                InputMethodManager inputmanger = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputmanger.isActive()) {
                    inputmanger.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
                }
            }
        }
    }

}
