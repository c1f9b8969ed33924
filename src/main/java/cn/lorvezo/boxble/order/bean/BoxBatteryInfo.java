/*
 * Decodes a battery report, given as a hex string, into a level, the last charge time and a charge
 * status. parse picks the layout by length: an 18-character report carries the level directly in
 * one byte, while a 20-character one carries a two-byte voltage that voltageToLevel maps onto 0 to
 * 100 through a fixed threshold table. In both, the last charge time arrives as seconds and is
 * stored in milliseconds, and the constructor formats it once into a display string with the
 * shared pattern.
 */
package cn.lorvezo.boxble.order.bean;

import cn.lorvezo.boxble.utils.BLETools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 电池状态
 */
public class BoxBatteryInfo {

    /**
     * One formatter instance is shared by every object of this class; it formats in the device's
     * default time zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * The voltage path always gives 0 to 100; the 18-character path stores the decoded byte
     * unchanged.
     */
    private int batteryLevel;
    //最近一次充电时间
    private long lastChargeTime;
    //最近一次充电，格式化的时间
    private String lastChargeFormatTime;
    //充电状态
    private int chargeStatus;

    /**
     * lastChargeFormatTime is derived only here; lastChargeTime has no setter, so the two stay in
     * step, while setBatteryLevel changes the level alone.
     */
    public BoxBatteryInfo(int batteryLevel, long lastChargeTime, int chargeStatus) {
        this.batteryLevel = batteryLevel;
        this.lastChargeTime = lastChargeTime;
        this.chargeStatus = chargeStatus;
        // A last charge time of 0 formats as the epoch instant in local time rather than as an
        // empty string.
        this.lastChargeFormatTime = dateFormat.format(new Date(lastChargeTime));
    }

    /**
     * Returns null for any length other than 18 or 20, so callers must check; a null order throws
     * on length().
     */
    public static BoxBatteryInfo parse(String order) {
        BoxBatteryInfo boxBatteryInfo = null;
        // Layout: characters 0 to 3 are not read, 4 to 6 are the level byte, 6 to 14 the four-byte
        // seconds, 14 to 16 the status, and 16 to 18 are not read.
        if (order.length() == 18) {
            String batteryLevelHex = order.substring(4, 6);
            String lastChargeTimeHex = order.substring(6, 14);
            String chargeStatusHex = order.substring(14, 16);
            int batteryLevel = BLETools.hexToInt(batteryLevelHex);
            // Multiplying by the long 1000L does the arithmetic in long, so 1,600,000,000 seconds
            // becomes 1,600,000,000,000 ms without int overflow.
            long lastChargeTime = BLETools.hexToInt(lastChargeTimeHex) * 1000L;
            int chargeStatus = BLETools.hexToInt(chargeStatusHex);
            boxBatteryInfo = new BoxBatteryInfo(batteryLevel, lastChargeTime, chargeStatus);
        } else if (order.length() == 20) {
            // 电量以电压值上报，需换算成等级
            String batteryVoltageHex = order.substring(4, 8);
            // With the voltage taking two bytes at 4 to 8, every later field shifts right by two
            // characters: time at 8 to 16, status at 16 to 18.
            String lastChargeTimeHex = order.substring(8, 16);
            String chargeStatusHex = order.substring(16, 18);
            int batteryVoltage = BLETools.hexToInt(batteryVoltageHex);
            // E.g. a voltage of 3900 lands in the below-3903 band and yields level 23.
            int batteryLevel = voltageToLevel(batteryVoltage);
            long lastChargeTime = BLETools.hexToInt(lastChargeTimeHex) * 1000L;
            int chargeStatus = BLETools.hexToInt(chargeStatusHex);
            boxBatteryInfo = new BoxBatteryInfo(batteryLevel, lastChargeTime, chargeStatus);
        }
        return boxBatteryInfo;
    }

    /**
     * Walks ascending thresholds and returns the level of the first one the voltage is below, so
     * each level covers the range from the previous threshold up to but excluding its own; e.g.
     * 3628 gives 2, while 3627 still gives 1. The thresholds must stay in ascending order, or
     * later bands become unreachable.
     */
    public static int voltageToLevel(int voltage) {
        int level = 0;
        // Everything under 3500, including zero and negative input, maps to 0.
        if (voltage < 3500) {
            level = 0;
        } else if (voltage < 3628) {
            // Level 1 spans 128 values, 3500 to 3627, far wider than the bands near the middle.
            level = 1;
        } else if (voltage < 3690) {
            level = 2;
        } else if (voltage < 3731) {
            level = 3;
        } else if (voltage < 3765) {
            level = 4;
        } else if (voltage < 3796) {
            level = 5;
        } else if (voltage < 3813) {
            level = 6;
        } else if (voltage < 3824) {
            level = 7;
        } else if (voltage < 3832) {
            level = 8;
        } else if (voltage < 3839) {
            level = 9;
        } else if (voltage < 3844) {
            level = 10;
        } else if (voltage < 3850) {
            level = 11;
        } else if (voltage < 3855) {
            level = 12;
        } else if (voltage < 3860) {
            level = 13;
        } else if (voltage < 3865) {
            level = 14;
        } else if (voltage < 3869) {
            level = 15;
        } else if (voltage < 3875) {
            level = 16;
        } else if (voltage < 3879) {
            level = 17;
        } else if (voltage < 3884) {
            level = 18;
        } else if (voltage < 3888) {
            level = 19;
        } else if (voltage < 3892) {
            level = 20;
        } else if (voltage < 3896) {
            level = 21;
        } else if (voltage < 3900) {
            level = 22;
        } else if (voltage < 3903) {
            level = 23;
        } else if (voltage < 3907) {
            level = 24;
        } else if (voltage < 3910) {
            level = 25;
        } else if (voltage < 3913) {
            level = 26;
        } else if (voltage < 3916) {
            level = 27;
        } else if (voltage < 3919) {
            level = 28;
        } else if (voltage < 3922) {
            level = 29;
        } else if (voltage < 3925) {
            level = 30;
        } else if (voltage < 3927) {
            level = 31;
        } else if (voltage < 3930) {
            level = 32;
        } else if (voltage < 3932) {
            level = 33;
        } else if (voltage < 3935) {
            level = 34;
        } else if (voltage < 3937) {
            level = 35;
        } else if (voltage < 3940) {
            level = 36;
        } else if (voltage < 3942) {
            level = 37;
        } else if (voltage < 3944) {
            level = 38;
        } else if (voltage < 3947) {
            level = 39;
        } else if (voltage < 3949) {
            level = 40;
        } else if (voltage < 3952) {
            level = 41;
        } else if (voltage < 3953) {
            // Bands are uneven; level 42 covers the single value 3952.
            level = 42;
        } else if (voltage < 3956) {
            level = 43;
        } else if (voltage < 3959) {
            level = 44;
        } else if (voltage < 3961) {
            level = 45;
        } else if (voltage < 3963) {
            level = 46;
        } else if (voltage < 3965) {
            level = 47;
        } else if (voltage < 3968) {
            level = 48;
        } else if (voltage < 3969) {
            // Level 49 likewise covers only 3968.
            level = 49;
        } else if (voltage < 3972) {
            level = 50;
        } else if (voltage < 3974) {
            level = 51;
        } else if (voltage < 3977) {
            level = 52;
        } else if (voltage < 3979) {
            level = 53;
        } else if (voltage < 3982) {
            level = 54;
        } else if (voltage < 3984) {
            level = 55;
        } else if (voltage < 3986) {
            level = 56;
        } else if (voltage < 3989) {
            level = 57;
        } else if (voltage < 3992) {
            level = 58;
        } else if (voltage < 3994) {
            level = 59;
        } else if (voltage < 3997) {
            level = 60;
        } else if (voltage < 3999) {
            level = 61;
        } else if (voltage < 4002) {
            level = 62;
        } else if (voltage < 4005) {
            level = 63;
        } else if (voltage < 4008) {
            level = 64;
        } else if (voltage < 4010) {
            level = 65;
        } else if (voltage < 4013) {
            level = 66;
        } else if (voltage < 4016) {
            level = 67;
        } else if (voltage < 4018) {
            level = 68;
        } else if (voltage < 4022) {
            level = 69;
        } else if (voltage < 4025) {
            level = 70;
        } else if (voltage < 4028) {
            level = 71;
        } else if (voltage < 4031) {
            level = 72;
        } else if (voltage < 4034) {
            level = 73;
        } else if (voltage < 4038) {
            level = 74;
        } else if (voltage < 4041) {
            level = 75;
        } else if (voltage < 4044) {
            level = 76;
        } else if (voltage < 4048) {
            level = 77;
        } else if (voltage < 4052) {
            level = 78;
        } else if (voltage < 4055) {
            level = 79;
        } else if (voltage < 4059) {
            level = 80;
        } else if (voltage < 4063) {
            level = 81;
        } else if (voltage < 4067) {
            level = 82;
        } else if (voltage < 4071) {
            level = 83;
        } else if (voltage < 4076) {
            level = 84;
        } else if (voltage < 4080) {
            level = 85;
        } else if (voltage < 4084) {
            level = 86;
        } else if (voltage < 4088) {
            level = 87;
        } else if (voltage < 4093) {
            level = 88;
        } else if (voltage < 4098) {
            level = 89;
        } else if (voltage < 4102) {
            level = 90;
        } else if (voltage < 4107) {
            level = 91;
        } else if (voltage < 4112) {
            level = 92;
        } else if (voltage < 4117) {
            level = 93;
        } else if (voltage < 4122) {
            level = 94;
        } else if (voltage < 4128) {
            level = 95;
        } else if (voltage < 4133) {
            level = 96;
        } else if (voltage < 4138) {
            level = 97;
        } else if (voltage < 4143) {
            level = 98;
        } else if (voltage < 4149) {
            // Level 99 covers 4143 to 4148.
            level = 99;
        } else {
            // From 4149 upward, however large, the level is capped at 100.
            level = 100;
        }
        return level;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Changes only the level; the time, formatted time and status keep the values from
     * construction.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getLastChargeTime() {
        return lastChargeTime;
    }

    public String getLastChargeFormatTime() {
        return lastChargeFormatTime;
    }

    public int getChargeStatus() {
        return chargeStatus;
    }

    @Override
    public String toString() {
        return "BoxBatteryInfo{" +
                "batteryLevel=" + batteryLevel +
                ", lastChargeTime=" + lastChargeTime +
                ", chargeStatus=" + chargeStatus +
                ", lastChargeFormatTime='" + lastChargeFormatTime + '\'' +
                '}';
    }
}
