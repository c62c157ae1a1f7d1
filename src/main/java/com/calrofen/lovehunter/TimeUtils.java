/*
 * Decides whether the current moment falls inside the hour range stored on
 * HLApplication.currentProfile. It returns START_TIME inside the range, SLEEP_TIME outside it and
 * UNDEFINED_TIME when either bound is -1; END_TIME is never returned here.
 */
package com.calrofen.lovehunter;

import android.util.Log;

import java.util.Calendar;

public class TimeUtils {
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String SLEEP_TIME = "sleep_time";
    public static final String UNDEFINED_TIME = "undefined_time";
    private static final String _TAG = "TimeState";

    public static String getWorkState(){
        int startTime = HLApplication.currentProfile.getTimeRangeStart();
        int endTime = HLApplication.currentProfile.getTimeRangeEnd();

        long currentTimeInMillis = System.currentTimeMillis();

        Calendar cStartTime = Calendar.getInstance();
        // Sets today's date at the given hour in the device's time zone, with minutes and seconds
        // at zero while milliseconds keep their current value. For a range of 9 to 17, 12:00 gives
        // START_TIME and 18:00 gives SLEEP_TIME.
        cStartTime.set(cStartTime.get(Calendar.YEAR), cStartTime.get(Calendar.MONTH), cStartTime.get(Calendar.DATE), startTime, 00, 00);
        long startTimeInMillis = cStartTime.getTimeInMillis();

        Calendar cEndTime = Calendar.getInstance();
        cEndTime.set(cEndTime.get(Calendar.YEAR), cEndTime.get(Calendar.MONTH), cEndTime.get(Calendar.DATE), endTime, 00, 00);
        long endTimeInMillis = cEndTime.getTimeInMillis();

        // The calendars are built before this check, but their values are not used when a bound is
        // -1.
        if(startTime == -1 || endTime == -1) {
            Log.d(_TAG, "getWorkState: UNDEFINED_TIME!");
            return UNDEFINED_TIME;
        }else{
            // Both bounds are exclusive. A range that wraps midnight, such as 22 to 6, is active
            // from its start until midnight and from midnight until its end.
            return  (startTime <= endTime
                    ? startTimeInMillis < currentTimeInMillis && currentTimeInMillis < endTimeInMillis
                    : startTimeInMillis < currentTimeInMillis || currentTimeInMillis < endTimeInMillis)
                    ? TimeUtils.START_TIME
                    : TimeUtils.SLEEP_TIME;
        }
    }
}
