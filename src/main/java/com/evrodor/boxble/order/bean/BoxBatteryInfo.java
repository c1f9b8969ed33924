/*
 * Decodes the box's battery status reply into a level, a charge start timestamp and a charge
 * status, and picks the field layout from the length of the reply string. deCode cuts the string
 * into slices and turns each slice into a number through BLETools.fromData. For the 20 and 22
 * character layouts it then maps the reading to a 0–100 level, using one of two lookup tables
 * chosen by the charge status. The constructor fixes the formatted time once, so each object holds
 * the raw time and its display string side by side. Callers get null back for any length the
 * decoder does not handle.
 */
package com.evrodor.boxble.order.bean;

import com.evrodor.boxble.utils.BLETools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 蓝牙电池信息，包含电量数据、充电开始时间戳和充电状态信息
 * 充电状态：1-正在充电，2-不充电，3-已充满
 */
public class BoxBatteryInfo {
    /**
     * Shared by every instance and formats to the minute in the default time zone; the constructor
     * is its only user here, so changing the pattern changes lastChargeFormatTime for all decoded
     * replies.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final int TYPE_BATTERYCHANGEING_YES = 1; // 正在充电
    public static final int TYPE_BATTERYCHANGEING_NO = 2; // 不充电
    public static final int TYPE_BATTERYCHANGEING_FULL = 3; // 已充满

    /**
     * Derives lastChargeFormatTime from lastChargeTime at once, so lastChargeTime must already be
     * in milliseconds; a time of 0 formats as the epoch in the local zone rather than being left
     * blank.
     */
    public BoxBatteryInfo(int batteryLevel, long lastChargeTime, int chargeStatus) {
        this.batteryLevel = batteryLevel;
        this.lastChargeTime = lastChargeTime;
        this.chargeStatus = chargeStatus;
        this.lastChargeFormatTime = dateFormat.format(new Date(lastChargeTime));
    }

    /**
     * Returns null for any length other than 18, 20 or 22, so callers must check the result; a
     * null data throws NullPointerException at the first length check. The leading characters
     * (0–3, or 0–5 in the 22 character form) and the last two characters of every layout are never
     * read.
     */
    public static BoxBatteryInfo deCode(String data) {
        BoxBatteryInfo batteryInfo = null;
        // Old layout: two characters of level at 4–6, used as the final level with no table, then
        // eight characters of time at 6–14 and two of status at 14–16.
        if(data.length() == 18){ /* 老协议 */
            String batteryLevelStr = data.substring(4, 6);
            String time = data.substring(6, 14);
            String batteryChangeStr = data.substring(14, 16);
            int batteryLevel = BLETools.fromData(batteryLevelStr);
            // fromData returns an int here, and the L suffix moves the multiplication into long,
            // so a value of 3,000,000 becomes 3,000,000,000 instead of wrapping past the int limit
            // of 2,147,483,647.
            long lastChargeTemp = BLETools.fromData(time) * 1000L;
            // In the old layout the status never changes the level: a full status with a stored
            // level of 95 still yields 95.
            int chargeStatus = BLETools.fromData(batteryChangeStr);
            batteryInfo = new BoxBatteryInfo(batteryLevel, lastChargeTemp, chargeStatus);
        } else if (data.length() == 20){/* 新协议 pos 100*/
            // Stays 0 when the status is not 1, 2 or 3, because none of the branches below then
            // assigns it.
            int batteryLevel = 0;
            String batteryLevelStr = data.substring(4, 8);
            String time = data.substring(8, 16);
            String batteryChangeStr = data.substring(16, 18);
            // Same long arithmetic as the old layout, turning the eight-character time field into
            // the milliseconds the constructor formats.
            long lastChargeTemp = BLETools.fromData(time) * 1000L;
            int chargeStatus = BLETools.fromData(batteryChangeStr);
            // The status must be decoded before the level, because the same reading maps to
            // different levels: 3750 gives 4 through the charging table but 50 through the
            // discharge table.
            if(chargeStatus == TYPE_BATTERYCHANGEING_YES) {
                batteryLevel = getInBatteryLevel(BLETools.fromData(batteryLevelStr));
            } else if (chargeStatus == TYPE_BATTERYCHANGEING_NO){
                batteryLevel = getOutBatteryLevel(BLETools.fromData(batteryLevelStr));
            } else if(chargeStatus == TYPE_BATTERYCHANGEING_FULL) {
                // A full battery reports 100 without consulting either table, whatever the reading
                // holds.
                batteryLevel = 100;
            }
            batteryInfo = new BoxBatteryInfo(batteryLevel, lastChargeTemp, chargeStatus);
        }else if(data.length() == 22){ /* 新协议 pos 200*/
            int batteryLevel = 0;
            String batteryLevelStr = data.substring(6, 10);
            String time = data.substring(10, 18);
            String batteryChangeStr = data.substring(18, 20);
            long lastChargeTemp = BLETools.fromData(time) * 1000L;
            int chargeStatus = BLETools.fromData(batteryChangeStr);
            // Same status dispatch as the 20 character branch; a change to either branch has to be
            // made in both or the two layouts will disagree.
            if(chargeStatus == TYPE_BATTERYCHANGEING_YES) {
                batteryLevel = getInBatteryLevel(BLETools.fromData(batteryLevelStr));
            } else if (chargeStatus == TYPE_BATTERYCHANGEING_NO){
                batteryLevel = getOutBatteryLevel(BLETools.fromData(batteryLevelStr));
            } else if(chargeStatus == TYPE_BATTERYCHANGEING_FULL) {
                batteryLevel = 100;
            }
            batteryInfo = new BoxBatteryInfo(batteryLevel, lastChargeTemp, chargeStatus);
        }
        // batteryInfo is still null here when no length matched.
        return batteryInfo;
    }

    /**
     * 根据充电电压得到电量
     */
    public static int getInBatteryLevel(int data) {
        // Each branch is an exclusive upper bound, checked from the lowest up, so the first bound
        // the reading falls below gives the level. Below 3500 gives 0, 3500 to 3627 gives 1, and
        // 3900 is not below 3900 but is below 3903, so it gives 23. Readings of 4149 and above
        // give 100.
        int power = 0;
        if (data < 3500) {
            power = 0;
        } else if (data < 3628) {
            power = 1;
        } else if (data < 3690) {
            power = 2;
        } else if (data < 3731) {
            power = 3;
        } else if (data < 3765) {
            power = 4;
        }else if (data < 3796) {
            power = 5;
        }else if (data < 3813) {
            power = 6;
        }else if (data < 3824) {
            power = 7;
        }else if (data < 3832) {
            power = 8;
        }else if (data < 3839) {
            power = 9;
        }else if (data < 3844) {
            power = 10;
        }else if (data < 3850) {
            power = 11;
        }else if (data < 3855) {
            power = 12;
        }else if (data < 3860) {
            power = 13;
        }else if (data < 3865) {
            power = 14;
        }else if (data < 3869) {
            power = 15;
        }else if (data < 3875) {
            power = 16;
        }else if (data < 3879) {
            power = 17;
        }else if (data < 3884) {
            power = 18;
        }else if (data < 3888) {
            power = 19;
        }else if (data < 3892) {
            power = 20;
        }else if (data < 3896) {
            power = 21;
        }else if (data < 3900) {
            power = 22;
        }else if (data < 3903) {
            power = 23;
        }else if (data < 3907) {
            power = 24;
        }else if (data < 3910) {
            power = 25;
        }else if (data < 3913) {
            power = 26;
        }else if (data < 3916) {
            power = 27;
        }else if (data < 3919) {
            power = 28;
        }else if (data < 3922) {
            power = 29;
        }else if (data < 3925) {
            power = 30;
        }else if (data < 3927) {
            power = 31;
        }else if (data < 3930) {
            power = 32;
        }else if (data < 3932) {
            power = 33;
        }else if (data < 3935) {
            power = 34;
        }else if (data < 3937) {
            power = 35;
        }else if (data < 3940) {
            power = 36;
        }else if (data < 3942) {
            power = 37;
        }else if (data < 3944) {
            power = 38;
        }else if (data < 3947) {
            power = 39;
        }else if (data < 3949) {
            power = 40;
        }else if (data < 3952) {
            power = 41;
        }else if (data < 3953) {
            power = 42;
        }else if (data < 3956) {
            power = 43;
        }else if (data < 3959) {
            power = 44;
        }else if (data < 3961) {
            power = 45;
        }else if (data < 3963) {
            power = 46;
        }else if (data < 3965) {
            power = 47;
        }else if (data < 3968) {
            power = 48;
        }else if (data < 3969) {
            power = 49;
        }else if (data < 3972) {
            power = 50;
        }else if (data < 3974) {
            power = 51;
        }else if (data < 3977) {
            power = 52;
        }else if (data < 3979) {
            power = 53;
        }else if (data < 3982) {
            power = 54;
        }else if (data < 3984) {
            power = 55;
        }else if (data < 3986) {
            power = 56;
        }else if (data <3989) {
            power = 57;
        }else if (data <3992) {
            power = 58;
        }else if (data <3994) {
            power = 59;
        }else if (data < 3997) {
            power = 60;
        }else if (data < 3999) {
            power = 61;
        }else if (data < 4002) {
            power = 62;
        }else if (data < 4005) {
            power = 63;
        }else if (data < 4008) {
            power = 64;
        }else if (data < 4010) {
            power = 65;
        }else if (data < 4013) {
            power = 66;
        }else if (data < 4016) {
            power = 67;
        }else if (data < 4018) {
            power = 68;
        }else if (data < 4022) {
            power = 69;
        }else if (data < 4025) {
            power = 70;
        }else if (data < 4028) {
            power = 71;
        }else if (data < 4031) {
            power = 72;
        }else if (data < 4034) {
            power = 73;
        }else if (data < 4038) {
            power = 74;
        }else if (data < 4041) {
            power = 75;
        }else if (data < 4044) {
            power = 76;
        }else if (data < 4048) {
            power = 77;
        }else if (data < 4052) {
            power = 78;
        }else if (data < 4055) {
            power = 79;
        }else if (data < 4059) {
            power = 80;
        }else if (data < 4063) {
            power = 81;
        }else if (data < 4067) {
            power = 82;
        }else if (data < 4071) {
            power = 83;
        }else if (data < 4076) {
            power = 84;
        }else if (data < 4080) {
            power = 85;
        }else if (data < 4084) {
            power = 86;
        }else if (data < 4088) {
            power = 87;
        }else if (data < 4093) {
            power = 88;
        }else if (data < 4098) {
            power = 89;
        }else if (data < 4102) {
            power = 90;
        }else if (data < 4107) {
            power = 91;
        }else if (data < 4112) {
            power = 92;
        }else if (data < 4117) {
            power = 93;
        }else if (data < 4122) {
            power = 94;
        }else if (data < 4128) {
            power = 95;
        }else if (data < 4133) {
            power = 96;
        }else if (data < 4138) {
            power = 97;
        }else if (data < 4143) {
            power = 98;
        }else if (data < 4149) {
            power = 99;
        }else {
            power = 100;
        }
        return power;
    }

    /**
     * 根据非充电电压得到电量
     */
    public static int getOutBatteryLevel(int data) {
        // Works the opposite way from the charging table: each branch is an exclusive lower bound,
        // checked from the top down, and the first bound the reading exceeds wins. Above 4136
        // gives 100, 3750 exceeds 3747 but not 3751 and gives 50, and readings at or below 3532
        // end in 0.
        int level = 0;
        if (data > 4136) {
            level = 100;
        }else if (data > 4121) {
            level = 99;
        }else if (data > 4109) {
            level = 98;
        }else if (data > 4099) {
            level = 97;
        }else if (data > 4088) {
            level = 96;
        }else if (data > 4078) {
            level = 95;
        }else if (data > 4068) {
            level = 94;
        }else if (data > 4058) {
            level = 93;
        }else if (data > 4049) {
            level = 92;
        }else if (data > 4039) {
            level = 91;
        }else if (data > 4030) {
            level = 90;
        }else if (data > 4020) {
            level = 89;
        }else if (data > 4012) {
            level = 88;
        }else if (data > 4002) {
            level = 87;
        }else if (data > 3993) {
            level = 86;
        }else if (data > 3984) {
            level = 85;
        }else if (data > 3976) {
            level = 84;
        }else if (data > 3967) {
            level = 83;
        }else if (data > 3959) {
            level = 82;
        }else if (data > 3950) {
            level = 81;
        }else if (data > 3941) {
            level = 80;
        }else if (data > 3931) {
            level = 79;
        }else if (data > 3922) {
            level = 78;
        }else if (data > 3913) {
            level = 77;
        }else if (data > 3904) {
            level = 76;
        }else if (data > 3895) {
            level = 75;
        }else if (data > 3887) {
            level = 74;
        }else if (data > 3879) {
            level = 73;
        }else if (data > 3872) {
            level = 72;
        }else if (data > 3865) {
            level = 71;
        }else if (data > 3858) {
            level = 70;
        }else if (data > 3852) {
            level = 69;
        }else if (data > 3845) {
            level = 68;
        }else if (data > 3839) {
            level = 67;
        }else if (data > 3833) {
            level = 66;
        }else if (data > 3826) {
            level = 65;
        }else if (data > 3820) {
            level = 64;
        }else if (data > 3814) {
            level = 63;
        }else if (data > 3808) {
            level = 62;
        }else if (data > 3803) {
            level = 61;
        }else if (data > 3797) {
            level = 60;
        }else if (data > 3792) {
            level = 59;
        }else if (data > 3786) {
            level = 58;
        }else if (data > 3781) {
            level = 57;
        }else if (data > 3775) {
            level = 56;
        }else if (data > 3770) {
            level = 55;
        }else if (data > 3766) {
            level = 54;
        }else if (data > 3761) {
            level = 53;
        }else if (data > 3756) {
            level = 52;
        }else if (data > 3751) {
            level = 51;
        }else if (data > 3747) {
            level = 50;
        }else if (data > 3743) {
            level = 49;
        }else if (data > 3738) {
            level = 48;
        }else if (data > 3734) {
            level = 47;
        }else if (data > 3730) {
            level = 46;
        }else if (data > 3726) {
            level = 45;
        }else if (data > 3722) {
            level = 44;
        }else if (data > 3718) {
            level = 43;
        }else if (data > 3714) {
            level = 42;
        }else if (data > 3711) {
            level = 41;
        }else if (data > 3708) {
            level = 40;
        }else if (data > 3704) {
            level = 39;
        }else if (data > 3700) {
            level = 38;
        }else if (data > 3697) {
            level = 37;
        }else if (data > 3694) {
            level = 36;
        }else if (data > 3691) {
            level = 35;
        }else if (data > 3688) {
            level = 34;
        }else if (data > 3686) {
            level = 33;
        }else if (data > 3683) {
            level = 32;
        }else if (data > 3680) {
            level = 31;
        }else if (data > 3678) {
            level = 30;
        }else if (data > 3676) {
            level = 29;
        }else if (data > 3673) {
            level = 28;
        }else if (data > 3670) {
            level = 27;
        }else if (data > 3668) {
            level = 26;
        }else if (data > 3665) {
            level = 25;
        }else if (data > 3663) {
            level = 24;
        }else if (data > 3660) {
            level = 23;
        }else if (data > 3657) {
            level = 22;
        }else if (data > 3654) {
            level = 21;
        }else if (data > 3650) {
            level = 20;
        }else if (data > 3647) {
            level = 19;
        }else if (data > 3643) {
            level = 18;
        }else if (data > 3639) {
            level = 17;
        }else if (data > 3634) {
            level = 16;
        }else if (data > 3630) {
            level = 15;
        }else if (data > 3625) {
            level = 14;
        }else if (data > 3620) {
            level = 13;
        }else if (data > 3615) {
            level = 12;
        }else if (data > 3610) {
            level = 11;
        }else if (data > 3604) {
            level = 10;
        }else if (data > 3599) {
            level = 9;
        }else if (data > 3593) {
            level = 8;
        }else if (data > 3586) {
            level = 7;
        }else if (data > 3579) {
            level = 6;
        }else if (data > 3570) {
            level = 5;
        }else if (data > 3560) {
            level = 4;
        }else if (data > 3547) {
            level = 3;
        }else if (data > 3532) {
            level = 2;
        }else if (data > 3539) {
            level = 1;
        }else {
            level = 0;
        }
        return level;
    }


    /**
     * 电池电量
     * 厂商内部数据0-100
     */
    private int batteryLevel;

    /**
     * 上一次充电开始时间,毫秒级时间戳
     */
    private long lastChargeTime;

    /**
     * 格式化时间字符
     */
    private String lastChargeFormatTime;

    /**
     * 充电状态
     */
    private int chargeStatus;


    /**
     * Returns the status as decoded, which can lie outside 1–3 because deCode stores it without
     * checking.
     */
    public int getChargeStatus() {
        return chargeStatus;
    }

    /**
     * No-argument instance getter for the stored level, with no conversion. It shares its name
     * with the static table method, so a call that passes an int goes to the table instead.
     */
    public int getInBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Set only at construction, and no setter changes lastChargeTime, so this string always
     * matches getLastChargeTime.
     */
    public String getLastChargeFormatTime() {
        return lastChargeFormatTime;
    }

    public long getLastChargeTime() {
        return lastChargeTime;
    }

    /**
     * Replaces the level without touching chargeStatus, so a value set here can differ from the
     * 100 that deCode gives for a full status.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public String toString() {
        // Shows the raw level, the raw time and the formatted time together, so a log line shows
        // both forms of the charge time.
        return "BoxBatteryInfo{" +
                "batteryLevel=" + batteryLevel +
                ", lastChargeTime=" + lastChargeTime +
                ", chargeStatus=" + chargeStatus +
                ", lastChargeFormatTime='" + lastChargeFormatTime + '\'' +
                '}';
    }
}
