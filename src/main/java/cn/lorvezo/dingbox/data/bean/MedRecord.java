/*
 * Holds one medication record and builds it from a fixed-width device string. Time fields are
 * converted between epoch seconds and minute-precision "yyyy-MM-dd HH:mm" text in the default time
 * zone. parseRecord slices the string and fills the fields through setters, formatTime renders the
 * times, and getRecordKey turns planTime back into seconds with toEpochSeconds to build an
 * identifier.
 */
package cn.lorvezo.dingbox.data.bean;

import android.support.annotation.IntDef;
import android.text.TextUtils;

import cn.lorvezo.boxble.utils.BLETools;
import cn.lorvezo.dingbox.common.NotProguard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@NotProguard
public class MedRecord {
    public static final int STATUS_UNKNOW = 0;      //未知
    public static final int STATUS_ADVANCE = 1;     //提前服药
    public static final int STATUS_NORMAL = 2;      //正常
    public static final int STATUS_DELAY = 3;       //推迟服药
    public static final int STATUS_FORGET = 4;      //忘记服药
    public static final int STATUS_ERROR = 5;       //错误数据，连接蓝牙设备后校正历史服药记录
    public static final int SYNC_STATUS_WAITUPLOAD = 0;
    public static final int SYNC_STATUS_UPLOADED = 1;
    private int id;
    private int mplanItemId;     //服药计划id
    private String planTime;        //计划服药时间
    private String medicationTime;  //实际服药时间
    private int medicationStatus;   //服药情况，0:未知，1:提前服药，2:正常，3:推迟服药，4:忘记服药，5:错误数据，连接蓝牙设备后校正历史服药记录
    private int tongBuStatus;       //同步状态，0：未上传，1:已同步

    /**
     * Expects at least 28 characters, passing each slice to BLETools.hexToInt: 8 for the plan item
     * id, 8 each for plan time and medication time in seconds, then 2 for status and 2 for sync
     * status. Shorter input throws StringIndexOutOfBoundsException, and characters beyond 28 are
     * ignored. id is left at 0.
     */
    public static MedRecord parseRecord(String record) {
        String mpaanitemidStr = record.substring(0, 8);
        String planTimeIdStr = record.substring(8, 16);
        String medicationTimeStr = record.substring(16, 24);
        String medicationStatusStr = record.substring(24, 26);
        String tongBuStatusStr = record.substring(26, 28);
        int mplanitemid = BLETools.hexToInt(mpaanitemidStr);
        int planTimes = BLETools.hexToInt(planTimeIdStr);
        int medicationTimes = BLETools.hexToInt(medicationTimeStr);
        int medicationStatus = BLETools.hexToInt(medicationStatusStr);
        int tongBuStatus = BLETools.hexToInt(tongBuStatusStr);
        /**
         * 服药情况，0:未知，1:提前服药，2:正常，3:推迟服药，4:忘记服药，5:错误数据，连接蓝牙设备后校正历史服药记录
         */
        MedRecord medRecord = new MedRecord();
        medRecord.setMplanItemId(mplanitemid);

        medRecord.setMedicationStatus(medicationStatus);
        medRecord.setPlanTime(formatTime(planTimes));

        medRecord.setMedicationTime(formatTime(medicationTimes));
        medRecord.setTongBuStatus(tongBuStatus);
        return medRecord;
    }

    /**
     * Parses in the default time zone and returns whole seconds. Null, empty or unparseable text
     * gives -1, and parse ignores any text after the minutes.
     */
    public static int toEpochSeconds(String time) {
        if (!TextUtils.isEmpty(time)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm");
            try {
                Date date = simpleDateFormat.parse(time);
                long millis = date.getTime();
                return (int) (millis / 1000);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static String formatTime(int time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
        // Multiplying by 1000L widens to long before the product, so large second counts do not
        // overflow int. The pattern drops seconds, so 60 and 90 render the same minute.
        Date date = new Date(time * 1000L);
        String result = simpleDateFormat.format(date);
        return result;
    }

    public String getPlanTime() {
        return planTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlanTime(String planTime) {
        this.planTime = planTime;
    }

    public String getMedicationTime() {
        return medicationTime;
    }

    public void setMplanItemId(int mplanItemId) {
        this.mplanItemId = mplanItemId;
    }

    public void setMedicationTime(String medicationTime) {
        this.medicationTime = medicationTime;
    }

    public int getId() {
        return id;
    }

    public void setMedicationStatus(int medicationStatus) {
        this.medicationStatus = medicationStatus;
    }

    public int getMplanItemId() {
        return mplanItemId;
    }

    public void setTongBuStatus(int tongBuStatus) {
        this.tongBuStatus = tongBuStatus;
    }

    /**
     * RECORDSTATUS lets lint check this value against the STATUS_ constants.
     */
    @RECORDSTATUS
    public int getMedicationStatus() {
        return medicationStatus;
    }

    /**
     * Joins the item id with planTime in seconds. For example, item 12 with planTime from
     * formatTime(3600) gives "12-3600" under the same default time zone, while a null or
     * unparseable planTime gives "12--1".
     */
    public String getRecordKey() {
        return mplanItemId + "-" + toEpochSeconds(planTime);
    }

    @Override
    public String toString() {
        return "MedRecord{" +
                "id=" + id +
                ", mplanItemId=" + mplanItemId +
                ", planTime=" + planTime +
                ", medicationTime=" + medicationTime +
                ", medicationStatus=" + medicationStatus +
                ", tongBuStatus=" + tongBuStatus +
                '}';
    }

    /**
     * Source-retained, so it only guides lint and leaves nothing at runtime.
     */
    @IntDef({STATUS_UNKNOW, STATUS_ADVANCE, STATUS_NORMAL, STATUS_DELAY, STATUS_FORGET, STATUS_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RECORDSTATUS {
    }

    @IntDef({SYNC_STATUS_WAITUPLOAD, SYNC_STATUS_UPLOADED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SYNCSTATUS {
    }
}
