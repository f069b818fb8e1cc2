/*
 * Static helpers that convert between byte arrays, hex text and time values in the default time
 * zone. Dates travel as byte arrays laid out as year minus 2000, month counted from 1, day, hour,
 * minute and second. currentTimeBytes adds a seventh byte holding the zone offset in whole hours,
 * and bytesToEpochSeconds, bytesToDateMillis and compareDateBytes read the same layout back.
 * bytesToHex and hexToBytes round-trip any byte array through even-length hex text. No state is
 * kept between calls.
 */
package com.samsung.android.app.atracker.date;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ByteTimeUtil {
    private static final String TAG = "[ActivityTracker]["
            + ByteTimeUtil.class.getSimpleName() + "]";

    /**
     * Each byte becomes two lowercase digits, high nibble first. The mask after the shift drops
     * sign extension, so (byte)0xF0 gives "f0" instead of a negative index. A null array gives
     * null, and an empty one gives an empty string.
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            final String HEX_CHARS = "0123456789abcdef";
            StringBuilder buf = new StringBuilder(data.length * 2);

            for (int i = 0; i < data.length; i++) {
                buf.append(HEX_CHARS.charAt((data[i] >> 4) & 0x0f)).append(
                        HEX_CHARS.charAt(data[i] & 0x0f));
            }

            return buf.toString();
        }
    }

    /**
     * Uses the same two-digit encoding as bytesToHex for a single byte, so -1 gives "ff".
     */
    public static String byteToHex(byte value) {
        final String HEX_CHARS = "0123456789abcdef";
        StringBuilder buf = new StringBuilder(2);

        buf.append(HEX_CHARS.charAt((value >> 4) & 0x0f)).append(
                HEX_CHARS.charAt(value & 0x0f));

        return buf.toString();
    }

    /**
     * Accepts both upper and lower case, so 'B' and 'b' both give 11. Any other character throws a
     * RuntimeException instead of returning a marker value.
     */
    public static int hexDigitValue(char hex) {
        int value;

        if ((hex >= '0') && (hex <= '9')) {
            value = hex - '0';
        } else if ((hex >= 'A') && (hex <= 'F')) {
            value = hex - 'A' + 10;
        } else if ((hex >= 'a') && (hex <= 'f')) {
            value = hex - 'a' + 10;
        } else {
            throw new RuntimeException("invalid hex char '" + hex + "'");
        }

        return value;
    }

    /**
     * Reads two characters per output byte, the first as the high nibble, so "0aFF" gives {0x0a,
     * (byte)0xff}. The text must have an even length, because each pair reads the character after
     * i. Null gives null, and non-hex characters throw through hexDigitValue.
     */
    public static byte[] hexToBytes(String data) {
        byte bytes[];

        if (data == null) {
            bytes = null;
        } else {
            int len = data.length();

            bytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                bytes[i / 2] = (byte) ((hexDigitValue(data.charAt(i)) << 4) | hexDigitValue(data
                        .charAt(i + 1)));
            }
        }

        return bytes;
    }

    /**
     * Treats the array as an unsigned big-endian number, shifting each byte by 8 times its
     * distance from the end, so {0x01, 0x02} gives 258. Null gives -1, and an empty array gives 0.
     */
    public static int bytesToUnsignedInt(byte[] data) {
        if (data == null) {
            return -1;
        }

        int code = 0;
        for (int i = 0; i < data.length; i++) {
            code += (data[i] & 0xFF) << (8 * ((data.length - 1) - i));
        }

        return code;
    }

    /**
     * Reads exactly the first four bytes big-endian, so {0, 0, 1, 2} gives 258; a shorter array
     * throws and extra bytes are ignored. Unlike bytesToUnsignedInt, a leading byte of 0x80 or
     * more yields a negative int.
     */
    public static int bytesToInt32(byte[] data) {
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    /**
     * The reference has to be a SystemClock.elapsedRealtime reading, since that is the clock it is
     * subtracted from. The gap is made absolute, and splitting it into hours, minutes and seconds
     * and recombining them only truncates to whole seconds: 3,723,500 ms is 1 h 2 min 3 s, giving
     * 3723.
     */
    public static int elapsedSecondsSince(long refTimeMillis) {

        long elapsed = SystemClock.elapsedRealtime() - refTimeMillis;
        if (elapsed < 0)
            elapsed = elapsed * -1;

        int hour = (int) (elapsed / 1000 / 60 / 60);
        int minute = (int) ((elapsed / 1000 / 60) % 60);
        int second = (int) ((elapsed / 1000) % 60);

        return hour * 60 * 60 + minute * 60 + second;
    }

    /**
     * Hours are not reduced modulo 24, so the result is just timeMillis / 1000 truncated:
     * 90,061,000 ms is 25 h 1 min 1 s, giving 90061.
     */
    public static int millisToDaySeconds(long timeMillis) {
        int hour = (int) (timeMillis / 1000 / 60 / 60);
        int minute = (int) ((timeMillis / 1000 / 60) % 60);
        int second = (int) ((timeMillis / 1000) % 60);

        return hour * 60 * 60 + minute * 60 + second;
    }

    /**
     * Reads six date bytes in the default zone, with the year as an offset from 2000 and the month
     * counted from 1. Milliseconds are zeroed before dividing down to seconds.
     */
    public static int bytesToEpochSeconds(byte[] dateTime) {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, dateTime[0] + 2000);
        calendar.set(Calendar.MONTH, dateTime[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, dateTime[2]);
        calendar.set(Calendar.HOUR_OF_DAY, dateTime[3]);
        calendar.set(Calendar.MINUTE, dateTime[4]);
        calendar.set(Calendar.SECOND, dateTime[5]);
        calendar.set(Calendar.MILLISECOND, 0);

        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * Orders two date arrays by year, month and day, returning at the first field that differs. It
     * then compares hour and minute together as minutes of the day, with a 15-minute tolerance.
     * The loop runs over date1's length, so three bytes compare only the date and an empty array
     * returns 0; index 3 also reads index 4.
     */
    public static int compareDateBytes(byte[] date1, byte[] date2) {
        int result = 0;

        for (int i = 0; i < date1.length; i++) {
            switch (i) {
                // Year
                case 0:
                    if (date1[i] != date2[i]) {
                        if (date1[i] > date2[i]) {
                            result = 1;
                        } else if (date1[i] < date2[i]) {
                            result = -1;
                        }
                        return result;
                    }
                    break;

                // Month
                case 1:
                    if (date1[i] != date2[i]) {
                        if (date1[i] > date2[i]) {
                            result = 1;
                        } else if (date1[i] < date2[i]) {
                            result = -1;
                        }
                        return result;
                    }
                    break;

                // Day
                case 2:
                    if (date1[i] != date2[i]) {
                        if (date1[i] > date2[i]) {
                            result = 1;
                        } else if (date1[i] < date2[i]) {
                            result = -1;
                        }
                        return result;
                    }
                    break;

                // Hour and minute; differences under 15 minutes count as equal
                case 3:
                    if (Math.abs(
                            unsignedByte(date1[i])*60 + unsignedByte(date1[i+1])
                                    -
                                    (unsignedByte(date2[i])*60 + unsignedByte(date2[i+1])))
                            >= 15) {
                        if ((unsignedByte(date1[i])*60 + unsignedByte(date1[i+1]))
                                >
                                unsignedByte(date2[i])*60 + unsignedByte(date2[i + 1])) {
                            result = 1;
                        } else if (unsignedByte(date1[i])*60 + unsignedByte(date1[i + 1])
                                <
                                unsignedByte(date2[i])*60 + unsignedByte(date2[i + 1])) {
                            result = -1;
                        }
                        return result;
                    }
                    break;
            }
        }

        return result;
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Packs the current time into the seven-byte layout read by the other date methods. The
     * calendar is moved to the instant DateUtils.toUtcMillis returns, and its fields are read in
     * the default zone. The seventh byte is the zone's present offset in whole hours, truncated,
     * so a +5:30 zone stores 5.
     */
    public static byte[] currentTimeBytes() {
        byte[] dateTime = new byte[7];
        Calendar calendar = Calendar.getInstance();
        long mills = calendar.getTimeInMillis();
        long utcMills = DateUtils.toUtcMillis(mills);
        calendar.setTimeInMillis(utcMills);

        int offsetHours = calendar.getTimeZone().getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;

        // The year is stored modulo 100 to match the offset-from-2000 convention of the readers.
        dateTime[0] = (byte) (calendar.get(Calendar.YEAR) % 100);
        dateTime[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
        dateTime[2] = (byte) calendar.get(Calendar.DATE);
        dateTime[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        dateTime[4] = (byte) calendar.get(Calendar.MINUTE);
        dateTime[5] = (byte) calendar.get(Calendar.SECOND);
        dateTime[6] = (byte) offsetHours;

        return dateTime;
    }

    /**
     * Keeps the calendar day of the instant in the default zone and moves it to 23:59:59.000, the
     * last whole second of that day.
     */
    public static long getDayEndMillis(long mills) {

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(mills);
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTimeInMillis();
    }

    /**
     * Same idea at hour scope: minute and second go to 59 and milliseconds to 0 within the same
     * hour.
     */
    public static long getHourEndMillis(long mills) {

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(mills);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTimeInMillis();
    }

    /**
     * Builds an instant from the first five date bytes, with seconds and milliseconds zeroed. The
     * millisecond field is cleared separately because the six-argument Calendar.set leaves it
     * untouched. Returns 0 for an empty array or one longer than six bytes.
     */
    public static long bytesToDateMillis(byte[] dateBytes) {
        long dateTimeMillis = 0;


        if (dateBytes.length > 0 && dateBytes.length <= 6) {
            Calendar calendar = Calendar.getInstance();

            int year = (int) dateBytes[0] + 2000;
            int month = (int) dateBytes[1];
            int day = (int) dateBytes[2];
            int hour = (int) dateBytes[3];
            int minute = (int) dateBytes[4];


            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(year, month - 1, day, hour, minute, 0);

            dateTimeMillis = calendar.getTimeInMillis();
        }


        return dateTimeMillis;
    }

    /**
     * The result is the default zone's offset at the current moment, in whole hours truncated
     * toward zero.
     */
    public static byte getTimeZoneOffsetHours(long mills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtils.toMillis(calendar.getTimeInMillis()));

        return (byte)(calendar.getTimeZone().getOffset(System.currentTimeMillis()) / 1000 / 60 / 60);
    }

    /**
     * Looks up a string resource as it reads under the US locale without changing the context's
     * own configuration. A copy of the configuration gets Locale.US and backs a separate Resources
     * sharing the same assets and display metrics. Afterwards the copy's locale is set back to the
     * one cached from the context and applied to that separate Resources. A null lookup becomes
     * the text "null".
     */
    public static String getStringInUs(Context context, int id) {
        Resources currentResource = context.getResources();
        Configuration currentConfig = currentResource.getConfiguration();
        Locale cacheLocale = currentConfig.locale;

        Resources resource = context.getResources();
        AssetManager am = resource.getAssets();
        DisplayMetrics dm = resource.getDisplayMetrics();
        Configuration conf = new Configuration(resource.getConfiguration());
        conf.locale = Locale.US;
        Resources res = new Resources(am, dm, conf);
        String name = res.getString(id);
        conf.locale = cacheLocale;
        res.updateConfiguration(conf, dm);

        return name != null ? name : "null";      
    }

    /**
     * Formats a packet as a timestamped line, tagged receive for dir 0 and send for dir 1,
     * followed by each byte as two hex digits and a space. Any other dir value leaves the buffer
     * empty.
     */
    public static void dumpPacket(int dir, byte[] packet) {
        StringBuffer sb = new StringBuffer();
        if (dir == 0 || dir == 1) {
            Calendar now = Calendar.getInstance();
            sb.append("[" + new SimpleDateFormat("MM-dd-HH:mm:ss.SSS").format(now.getTime()) + "]");
            if (dir == 0)
                sb.append("[receive]");
            else if (dir == 1)
                sb.append("[send]");
            sb.append(' ');

            for (int index = 0; index < packet.length; index++) {
                sb.append(byteToHex(packet[index])).append(' ');
            }
        }
    }
}
