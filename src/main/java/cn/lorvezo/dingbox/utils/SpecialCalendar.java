/*
 * Calendar helpers for a month or week view, using 1-based months and "yyyy-MM-dd" date strings.
 * Two shared static formatters turn the current time into text and parse it back. getWeekDates
 * builds on getFirstWeekday, isLeapYear and getDaysInMonth to lay out one Monday-to-Sunday row of
 * day numbers.
 */
package cn.lorvezo.dingbox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SpecialCalendar {

    /**
     * Shared by getCurrentDate, toTimeMillis and, through its pattern, the split-based methods
     * below, which expect the same "yyyy-MM-dd" layout.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    /**
     * 获取月份第一天是星期几（1-7，星期日为7）
     */
    public static int getFirstWeekday(int iYear, int iMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(iYear, iMonth - 1, 1);
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives Monday 1 through Saturday 6 and
        // Sunday 0, which is remapped to 7.
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return weekDay != 0 ? weekDay : 7;
    }

    public static int getWeekday(int iYear, int iMonth, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(iYear, iMonth - 1, day);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return weekDay != 0 ? weekDay : 7;
    }

    /**
     * 获取某月的天数
     */
    public static int getDaysInMonth(boolean isLeapyear, int iMonth) {
        int iDaysInMonth = 0;
        switch (iMonth) {
            case 1: // 闰年和非闰年的1月都是31天
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                iDaysInMonth = 31;
                break;
            case 2:
                iDaysInMonth = isLeapyear ? 29 : 28;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                iDaysInMonth = 30;
                break;
            // Any month outside 1..12 leaves the result at 0.
            default:
                break;
        }
        return iDaysInMonth;
    }

    public static String getCurrentDate() {
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Returns the date's epoch milliseconds as text, or null after printing the stack trace when
     * parsing fails.
     */
    public static String toTimeMillis(String date) {
        String timeMillis = null;
        try {
            timeMillis = String
                    .valueOf(dateFormat.parse(date).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeMillis != null ? timeMillis.trim() : null;
    }

    /**
     * 判断是否是闰年
     *
     * @return true 如果是闰年，false 如果不是闰年
     */
    public static boolean isLeapYear(int iYear) {
        // For example, 1900 is not a leap year, 2000 is, and 2024 is.
        return ((iYear % 100 == 0 && iYear % 400 == 0) || (iYear % 100 != 0 && iYear % 4 == 0));
    }

    /**
     * 根据传入的年月及第几周计算该周七天的日期
     */
    public static String[] getWeekDates(String year, String month, int week) {
        String[] dates = new String[7];
        // January's previous month is December of the year before, so the leap check also steps
        // the year back.
        int preMonth = Integer.parseInt(month) - 1 == 0 ? 12 : Integer
                .parseInt(month) - 1;
        boolean isLeepYear = SpecialCalendar
                .isLeapYear((Integer.parseInt(month) - 1 == 0 ? Integer
                        .parseInt(year) - 1 : Integer.parseInt(year)));
        int preMonthDays = SpecialCalendar.getDaysInMonth(isLeepYear, preMonth);// 上个月天数
        int firstDayIndex = SpecialCalendar.getFirstWeekday(
                Integer.parseInt(year), Integer.parseInt(month));
        for (int i = 0; i < dates.length; i++) {
            if (week == 1) {
                // For example, if the month starts on a Wednesday (index 3) after a 31-day month,
                // week 1 is 30, 31, 1, 2, 3, 4, 5.
                if (i < firstDayIndex - 1) {
                    dates[i] = String.valueOf(preMonthDays
                            - (firstDayIndex - (i + 2)));
                } else {
                    dates[i] = String.valueOf(i - firstDayIndex + 2);
                }
            } else {
                // Week 1 ends on day 7 - firstDayIndex + 1, so each later week starts seven days
                // per extra week after that; with index 3, week 2 is 6 through 12.
                dates[i] = String.valueOf(((week - 2) * 7 + (7 - firstDayIndex + 2))
                        + i);
            }
        }
        return dates;
    }

    public static int getYear(String date) {
        return Integer.parseInt(date.split("-")[0]);
    }

    public static String getCurrentDateTime() {
        Date date = new Date();
        return dateTimeFormat.format(date);
    }

    public static String formatMonthDay(String date) {
        // parseInt drops leading zeros, so "2024-03-05" becomes "3月5日".
        String monthDay = Integer.parseInt(date.split("-")[1]) + "月"
                + Integer.parseInt(date.split("-")[2]) + "日";
        return monthDay;
    }

    public static String formatYearMonthDay(String date) {
        String yearMonthDay = Integer.parseInt(date.split("-")[0]) + "年"
                + Integer.parseInt(date.split("-")[1]) + "月"
                + Integer.parseInt(date.split("-")[2]) + "日";
        return yearMonthDay;
    }

}
