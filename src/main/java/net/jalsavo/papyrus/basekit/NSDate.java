/*
 * Date helpers built on java.util.Date milliseconds. They convert to and from epoch seconds, parse
 * with the shared NSDateFormatter, and read the weekday from the shared NSCalendar. Both parsers
 * lock the shared formatter while they configure and use it.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Calendar;
import java.util.Date;

public class NSDate {

    //
    // Class methods
    //
    
    public static Date getDateByAddingTimeInterval(Date date, long timeInterval) {
        return new Date(date.getTime() + timeInterval);
    }
    
    public static Date getDateWithLong(long seconds) {
        // Input is in seconds; multiplying by 1000 gives the milliseconds Date expects.
        return new Date(seconds * 1000l);
    }
    
    public static Date getDateWithString(String value, String format) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            formatter.setTimeZone(NSTimeZone.getLocalTimeZone());
            formatter.setDateFormat(format);
            return formatter.getDateFromString(value);
        }
    }

    public static long getTimeWithString(String string, String format) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            // The time is anchored to 1970/01/01 and parsed in GMT, so the result is milliseconds
            // since midnight. For example, "01:30" with "HH:mm" gives 5400000. A parse failure
            // gives 0.
            string = String.format("1970/01/01 %s", string);
            format = String.format("yyyy/MM/dd %s", format);
            formatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            formatter.setDateFormat(format);
            Date date = formatter.getDateFromString(string);
            return date != null ? date.getTime() : 0;
        }
    }

    public static Date earliestDate() {
        return new Date(0);
    }

    public static Date yesterday() {
        // Goes back exactly 24 hours, not to the previous calendar day.
        return getDateByAddingTimeInterval(new Date(), -(60*60*24*1000l));
    }

    public static long getLongLongValue(Date date) {
        return date.getTime() / 1000l;
    }

    public static String getStringValue(Date date) {
        return NSString.getStringWithLongLong(getLongLongValue(date));
    }

    public static long getTimeIntervalSinceNow(Date date) {
        return date.getTime() - (new Date()).getTime();
    }

    public static long getTimeIntervalSinceDate(Date date1, Date date2) {
        return date1.getTime() - date2.getTime();
    }

    public static int getDayOfWeek(Date date) {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        synchronized (calendar) {
            calendar.setTime(date);
            // Calendar counts Sunday as 1, so this returns 0 for Sunday through 6 for Saturday.
            return calendar.get(Calendar.DAY_OF_WEEK) - 1;
        }
    }

    @SuppressWarnings("unused")
    public static int compare(Date date1, Date date2) {
        // Null dates compare as the epoch, so null ranks equal to new Date(0).
        return safeDate(date1).compareTo(safeDate(date2));
    }

    public static Date safeDate(Date date) {
    	return date != null ? date : new Date(0);
    }
}
