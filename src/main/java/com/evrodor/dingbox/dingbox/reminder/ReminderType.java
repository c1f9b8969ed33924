package com.evrodor.dingbox.dingbox.reminder;

/**
 * {@link com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet.Info#type}
 * 的具体类型
 */

public interface ReminderType {
    /**
     * 类型： 每天
     */
    int EVERY_DAY_TYPE = 1;

    /**
     * 类型： 间隔天数
     */
    int INTERVAL_DAY_TYPE = 2;

    /**
     * 类型： 选择日期
     */
    int CUSTOM_DAY_TYPE = 3;

    /**
     * Each check compares the stored type against exactly one of the three constants above.
     */
    boolean isCustomType();

    boolean isEveryType();

    boolean isIntervalType();
}
