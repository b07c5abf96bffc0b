package com.privorix.development.utilities.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtilities {

    /**
     * The current time in the given SimpleDateFormat pattern.
     */
    public static String getTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * The number of seconds in the given number of days.
     */
    public static int getTotalSeconds(int days) {
        return days * 24 * 60 * 60;
    }
}
