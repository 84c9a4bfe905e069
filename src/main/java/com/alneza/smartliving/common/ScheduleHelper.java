/*
 * Converts schedule times between hour and minute values and the packed forms used elsewhere: BCD
 * bytes, an int with the hour in the high byte, and Unix seconds. Weekdays are a seven-bit mask
 * running from Sunday at 0x40 down to Saturday at 0x01, edited by the add, remove and test
 * helpers.
 */
package com.alneza.smartliving.common;

import android.content.Context;

import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving3.R;

import java.util.Calendar;

public class ScheduleHelper {
    public final int SUN = 0x40;
    public final int MON = 0x20;
    public final int TUE = 0x10;
    public final int WED = 0x08;
    public final int THU = 0x04;
    public final int FRI = 0x02;
    public final int SAT = 0x01;

    public static byte[] getBCDTime(int hour, int minute) {
        String timeStr = String.format("%02d%02d", hour, minute);
        byte[] result = Crypto.hexToBytes(timeStr);
        return result;
    }

    public static String getBCDTimeString(int hour, int minute) {
        String result =String.format("%02d%02d", hour, minute);
        return result;
    }


    /**
     * Formats the byte as two hex digits and parses them as decimal, which undoes BCD: 0x13 gives
     * "13" and then 13. A non-BCD byte such as 0x1A fails to parse and yields 0, as does a null or
     * wrong-length array.
     */
    public static int getHour(byte[] scheduleTime) {
        if( scheduleTime != null && scheduleTime.length == 2 ) {
            String hh = String.format("%02X", (scheduleTime[0] & 0xFF));
            try {
                int result = Integer.parseInt(hh);
                return result;
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return 0;
    }

    public static int getMinute(byte[] scheduleTime) {
        if( scheduleTime != null && scheduleTime.length == 2 ) {
            String hh = String.format("%02X", (scheduleTime[1] & 0xFF));
            try {
                int result = Integer.parseInt(hh);
                return result;
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return 0;
    }

    /**
     * Puts the hour in the high byte as a plain number, not BCD: 13:30 gives 13*256+30 = 3358.
     */
    public static int getBCDTimeValue(int hour, int minute){
        int retTime = minute + (hour<<8);
        return retTime;
    }

    /**
     * Reverses getBCDTimeValue and shows 12-hour time: 3358 gives hour 13, so the pm string with
     * 1:30. Hour 0 shows as 12 with the am string.
     */
    public static String getDisplayStringByBCDTime(Context context, int bcdTime) {
        int hour = (bcdTime >> 8) & 0xFF;
        int minute = bcdTime & 0xFF;

        String ret = null;

        String format = null;
        if (hour < 12) {
            format = context.getString(R.string.am);
        }
        else {
            format = context.getString(R.string.pm);
        }

        int time = hour % 12;
        if( time == 0 ) time = 12;
        ret = String.format("%s %d:%02d", format, time, minute);

        return ret;
    }

    public static byte[] getUTC(int year, int month, int day, int hour, int min) {
        //유닉스 시간 구하기
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar months start at 0. Seconds and milliseconds keep the current time's values,
            // because set does not clear them.
            cal.set(year, month, day, hour, min);
            long mills = cal.getTimeInMillis();
            long ts = mills / 1000;
            String tsHex = Integer.toHexString((int) ts);
            return NCrypto.hexStringToByteArray(tsHex);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int getUTCTimestamp(int year, int month, int day, int hour, int min) {
        //유닉스 시간 구하기
        try {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day, hour, min);
            long mills = cal.getTimeInMillis();
            long ts = mills / 1000;
            int unixtime = (int)ts;
            return unixtime;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static Calendar getDateTimeFromUTC(byte[] data) {
        try {
            int timestamp = NCrypto.byteArrayToInteger(data);
            Calendar cal = Calendar.getInstance();
            // The 1000L literal makes the multiplication long, so large timestamps don't overflow
            // int.
            cal.setTimeInMillis(timestamp*1000L);
            return cal;
        }
        catch(Exception ex) { ex.printStackTrace(); }
        return null;
    }

    public static int addWeekDay(int weekDay, int wday){
        // Masks the result to the seven day bits; adding SAT 0x01 to MON 0x20 gives 0x21.
        return (weekDay | wday) & 0x7F;
    }

    public static int removeWeekDay(int weekDay, int wday){
        return (weekDay & ~wday) & 0x7F;
    }

    /**
     * True only when every bit of wday is set, so a multi-day wday needs all of those days
     * present.
     */
    public static boolean wasSetWeekDay(int weekDay, int wday){
        return (weekDay & wday) == wday;
    }
}
