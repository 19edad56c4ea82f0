/*
 * Formats and computes times for display and scheduling with java.util.Calendar and
 * SimpleDateFormat, in the device's default time zone and locale. getRelativeTime picks a short
 * label by comparing a date with local midnights: a clock time, Yesterday or Tomorrow, a weekday,
 * or a short date. The overloads that take a Context follow the device's 12/24-hour setting, and
 * those without one always give 24-hour output. A shared static offset, set by updateTimeDiff from
 * a server timestamp, shifts getCurrentTime and getCurrentDate, while the other now-based helpers
 * read the raw local clock. Each formatting method that takes a Date returns null for a null date
 * instead of throwing.
 */
package hello.talksg.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * Computed in int arithmetic as 24*60*60*1000 = 86,400,000, which fits below
     * Integer.MAX_VALUE, then widened to long; day steps built from it are fixed lengths rather
     * than calendar days.
     */
    public static final long MILLISECONDS_ONE_DAY = 24 * 60 * 60 * 1000;
    public static final String YESTERDAY = "Yesterday";
    public static final String TOMORROW = "Tomorrow";

    public static String getRelativeTime(Date date) {
        return getRelativeTime(date, null);
    }

    /**
     * For past dates it returns the clock time for today, Yesterday for the previous calendar day,
     * a weekday name for two to six days back, and dd/MM/yy for anything older. A date equal to
     * now is not before it, so it takes the second branch and gets the clock time.
     */
    public static String getRelativeTime(Date date, Context context) {
        if (date == null) {
            return null;
        }

        long millis = date.getTime();
        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);
        if (calendarDate.before(calendarNow)) {
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.set(Calendar.HOUR_OF_DAY, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);

            long todayTime = calendarToday.getTimeInMillis();
            long yesterdayTime = todayTime - MILLISECONDS_ONE_DAY;

            // Example: today is Wednesday and the date is Monday 10:00. That is before Tuesday's
            // midnight (yesterdayTime) but not before the previous Thursday's midnight (todayTime
            // minus six days), so the EEEE pattern gives the full weekday name.
            if (millis < todayTime - 6 * MILLISECONDS_ONE_DAY) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
                return formatter.format(date);
            } else if (millis < yesterdayTime) {
                SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
                return formatter.format(date);
            } else if (millis < todayTime) {
                return YESTERDAY;
            }

            // With no Context this falls to HH:mm, so callers passing null always get 24-hour text
            // such as 14:05; otherwise a 12-hour device setting switches to h:mm a, e.g. 2:05 PM.
            if (context != null && !DateFormat.is24HourFormat(context)) {
                SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
                return formatter.format(date);

            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                return formatter.format(date);
            }

        } else {
            // Reached for dates at or after now; calendarTomorrow is the next local midnight, even
            // though its millis are kept in a variable named todayTime.
            Calendar calendarTomorrow = Calendar.getInstance();
            calendarTomorrow.add(Calendar.DAY_OF_MONTH, 1);
            calendarTomorrow.set(Calendar.HOUR_OF_DAY, 0);
            calendarTomorrow.set(Calendar.MINUTE, 0);
            calendarTomorrow.set(Calendar.SECOND, 0);
            calendarTomorrow.set(Calendar.MILLISECOND, 0);

            long todayTime = calendarTomorrow.getTimeInMillis();

            // Anything more than one fixed day after that midnight gets a full date, and anything
            // after that midnight up to that point gets Tomorrow. The rest, from now up to and
            // including that midnight, is shown as a time.
            if (millis > todayTime + MILLISECONDS_ONE_DAY) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
                return formatter.format(date);
            } else if (millis > todayTime) {
                return TOMORROW;
            }

            if (context != null && !DateFormat.is24HourFormat(context)) {
                SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
                return formatter.format(date);

            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                return formatter.format(date);
            }
        }
    }

    /**
     * Parses a decimal millisecond epoch string. Null input, or text that Long.parseLong rejects
     * such as "12a" or " 42" with a space, yields null instead of an exception.
     */
    public static Date parseLongStrToDate(String longStr) {
        if (longStr == null) {
            return null;
        }

        try {
            long time = Long.parseLong(longStr);
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTimeInMillis(time);
            return calendarDate.getTime();

        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Compares year, month and day-of-month in the default time zone, so two instants a minute
     * apart across local midnight give false; a null on either side also gives false.
     */
    public static boolean isTheSameDay(Date oldData, Date newDate) {
        if (oldData == null || newDate == null) {
            return false;
        }

        Calendar calendarOld = Calendar.getInstance();
        calendarOld.setTime(oldData);
        Calendar calendarNew = Calendar.getInstance();
        calendarNew.setTime(newDate);

        return calendarOld.get(Calendar.YEAR) == calendarNew.get(Calendar.YEAR) &&
                calendarOld.get(Calendar.MONTH) == calendarNew.get(Calendar.MONTH) &&
                calendarOld.get(Calendar.DAY_OF_MONTH) == calendarNew.get(Calendar.DAY_OF_MONTH);
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM, yyyy");
        return formatter.format(date);
    }

    public static String formatTime(Date date) {
        return formatTime(date, null);
    }

    public static String formatTime(Date date, Context context) {
        if (date == null) {
            return null;
        }
        if (context != null && !DateFormat.is24HourFormat(context)) {
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
            return formatter.format(date);

        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            return formatter.format(date);
        }
    }

    /**
     * Offset in milliseconds from the local clock to server time, shared by all callers. It stays
     * 0 until updateTimeDiff runs, so until then getCurrentTime equals System.currentTimeMillis.
     */
    public static long timeDiff = 0L;

    /**
     * Example: the server reports 1,000,500 while the local clock reads 1,000,000, so timeDiff
     * becomes 500 and later getCurrentTime calls add 500 ms.
     */
    public static void updateTimeDiff(long serverTime) {
        timeDiff = serverTime - System.currentTimeMillis();
        TalkSGUtil.i("timeDiff = " + timeDiff);
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis() + timeDiff;
    }

    /**
     * Builds a Date from the offset-corrected time, unlike getCurrentZeroSecTime, getOldTime and
     * getFutureTime, which read the local clock directly.
     */
    public static Date getCurrentDate() {
        Date date = new Date();
        date.setTime(getCurrentTime());
        return date;
    }

    /**
     * new Date(time) is never null, so this always formats; the pattern goes straight to
     * SimpleDateFormat, which throws IllegalArgumentException for an invalid pattern.
     */
    public static String formatDate(long time, String formatString) {
        return formatDate(new Date(time), formatString);
    }

    public static String formatDate(Date date, String formatString) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);
        return formatter.format(date);
    }

    /**
     * Uses a fixed 24-hour pattern, independent of the device 12/24-hour setting that formatTime
     * can follow.
     */
    public static String formatEventDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat fmt = new SimpleDateFormat( "EEE HH:mm dd/MM/yyyy");
        return fmt.format(date);
    }

    public static String formatEventDetailDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat fmt = new SimpleDateFormat( "dd MMM, EEE");
        return fmt.format(date);
    }

    public static String formatEventDetailEnd(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat fmt = new SimpleDateFormat( "dd MMM, HH:mm");
        return fmt.format(date);
    }

    /**
     * Moves one hour ahead of now and then forces the minute to 30, keeping seconds and
     * milliseconds. For example 14:10 becomes 15:30, and 14:50 also becomes 15:30, which is only
     * 40 minutes ahead.
     */
    public static Date getNearestEventDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        calendar.set(Calendar.MINUTE, 30);
        return calendar.getTime();
    }

    public static Date getOneHourLaterDate(Date startDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.HOUR, 1);
        return calendar.getTime();
    }

    /**
     * A null date counts as epoch 0, so the result is simply the Date at newMillis.
     */
    public static Date addMillisToDate(Date date, long newMillis) {
        long millis = 0L;
        if (date != null) {
            millis = date.getTime();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis+ newMillis);
        return calendar.getTime();
    }

    /**
     * The Long argument is unboxed for setTimeInMillis, so a null throws NullPointerException.
     */
    public static Date getDateFromMillis (Long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getTime();
    }

    public static Long get24HourMillis () {
        return MILLISECONDS_ONE_DAY; // 24 hours
    }

    /**
     * Counts the whole minutes the given offset spans from the current minute, with seconds and
     * milliseconds zeroed. Only positive fields are added, in the order year, month, day, hour,
     * minute; zero or negative values are ignored. Calendar adds calendar units, so the result
     * depends on the start: one month from the 5th of a 31-day month gives 31 * 1440 = 44,640
     * minutes, while one day usually gives 1,440.
     */
    public static long getNewDurationDiffInMinutes(int year, int month, int day,
                                                   int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long oldTime = calendar.getTimeInMillis();
        if (year > 0) {
            calendar.add(Calendar.YEAR, year);
        }
        if (month > 0) {
            calendar.add(Calendar.MONTH, month);
        }
        if (day > 0) {
            calendar.add(Calendar.DAY_OF_YEAR, day);
        }
        if (hour > 0) {
            calendar.add(Calendar.HOUR, hour);
        }
        if (minute > 0) {
            calendar.add(Calendar.MINUTE, minute);
        }

        return (calendar.getTimeInMillis() - oldTime) / 60000;
    }

    /**
     * Applies the same additions as getNewDurationDiffInMinutes but returns the resulting target
     * time in epoch milliseconds, not a difference. With all arguments 0 or negative it returns
     * the current time cut to the minute, the same as getCurrentZeroSecTime.
     */
    public static long getNewDurationMillis (int year, int month, int day,
                                                 int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (year > 0) {
            calendar.add(Calendar.YEAR, year);
        }
        if (month > 0) {
            calendar.add(Calendar.MONTH, month);
        }
        if (day > 0) {
            calendar.add(Calendar.DAY_OF_YEAR, day);
        }
        if (hour > 0) {
            calendar.add(Calendar.HOUR, hour);
        }
        if (minute > 0) {
            calendar.add(Calendar.MINUTE, minute);
        }

        return calendar.getTimeInMillis();
    }

    public static long getCurrentZeroSecTime () {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * getOldTime and getFutureTime use the raw local clock without timeDiff.
     */
    public static long getOldTime (long diffMillis) {
        return System.currentTimeMillis() - diffMillis;
    }

    public static long getFutureTime (long addMillis) {
        return System.currentTimeMillis() + addMillis;
    }

    /**
     * Formats both instants as yyyyMMdd in the default time zone and compares the strings; the
     * long is accepted because DateFormat.format(Object) treats a Number as milliseconds.
     */
    public static boolean isToday(long time) {
        SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMdd");
        return ft.format(System.currentTimeMillis()).equals( ft.format(time));
    }

    /**
     * Returns the hour of day from 0 to 23 in the default time zone; for a local time of 09:45,
     * Integer.parseInt turns "09" into 9.
     */
    public static int getHour(long millis) {
        return Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(millis));
   }

}
