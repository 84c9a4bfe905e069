/*
 * Builds time-sync payloads from the phone clock in two forms. encode gives local date, time and
 * weekday, and encode2 gives UTC seconds followed by the zone offset and a daylight flag.
 */
package com.alneza.smartliving.nprotocol.pdu;

import com.alneza.smartliving.nprotocol.NCrypto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GetTimeData {
    public static byte[] encode() {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // Each two-digit decimal field becomes one byte with matching hex digits, so minute 45
        // becomes 0x45. Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Sunday gives (1
        // + 5) % 7 = 6.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm");

        // weekday as Monday = 0 ... Sunday = 6
        return NCrypto
                .hexStringToByteArray(formatter.format(date) + String
                        .format("%02d", (c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
    }

    public static byte[] encode2() {
        String utc = NCrypto.byteArrayToHexString(
            NCrypto.intToByteArray((int)(System.currentTimeMillis() / 1000)));

        TimeZone tz = TimeZone.getDefault();
        // getRawOffset excludes daylight saving. An offset of -210 minutes gives hr 3, mins 30 and
        // direction 1, so the zone byte is 0x83 and the minute byte is 0x1E.
        int offsetMinutes = tz.getRawOffset()/60000;
        int mins = Math.abs(offsetMinutes) % 60;
        int hr = Math.abs(offsetMinutes)/60;
        int direction = offsetMinutes >= 0 ? 0 : 1;

        // useDaylightTime tells whether the zone observes daylight saving at all, not whether it
        // is in effect now; the byte is 60 or 0.
        int daylight = tz.useDaylightTime() ? 60 : 0;

        return NCrypto.hexStringToByteArray(utc +
                String.format("%02X%02X%02X", (((direction << 7) + hr) & 0xff), 
                        (mins & 0xff), (daylight & 0xff)));
    }

}
