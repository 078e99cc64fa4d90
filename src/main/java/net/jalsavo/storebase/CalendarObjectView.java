/*
 * Drives a calendar grid inside a showcase view. It keeps a year/month/day cursor in mComponents,
 * seeded from object properties with today as the default, and a mode of monthly, weekly or daily.
 * reloadData turns that cursor into a base date, a first visible date and a day count before
 * handing off to the superclass. Each grid cell is a DisplayUnit built for the date a given number
 * of days after the first date, cached by its date key and merged with optional auxiliary data.
 * The prev, next and today actions shift the cursor, normalize it and reload, and per-cell
 * environment flags mark days inside the period, today and past days.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSCalendar;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDateComponents;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class CalendarObjectView extends ShowcaseObjectView {

    /**
     * Days in the current period: the month's length, 7 or 1, or 0 for an unrecognized mode.
     */
    protected int mNumberOfDays;
    /**
     * Cursor date; its fields can go briefly out of range during a move until normalizeDate
     * resolves them.
     */
    protected NSDateComponents mComponents;
    private String mMode;
    private String mDataPrefix;
    /**
     * Date of grid cell 0; in monthly mode it can fall in the previous month so the grid starts on
     * a week boundary.
     */
    protected Date mFirstDate;
    /**
     * Start of the current period, built from year, month and day only: the 1st of the month, the
     * first day of the week, or the day itself. It stays null until the first reloadData.
     */
    protected Date mBaseDate;
    /**
     * Today with the time fields dropped, refreshed on each reloadData, so the today and past
     * flags compare whole days.
     */
    protected Date mToday;
    protected boolean mMondayIsFirst;

    public CalendarObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        Calendar calendar = NSCalendar.getCurrentCalendar();
        int unitFlags = NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay;
        Date today = new Date();
        NSDateComponents components = NSCalendar.getComponentsFromDate(calendar, unitFlags, today);
        // Each property overrides one field of today's date, so a missing year, month or day keeps
        // today's value.
        components.year = intValueForProperty("year", components.year);
        components.month = intValueForProperty("month", components.month);
        components.day = intValueForProperty("day", components.day);
        mComponents = components;

        // An unrecognized mode falls through every mode branch in this class: no movement, zero
        // units, and a base date of the current moment.
        mMode = valueForProperty("mode", "monthly");
        mDataPrefix = valueForProperty("data-prefix", null);
        mMondayIsFirst = boolValueForProperty("monday-is-first", false);

        if (loadsImmediately()) {
            loadDataInitially();
        }
    }

    public int getYear() { return mComponents.year; }
    public int getMonth() { return mComponents.month; }
    public int getDay() { return mComponents.day; }

    public void reloadData() {
        // The base date must come first because the first date and the day count are derived from
        // it. All four fields are set before super.reloadData because this class's count and
        // per-index methods read them.
        Date base = getBaseDateForMode(mMode, mComponents.year, mComponents.month, mComponents.day);
        mBaseDate = base;

        Date first = getFirstDateForMode(mMode, base);
        mFirstDate = first;

        int numberOfDays = getNumberOfDaysForMode(mMode, mBaseDate);
        mNumberOfDays = numberOfDays;

        Date today = getToday();
        mToday = today;

        super.reloadData();
    }

    public void moveToPrev() {
        if (mMode.equals("monthly")) {
            mComponents.month -= 1;
            // Resetting the day to 1 before normalizing keeps the month step exact: moving back
            // from March 31 would otherwise ask for February 31 and roll into March.
            mComponents.day = 1;
            normalizeDate();
            reloadData();
        } else if (mMode.equals("weekly")) {
            // Stepping back 7 days can leave the day below 1 (3 - 7 = -4); normalizeDate turns
            // that into a date in the previous month.
            mComponents.day -= 7;
            normalizeDate();
            reloadData();
        } else if (mMode.equals("daily")) {
            mComponents.day -= 1;
            normalizeDate();
            reloadData();
        }
    }

    public void moveToNext() {
        if (mMode.equals("monthly")) {
            mComponents.month += 1;
            mComponents.day = 1;
            normalizeDate();
            reloadData();
        } else if (mMode.equals("weekly")) {
            mComponents.day += 7;
            normalizeDate();
            reloadData();
        } else if (mMode.equals("daily")) {
            mComponents.day += 1;
            normalizeDate();
            reloadData();
        }
    }

    public void moveToToday() {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        int unitFlags = NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay;
        Date today = new Date();
        NSDateComponents components = NSCalendar.getComponentsFromDate(calendar, unitFlags, today);
        // Copies today's fields into the existing components object instead of replacing it; no
        // normalizing is needed because they come straight from the calendar.
        mComponents.year = components.year;
        mComponents.month = components.month;
        mComponents.day = components.day;
        reloadData();
    }

    protected DisplayUnit getDisplayUnitForSubviews() {
        // mBaseDate is null before the first reloadData, so the superclass default is used until
        // then.
        if (mBaseDate != null) {
            return getDisplayUnitForDate(mBaseDate);
        } else {
            return super.getDisplayUnitForSubviews();
        }
    }

    protected int getNumberOfDisplayUnits() {
        // Weekly and daily counts are fixed, monthly is padded out to whole weeks, and unknown
        // modes show nothing.
        if (mMode.equals("monthly")) {
            return getNumberOfDisplayUnitsForMonthlyMode();
        } else if (mMode.equals("weekly")) {
            return 7;
        } else if (mMode.equals("daily")) {
            return 1;
        } else {
            return 0;
        }
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        NSDateComponents components = new NSDateComponents();
        // The cell index is a day offset from mFirstDate: index 0 is the grid's first cell and
        // index 8 falls eight days later, crossing month ends through calendar date arithmetic.
        components.day = index;
        Date date = NSCalendar.getDateByAddingComponents(calendar, components, mFirstDate);
        return getDisplayUnitForDate(date);
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> units = new ArrayList<>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int idx, BooleanPtr stop) {

            }
        });
        return units;
    }

    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> variables = super.getTemplateVariables();
        if (variables != null) {
            return variables;
        } else {
            return null;
        }
    }

    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit unit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(unit);
        if (variables == null) {
            variables = new HashMap<>();
        }
        return variables;
    }

    public HashMap<String,String> getEnvironment() {
        return super.getEnvironment();
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit unit) {
        HashMap<String, String> env = super.getEnvironmentForDisplayUnit(unit);
        if (env == null) {
            env = new HashMap<>();
        }
        if (isValidForDisplayUnit(unit)) {
            env.put("IS_VALID", "yes");
        }
        if (isTodayForDisplayUnit(unit)) {
            env.put("IS_TODAY", "yes");
        }
        if (isPastForDisplayUnit(unit)) {
            env.put("IS_PAST", "yes");
        }
        return env;
    }

    public void performAction(String rawActionName, PapyrusActionParams actionParams) {
        if (rawActionName.equals("prev")) {
            moveToPrev();
        } else if (rawActionName.equals("next")) {
            moveToNext();
        } else if (rawActionName.equals("today")) {
            moveToToday();
        } else {
            super.performAction(rawActionName, actionParams);
        }
    }

    protected int getNumberOfDisplayUnitsForMonthlyMode() {
        // dow is the number of padding cells before the 1st. Subtracting 1 when Monday starts the
        // week shifts the start, and adding 7 keeps the value non-negative before the modulo.
        int dow = (NSDate.getDayOfWeek(mBaseDate) + 7 - (mMondayIsFirst ? 1 : 0)) % 7;
        NSRange range = NSCalendar.getRangeOfUnitInUnit(
                NSCalendar.getCurrentCalendar(),
                NSCalendar.CalendarUnitDay,
                NSCalendar.CalendarUnitMonth,
                mBaseDate);
        // Rounds padding plus month length up to a multiple of 7: dow 3 with 31 days gives (3 + 31
        // + 6) / 7 * 7 = 35, and dow 6 with 31 days gives 42.
        return (dow + (int)range.length + 6) / 7 * 7;
    }

    protected Date getBaseDateForMode(String mode, int year, int month, int day) {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        Date date = null;
        NSDateComponents components = new NSDateComponents();
        if (mode.equals("monthly")) {
            components.year = year;
            components.month = month;
            components.day = 1;
            date = NSCalendar.getDateFromComponents(calendar, components);
        } else if (mode.equals("weekly")) {
            int dayOfWeek = getDayOfWeek(year, month, day);
            // Steps back by correction days to reach the start of the week, so the resulting day
            // can be below 1 when the week began in the previous month.
            int correction = (dayOfWeek + 7 - (mMondayIsFirst ? 1 : 0)) % 7;
            components.year = year;
            components.month = month;
            components.day = day - correction;
            date = NSCalendar.getDateFromComponents(calendar, components);
        } else if (mode.equals("daily")) {
            components.year = year;
            components.month = month;
            components.day = day;
            date = NSCalendar.getDateFromComponents(calendar, components);
        } else {
            // For an unrecognized mode, falls back to the current moment with the time included.
            date = new Date();
        }
        return date;
    }

    protected Date getFirstDateForMode(String mode, Date baseDate) {
        // Applies the same week-start correction as the weekly base date, this time to the base
        // date itself; in monthly mode this steps back from the 1st to the grid's first cell.
        if (mode.equals("monthly") || mode.equals("weekly")) {
            Calendar calendar = NSCalendar.getCurrentCalendar();
            int unitFlags = NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay;
            NSDateComponents components = NSCalendar.getComponentsFromDate(calendar, unitFlags, baseDate);
            int dayOfWeek = NSDate.getDayOfWeek(baseDate);
            int correction = (dayOfWeek + 7 - (mMondayIsFirst ? 1 : 0)) % 7;
            components.day = components.day - correction;
            return NSCalendar.getDateFromComponents(calendar, components);
        } else {
            // Daily mode shows a single cell, and that cell is the base date.
            return baseDate;
        }
    }

    protected int getNumberOfDaysForMode(String mode, Date baseDate) {
        int numberOfDays = 0;
        if (mode.equals("monthly")) {
            NSRange range = NSCalendar.getRangeOfUnitInUnit(
                    NSCalendar.getCurrentCalendar(),
                    NSCalendar.CalendarUnitDay,
                    NSCalendar.CalendarUnitMonth,
                    baseDate);
            // The monthly day count is the length of the day range within the base date's month,
            // for example 29 for a leap-year February.
            numberOfDays = (int)range.length;
        } else if (mode.equals("weekly")) {
            numberOfDays = 7;
        } else if (mode.equals("daily")) {
            numberOfDays = 1;
        }
        return numberOfDays;
    }

    protected int getDayOfWeek(int year, int month, int day) {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        NSDateComponents components = new NSDateComponents();
        components.year = year;
        components.month = month;
        components.day = day;
        Date date = NSCalendar.getDateFromComponents(calendar, components);
        return NSDate.getDayOfWeek(date);
    }

    protected void normalizeDate() {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        NSDateComponents components = new NSDateComponents();
        components.year = mComponents.year;
        components.month = mComponents.month;
        components.day = mComponents.day;
        // Round-trips through a Date so that out-of-range fields left by the move methods, such as
        // month 0 or day -4, are read back as a real calendar date.
        Date date = NSCalendar.getDateFromComponents(calendar, components);

        int unitFlags = NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay;
        NSDateComponents adjustedComponents = NSCalendar.getComponentsFromDate(calendar, unitFlags, date);

        mComponents.year = adjustedComponents.year;
        mComponents.month = adjustedComponents.month;
        mComponents.day = adjustedComponents.day;
    }

    protected DisplayUnit getDisplayUnitForDate(Date date) {
        HashMap<String,Object> dataDict = new HashMap<>();
        Calendar calendar = NSCalendar.getCurrentCalendar();
        NSDateComponents components = NSCalendar.getComponentsFromDate(calendar,
                NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay | NSCalendar.CalendarUnitWeekday,
                date);
        String[] weekdays = new String[] { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
        // Zero-padded month and day give one key per day: 2024, 3, 5 yields 20240305 and the
        // identifier CALENDAR:20240305.
        String dateKey = String.format("%4d%02d%02d", components.year, components.month, components.day);
        String identifier = String.format("CALENDAR:%s", dateKey);
        // On a cache hit, the unit built earlier for the same day, including any auxiliary data,
        // is returned without being rebuilt.
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(identifier);
        if (unit != null) {
            return unit;
        } else {
            dataDict.put("id", identifier);
            dataDict.put("date", dateKey);
            // Stores seconds since the epoch for this date; the valid, today and past checks all
            // compare against this stored value.
            dataDict.put("timestamp", NSString.getStringWithInteger(date.getTime() / 1000));
            dataDict.put("year", NSString.getStringWithInteger(components.year));
            dataDict.put("month", NSString.getStringWithInteger(components.month));
            dataDict.put("day", NSString.getStringWithInteger(components.day));
            // The weekday component starts at 1 for Sunday, which is why the index is weekday - 1.
            dataDict.put("weekday", weekdays[components.weekday - 1]);
            unit = new DisplayUnit(identifier, "showcase", "calendar", dataDict);
            // Auxiliary data is looked up only when this view has a name, because the lookup
            // searches a collection or showcase by that name. Any fields it finds are appended to
            // the date fields.
            if (getName() != null) {
                DisplayUnit auxUnit = getAuxiliaryForDisplayUnit(unit);
                if (auxUnit != null) {
                    unit.appendDataDict(auxUnit.getDataDict());
                }
            }
            cacheDisplayUnit(unit);
            return unit;
        }
    }

    protected DisplayUnit getAuxiliaryForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,Object> dataDict = displayUnit.getDataDict();
        String dataKey = NSDictionary.getStringForKey(dataDict, "date");
        if (mDataPrefix != null) {
            // The lookup key is the date key with mDataPrefix in front when one is set; a prefix
            // of day- gives day-20240305.
            dataKey = String.format("%s%s", mDataPrefix, dataKey);
        }
        // The inherited mUsesCollection flag decides whether the named source is searched as a
        // collection or as a showcase.
        if (mUsesCollection) {
            return getCatalog().getDisplayUnitForIdentifierInCollectionOfName(dataKey, getName());
        } else {
            return getCatalog().getDisplayUnitForIdentifierInShowcaseOfName(dataKey, getName());
        }
    }

    /**
     * A unit is valid when it falls within [base, base + (numberOfDays - 1) days]. For a 30-day
     * month the last valid second is the start of the 30th day. Padding cells outside the month fail this
     * check.
     */
    protected boolean isValidForDisplayUnit(DisplayUnit unit) {
        HashMap<String,Object> dataDict = unit.getDataDict();
        long timestamp = NSString.integerValue(NSDictionary.getStringForKey(dataDict, "timestamp"));
        // Cells before the period start fail here, such as a monthly grid's leading cells from the
        // previous month.
        if (timestamp < mBaseDate.getTime() / 1000) {
            return false;
        }
        NSDateComponents lastOffset = new NSDateComponents();
        // When mNumberOfDays is 0 (unknown mode), the last date is the day before the base, so no
        // unit can pass both checks.
        lastOffset.day = mNumberOfDays - 1;
        Date lastDate = NSCalendar.getDateByAddingComponents(NSCalendar.getCurrentCalendar(), lastOffset, mBaseDate);
        if (timestamp > lastDate.getTime() / 1000) {
            return false;
        }
        return true;
    }

    protected boolean isTodayForDisplayUnit(DisplayUnit unit) {
        HashMap<String,Object> dataDict = unit.getDataDict();
        long displayUnitTimestamp = NSString.integerValue(NSDictionary.getStringForKey(dataDict, "timestamp"));
        // Exact equality works because both sides are timestamps of dates built from year, month
        // and day only.
        long todayTimestamp = mToday.getTime() / 1000;
        return displayUnitTimestamp == todayTimestamp;
    }

    protected boolean isPastForDisplayUnit(DisplayUnit unit) {
        HashMap<String,Object> dataDict = unit.getDataDict();
        long displayUnitTimestamp = NSString.integerValue(NSDictionary.getStringForKey(dataDict, "timestamp"));
        long todayTimestamp = mToday.getTime() / 1000;
        // Strictly before today's start, so today itself is never flagged as past.
        return displayUnitTimestamp < todayTimestamp;
    }

    protected Date getToday() {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        NSDateComponents components = NSCalendar.getComponentsFromDate(calendar,
                NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay,
                new Date()
        );
        // Dropping the time fields lines today up with how cell dates are built, so the timestamp
        // comparisons match.
        return NSCalendar.getDateFromComponents(calendar, components);
    }
}
