/*
 * Static time helpers: an elapsed-time check against the system clock, a weekday label for a date,
 * the current time formatted with a pattern the caller supplies, and a test of whether two
 * millisecond timestamps are a week or more apart. No state is kept between calls.
 */
package com.torneno.qxh.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    private static final String TAG = TimeUtils.class.getSimpleName();

    private static final long TIME_MILLIS_OF_DAY = 1000 * 3600 * 24;

    /**
     * 604,800,000 ms, small enough that the int multiplication does not overflow before it widens
     * to long.
     */
    private static final long TIME_MILLIS_OF_WEEK = 1000 * 3600 * 24 * 7;

    /**
     * 判断给定的时间跟当前时间差是否超过给定的值
     *
     * @param time 给定的时间
     * @param exceedIntervalTime 超过的时间间隔
     * @return true, 超过;false(没有超过)
     */
    public static boolean isExceedTime(long time,long exceedIntervalTime) {
        long intervals = 0;
        // A zero or negative interval counts as already exceeded, so a caller can turn throttling
        // off by passing 0.
        if (exceedIntervalTime <= 0) {
            return true;
        }

        intervals = System.currentTimeMillis() - time;

        // Equality counts as exceeded: with time = now − 13000 and an interval of 13000, the
        // result is true.
        return intervals < exceedIntervalTime ? false : true;
    }

    /**
     * 根据给定时间获取星期几
     * */
    public static String getWeekOfDate(Date date) {
        String[] weekOfDays = { "Sun", "Mon", "Tues", "Wed", "Thur", "Fri",
                "Sat" };
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting one indexes the array
        // from 0.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekOfDays[w];
    }

    /**
     * 当天时间
     *
     * @param sdfFormat 格式化
     */
    public static String getTodayTime(String sdfFormat) {
        return new SimpleDateFormat(sdfFormat).format(new Date());
    }

    /**
     * 两个时间戳之差是否大于或等于一周
     *
     * @param firstTime  第一个时间
     * @param secondTime 第二个时间
     * @return 大于或等于一周，返回true; 否则，返回false;
     */
    public static boolean isOverAWeek(long firstTime, long secondTime) {
        long interval = 0;

        // Takes the absolute difference, so the order of the arguments does not matter.
        if (firstTime < secondTime) {
            interval = secondTime - firstTime;
        } else {
            interval = firstTime - secondTime;
        }

        if (interval >= TIME_MILLIS_OF_WEEK) {
            return true;
        }

        return false;

    }
}
