/*
 * Keeps cached pill box state in SharedPref: battery level, last charge time and a generated
 * device id. It also returns fixed codes for battery status, network replies and GPRS bind page
 * actions, plus a bundle key, which callers can compare against instead of literals. The firmware
 * version takes two database lookups: the default box record supplies a simple address, and that
 * address keys the device info table whose config holds the numeric version. getFirmWareVersionStr
 * turns that number into a dotted string with convertVersion, and gives an empty string when
 * either lookup finds nothing.
 */
package com.evrodor.dingbox.util.dingbox;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.common.sharepref.SharedPref;

/**
 * 药盒info
 */

public class BoxInfoUtil {
    /**
     * Battery status codes checked by isBatteryCharging and isBatteryNotCharging; any other value
     * makes both of them return false.
     */
    private static final int BATTERY_STATUS_CHARGEING = 1;
    private static final int BATTERY_STATUS_NOT_CHARGEING = 2;

    /**
     * Threshold returned by getDefaultBoxLowBattery, on the same scale as the cached battery
     * level.
     */
    private static final int LOW_BATTERY_VALUE = 30;

    /**
     * SharedPref keys. The getters below read them back with DEF_INT_VALUE or DEF_STR_VALUE when
     * nothing has been stored yet.
     */
    private static final String BOX_BATTERY_LEVEL = "localconfig_boxBatteryLevel";
    private static final String BOX_BATTERY_FORMAT_LAST_TIME = "localconfig_boxBatteryFormatLastTime";
    private static final String BOX_DEVICEID = "box_deviceId";

    /**
     * -1 marks an unknown battery level, and the empty string marks a missing charge time or
     * device id.
     */
    private static final int DEF_INT_VALUE = -1;
    private static final String DEF_STR_VALUE = "";

    private static final String BUNDLE_BARCODE_DATA = "barcodeDate";

    /**
     * Reply codes exposed through the getNetCode* methods, for comparing a network result with
     * whether GPRS is bound.
     */
    private static final int NET_CODE_SUCCESS = 0;
    private static final int NET_CODE_GPRS_HAS_BINDED = 1;
    private static final int NET_CODE_GPRS_NOT_BIND = 2;
    private static final int NET_CODE_GPRS_OTHER_BINDED = 3;

    /**
     * Values that tell the GPRS bind page how it was opened; they are exposed through
     * getGPRSBindAction1 and getGPRSBindAction2.
     */
    private static final int GPRS_BIND_ACTION_1 = 1;
    private static final int GPRS_BIND_ACTION_2 = 2;

    /**
     * 获取低电量默认值
     *
     * @return
     */
    public static int getDefaultBoxLowBattery() {
        return LOW_BATTERY_VALUE;
    }

    /**
     * 存储电池电量信息 int
     *
     * @param batteryLevel
     */
    public static void cacheBatteryLevel(int batteryLevel) {
        SharedPref.setInt(BoxInfoUtil.BOX_BATTERY_LEVEL, batteryLevel);
    }

    /**
     * 获取电池电量信息 int
     *
     * @return
     */
    public static int getBoxBatteryLevel() {
        // Returns -1 until cacheBatteryLevel has been called at least once.
        return SharedPref.getInt(BoxInfoUtil.BOX_BATTERY_LEVEL, BoxInfoUtil.DEF_INT_VALUE);
    }

    /**
     * 存储电池的最后充电时间
     *
     * @param lastChargeTime
     */
    public static void cacheLastChargeTime(String lastChargeTime) {
        SharedPref.setString(BoxInfoUtil.BOX_BATTERY_FORMAT_LAST_TIME, lastChargeTime);
    }

    /**
     * 获取电池的最后充电时间
     *
     * @return
     */
    public static String getLastChargeTime() {
        // Returns an empty string when no charge time has been cached.
        return SharedPref.getString(BoxInfoUtil.BOX_BATTERY_FORMAT_LAST_TIME, BoxInfoUtil.DEF_STR_VALUE);
    }

    /**
     * 是否正在充电
     * @param status
     * @return
     */
    public static boolean isBatteryCharging(int status) {
        return status == BATTERY_STATUS_CHARGEING;
    }

    /**
     * 正没在充电
     * @param status
     * @return
     */
    public static boolean isBatteryNotCharging(int status) {
        return status == BATTERY_STATUS_NOT_CHARGEING;
    }

    /**
     * 获取条码数据的 bundle key barcodeDate
     *
     * @return
     */
    public static String getBundleBarcodeData() {
        return BUNDLE_BARCODE_DATA;
    }

    /**
     * 存储药盒的deviceid
     */
    public static void cacheBoxDeviceid(String deviceId) {
        SharedPref.setString(BoxInfoUtil.BOX_DEVICEID, deviceId);
    }

    /**
     * 获取存储药盒的deviceid
     */
    public static String getBoxDeviceid( ) {
        // An empty result is what makes DeviceUtil.getDeviceId generate and cache a new id.
        return SharedPref.getString(BoxInfoUtil.BOX_DEVICEID, BoxInfoUtil.DEF_STR_VALUE);
    }

    /** 获取 net code success */
    public static int getNetCodeSuccess() {
        return NET_CODE_SUCCESS;
    }

    /** 获取 net code gprs has binded */
    public static int getNetCodeGprsHasBinded() {
        return NET_CODE_GPRS_HAS_BINDED;
    }

    /** 获取 net code not bind */
    public static int getNetCodeGprsNotBind() {
        return NET_CODE_GPRS_NOT_BIND;
    }

    /** 获取 net code gprs other binded */
    public static int getNetCodeGprsOtherBinded() {
        return NET_CODE_GPRS_OTHER_BINDED;
    }

    /**
     * 获取Gprs绑定页面  跳转类型 1
     * @return
     */
    public static int getGPRSBindAction1() {
        return GPRS_BIND_ACTION_1;
    }

    /**
     * 获取Gprs绑定页面  跳转类型 2
     * @return
     */
    public static int getGPRSBindAction2() {
        return GPRS_BIND_ACTION_2;
    }

    /**
     * 获取固件版本号 数字, 无数据时为 -1
     * @return
     */
    public static int getFirmWareVersionInt() {
        // -1 is kept when there is no default box record or no config stored for its address;
        // getFirmWareVersionStr relies on that value.
        int firmwareVersion = -1;
        BoxInfo infoDB = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        if (infoDB != null) {
            // The config table is keyed by the box's simple address (without colons), not by the
            // record itself.
            BoxConfigInfo boxConfigInfo = DeviceInfoDBController.getInstance(DingApplication.getInstance()).getInfoByHwid(infoDB.getSimpleBoxAddress());
            if (boxConfigInfo != null) {
                firmwareVersion = boxConfigInfo.getFirmwareVersion();
            }
        }

        return firmwareVersion;
    }

    /**
     * 获取固件版本号
     * @return
     */
    public static String getFirmWareVersionStr() {
        String version = "";
        int versionInt = getFirmWareVersionInt();

        // Skipping convertVersion on -1 keeps the result an empty string instead of "0.-1".
        if (versionInt != -1) {
            version = convertVersion(versionInt);
        }

        return version;
    }

    /**
     * 将数字版本号转为字符串
     * @param version
     * @return
     */
    public static String convertVersion(int version) {
        // Puts a dot before the last digit. For example, 5 gives "0.5", 23 gives "2.3", 100 gives
        // "10.0" and 123 gives "12.3". Values of 1000 or more match no branch and give an empty
        // string.
        StringBuffer sb = new StringBuffer();
        if (version < 10) {
            sb.append("0.").append(version);
        } else if(version >= 10 && version < 100) {
            sb.append(version).insert(1, ".");
        } else if (version >= 100 && version < 1000) {
            sb.append(version).insert(2, ".");
        }

        return sb.toString();
    }
}
