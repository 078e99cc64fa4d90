/*
 * Date parsing and formatting with a stored pattern, locale and optional time zone, plus a
 * per-identifier cache of shared formatters. Callers fetch a shared formatter, lock it, and set
 * the format and time zone before parsing or formatting. Each parse or format call builds a fresh
 * SimpleDateFormat from the stored settings.
 */
package net.jalsavo.papyrus.basekit;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class NSDateFormatter {

    //
    // Class members
    //

    private static DispatchOnce sDateFormattersOnce = new DispatchOnce();

    /**
     * Keyed by identifier, with null mapped to "__MAIN__". It is created through
     * sDateFormattersOnce before any caller locks it.
     */
    private static HashMap<String, NSDateFormatter> sDateFormatters;

    //
    // Class methods
    //

    public static NSDateFormatter getSharedFormatterForIdentifier(String identifier) {
        // The map must exist before the synchronized block below, which would throw on a null lock
        // object.
        sDateFormattersOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object userData) {
                sDateFormatters = new HashMap<String, NSDateFormatter>();
            }
        });

        synchronized (sDateFormatters) {
            if (identifier == null) {
                identifier = "__MAIN__";
            }

            NSDateFormatter formatter = sDateFormatters.get(identifier);
            //
            // If don't have a formatter for the identifier, create it.
            //
            if (formatter == null) {
                formatter = new NSDateFormatter();
                sDateFormatters.put(identifier, formatter);
            } else {
                // A reused formatter gets the current locale back and its time zone cleared, but
                // it keeps its last date format, so callers set the format each time.
                synchronized (formatter) {
                    formatter.setLocale(NSLocale.getCurrentLocale());
                    formatter.setTimeZone(null);
                }
            }
            return formatter;
        }
    }

    public static NSDateFormatter getSharedFormatter() {
        return getSharedFormatterForIdentifier(null);
    }

    //
    // Instance members
    //

    private String mDateFormat;

    private NSLocale mLocale;

    private NSTimeZone mTimeZone;

    //
    // Constructor
    //

    public NSDateFormatter() {
        mLocale = NSLocale.getCurrentLocale();
    }

    //
    // Instance methods
    //

    public void setDateFormat(String dateFormat) {
        mDateFormat = dateFormat;
    }

    public String getDateFormat() {
        return mDateFormat;
    }

    public void setLocale(NSLocale locale) {
        mLocale = locale;
    }

    public NSLocale getLocale() {
        return mLocale;
    }

    public void setTimeZone(NSTimeZone timeZone) {
        mTimeZone = timeZone;
    }
    
    public NSTimeZone getTimeZone() {
        return mTimeZone;
    }

    public Date getDateFromString(String string) {
        // Any failure, such as a null format or text that does not match it, returns null;
        // getStringFromDate behaves the same way.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(mDateFormat, mLocale.getLocale());
            // Without a time zone, SimpleDateFormat uses the JVM default zone.
            if (mTimeZone != null) {
                formatter.setTimeZone(mTimeZone.getTimeZone());
            }
            Date date = formatter.parse(string);
            return date;
        } catch (Exception exception) {
        }
        return null;
    }

    public String getStringFromDate(Date date) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(mDateFormat, mLocale.getLocale());
            if (mTimeZone != null) {
                formatter.setTimeZone(mTimeZone.getTimeZone());
            }
            String string = formatter.format(date);
            return string;
        } catch (Exception exception) {
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static String getBestDateFormatForLocale(NSLocale locale, String dateFormat) {
        // Asks Android for the pattern that best fits the locale for the given skeleton of fields.
        return DateFormat.getBestDateTimePattern(locale.getLocale(), dateFormat);
    }
}
