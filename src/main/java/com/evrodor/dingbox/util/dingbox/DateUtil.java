/*
 * Checks whether a timestamp falls on today or on tomorrow. Both dates are formatted to year,
 * month and day strings in the default time zone and compared, so the time of day is ignored.
 */
package com.evrodor.dingbox.util.dingbox;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期判断类
 */

public class DateUtil {

    /**
     * 判断是否是今天
     * @param date
     * @return
     */
    public static boolean isToday(long date){
        // Formatting both sides with the same day-level pattern means any two instants within the
        // same calendar day compare equal.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d号");
        String start = formatter.format(new Date(date));
        String today = formatter.format(new Date());
        return start.equals(today);
    }

    /**
     * 判断是否是明天
     * @param date
     * @return
     */
    public static boolean isTomorrow(long date){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d号");
        Calendar c = Calendar.getInstance();
        // Adding one day to the calendar carries correctly across month and year ends before
        // formatting.
        c.add(Calendar.DATE, 1);
        Date tomorrow = c.getTime();
        String start = formatter.format(new Date(date));
        String tomorrow_date = formatter.format(tomorrow);
        return start.equals(tomorrow_date);
    }


}
