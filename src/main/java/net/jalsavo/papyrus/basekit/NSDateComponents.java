/*
 * Plain holder for year, 1-based month, day and weekday. isEqual compares only year, month and day
 * and ignores weekday.
 */
package net.jalsavo.papyrus.basekit;

public class NSDateComponents {

    //
    // Instance members
    //

    public int year;

    public int month;

    public int day;

    public int weekday;

    //
    // Class methods
    //

    public static boolean isEqual(NSDateComponents c1, NSDateComponents c2) {
        return  c1.year == c2.year &&
                c1.month == c2.month &&
                c1.day == c2.day;
    }
}
