package uni.dcloud.jwell.im.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts from a server time in ms: the conversation list's and the chat's time separator.
 */
public class TimeStringUtils {

    /**
     * Conversation list: today "HH:mm", yesterday "昨天", this year "MM-dd", else "yyyy-MM-dd".
     */
    public static String getMsgFormatTime(long millis) {
        int days = daysBefore(millis);
        if (days == 0) {
            return format("HH:mm", millis);
        } else if (days == 1) {
            return "昨天";
        }
        return format(sameYear(millis) ? "MM-dd" : "yyyy-MM-dd", millis);
    }

    /**
     * Chat: today "HH:mm", yesterday "昨天 HH:mm", this year "MM-dd HH:mm", else "yyyy-MM-dd HH:mm".
     */
    public static String getMsgTime(long millis) {
        int days = daysBefore(millis);
        if (days == 0) {
            return format("HH:mm", millis);
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", millis);
        }
        return format(sameYear(millis) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", millis);
    }

    /**
     * 0 for today (or a later time), 1 for yesterday, 2 for any earlier day.
     */
    private static int daysBefore(long millis) {
        Calendar day = startOfDay(millis);
        Calendar today = startOfDay(System.currentTimeMillis());
        if (!day.before(today)) {
            return 0;
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        return day.before(today) ? 2 : 1;
    }

    private static Calendar startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static boolean sameYear(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
