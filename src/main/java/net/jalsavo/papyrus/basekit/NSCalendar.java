/*
 * Calendar arithmetic over a java.util.Calendar. It splits a date into NSDateComponents chosen by
 * bit flags, builds a date from components, adds component offsets, and measures the days in a
 * month. Each method locks the calendar while it sets the time and reads results back. The lock is
 * needed because the calendar is mutable and the one from getCurrentCalendar is shared by every
 * caller.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Calendar;
import java.util.Date;

public class NSCalendar {

    //
    // Class members
    //

    private static Calendar sCalendar = Calendar.getInstance();

    //
    // Class methods
    //

    public static Calendar getCurrentCalendar() {
        return sCalendar;
    }

    /**
     * These are flag bits that can be ORed together to ask for several units, e.g.
     * CalendarUnitYear | CalendarUnitMonth is 3.
     */
    static public int CalendarUnitYear = 1;
    static public int CalendarUnitMonth = 2;
    static public int CalendarUnitDay = 4;
    static public int CalendarUnitWeekday = 8;

    @SuppressWarnings("syntheticAccess")
    public static NSDateComponents getComponentsFromDate(Calendar calendar, int flags, Date date) {
        synchronized (calendar) {
            NSDateComponents comps = new NSDateComponents();
            calendar.setTime(date);
            if ((CalendarUnitYear & flags) != 0) {
                comps.year = calendar.get(Calendar.YEAR);
            }
            if ((CalendarUnitMonth & flags) != 0) {
                // Calendar months are 0-based while components hold 1-based months, so January is
                // stored as 1.
                comps.month = calendar.get(Calendar.MONTH) + 1;
            }
            if ((CalendarUnitDay & flags) != 0) {
                comps.day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            if ((flags & CalendarUnitWeekday) != 0) {
                comps.weekday = calendar.get(Calendar.DAY_OF_WEEK);
            }
            return comps;
        }
    }

    public static Date getDateFromComponents(Calendar calendar, NSDateComponents comps) {
        synchronized (calendar) {
            // A month or day below 1 is first clamped to 1 and then applied as an offset. Month 0
            // builds January and adds -1 month, giving December of the previous year. Day 0 gives
            // the last day of the previous month.
            calendar.set(
                    comps.year,
                    (comps.month > 0 ? comps.month : 1) - 1,
                    comps.day > 0 ? comps.day : 1,
                    0,
                    0,
                    0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (comps.month < 1) {
                calendar.add(Calendar.MONTH, comps.month - 1);
            }
            if (comps.day < 1) {
                calendar.add(Calendar.DAY_OF_MONTH, comps.day - 1);
            }
            return calendar.getTime();
        }
    }

    public static Date getDateByAddingComponents(Calendar calendar, NSDateComponents comps, Date date) {
        synchronized (calendar) {
            calendar.setTime(date);
            if (comps.year != 0) {
                calendar.add(Calendar.YEAR, comps.year);
            }
            if (comps.month != 0) {
                calendar.add(Calendar.MONTH, comps.month);
            }
            if (comps.day != 0) {
                calendar.add(Calendar.DAY_OF_MONTH, comps.day);
            }
            return calendar.getTime();
        }
    }

    public static NSRange getRangeOfUnitInUnit(Calendar calendar, int smallUnit, int largeUnit, Date date) {
        synchronized (calendar) {
            calendar.setTime(date);
            // Only days-in-month is handled, so February in a leap year gives NSRange(1, 29).
            // Every other unit pair gives an empty NSRange().
            if (largeUnit == CalendarUnitMonth) {
                if (smallUnit == CalendarUnitDay) {
                    int length = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    return new NSRange(1, length);
                }
            }
            return new NSRange();
        }
    }

    public static Date getDate(Calendar calendar, int year, int month, int day) {
        synchronized (calendar) {
            // Here month is 0-based as in Calendar, unlike getDateFromComponents. Hour, minute,
            // second and millisecond keep whatever the calendar held before.
            calendar.set(year, month, day);
            return new Date(calendar.getTimeInMillis());
        }
    }
}
