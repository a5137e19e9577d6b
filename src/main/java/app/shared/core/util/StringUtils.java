package app.shared.core.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.nio.charset.StandardCharsets;

/**
 * Text the screens show: times of records, daily time ranges (seconds of the day, shown as
 * "HH:mm"), repeat days, and a phone number or e-mail address partly hidden.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * A time in seconds since the epoch as "yyyy-MM-dd HH:mm" in the device's zone; "" for none
     * (0 or less).
     */
    public static String formatTime(long seconds) {
        if (seconds <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /** A daily range as "HH:mm--HH:mm". */
    public static String formatTimeRange(int startTime, int endTime) {
        String[] times = toTimeStrings(startTime, endTime);
        return times[0] + "--" + times[1];
    }

    /** The start and end of a daily range as "HH:mm" each. */
    public static String[] toTimeStrings(int startTime, int endTime) {
        return new String[]{toTime(startTime), toTime(endTime)};
    }

    /** Two "HH:mm" times as seconds of the day: index 0 the start, 1 the end. */
    public static int[] parseTimeRange(String startTime, String endTime) {
        return new int[]{toSeconds(startTime), toSeconds(endTime)};
    }

    /**
     * The days set in a mask (bit 0 the first name, bit 6 the seventh), named from dayNames and
     * joined by spaces.
     */
    public static String formatRepeatDays(String[] dayNames, int mask) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dayNames.length; i++) {
            if ((mask & (1 << i)) != 0) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(dayNames[i]);
            }
        }
        return text.toString();
    }

    /** A phone number with all but its first three and last four digits hidden. */
    public static String formatPhoneNumber(String phone) {
        if (phone == null || phone.length() <= 7) {
            return phone;
        }
        return phone.substring(0, 3) + stars(phone.length() - 7) + phone.substring(phone.length() - 4);
    }

    /** An e-mail address with its name hidden but for the first letter: "a***@example.com". */
    public static String maskEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return email;
        }
        int at = email.indexOf('@');
        if (at <= 1) {
            return email;
        }
        return email.charAt(0) + stars(at - 1) + email.substring(at);
    }

    private static String toTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds % 3600 / 60);
    }

    private static int toSeconds(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
    }

    private static String stars(int count) {
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < count; i++) {
            stars.append('*');
        }
        return stars.toString();
    }

    /** The length of a text in bytes (UTF-8), the measure of the name limits. */
    public static int getByteLength(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
